/*
 * Shows the current issue's table of contents as a full-screen dialog over the reader. Once the
 * view exists, it asks IssueTableContentsHelper to load the contents for the activity's issue id.
 * It then flattens the loaded themes into header and article rows and hands them to the view.
 * Tapping an article row moves the reader fragment to that page and closes the dialog, and the
 * slide animation is turned off in onPause and put back shortly after onResume.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsFragment extends DialogFragment {

    private ReaderViewController readerViewController;
    private IssueTableContentsHelper issueTableContentsHelper;

    private ReaderTableOfContentsView readerTableOfContentsView;
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList;

    private final ReaderTableOfContentsView.ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback = position -> {
        // The position indexes the same flattened list handed to the view, headers included.
        // A theme header leads to no page.
        if (readerTableOfContentsItemViewAdapterList.get(position).isHeader) {
            return;
        }
        // Document pages are mirrored for right-to-left reading, as for bookmarks.
        int pageIndex = readerTableOfContentsItemViewAdapterList.get(position).pageNumber;
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // Example: page index 4 in a 20-page document becomes 15.
            pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
        }
        // dismissAllowingStateLoss avoids an exception if state was already saved.
        readerViewController.goToPage(pageIndex);
        dismissAllowingStateLoss();
    };

    /**
     * Sets an empty arguments Bundle; nothing in the fragment reads from it.
     */
    public static ReaderTableOfContentsFragment newInstance() {
        ReaderTableOfContentsFragment fragment = new ReaderTableOfContentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ReaderTableOfContentsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it has to be in place before onCreateDialog builds
        // the dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();
        // Created here so the row callback and fillViewAdaptersFromModel always have a list, even
        // before loading finishes.
        readerTableOfContentsItemViewAdapterList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.reader_table_of_contents_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The reader is the fragment in the reader layout container of the parent fragment
        // manager, and the cast requires it to be a ReaderViewController.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // The inflated root must be a ReaderTableOfContentsView for this cast.
        readerTableOfContentsView = (ReaderTableOfContentsView) view;
        readerTableOfContentsView.setReaderTableOfContentsViewCallback(readerTableOfContentsViewCallback);
        readerTableOfContentsView.setProgressVisible(true);

        // Requires the host activity to be a ReaderActivity.
        String currentIssueId = ((ReaderActivity) requireActivity()).getIssueContentId();
        issueTableContentsHelper.loadTableOfContentsForContentId(currentIssueId, issueContentId -> {
            // An empty id leaves the progress indicator showing and fills no rows.
            if(!Utils.isEmptyString(issueContentId)) {
                fillViewAdaptersFromModel();
                readerTableOfContentsView.setProgressVisible(false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void fillViewAdaptersFromModel() {

        // Clearing first keeps a second load from doubling the rows.
        if (!readerTableOfContentsItemViewAdapterList.isEmpty()) {
            readerTableOfContentsItemViewAdapterList.clear();
        }

        List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = issueTableContentsHelper.getIssueTableOfContentsThemeList();
        for (IssueTableOfContentsTheme issueTableOfContentsTheme : issueTableOfContentsThemeList) {

            // Articles of the default theme are listed without a header row.
            if (!issueTableOfContentsTheme.isDefaultTheme()) {
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter themeAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                themeAdapter.isHeader = true;
                themeAdapter.theme = issueTableOfContentsTheme.themeTitle;
                readerTableOfContentsItemViewAdapterList.add(themeAdapter);
            }

            List<IssueTableOfContentsTheme.ArticleEntry> articleEntryList = issueTableOfContentsTheme.getArticlesList();
            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : articleEntryList) {
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter articleAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                articleAdapter.isHeader = false;
                // Entry pages are 1-based and stored 0-based: page 5 becomes index 4, which the
                // row callback may still mirror.
                articleAdapter.pageNumber = articleEntry.page - 1;
                articleAdapter.title = articleEntry.title;
                articleAdapter.description = articleEntry.description;
                readerTableOfContentsItemViewAdapterList.add(articleAdapter);
            }

        }

        // Hands over the same list instance whose positions the row callback indexes.
        readerTableOfContentsView.fillViewWithData(readerTableOfContentsItemViewAdapterList);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // instantiate dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // activate animation
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowAttributes = window.getAttributes();
        // The animation style is set on the window attributes when the dialog is created, before
        // it is first shown.
        windowAttributes.windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // disable animation on pause
        Window window = requireDialog().getWindow();
        // -1 leaves the window with no animation style until onResume puts the slide back.
        window.setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view == null) {
            return;
        }

        // restore the slide animation after a short delay
        view.postDelayed(new Runnable() {
            public void run() {
                if (getDialog() != null) {
                    Window window = requireDialog().getWindow();
                    window.setWindowAnimations(R.style.DialogAnimationSlide);
                }
            }
        }, 500L);
    }

}
