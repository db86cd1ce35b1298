/*
 * Moves a finished download of an issue part (pdf, indexes, enrichment zip or reflow zip) from its
 * "_tmp" name into place in the issue's folder and unzips the archives. It then rewrites the
 * issue's encrypted content JSON and reports to a weakly held callback on the main thread. Every
 * install method queues its work on one shared single-thread executor, so installs run one at a
 * time in call order. Each job reads the stored record through LocalStorageManager and refreshes
 * that map after saving, so the next queued job sees what the previous one wrote.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

class IssueSetUpHandler extends ContextWrapper {
    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

    /**
     * Each install rewrites the content JSON from the stored record, so the parts install one after
     * another: run side by side, a later write could undo the timestamps of a part just installed.
     */
    private static final Executor INSTALLS = Executors.newSingleThreadExecutor();

    /**
     * Weak, so the handler keeps no listener alive; the caller must hold its own reference for
     * reports to arrive.
     */
    private WeakReference<IssueSetUpHandlerCallback> issueSetUpHandlerCallbackWeakReference;

    public IssueSetUpHandler(Context base) {
        super(base);

        // Starts as a reference to null so the checks before each report pass quietly when no
        // callback was ever set.
        this.issueSetUpHandlerCallbackWeakReference = new WeakReference<>(null);
    }

    void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
        this.issueSetUpHandlerCallbackWeakReference = new WeakReference<>(issueSetUpHandlerCallback);
    }

    /**
     * When a chunked download is completed we need to rename the file
     * and also save the json data in the same folder
     *
     * The file in progress is named with the "_tmp" suffix, we need to rename
     * to its final name.
     */
    void installPdfOnDevice(Issue finishedIssue) {
        // The job works on a copy made by a JSON round trip, so later changes to finishedIssue do
        // not reach it; on a JSONException the error is reported and the job still runs with
        // whatever the copy holds.
        Issue issue = new Issue();
        try {
            issue.fillObjectFromJSON(finishedIssue.parseToJSON());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        INSTALLS.execute(() -> {
            // in case there's already a pdf file on storage, we delete the old pdf
            String[] local_files = new File(issue.getLocalStoragePath()).list((file, s) -> s.endsWith(".pdf"));
            // Only the first pdf in the listing is deleted; the new file still ends in "_tmp" at
            // this point, so it is not matched.
            if (local_files != null && local_files.length > 0) {
                GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), local_files[0]);
            }

            // Example: with pdfOriginalFileName "abc" and pdfName "abc.pdf", "abc_tmp" in the
            // issue folder becomes "abc.pdf".
            renameTmpFile(issue.getLocalStoragePath(), issue.pdfName, issue.pdfOriginalFileName);

            GenericFileUtils.deleteFolderRecursively(issue.getLocalStoragePath() + "/thumbCache/");

            // An id missing from the map yields a fresh Issue, so the fields copied below then
            // take that fresh object's values.
            Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);

            // Each part the issue has keeps the stored record's timestamp, so rewriting the JSON
            // for this install does not take finishedIssue's timestamps for parts not installed
            // here. If any part flag is set, issueTimestamp also reverts to the stored value; only
            // an issue with none of them keeps finishedIssue's issueTimestamp.
            if (issue.hasIndexes) {
                issue.indexesTimestamp = storedIssue.indexesTimestamp;
                issue.issueTimestamp = storedIssue.issueTimestamp;
            }

            if (issue.hasEnrichment) {
                issue.enrichmentTimestamp = storedIssue.enrichmentTimestamp;
                issue.issueTimestamp = storedIssue.issueTimestamp;
            }

            if (issue.hasReflow) {
                issue.reflowTimestamp = storedIssue.reflowTimestamp;
                issue.issueTimestamp = storedIssue.issueTimestamp;
            }

            saveContentJson(issue);

            // The report runs on the main thread, and the weak reference is read only then, so a
            // callback set after the install call still receives it, while a cleared one drops it.
            HandlerCompat.createAsync(Looper.getMainLooper())
                    .post(() -> {
                        if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                            issueSetUpHandlerCallbackWeakReference.get().reportPdfInstallationComplete();
                        }
                    });
        });
    }

    void installIndexesOnDevice(Issue finishedIssue) {
        Issue issue = new Issue();
        try {
            issue.fillObjectFromJSON(finishedIssue.parseToJSON());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        INSTALLS.execute(() -> {
            // The old index file is removed before the download is renamed to the fixed name
            // "indexes.idx".
            GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), "indexes.idx");
            renameTmpFile(issue.getLocalStoragePath(), "indexes.idx", issue.indexesFileName);

            Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);

            if (issue.hasEnrichment) {
                issue.enrichmentTimestamp = storedIssue.enrichmentTimestamp;
                issue.issueTimestamp = storedIssue.issueTimestamp;
            }

            if (issue.hasReflow) {
                issue.reflowTimestamp = storedIssue.reflowTimestamp;
                issue.issueTimestamp = storedIssue.issueTimestamp;
            }

            saveContentJson(issue);

            HandlerCompat.createAsync(Looper.getMainLooper())
                    .post(() -> {
                        if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                            issueSetUpHandlerCallbackWeakReference.get().reportIndexesInstallationComplete();
                        }
                    });
        });
    }

    void installEnrichmentOnDevice(Issue finishedIssue) {
        // we clone the given finishedIssue object for working in background thread
        // in order to not risk of unwanted modification on global data
        Issue issue = new Issue();
        try {
            issue.fillObjectFromJSON(finishedIssue.parseToJSON());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        INSTALLS.execute(() -> {
            // The old extracted folder is removed first so files missing from the new archive do
            // not linger.
            GenericFileUtils.deleteFolderRecursively(String.format(Locale.US, "%s/%s", issue.getLocalStoragePath(), "enrichment"));
            // Source and destination names are equal, so the rename only strips "_tmp"; the zip is
            // extracted into "enrichment" and deleted afterwards.
            GenericFileUtils.unZipRecursive(
                    renameTmpFile(issue.getLocalStoragePath(), issue.enrichmentFileName, issue.enrichmentFileName),
                    new File(issue.getLocalStoragePath() + File.separatorChar + "enrichment" + File.separatorChar)
            );

            GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), issue.enrichmentFileName);

            Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);

            if (issue.hasReflow) {
                issue.reflowTimestamp = storedIssue.reflowTimestamp;
                issue.issueTimestamp = storedIssue.issueTimestamp;
            }

            saveContentJson(issue);

            HandlerCompat.createAsync(Looper.getMainLooper())
                    .post(() -> {
                        if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                            issueSetUpHandlerCallbackWeakReference.get().reportEnrichmentInstallationComplete();
                        }
                    });
        });
    }

    void installReflowOnDevice(Issue finishedIssue) {
        // Uses finishedIssue directly and saves it as given, with no stored timestamps copied in.
        INSTALLS.execute(() -> {
            GenericFileUtils.deleteFolderRecursively(String.format(Locale.US, "%s/%s", finishedIssue.getLocalStoragePath(), "reflow"));
            File reflowZipFile = renameTmpFile(
                    finishedIssue.getLocalStoragePath(),
                    finishedIssue.reflowFileName,
                    finishedIssue.reflowFileName);

            // renameTmpFile returns the target even when nothing was renamed, so this check
            // decides the path: with no archive, nothing is extracted or saved, yet the completion
            // report is still posted.
            if (reflowZipFile.exists()) {
                GenericFileUtils.unZipRecursive(
                        reflowZipFile,
                        new File(finishedIssue.getLocalStoragePath() + File.separatorChar + "reflow" + File.separatorChar)
                );

                GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);

                saveContentJson(finishedIssue);
            }

            HandlerCompat.createAsync(Looper.getMainLooper())
                    .post(() -> {
                        if (issueSetUpHandlerCallbackWeakReference.get() != null) {
                            issueSetUpHandlerCallbackWeakReference.get().reportReflowInstallationComplete();
                        }
                    });
        });
    }

    /**
     * Writes "<contentId>.json" encrypted into the issue folder, then rebuilds the whole map from
     * disk so later reads get this record.
     */
    private void saveContentJson(Issue issue) {
        // in any case we update the content json file
        GenericFileUtils.saveEncryptedDataInExternalStorage(
                issue.getLocalStoragePath(),
                issue.contentId + ".json",
                issue.parseToJSON().toString());

        // and then we need to refresh the maps
        localStorageManager.refreshStoredIssuesMap();
    }

    /**
     * Renames "<source>_tmp" in path to destName and returns the destination whether or not the
     * rename worked; callers that care check exists().
     */
    private File renameTmpFile(String path, String destName, String source) {
        File tmpFile = new File(path, String.format(Locale.US, "%s_tmp", source));
        File destFile = new File(path, destName);
        tmpFile.renameTo(destFile);
        return destFile;
    }

    /**
     * Each method is called on the main thread after the matching install job has finished.
     */
    public interface IssueSetUpHandlerCallback {

        void reportPdfInstallationComplete();

        void reportIndexesInstallationComplete();

        void reportEnrichmentInstallationComplete();

        void reportReflowInstallationComplete();
    }
}
