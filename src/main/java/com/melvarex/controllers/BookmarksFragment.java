/*
 * Lists saved bookmarks grouped by issue. On view creation and on every resume it asks
 * BookmarksManager to load bookmarks from storage, then turns them into a flat row list where a
 * header row comes before each run of bookmarks sharing a contentId. The grid reports clicks by
 * row position, so the callback maps that position back to an index in the manager's list,
 * skipping headers. A click opens the issue at the bookmark's page through ReadIssueAction; a
 * delete removes the bookmark, rebuilds the rows and saves the list.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewAdapter;
import com.melvarex.views.bookmarks.BookmarksView;
import com.melvarex.views.bookmarks.BookmarksView.BookmarksViewCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookmarksFragment extends Fragment {
    private BookmarksView bookmarksView;
    private GenericMagDataHolder genericMagDataHolder;
    private BookmarksManager bookmarksManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both come from static accessors, and every later step reads bookmarks and issues through
        // these two objects.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bookmarksView = (BookmarksView) inflater.inflate(R.layout.bookmarks_layout, container, false);

        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);

        return bookmarksView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadBookmarks();
    }

    private void loadBookmarks(){
        // The rows are rebuilt in the completion callback, after the manager's list has been
        // reloaded.
        bookmarksManager.loadBookmarksFromStorage(requireContext(), () -> refreshAdapters());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume makes the grid reflect storage as it stands when the screen
        // returns; on the first display this runs after the load started in onViewCreated.
        loadBookmarks();
    }

    private void refreshAdapters() {
        Issue associatedIssue;

        List<BookmarkItemViewAdapter> bookmarksViewAdapterList = new ArrayList<>();

        // Holds the contentId of the group being filled; a bookmark whose contentId differs from
        // it opens a new header.
        String concernedContentId = "";

        // Example: bookmarks [A page 2, A page 5, B page 0] give rows header A, A 2, A 5, header
        // B, B 0. At i=0 the header is added and i is stepped back, so i=0 is visited again and
        // now matches the current contentId. A contentId that reappears after another one gets a
        // second header.
        for(int i = 0; i < bookmarksManager.getBookmarksList().size(); i++) {
            Bookmark bookmark = bookmarksManager.getBookmarksList().get(i);

            BookmarkItemViewAdapter bookmarkItemViewAdapter = new BookmarkItemViewAdapter();

            associatedIssue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            if(TextUtils.equals(concernedContentId, bookmark.contentId)){
                bookmarkItemViewAdapter.isHeader = false;
                bookmarkItemViewAdapter.thumbFilePath = getThumbFilePathAtIndex(associatedIssue.getLocalStoragePath(), bookmark.pageNumber);

                bookmarkItemViewAdapter.label = bookmark.label;
                // Stored page numbers are zero-based and the row shows them one-based, so stored
                // page 4 is displayed as 5.
                bookmarkItemViewAdapter.pageNumber = bookmark.pageNumber + 1;
            }

            else {
                concernedContentId = bookmark.contentId;

                bookmarkItemViewAdapter.isHeader = true;
                // A header row uses the thumbnail of page 0 of its issue.
                bookmarkItemViewAdapter.thumbFilePath = getThumbFilePathAtIndex(associatedIssue.getLocalStoragePath(), 0);

                bookmarkItemViewAdapter.label = associatedIssue.issueName;

                i--; // Don't increment the loop, the same bookmark is handled right after its header
            }

            bookmarksViewAdapterList.add(bookmarkItemViewAdapter);
        }

        bookmarksView.fillContentsGridViewWithData(bookmarksViewAdapterList);
    }

    private final BookmarksViewCallback bookmarksViewCallback = new BookmarksViewCallback() {
        @Override
        public void onBookmarkClickedAtIndex(int index) {
            // Returns -1 for a header row, so clicking a header does nothing.
            int realIndexOfBookmark = getBookmarkRealIndex(index);

            if(realIndexOfBookmark == -1) return;

            Bookmark bookmark = bookmarksManager.getBookmarksList().get(realIndexOfBookmark);
            Issue associatedIssue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            Bundle bundle = new Bundle();
            // START_PAGE carries the zero-based stored page, not the one-based number shown in the
            // row.
            bundle.putInt("START_PAGE", bookmark.pageNumber);

            new ReadIssueAction(requireContext()).execute(associatedIssue, bundle);
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int index) {
            int realIndexOfBookmark = getBookmarkRealIndex(index);

            if(realIndexOfBookmark == -1) return;

            // Removal, row rebuild and save run in that order, so the grid already matches the
            // manager's list when it is written to storage.
            bookmarksManager.removeBookmarkAtPosition(realIndexOfBookmark);
            refreshAdapters();

            bookmarksManager.saveBookmarksData(requireContext());
        }

        /*
         * We need to do this check because "hidden" bookmarks aren't present in bookmarksManager.getBookmarksList(). These are only UI specific elements (a header which aren't a "real" bookmark).
         * But we still do a 1-for-1 match between indexes (bookmarkAdapterList view and bookmarksManager.getBookmarksList()).
         * Ex : if bookmarksViewAdapterList looks like {[isHeader: true], [isHeader: false], [isHeader: false]}, bookmarksManager.getBookmarksList() looks like {[bookmark], [bookmark]}
         */
        private int getBookmarkRealIndex(int index) {
            if(bookmarksView.getBookmarkItemViewAdapterList().get(index).isHeader)
                return -1;
            else {
                // Counts non-header rows from 0 through index; starting at -1 turns the count into
                // a zero-based index. Example: rows {H, b, b, H, b} and index 4 count three
                // bookmark rows, giving index 2.
                int realIndexOfBookmark = -1;
                for(int i = 0; i <= index; i++)
                    if(!bookmarksView.getBookmarkItemViewAdapterList().get(i).isHeader) realIndexOfBookmark++;
                return realIndexOfBookmark;
            }
        }
    };

    private String getThumbFilePathAtIndex(String issueLocalStoragePath, int pageIndex){
        // Example: page 3 gives "<issue path>/thumbCache/3.bin"; Locale.US keeps the number in
        // ASCII digits.
        return String.format(Locale.US, "%s/thumbCache/%d.bin", issueLocalStoragePath, pageIndex);
    }
}
