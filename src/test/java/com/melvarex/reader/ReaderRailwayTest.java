/*
 * Tests, under Robolectric, the reader menu's two navigation dialogs on issue 1001: the railway of
 * page thumbnails and the table of contents. Each test downloads and opens the issue through
 * ReaderSteps, opens the menu, finds the dialog fragment by its tag and polls its RecyclerView
 * through AppHarness until rows are bound, then collects the rows' visible texts in order. Tapping
 * a row that leads to a page must turn the reader there and close the dialog. Page indices are
 * zero-based, while the labels on screen count from one.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The railway of page thumbnails and the table of contents, from the reader's menu. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRailwayTest {

    @Test
    public void railwayShowsThePagesThumbnailsAndMovesToTheTappedPage() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        // The reader extracts the thumbnails from the PDF into the issue's cache on its first opening.
        File thumbCache = new File(DownloadSteps.issue("1001").getLocalStoragePath(), "thumbCache");
        // list() returns null while the folder does not exist, so the null check comes first;
        // three entries, as many as the pages listed below, must appear within 20 seconds.
        assertTrue(AppHarness.runUntil(() -> thumbCache.list() != null && thumbCache.list().length == 3, 20000));

        ReaderSteps.openMenu(reader).findViewById(R.id.railway_image_view).performClick();
        // Gives the app 300 ms to show the dialog before it is looked up by tag.
        AppHarness.run(300);
        DialogFragment railway = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_railway_fragment");
        RecyclerView pages = railway.requireView().findViewById(R.id.recycler_view);
        // The count is polled rather than read once, because the adapter may be filled after the
        // dialog shows; three rows, one per page.
        assertTrue(AppHarness.runUntil(() -> pages.getAdapter().getItemCount() == 3, 10000));
        List<String> labels = new ArrayList<>();
        for (int position = 0; position < 3; position++) {
            // Each row is scrolled onto the screen first, because findViewByPosition only finds
            // rows that are laid out.
            labels.addAll(AppHarness.visibleTexts(ReaderSteps.row(pages, position)));
        }
        assertEquals(List.of("Page 1", "Page 2", "Page 3"), labels);
        View lastPage = ReaderSteps.row(pages, 2);
        // The row can be bound before its thumbnail is set, so the image is polled until it holds
        // a BitmapDrawable.
        assertTrue(AppHarness.runUntil(() -> thumbnail(lastPage) != null, 10000));
        assertTrue(ReaderSteps.hasInkAndPaper(thumbnail(lastPage)));

        // Position 2 is the third page, so the reader must reach page index 2, and the railway
        // must be removed once the page is chosen.
        DownloadSteps.tapItem(lastPage);
        ReaderSteps.waitForPage(reader, 2);
        assertFalse(railway.isAdded());

        // Opened again, its slider stands on the last page.
        ReaderSteps.openMenu(reader).findViewById(R.id.railway_image_view).performClick();
        AppHarness.run(300);
        Slider slider = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_railway_fragment")).requireView().findViewById(R.id.pages_slider);
        // The slider holds the zero-based index, so the third page gives 2f, compared with no
        // tolerance.
        assertEquals(2f, slider.getValue(), 0f);
    }

    @Test
    public void tableOfContentsListsTheArticlesByThemeAndOpensAnArticlesPage() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");

        ReaderSteps.openMenu(reader).findViewById(R.id.table_of_contents_image_view).performClick();
        AppHarness.run(300);
        DialogFragment contents = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_table_of_contents_fragment");
        RecyclerView rows = contents.requireView().findViewById(R.id.recycler_view);
        // Six rows: for each of the three themes, a heading row followed by one article row.
        assertTrue(AppHarness.runUntil(() -> rows.getAdapter().getItemCount() == 6, 10000));
        List<String> texts = new ArrayList<>();
        for (int position = 0; position < 6; position++) {
            texts.addAll(AppHarness.visibleTexts(ReaderSteps.row(rows, position)));
        }
        // A heading row yields a single text; an article row yields its title, its subtitle and
        // its page label, in that order.
        assertEquals(List.of("À la une", "Le grand départ des trimarans", "Avant la traversée vers les Antilles", "Page 1",
                "Essais", "Un catamaran de croisière de douze mètres", "Stabilité, volume et performances", "Page 2",
                "Dossiers", "La sécurité en haute mer", "Harnais, lignes de vie et balises", "Page 3"), texts);

        // A theme's heading leads nowhere; its article opens its page.
        DownloadSteps.tapItem(ReaderSteps.row(rows, 4));
        // Row 4 is the heading of the third theme: after the tap the dialog must still be added
        // and the reader still on index 0.
        AppHarness.run(300);
        assertTrue(contents.isAdded());
        assertEquals(0, ReaderSteps.currentPage(reader));
        // Row 5 is that theme's article on "Page 3", so the reader goes to index 2 and the dialog
        // closes.
        DownloadSteps.tapItem(ReaderSteps.row(rows, 5));
        ReaderSteps.waitForPage(reader, 2);
        assertFalse(contents.isAdded());
    }

    private static Bitmap thumbnail(View railwayItem) {
        ImageView image = railwayItem.findViewById(R.id.page_image_view);
        // Returns null while the image holds no drawable or a drawable that is not a
        // BitmapDrawable, so callers can poll until the thumbnail arrives.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }
}
