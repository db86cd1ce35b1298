/*
 * Merges a fetched JSON object of issues into the shared GenericMagDataHolder. Each top-level key
 * is a rubric id whose array holds issue objects, except the special key "unavailable", whose
 * array lists content ids to remove. An incoming issue is added when its content id is not yet
 * held or when its timestamp is strictly newer. Before that comparison, the liberation flag of a
 * matching issue from local storage is copied onto it. The return value tells the caller whether
 * anything was added or replaced; removals alone do not set it.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser {

    /**
     * Parse the JSON and update the local issues list.
     *
     * @param contentData The JSON to parse
     * @return true if an issue has been added or updated
     */
    public static boolean parseIssuesList(JSONObject contentData) throws JSONException {

        List<String> rubricsWithNewIssues = new ArrayList<>();
        // Checked before names() is used, because an empty JSONObject has no names and names()
        // would give null.
        if (contentData.length() == 0) return false;
        boolean issuesListHasBeenUpdated = false;
        GenericMagDataHolder localInstance = GenericMagDataHolder.getSharedInstance();

        for (int i = 0; i < contentData.names().length(); i++) {
            String rubricId = contentData.names().getString(i);
            // Removals run when the "unavailable" key is reached in the names() order, so an id
            // listed both here and under a rubric ends up depending on that key order.
            if (TextUtils.equals(rubricId, "unavailable")) { // remove from the local list the issues found in this field
                cleanLocalIssueList(contentData);
            } else {
                IssueRubric rubric = localInstance.getRubricById(rubricId);
                if (!rubric.isNil() && !rubricsWithNewIssues.contains(rubric.getRubricId())) {
                    rubricsWithNewIssues.add(rubric.getRubricId());
                }
                JSONArray issues = contentData.getJSONArray(rubricId);
                for (int j = 0; j < issues.length(); j++) {
                    try {
                        JSONObject contentJSON = issues.getJSONObject(j);
                        Issue newIssue = new Issue();
                        newIssue.fillObjectFromJSON(contentJSON);
                        // getIssueByContentId returns a nil placeholder rather than null for
                        // unknown ids, which is why isNil() decides whether the issue is already
                        // held.
                        boolean isAlreadyInList = !localInstance.getIssueByContentId(newIssue.contentId).isNil();
                        List<Issue> localIssues = LocalStorageManager.getLocalStorageManagerSharedInstance().getOnStorageIssuesList();
                        // Uses Issue equality against the stored list so the freshly parsed object
                        // keeps the stored isLiberated value when it replaces the held copy.
                        if (localIssues.contains(newIssue)) {
                            newIssue.isLiberated = localIssues.get(localIssues.indexOf(newIssue)).isLiberated;
                        }
                        // Strictly greater only: with a held timestamp of 100, an incoming 120 is
                        // added, while an incoming 100 is skipped and does not set the return
                        // flag.
                        boolean isNewerVersion =
                                isAlreadyInList && newIssue.issueTimestamp > localInstance.getIssueByContentId(newIssue.contentId).issueTimestamp;
                        if (!isAlreadyInList || isNewerVersion) {
                            localInstance.addIssue(newIssue);
                            issuesListHasBeenUpdated = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return issuesListHasBeenUpdated;
    }

    /**
     * Remove from the local list the issues found in the "unavailable" field.
     *
     * @param contentData The JSON object to be parsed
     * @throws JSONException in case of a parsing error
     */
    private static void cleanLocalIssueList(JSONObject contentData) throws JSONException {
        JSONArray contentToDelete = contentData.getJSONArray("unavailable");
        for (int i = 0; i < contentToDelete.length(); i++) {
            String contentId = contentToDelete.getString(i);
            GenericMagDataHolder.getSharedInstance().removeIssueByContentId(contentId);
        }
    }

}
