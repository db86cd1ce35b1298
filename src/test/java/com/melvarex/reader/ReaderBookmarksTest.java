/*
 * Opens issue 1001 in the reader, moves to its second page, and checks the bookmarks panel reached
 * from the reader's menu. The test adds bookmarks with and without a label, removes one, and opens
 * the remaining one from the cover. Each list row gives its visible texts, the label followed by
 * the page, so a whole list compares as one flat list of strings. The manager is emptied before
 * the test, so only the bookmarks added here exist.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.viewer.core.DocumentReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** In the reader: adding, opening and removing the issue's bookmarks from the reader's menu. */
@RunWith(RobolectricTestRunner.class)
public class ReaderBookmarksTest {

    @Before
    public void freshProcess() {
        // The manager is a process-wide singleton: a new app process starts with none in memory.
        BookmarksManager.getBookmarksManager().clearAllBookmarks();
    }

    @Test
    public void bookmarksAddedOnAPageOpenItAndCanBeRemoved() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        DocumentReaderView documentView = ReaderSteps.documentView(reader);
        // A swipe from 90% to 10% of the width turns to the next page; pages count from 0, so page
        // 1 is labelled Page 2.
        ReaderSteps.swipe(documentView, documentView.getWidth() * 0.9f, documentView.getWidth() * 0.1f);
        ReaderSteps.waitForPage(reader, 1);

        View panel = openBookmarks(reader);
        ((EditText) panel.findViewById(R.id.bookmark_edit_text)).setText("Essai du catamaran");
        panel.findViewById(R.id.add_bookmark_button).performClick();
        // Without a label the bookmark gets the default one.
        panel.findViewById(R.id.add_bookmark_button).performClick();
        RecyclerView list = panel.findViewById(R.id.bookmarks_recycler_view);
        AppHarness.run(300);
        // New bookmarks appear after earlier ones, and the second one, added with no label, gets
        // the default label.
        assertEquals(List.of("Essai du catamaran", "Page 2", "Nouveau favori", "Page 2"), texts(list));

        // Row 1 is the unlabelled bookmark, so the labelled one is all that remains in both the
        // list and the manager.
        ReaderSteps.row(list, 1).findViewById(R.id.delete_bookmark_image_view).performClick();
        AppHarness.run(300);
        assertEquals(List.of("Essai du catamaran", "Page 2"), texts(list));
        assertEquals(1, BookmarksManager.getBookmarksManager().getBookmarksListForContentId("1001").size());

        // Back on the cover, the bookmark brings the reader to its page.
        ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_bookmarks_fragment")).requireDialog().onBackPressed();
        AppHarness.run(300);
        ReaderSteps.swipe(documentView, documentView.getWidth() * 0.1f, documentView.getWidth() * 0.9f);
        ReaderSteps.waitForPage(reader, 0);
        View reopened = openBookmarks(reader);
        RecyclerView bookmarks = reopened.findViewById(R.id.bookmarks_recycler_view);
        assertTrue(AppHarness.runUntil(() -> texts(bookmarks).equals(List.of("Essai du catamaran", "Page 2")), 5000));
        DownloadSteps.tapItem(ReaderSteps.row(bookmarks, 0));
        ReaderSteps.waitForPage(reader, 1);
        // Choosing a bookmark also closes the panel.
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("reader_bookmarks_fragment"));
    }

    private static View openBookmarks(ReaderActivity reader) {
        // The 300 ms run lets the dialog fragment be added before it is looked up; requireView
        // fails if it has no view yet.
        ReaderSteps.openMenu(reader).findViewById(R.id.bookmarks_image_view).performClick();
        AppHarness.run(300);
        return ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_bookmarks_fragment")).requireView();
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Walks the adapter's item count and collects each row's visible texts in order.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            texts.addAll(AppHarness.visibleTexts(ReaderSteps.row(list, position)));
        }
        return texts;
    }
}
