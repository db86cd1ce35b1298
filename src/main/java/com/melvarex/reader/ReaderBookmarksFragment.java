/*
 * A full-screen dialog that lists the current issue's bookmarks and lets the user add one for the
 * current page, jump to one, or delete one. When the view is created, it finds the reader
 * fragment, the issue's content id and the ReaderBookmarksView, and registers the callback. It
 * then loads stored bookmarks and fills the view with those whose content id matches.
 * BookmarksManager holds bookmarks for every issue, so each change updates the manager and the
 * view and then saves. For right-to-left reading, page numbers are mirrored both when a bookmark
 * is stored and when the reader jumps to one.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Bookmark;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class ReaderBookmarksFragment extends AppCompatDialogFragment {
    public static ReaderBookmarksFragment newInstance() {
        return new ReaderBookmarksFragment();
    }

    // region Internal classes
    private final ReaderBookmarksView.ReaderBookmarksViewCallback readerBookmarksViewCallback = new ReaderBookmarksView.ReaderBookmarksViewCallback() {
        @Override
        public void onAddBookmarkButtonClicked(String bookmarkLabel) {
            // An empty label is replaced by the default R.string.new_bookmark text.
            if (Utils.isEmptyString(bookmarkLabel)) {
                bookmarkLabel = getString(R.string.new_bookmark);
            }

            int pageNumberForBookmark = readerViewController.getCurrentPageIndex();

            // A current index of -1 adds nothing and saves nothing.
            if (pageNumberForBookmark == -1) {
                return;
            }
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // Mirrors the index for right-to-left reading: with 10 pages, index 2 is stored as
                // 10 - 2 - 1 = 7.
                pageNumberForBookmark = readerDataHolder.getDocumentPagesCount() - pageNumberForBookmark - 1;
            }

            // Add the Bookmark to the model
            Bookmark bookmark = new Bookmark(contentId, bookmarkLabel, pageNumberForBookmark);
            // Row positions match the manager's per-issue list only while both append; the view
            // appends in addBookmarksViewAdapterToList.
            bookmarksManager.addBookmark(bookmark);

            // Add the Bookmark to the view
            readerBookmarksView.addBookmarksViewAdapterToList(getBookmarkViewAdapter(bookmark));

            // Persist the bookmarks
            bookmarksManager.saveBookmarksData(requireContext());

            // The event reports the page counted from one, so stored page 7 is tagged as 8.
            ReaderEventsManager.getReaderEventsManager().tagBookmarkCreated(pageNumberForBookmark + 1);
        }

        @Override
        public void onBookmarkClickedAtIndex(int bookmarksIndex) {
            // The row index maps into this issue's list because the view was filled in manager
            // order, filtered by the same content id.
            List<Bookmark> bookmarkList = bookmarksManager.getBookmarksListForContentId(contentId);
            int pageForIndex = bookmarkList.get(bookmarksIndex).pageNumber;
            // Go to the selected Bookmark page
            int indexToShow = pageForIndex;
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // The same mirror in reverse: stored page 7 of 10 goes back to index 2.
                indexToShow = readerDataHolder.getDocumentPagesCount() - pageForIndex - 1;
            }
            readerViewController.goToPage(indexToShow);

            // Dismiss the bookmarks fragment
            dismissAllowingStateLoss();
        }

        @Override
        public void onRemoveBookmarkButtonClicked(int bookmarkPosition) {
            // The view lists only this issue's bookmarks, while the manager holds every issue's:
            // the bookmark at that position is found by identity in the manager's list.
            Bookmark bookmark = bookmarksManager.getBookmarksListForContentId(contentId).get(bookmarkPosition);
            // The search compares references, so only that exact Bookmark object matches, not an
            // equal copy.
            int modelPosition = 0;
            while (bookmarksManager.getBookmarksList().get(modelPosition) != bookmark) modelPosition++;
            bookmarksManager.removeBookmarkAtPosition(modelPosition);
            // The view row uses the per-issue position, not the manager-wide one found above.
            readerBookmarksView.removeBookmarksViewAdapterAtIndex(bookmarkPosition);

            // Persist the bookmarks
            bookmarksManager.saveBookmarksData(requireContext());
        }
    };
    //endregion

    // region Members
    private BookmarksManager bookmarksManager;
    private ReaderBookmarksView readerBookmarksView;
    private ReaderDataHolder readerDataHolder;
    private String contentId;
    private ReaderViewController readerViewController;
    // endregion

    //region Lifecycle region
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set this style to remove the decor from the dialog
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        // Both come from shared getters, so this dialog and the reader see the same bookmarks and
        // reading state.
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_bookmarks_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The reader fragment is looked up by its container id in the parent fragment manager.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        readerBookmarksView = (ReaderBookmarksView) view;
        // The host activity must be a ReaderActivity.
        contentId = ((ReaderActivity) requireActivity()).getIssueContentId();
        // Notify this fragment on events
        readerBookmarksView.setReaderBookmarksViewCallback(readerBookmarksViewCallback);

        // The callback field and contentId are set first, because fillViewAdaptersFromModel reads
        // both once loading completes.
        bookmarksManager.loadBookmarksFromStorage(requireContext(), this::fillViewAdaptersFromModel);
    }
    // endregion

    // region Methods region
    private void fillViewAdaptersFromModel() {
        List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> viewAdaptersList = new ArrayList<>();

        for (Bookmark bookmark : bookmarksManager.getBookmarksList()) {
            // Just load the bookmarks from the current content Id
            if (TextUtils.equals(contentId, bookmark.contentId)) {
                ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter viewAdapter = getBookmarkViewAdapter(bookmark);
                viewAdaptersList.add(viewAdapter);
            }
        }

        readerBookmarksView.fillViewWithData(viewAdaptersList);
    }

    private ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter getBookmarkViewAdapter(Bookmark bookmark) {
        ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter viewAdapter = new ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter();
        viewAdapter.label = bookmark.label;
        viewAdapter.pageNumber = bookmark.pageNumber;
        // The thumbnail index uses the stored page number as is, without the right-to-left mirror.
        viewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber);

        return viewAdapter;
    }
    // endregion

    // region Slide in animation for dialogs region
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog result = new Dialog(requireContext(), getTheme());
        Window window = result.getWindow();
        // The slide animation is set on the window attributes before the dialog is shown.
        window.getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, the slide style is swapped out; onResume puts it back after a delay.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        // Restore the slide animation once the dialog is displayed
        requireView().postDelayed(() -> {
            // The dialog may be dismissed during the 500 ms delay, so its absence is checked
            // before touching the window.
            if (getDialog() == null) {
                return;
            }
            requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
        }, 500L);
    }
    // endregion
}
