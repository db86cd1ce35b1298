/*
 * Keeps an in-memory map from content id to Issue for issues stored on the device, and answers
 * which parts of an issue exist on disk. refreshStoredIssuesMap clears the map and rebuilds it by
 * reading the first encrypted ".json" in each folder under the issue files path. An issue is kept
 * only when its folder name equals its content id and a pdf is present. Entries change only on
 * refresh, so deleting an issue's folder leaves its entry until the next refresh.
 */
package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageManager {

    private static LocalStorageManager localStorageManagerSharedInstance;

    private final Map<String, Issue> localStorageMap;

    public static LocalStorageManager getLocalStorageManagerSharedInstance() {
        if (localStorageManagerSharedInstance == null) {
            localStorageManagerSharedInstance = new LocalStorageManager();
        }

        return localStorageManagerSharedInstance;
    }

    private LocalStorageManager() {
        this.localStorageMap = new HashMap<>();
    }

    public boolean isIssueOnStorage(Issue issue) {
        return localStorageMap.containsKey(issue.contentId);
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public synchronized List<Issue> getOnStorageIssuesList() {
        return new ArrayList<>(localStorageMap.values());
    }

    public void deleteIssue(Issue toBeDeletedIssue) {
        GenericFileUtils.deleteFolderRecursively(toBeDeletedIssue.getLocalStoragePath() + File.separatorChar);
    }

    public void deleteTmpFilesFromFolder(File folder) {
        // The pattern formats to "_tmp", so every name ending in "_tmp" is removed, the suffix
        // downloads carry before they are renamed into place.
        String[] tmps = folder.list((file, s) -> s.endsWith(String.format(
                "%s_tmp",
                "")));
        if (tmps == null || tmps.length == 0) {
            return;
        }

        for (String tmp : tmps) {
            GenericFileUtils.deleteFileIfExists(folder.getPath(), tmp);
        }
    }

    /**
     * Never returns null: an unknown id yields a fresh Issue.
     */
    public Issue getStoredIssueByContentId(String contentId) {
        if (localStorageMap.get(contentId) == null) {
            return new Issue();
        } else {
            return localStorageMap.get(contentId);
        }
    }

    public long getDownloadTimestampForIssue(Issue currentIssue) {
        File currentIssueFile = new File(currentIssue.getLocalStoragePath(), currentIssue.pdfName);
        // Gives 0 when no file named pdfName exists in the issue folder.
        return (currentIssueFile.exists()) ? TimeUnit.MICROSECONDS.toMillis(currentIssueFile.lastModified()) : 0;
    }

    /**
     * Has a side effect: if the first pdf found is not named pdfName it is renamed to it, e.g.
     * "old.pdf" becomes the issue's pdfName, and the method returns true.
     */
    boolean isDocumentDownloadedForIssue(Issue currentIssue) {
        if (currentIssue.isNil()) {
            return false;
        }

        String[] local_files = new File(currentIssue.getLocalStoragePath()).list((file, s) -> s.endsWith(".pdf"));
        if (local_files == null || local_files.length == 0) {
            return false;
        }

        File currentIssueFile = new File(currentIssue.getLocalStoragePath(), local_files[0]);
        File destinationFile = new File(currentIssue.getLocalStoragePath(), currentIssue.pdfName);

        if (currentIssueFile.exists()) {
            if (!TextUtils.equals(currentIssueFile.getName(), destinationFile.getName()))
                currentIssueFile.renameTo(destinationFile);

            return true;
        }
        return false;
    }

    public boolean areIndexesDownloadedForIssue(Issue currentIssue) {
        File indexFile = new File(currentIssue.getLocalStoragePath(), "indexes.idx");
        return indexFile.exists();
    }

    boolean areEnrichmentDownloadedForIssue(Issue currentIssue) {
        File enrichmentFolder = new File(currentIssue.getLocalStoragePath(), "enrichment");
        // Needs a non-empty directory; an empty "enrichment" folder counts as absent.
        return enrichmentFolder.exists() && enrichmentFolder.isDirectory() && enrichmentFolder.list().length > 0;
    }

    public boolean isReflowDownloadedForIssue(Issue currentIssue) {
        File indexFile = new File(currentIssue.getLocalStoragePath(), "reflow");
        return indexFile.exists() && indexFile.isDirectory() && indexFile.list().length > 0;
    }

    public void refreshStoredIssuesMap() {
        // Cleared first so issues whose folder or pdf has gone drop out.
        localStorageMap.clear();

        File issuesBaseFolder = new File(AppParameters.ISSUE_FILES_PATH);
        if (issuesBaseFolder.isDirectory() && issuesBaseFolder.listFiles() != null) {
            for (File issueFolder : issuesBaseFolder.listFiles()) {
                if (issueFolder.isDirectory()) {
                    addCompleteIssuesToMap(issueFolder);
                }
            }
        }
    }

    private void addCompleteIssuesToMap(File folder) {
        String[] local_files = folder.list((dir, s) -> s.endsWith(".json"));
        if (local_files == null || local_files.length == 0) {
            return;
        }

        String folderName = folder.getName();
        String folderPath = folder.getPath();

        // Only the first json in the listing is read.
        String content = GenericFileUtils.readEncryptedFileFromExternalStorage(folderPath, local_files[0]);

        try {
            JSONObject jsonObject = new JSONObject(content);
            Issue issue = new Issue();
            issue.fillObjectFromJSON(jsonObject);

            // A folder named differently from the record's content id, or holding no pdf, is left
            // out of the map.
            boolean documentStored = TextUtils.equals(folderName, issue.contentId) && isDocumentDownloadedForIssue(issue);

            if (documentStored) {
                localStorageMap.put(issue.contentId, issue);
            }
        } catch (JSONException e) {
            // Unparseable json skips just this folder; the other folders are still read.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }
}
