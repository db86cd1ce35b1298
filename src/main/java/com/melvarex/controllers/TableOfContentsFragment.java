/*
 * Shows the table of contents of one issue as a list. newInstance stores the issue content id in
 * the arguments, and onCreateView inflates and keeps the list view. onViewCreated then looks the
 * issue up in the shared data holder, shows a progress indicator and asks the shared contents
 * helper to load that issue. When the load callback reports a non-empty content id,
 * refreshAdapters flattens the helper's themes into header rows and article rows for the view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsView;

import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends Fragment {
    /**
     * Argument key for the issue content id; newInstance writes it and onViewCreated reads it.
     */
    private static final String SELECTED_ISSUE = "selectedIssue";

    private IssueTableContentsView issueTableContentsView;
    private IssueTableContentsHelper issueTableContentsHelper;

    /**
     * Keeping the id in the arguments bundle lets it survive fragment recreation, which a plain
     * instance field would not.
     */
    public static TableOfContentsFragment newInstance(String selectedIssue) {
        TableOfContentsFragment tableOfContentsFragment = new TableOfContentsFragment();
        Bundle args = new Bundle();
        args.putString(SELECTED_ISSUE, selectedIssue);
        tableOfContentsFragment.setArguments(args);

        return tableOfContentsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout root must be an IssueTableContentsView, or the cast throws. It is kept in a
        // field because onViewCreated and the load callback both use it.
        return issueTableContentsView = (IssueTableContentsView) inflater.inflate(R.layout.issue_table_contents_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing argument becomes an empty id, which is then looked up like any other id.
        String selectedIssueId = requireArguments().getString(SELECTED_ISSUE, "");
        Issue selectedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(selectedIssueId);

        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();

        issueTableContentsView.setProgressVisible(true);

        // An empty contentId means loading failed. The offline message appears only when the
        // network is unreachable; otherwise the list simply stays empty. The view's context is
        // used, as the fragment may be detached by the time the load ends.
        issueTableContentsHelper.loadTableOfContentsForIssue(selectedIssue, contentId -> {
            issueTableContentsView.setProgressVisible(false);

            if (Utils.isEmptyString(contentId)) {
                if (!Utils.isNetworkReachable(issueTableContentsView.getContext())) {
                    issueTableContentsView.showOfflineMessage();
                }
            } else {
                refreshAdapters();
            }
        });
    }

    /**
     * Flattens the themes in their given order. Each non-default theme adds a header row with its
     * title, followed by one row per article; a default theme adds only its article rows. For
     * example, a default theme with two articles followed by a theme titled Tech with one article
     * gives: article, article, header Tech, article.
     */
    private void refreshAdapters() {
        List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList = new ArrayList<>();
        List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = issueTableContentsHelper.getIssueTableOfContentsThemeList();

        for (IssueTableOfContentsTheme issueTableOfContentsTheme : issueTableOfContentsThemeList) {
            if (!issueTableOfContentsTheme.isDefaultTheme()) {
                IssueTableContentsItemView.IssueTableContentsItemViewAdapter header = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();

                header.isHeader = true;
                header.theme = issueTableOfContentsTheme.themeTitle;

                issueTableContentsItemViewAdapterList.add(header);
            }

            List<IssueTableOfContentsTheme.ArticleEntry> articleEntryList = issueTableOfContentsTheme.getArticlesList();

            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : articleEntryList) {
                IssueTableContentsItemView.IssueTableContentsItemViewAdapter issueEntryAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();

                issueEntryAdapter.isHeader = false;
                issueEntryAdapter.title = articleEntry.title;
                issueEntryAdapter.description = articleEntry.description;

                issueTableContentsItemViewAdapterList.add(issueEntryAdapter);
            }
        }

        // The rows come from the helper's state at call time, so they reflect whatever the helper
        // last loaded.
        issueTableContentsView.fillListViewWithAdapters(issueTableContentsItemViewAdapterList);
    }
}
