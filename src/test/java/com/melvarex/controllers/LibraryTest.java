/*
 * Works the library tab of MainActivity through the shared harness, with one test on an empty
 * library and one on a downloaded issue. openLibrary waits for the home screen's covers before
 * switching tabs and returns the root view, so both the grid and the toolbar's action items can be
 * searched. cover finds the downloaded issue by the start of its content description, and menuItem
 * finds toolbar action items by exact title. The empty-library test fakes the storage figures with
 * ShadowStatFs, while the other downloads issue 1001 from the home screen first, so its files
 * exist to be opened and then deleted.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The "Mes éditions" tab: its empty state, a downloaded issue opened in the reader, the deletion mode and the storage bar. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void emptyLibraryLeadsBackToTheHomeScreen() throws Exception {
        MainActivity main = AppHarness.launch();
        // ShadowStatFs counts blocks of 4096 bytes, so 262144 blocks make 1 GiB: 16 times that is
        // the total and 4 times that is both free and available, which the storage bar shows as
        // "16 Gb" and "4 Gb". Registered before the tab opens so the bar reads these figures.
        ShadowStatFs.registerStats(GenericMagDataHolder.getSharedInstance().getActiveRootDirectory(), 16 * 262144, 4 * 262144, 4 * 262144);
        View library = openLibrary(main);

        View emptyView = library.findViewById(R.id.empty_library_view);
        // With no issue on storage, the empty view takes the place of the deletion grid.
        assertTrue(emptyView.isShown());
        assertFalse(library.findViewById(R.id.deletion_grid_view).isShown());
        List<String> texts = AppHarness.visibleTexts(library);
        assertTrue(texts.toString(), texts.containsAll(List.of("Mes éditions", "Espace total : 16 Gb", "Espace libre : 4 Gb")));

        // The empty state's button leads home: both the bottom navigation's selection and the
        // fragment in the container must change.
        emptyView.findViewById(R.id.button_text_view).performClick();
        AppHarness.run(500);
        assertEquals(R.id.action_home, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof OverviewFragment);
    }

    @Test
    public void downloadedIssueOpensInTheReaderAndIsDeleted() throws Exception {
        MainActivity main = AppHarness.launch();
        // Downloads issue 1001 from the home screen so the library has one entry backed by files.
        DownloadSteps.downloadFromHome(main, "1001");
        View library = openLibrary(main);
        assertTrue(AppHarness.runUntil(() -> cover(library) != null, 10000));
        // The content description ends with the issue's downloaded state after the title.
        assertTrue(cover(library).getContentDescription().toString().endsWith("Téléchargé"));
        assertFalse(library.findViewById(R.id.empty_library_view).isShown());
        AppHarness.run(500);

        // Outside deletion mode, tapping a downloaded cover opens the reader.
        DownloadSteps.tapItem(cover(library));
        AppHarness.run(500);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1001", reader.getStringExtra("contentId"));
        // The reader receives the issue's local directory as well as its content id.
        assertEquals(DownloadSteps.issue("1001").getLocalStoragePath(), reader.getStringExtra("ISSUE_DIR_PATH"));

        // The back button first leaves the deletion mode, without the exit message.
        menuItem(library, "Supprimer").performClick();
        // In deletion mode the menu title shows the count of selected issues, zero at first.
        assertNotNull(menuItem(library, "Supprimer (0)"));
        main.onBackPressed();
        assertNull(ShadowToast.getLatestToast());
        // Back restores the plain menu item, which shows that deletion mode was left.
        assertNotNull(menuItem(library, "Supprimer"));

        menuItem(library, "Supprimer").performClick();
        AppHarness.run(300);
        DownloadSteps.tapItem(cover(library));
        AppHarness.run(300);
        // Selecting the cover raises the count to one; tapping the item asks for confirmation
        // instead of deleting at once.
        menuItem(library, "Supprimer (1)").performClick();
        AppHarness.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.visibleTexts(dialog.getWindow().getDecorView()).contains("Suppression"));
        // Confirming removes the issue's files, and the library falls back to its empty view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.runUntil(() -> library.findViewById(R.id.empty_library_view).isShown(), 10000));
        assertFalse(new File(DownloadSteps.issue("1001").getLocalStoragePath()).exists());
    }

    /** Once the home screen has loaded, taps the "Mes éditions" tab and returns the library screen once shown. */
    private static View openLibrary(MainActivity main) {
        // The user waits for the home screen's covers.
        AppHarness.runUntil(() -> DownloadSteps.find(main.getWindow().getDecorView(), view -> view.getParent() instanceof RecyclerView
                && view.getContentDescription() != null) != null, 30000);
        // Taps the bottom navigation's library item.
        main.findViewById(R.id.action_my_editions).performClick();
        // The fragment can be in place before its view is attached and shown, so both conditions
        // are polled together.
        assertTrue(AppHarness.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof LibraryFragment
                && main.findViewById(R.id.library_view) != null && main.findViewById(R.id.library_view).isShown(), 10000));
        // The root view, not the library view, is returned so that the toolbar's action items are
        // within reach of menuItem.
        return main.findViewById(R.id.library_view).getRootView();
    }

    private static View cover(View library) {
        // Matched on the title prefix because the content description also carries the issue's
        // state after the title.
        return DownloadSteps.find(library, view -> view.getParent() instanceof RecyclerView
                && String.valueOf(view.getContentDescription()).startsWith("N°101 · Cap sur l'Atlantique"));
    }

    private static View menuItem(View root, String title) {
        // Only toolbar action items are matched, by their simple class name, so another visible
        // TextView with the same title is not picked; isShown skips hidden items.
        return DownloadSteps.find(root, view -> view instanceof TextView && view.isShown() && title.contentEquals(((TextView) view).getText())
                && view.getClass().getSimpleName().equals("ActionMenuItemView"));
    }
}
