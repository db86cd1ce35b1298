/*
 * Checks whether a stored issue needs parts downloaded again before it opens, by comparing its
 * timestamps with the catalog copy held in GenericMagDataHolder. checkUpdateForOnDeviceIssue is
 * the entry point and sets the two shared fields onDeviceIssue and upToDateIssue that every other
 * method reads. When AppParameters.IS_MOZZO_READER_DEVICE is set, it first asks the server, with a
 * 3 second timeout. A newer server answer is merged into the stored issue and saved. The part list
 * is then computed on the main thread. Otherwise the list is computed at once. The outcome is
 * either an update dialog that starts DownloadIssueAction, or issueIsUpToDate on the callback,
 * which also covers errors, timeouts and a declined update.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.os.HandlerCompat;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.events.WorkerEvent;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.widget.ProgressSnackBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckContentUpdateManager extends ContextWrapper {
    /**
     * onDeviceIssue is the stored copy, and this code changes it in place. upToDateIssue is the
     * catalog copy, whose to-download part list is filled in by determineIssuePartsToBeUpdated.
     */
    private Issue onDeviceIssue, upToDateIssue;
    private final LocalStorageManager localStorageManager;
    private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;
    private IssueUpdateManagerCallback issueUpdateManagerCallback;
    private final GenericMagDataHolder genericMagDataHolder;

    private WebserviceProxy webserviceProxy;
    private Timer timer;
    /**
     * Fires 3000 ms after the request is sent. It cancels the call and goes through onNetworkError
     * with zero codes, so a timeout ends like any network failure: issueIsUpToDate is called and
     * the issue opens as stored.
     */
    private final TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            webserviceProxy.cancelWebserviceCall();
            webserviceProxyCallback.onNetworkError(0, 0);
        }
    };

    private final ProgressSnackBarHelper progressSnackBarHelper;
    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, boolean hasMoreBatches, JSONObject responseJsonObject) {
            // The timer is cancelled first so the timeout task cannot also report an error after a
            // response has arrived.
            timer.cancel();

            if (progressSnackBarHelper.isSnackBarShown())
                progressSnackBarHelper.dismissProgressSnackBar();

            try {
                // When parsing changed the holder's data, the catalog issue is fetched again by
                // contentId so that the later checks see the refreshed object rather than the
                // earlier one.
                if (FetchContentJSONParser.parseIssuesList(responseJsonObject)) {
                    upToDateIssue = genericMagDataHolder.getIssueByContentId(upToDateIssue.contentId);
                }
                // For example, stored issueTimestamp 100 and server 150 lead to the update path,
                // while 150 and 150 report up to date.
                if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {
                    // The merge and file write go through Utils.executeTask. The dialog step is
                    // posted back to the main looper, because Android dialogs must be shown from
                    // the UI thread.
                    Utils.executeTask(() -> {
                        // refreshLocalIssueData sets both shared fields again and returns true
                        // only when it merged newer data, so the stored-issues map is reloaded
                        // only then.
                        if (refreshLocalIssueData(onDeviceIssue))
                            LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
                        EventBus.getDefault().post(new WorkerEvent("refresh_library_task"));

                        HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                            determineIssuePartsToBeUpdated();

                            if (upToDateIssue.hasPartsToBeDownloaded()) {
                                // Both zero means no issue version and no PDF are recorded
                                // locally, so the user gets a dialog with OK only. issueTimestamp
                                // may have just been zeroed by determineIssuePartsToBeUpdated for
                                // a missing part.
                                if (onDeviceIssue.issueTimestamp == 0
                                        && onDeviceIssue.pdfTimestamp == 0) {
                                    showForcefulUpdateDialog();
                                } else {
                                    showUpdateDialog();
                                }
                            } else if (issueUpdateManagerCallbackWeakReference.get() != null) {
                                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                            }
                        });
                    });
                } else if (issueUpdateManagerCallbackWeakReference.get() != null) {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                if (issueUpdateManagerCallbackWeakReference.get() != null) {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            }
        }

        // Shared by service errors, network errors and the timeout. The caller is told the issue
        // is up to date, so opening continues with the local copy.
        private void handleError() {
            timer.cancel();
            progressSnackBarHelper.dismissProgressSnackBar();
            if (issueUpdateManagerCallbackWeakReference.get() != null) {
                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
            }
        }

        @Override
        public void onServiceError(int taskCode, JSONObject errorJsonObject) {
            handleError();
        }

        @Override
        public void onNetworkError(int taskCode, int errorCode) {
            handleError();
        }
    };

    public CheckContentUpdateManager(Context context) {
        super(context);
        progressSnackBarHelper = new ProgressSnackBarHelper(context);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        // Starts as an empty reference so every get() check works before any callback is set.
        issueUpdateManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback) {
        // Also held strongly: a caller such as ReadIssueAction keeps no other reference to it
        // while the check runs asynchronously.
        this.issueUpdateManagerCallback = issueUpdateManagerCallback;
        issueUpdateManagerCallbackWeakReference = new WeakReference<>(issueUpdateManagerCallback);
    }

    /**
     * Copies the catalog metadata into the stored issue through a JSON round-trip, then restores
     * the per-part timestamps, PDF URL and supplement fields. Those local values then still
     * describe what is on disk and can be compared later. Returns true whenever the catalog is
     * newer, even if the JSON step failed and was only reported.
     */
    public boolean refreshLocalIssueData(Issue onDeviceIssue) {
        this.onDeviceIssue = onDeviceIssue;
        upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);
        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {
            long storedIssueTimestamp = onDeviceIssue.issueTimestamp;
            long storedCoverTimestamp = onDeviceIssue.coverTimestamp;
            String pdfURL = onDeviceIssue.pdfURL;
            long pdfTimestamp = onDeviceIssue.pdfTimestamp;
            long indexesTimestamp = onDeviceIssue.indexesTimestamp;
            long enrichmentTimestamp = onDeviceIssue.enrichmentTimestamp;
            long reflowTimestamp = onDeviceIssue.reflowTimestamp;
            boolean isSupplement = onDeviceIssue.isSupplement;
            String parentContentId = onDeviceIssue.parentContentId;

            try {
                // fillObjectFromJSON overwrites every field, including the part timestamps, which
                // is why they are saved above and restored below.
                onDeviceIssue.fillObjectFromJSON(upToDateIssue.parseToJSON());
                onDeviceIssue.pdfTimestamp = pdfTimestamp;
                onDeviceIssue.pdfURL = pdfURL;
                onDeviceIssue.indexesTimestamp = indexesTimestamp;
                onDeviceIssue.coverTimestamp = storedCoverTimestamp;
                onDeviceIssue.enrichmentTimestamp = enrichmentTimestamp;
                onDeviceIssue.reflowTimestamp = reflowTimestamp;
                onDeviceIssue.isSupplement = isSupplement;
                onDeviceIssue.parentContentId = parentContentId;

                // If any part is outdated, the old issueTimestamp is kept. Otherwise the saved
                // issue takes the catalog timestamp and counts as current.
                if (shouldUpdatePdf() || upToDateIssue.indexesTimestamp > indexesTimestamp
                        || upToDateIssue.enrichmentTimestamp > enrichmentTimestamp || upToDateIssue.reflowTimestamp > reflowTimestamp) {
                    // Keep the old issue timestamp so that the changed parts are still detected as outdated
                    onDeviceIssue.issueTimestamp = storedIssueTimestamp;
                }
                // Writes the merged issue, encrypted, as <contentId>.json under the issue's own
                // storage path.
                GenericFileUtils.saveEncryptedDataInExternalStorage(onDeviceIssue.getLocalStoragePath(),
                        onDeviceIssue.contentId + ".json",
                        onDeviceIssue.parseToJSON().toString());
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            return true;
        }
        return false;
    }

    /**
     * A new PDF is needed when the catalog PDF is newer or its file name differs. For example,
     * names ending in _v1.pdf and _v2.pdf differ, so equal timestamps still return true. With null
     * disposition and MIME type, guessFileName takes the name from the URL.
     */
    private boolean shouldUpdatePdf() {
        String upToDateFileName = URLUtil.guessFileName(upToDateIssue.pdfURL, null, null);
        String onDeviceFileName = URLUtil.guessFileName(onDeviceIssue.pdfURL, null, null);
        return upToDateIssue.pdfTimestamp > onDeviceIssue.pdfTimestamp || !TextUtils.equals(upToDateFileName, onDeviceFileName);
    }

    /**
     * Set the callback before calling this, or the up-to-date result is silently dropped.
     */
    public void checkUpdateForOnDeviceIssue(Issue onDeviceIssue) {
        this.onDeviceIssue = onDeviceIssue;
        upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);
        if (AppParameters.IS_MOZZO_READER_DEVICE) {
            progressSnackBarHelper.showProgressSnackWithMessage(getString(R.string.opening_issue));

            Map<String, String> parameterMap = new HashMap<>();

            List<String> contentIdList = new ArrayList<>();
            contentIdList.add(onDeviceIssue.contentId);
            // Both values are list-shaped strings, for example ["abc"] for contentIds and [150]
            // for contentTs from List.toString.
            parameterMap.put("contentIds", new JSONArray(contentIdList).toString());

            List<Long> contentTsList = new ArrayList<>();
            contentTsList.add(onDeviceIssue.issueTimestamp);
            parameterMap.put("contentTs", contentTsList.toString());

            webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CHECK_CONTENT_UPDATE_URL).
                    withParameters(parameterMap).
                    responseCallback(webserviceProxyCallback).build();

            // The timer thread exists only for a check sent to the server.
            timer = new Timer();
            timer.schedule(timerTask, 3000);
            webserviceProxy.callWebservice();
        } else {
            determineIssuePartsToBeUpdated();

            if (upToDateIssue.hasPartsToBeDownloaded()) {
                if (onDeviceIssue.issueTimestamp == 0
                        && onDeviceIssue.pdfTimestamp == 0) {
                    showForcefulUpdateDialog();
                } else {
                    showUpdateDialog();
                }
            } else if (issueUpdateManagerCallbackWeakReference.get() != null) {
                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
            }
        }
    }

    /**
     * Rebuilds the to-download list from scratch. A part the catalog offers but that is missing
     * locally gets its timestamp and issueTimestamp set to 0 in memory. The gate below then passes
     * whenever the catalog issueTimestamp is positive, and the part comparison picks the part up.
     * For example, missing indexes with a catalog indexesTimestamp of 120 give 120 > 0, so INDEXES
     * is added.
     */
    private void determineIssuePartsToBeUpdated() {
        upToDateIssue.clearToBeDownloadedParts();

        if (upToDateIssue.hasIndexes && !localStorageManager.areIndexesDownloadedForIssue(onDeviceIssue)) {
            onDeviceIssue.indexesTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        if (upToDateIssue.hasEnrichment && !localStorageManager.areEnrichmentDownloadedForIssue(onDeviceIssue)) {
            onDeviceIssue.enrichmentTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        if (upToDateIssue.hasReflow && !localStorageManager.isReflowDownloadedForIssue(onDeviceIssue)) {
            onDeviceIssue.reflowTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        // Parts are listed only when the whole issue is newer than the local one. The zeroing
        // above is what lets missing parts through this gate.
        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {

            if (shouldUpdatePdf()) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            }

            if (upToDateIssue.indexesTimestamp > onDeviceIssue.indexesTimestamp) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.INDEXES);
            }

            if (upToDateIssue.enrichmentTimestamp > onDeviceIssue.enrichmentTimestamp) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHMENT);
            }

            if (upToDateIssue.reflowTimestamp > onDeviceIssue.reflowTimestamp) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
            }
        }
    }

    /**
     * No negative button, so the only choice offered is to download upToDateIssue with its filled
     * part list.
     */
    private void showForcefulUpdateDialog() {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.forceful_update_issue_message));
        builder.setPositiveButton(R.string.ok, () -> DownloadIssueAction.execute(getBaseContext(), upToDateIssue));
        builder.build().showDialog();
    }

    /**
     * Declining and the dialog's own callback both go through cancelUpdate, so the caller is told
     * to continue either way.
     */
    private void showUpdateDialog() {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.update_issue_message));
        builder.setPositiveButton(R.string.yes, () -> DownloadIssueAction.execute(getBaseContext(), upToDateIssue));
        builder.setNegativeButton(R.string.no_thanks, this::cancelUpdate);

        MaterialDialog materialDialog = builder.build();
        materialDialog.setMaterialDialogCallback(this::cancelUpdate);
        materialDialog.showDialog();
    }

    /**
     * Reports "up to date", so the caller opens the local issue without downloading.
     */
    private void cancelUpdate() {
        if (issueUpdateManagerCallbackWeakReference.get() != null) {
            issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
        }
    }

    /**
     * Its single method covers every non-download outcome: nothing newer, declined, server error,
     * network error or timeout.
     */
    public interface IssueUpdateManagerCallback {
        void issueIsUpToDate();
    }
}
