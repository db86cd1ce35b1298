/*
 * Fills a horizontal cover list widget with the issues of one rubric preview and keeps those
 * covers in step with download events. configureRubricPreviewView turns the rubric's leading
 * content ids into issues stored in issueList, builds one cover adapter per issue with
 * IssueBinderVisitor, and hands them to the widget with the click callback. Positions in issueList
 * match the widget's cover positions, and handleDownloadEvent and refreshCovers both rely on that.
 * Clicking the plus button, or the slot just past the last cover, opens the full rubric screen
 * through a UIAction.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * The type View rubric controller is the controller related to the rubric preview view.
 */
public class RubricPreviewModuleDelegate extends ContextWrapper {

    /**
     * Filled only by configureRubricPreviewView, which appends to it without clearing it first.
     */
    private final List<Issue> issueList;
    private HorizontalCoverListWidget horizontalCoverListWidget;
    private RubricPreviewEntry rubricPreviewEntry;

    private final HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback =
            new HorizontalCoverListWidget.HorizontalCoverListCallback() {
                @Override
                public void onPlusButtonClicked(String rubricId) {
                    openRubricScreen(rubricId);
                }

                @Override
                public void onItemClickedAtIndex(String rubricId, int index) {
                    // With 5 covers, index 5 is the slot after the last issue and is handled like
                    // the plus button.
                    if (index == issueList.size()) {
                        openRubricScreen(rubricId);
                    } else {
                        Issue issue = issueList.get(index);
                        OnIssueAction onIssueAction = new OnIssueAction(getBaseContext());
                        onIssueAction.actionPerformedOnCover(issue);
                    }
                }

                private void openRubricScreen(String rubricId) {
                    UIAction action = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
                    action.addParameter("rubricId", rubricId);
                    UIActionManager.performUIAction(getBaseContext(), action);
                }
            };

    /**
     * Wraps base context.
     *
     * @param base the base context
     */
    public RubricPreviewModuleDelegate(Context base) {
        super(base);
        issueList = new ArrayList<>();
    }

    /**
     * Fill a {@link HorizontalCoverListWidget} view with content.
     *  @param rubricPreviewEntry       the rubric preview entry
     * @param horizontalCoverListWidget the horizontal cover list widget
     * @param isFirstRubricPreview      whether this is the first rubric preview of the screen
     */
    public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry,
                                           HorizontalCoverListWidget horizontalCoverListWidget,
                                           boolean isFirstRubricPreview) {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        this.rubricPreviewEntry = rubricPreviewEntry;

        // The display range caps how many ids are read. With 12 ids and a range of 5, only ids 0
        // to 4 are looked up, and nil issues among them are dropped, so fewer than 5 covers may
        // appear.
        int issueDisplayRange = dataHolder.getRubricById(rubricPreviewEntry.rubricId).getOverviewIssueDisplayRange();
        //noinspection ConstantConditions
        for (int i = 0; i < rubricPreviewEntry.getDisplayedContentIds().size() && i < issueDisplayRange; i++) {
            String issueID = rubricPreviewEntry.getDisplayedContentIds().get(i);
            Issue issue = dataHolder.getIssueByContentId(issueID);
            // Nil issues get no entry, which keeps list positions equal to the cover positions
            // built below.
            if (!issue.isNil()) {
                issueList.add(issue);
            }
        }

        this.horizontalCoverListWidget = horizontalCoverListWidget;
        if (isFirstRubricPreview) {
            horizontalCoverListWidget.setContentDescription(getString(R.string.first_rubric_preview_view));
        }
        HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter =
                new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        // With issueCount 8 and a range of 5 the shortcut is shown; with issueCount 5 it is not.
        horizontalCoverListAdapter.isShortcutViewShown = (rubricPreviewEntry.issueCount > issueDisplayRange);
        horizontalCoverListAdapter.title = rubricPreviewEntry.title;
        horizontalCoverListAdapter.accessibilityDescription = getString(
                R.string.access_rubric_description, rubricPreviewEntry.title);

        for (Issue issue : issueList) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter =
                    binderVisitor.getFullAdapterForCoverThumb();
            horizontalCoverListAdapter.addCoverViewAdapter(issueCoverViewAdapter);
        }
        // The tag key is a string resource id, so the tag cannot clash with other keyed tags on
        // the view.
        horizontalCoverListWidget.setTag(R.string.view_tag_key, rubricPreviewEntry.identifier);
        horizontalCoverListWidget.setHorizontalCoverListCallback(horizontalCoverListCallback);
        horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);
    }

    /**
     * Triggered by {@link IssueDownloadEvent}
     *
     * @param event event bus download event
     */
    public void handleDownloadEvent(IssueDownloadEvent event) {
        // This is the issue's position among the covers (Issue.equals compares content ids). An
        // issue that has no cover returns early.
        int index = issueList.indexOf(GenericMagDataHolder.getSharedInstance().getIssueByContentId(event.getIssueContentId()));
        // Only issues shown in the preview have a cover to update
        if (index < 0 || index >= issueList.size()) {
            return;
        }

        Issue issue = issueList.get(index);
        IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = binderVisitor.getFullAdapterForCoverThumb();
        // The stored adapter is replaced first, so a later rebuild of this cover uses the new
        // download state.
        horizontalCoverListWidget.updateViewAdapterAtIndex(issueCoverViewAdapter, index);
        IssueCoverView coverView = horizontalCoverListWidget.getCoverViewAtIndex(index);
        // When the widget has no view for the index, refreshCoverAtIndex redraws it from the
        // adapter just stored. Otherwise the event visitor updates the live view directly.
        if (coverView == null) {
            horizontalCoverListWidget.refreshCoverAtIndex(index);
        } else {
            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(event);
            downloadEventVisitor.visit(coverView);
        }
    }

    public void refreshCovers() {
        HorizontalCoverListWidget.HorizontalCoverListAdapter adapter =
                horizontalCoverListWidget.getHorizontalCoverListAdapter();
        List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapterList =
                adapter.getCoverViewAdaptersList();
        for (int i = 0; i < issueCoverViewAdapterList.size(); i++) {
            // Positions in the widget's adapter list are used to index issueList, so both lists
            // must have the same length. configureRubricPreviewView must also have run, or the
            // widget field is null.
            Issue issue = issueList.get(i);
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
            IssueCoverView.IssueCoverViewAdapter adapterForCoverThumb =
                    binderVisitor.getFullAdapterForCoverThumb();
            // Adapters are replaced in place in the widget's own list before the widget is filled
            // again.
            adapter.getCoverViewAdaptersList().set(i, adapterForCoverThumb);
        }
        horizontalCoverListWidget.fillViewWithData(adapter);
    }
}
