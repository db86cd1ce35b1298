/*
 * Groups issue contentIds under one rubric id. Related ids are kept in insertion order without
 * duplicates, and offered ids are replaced as a whole. A display range for an overview is stored
 * with a fallback when zero. Identity and nil-ness depend only on rubricId.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IssueRubric implements NullObject {
  private final String rubricId;
  private final List<String> relatedContentIdsList;
  private final List<String> offeredContentIdsList;
  private String rubricName;
  private int overviewIssueDisplayRange;

  public IssueRubric(String rubricId) {
    this.rubricId = rubricId;
    this.rubricName = "";
    this.relatedContentIdsList = new ArrayList<>();
    this.offeredContentIdsList = new ArrayList<>();
  }

  public String getRubricId() {
    return rubricId;
  }

  public String getRubricName() {
    return rubricName;
  }

  public void setRubricName(String rubricName) {
    this.rubricName = rubricName;
  }

  public List<String> getOfferedContentIdsList() {
    return offeredContentIdsList;
  }

  /**
   * Replaces the previous contents rather than appending; an empty argument leaves the list empty.
   */
  public void addOfferedContentIds(List<String> offeredContentIds) {
    if (!offeredContentIdsList.isEmpty()) {
      offeredContentIdsList.clear();
    }
    offeredContentIdsList.addAll(offeredContentIds);
  }

  /**
   * Compares the contentId of each issue in issuesList by position. It checks only as many
   * positions as the smaller of the two list sizes and returns the first match, or -1.
   */
  public int getIssueIndexByContentId(List<Issue> issuesList, String contentId) {
    for (int i = 0; i < relatedContentIdsList.size() && i < issuesList.size(); i++) {
      String currentContentId = issuesList.get(i).contentId;
      if (TextUtils.equals(currentContentId, contentId)) {
        return i;
      }
    }

    return -1;
  }

  public int getIssueCount() {
    return relatedContentIdsList.size();
  }

  public int getOverviewIssueDisplayRange() {
    return overviewIssueDisplayRange;
  }

  /**
   * Only exactly zero is replaced; negative values are stored as given.
   */
  public void setOverviewIssueDisplayRange(int overviewIssueDisplayRange) {
    this.overviewIssueDisplayRange = overviewIssueDisplayRange;
    // Zero falls back to a default range of 12.
    if (overviewIssueDisplayRange == 0) {
      this.overviewIssueDisplayRange = GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW;
    }
  }

  /**
   * contains uses String.equals, so repeated ids are dropped and first-insertion order is kept.
   */
  public void addRelatedContentId(String contentId) {
    if (!relatedContentIdsList.contains(contentId)) {
      relatedContentIdsList.add(contentId);
    }
  }

  public void addRelatedContentIdsList(List<String> relatedContentIds) {
    for (String contentId : relatedContentIds) {
      addRelatedContentId(contentId);
    }
  }

  public List<String> getRelatedContentIdsList() {
    return relatedContentIdsList;
  }

  /**
   * Rubrics are equal when their ids match, whatever their names or lists hold.
   */
  @Override
  public boolean equals(Object anotherIssueRubric) {
    if (getClass() != anotherIssueRubric.getClass()) {
      return false;
    }

    return TextUtils.equals(((IssueRubric) anotherIssueRubric).rubricId, this.rubricId);
  }

  @Override
  public boolean isNil() {
    return Utils.isEmptyString(rubricId);
  }
}
