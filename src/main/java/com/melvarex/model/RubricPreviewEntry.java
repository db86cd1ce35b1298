/*
 * Overview entry for a rubric preview. It keeps two ordered lists of issue content ids, the
 * offered ones and the displayed ones, plus a display range, a rubric id and an issue count.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Rubric Preview entry
 */
public class RubricPreviewEntry extends OverviewEntry {

    private final List<String> offeredIssuesContentIds;
    private final List<String> displayedIssuesContentIds;
    public int overviewIssueDisplayRange;
    public String rubricId;
    public int issueCount;

    public RubricPreviewEntry() {
        offeredIssuesContentIds = new ArrayList<>();
        displayedIssuesContentIds = new ArrayList<>();
    }

    /**
     * Adds without checking for duplicates. The getters return these same stored lists.
     */
    public void addOfferedContentId(String issueContentId) {
        offeredIssuesContentIds.add(issueContentId);
    }

    public List<String> getOfferedContentIds() {
        return offeredIssuesContentIds;
    }

    public void addDisplayedContentId(String displayedIssueContentId) {
        displayedIssuesContentIds.add(displayedIssueContentId);
    }

    public List<String> getDisplayedContentIds() {
        return displayedIssuesContentIds;
    }

}
