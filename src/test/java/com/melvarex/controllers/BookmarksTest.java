/*
 * Runs a bookmark through its whole life: issue 1001 is downloaded from the home and opened in the
 * reader, two swipes bring it to page index 2, a named bookmark is added in the reader's panel and
 * the reader is closed. The bookmarks screen is then opened from More, its rows are checked, the
 * bookmark reopens the reader at that page, and then it is deleted. The manager is cleared in
 * memory before the test and again between both halves, so the screen must read what was stored.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.reader.ReaderSteps;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.views.bookmarks.BookmarksView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The bookmarks screen: reached from the More menu, it opens the reader at a bookmark and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Before
    public void freshProcess() {
        // The manager is a process-wide singleton: a new app process starts with none in memory.
        BookmarksManager.getBookmarksManager().clearAllBookmarks();
    }

    @Test
    public void bookmarksScreenOpensTheReaderAtTheBookmarkedPageAndDeletesTheBookmark() throws Exception {
        MainActivity main = AppHarness.launch();
        IssueDetailsActivity details = DownloadSteps.downloadFromHome(main, "1001");
        // On a downloaded issue the main action button leads to the reader, which
        // ReaderSteps.startReader then brings up.
        details.findViewById(R.id.main_action_button).performClick();
        ActivityController<ReaderActivity> reader = ReaderSteps.startReader(details);
        DocumentReaderView documentView = ReaderSteps.documentView(reader.get());
        // Each swipe goes from 90% to 10% of the width, turning forward; waiting for page 1, then
        // page 2, makes sure each turn landed before the next, so the bookmark falls on index 2.
        for (int page = 1; page <= 2; page++) {
            ReaderSteps.swipe(documentView, documentView.getWidth() * 0.9f, documentView.getWidth() * 0.1f);
            ReaderSteps.waitForPage(reader.get(), page);
        }
        ReaderSteps.openMenu(reader.get()).findViewById(R.id.bookmarks_image_view).performClick();
        // The panel is a fragment, so its transaction needs time to commit before the lookup by
        // tag.
        AppHarness.run(300);
        DialogFragment bookmarksPanel = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("reader_bookmarks_fragment");
        View panel = bookmarksPanel.requireView();
        ((EditText) panel.findViewById(R.id.bookmark_edit_text)).setText("Sécurité en mer");
        panel.findViewById(R.id.add_bookmark_button).performClick();
        AppHarness.run(300);
        bookmarksPanel.requireDialog().onBackPressed();
        AppHarness.run(300);
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        // As after a restart of the app: the screen reads the bookmarks back from storage.
        BookmarksManager.getBookmarksManager().clearAllBookmarks();

        MoreSteps.tapEntry(MoreSteps.openMore(main), "Mes favoris");
        BookmarksView screen = (BookmarksView) DownloadSteps.find(MoreSteps.dialog(main, "bookmarks_fragment"), BookmarksView.class::isInstance);
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // Two rows are expected: the issue first, then the bookmark.
        assertTrue(AppHarness.runUntil(() -> grid.getChildCount() == 2, 5000));
        assertEquals(List.of("N°101 · Cap sur l'Atlantique"), AppHarness.visibleTexts(grid.getChildAt(0)));
        // Page index 2 is shown one-based, as Page 3.
        assertEquals(List.of("Sécurité en mer", "Page 3"), AppHarness.visibleTexts(grid.getChildAt(1)));

        DownloadSteps.tapItem(grid.getChildAt(1));
        ReaderActivity reopened = ReaderSteps.startReader(main).get();
        // The reopened reader must land on index 2, the bookmarked page.
        assertEquals(2, ReaderSteps.currentPage(reopened));

        grid.getChildAt(1).findViewById(R.id.delete_bookmark_image_view).performClick();
        AppHarness.run(300);
        // Deleting the only bookmark brings card_view into view and leaves the manager's list
        // empty.
        assertTrue(screen.findViewById(R.id.card_view).isShown());
        assertTrue(BookmarksManager.getBookmarksManager().getBookmarksList().isEmpty());
    }
}
