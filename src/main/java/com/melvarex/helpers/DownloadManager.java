/*
 * Keeps an ordered queue of issues to download, saves it encrypted to internal storage after queue
 * changes and reloads it on creation. The head of the queue is always the issue being, or about to
 * be, downloaded. Its selected parts are requested from a bound DownloadService one after another,
 * in the order PDF, indexes, enrichment, reflow. The service's local broadcasts either update
 * per-part byte counters or trigger installation through IssueSetUpHandler, which then launches
 * the next part. Each installation callback counts down a latch sized to the selected parts, and
 * at zero the head is polled and the next issue starts. Progress, state changes and failures go
 * out as EventBus IssueDownloadEvents and notifications.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.lemondedumulticoque.DownloadService;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager extends Fragment {

    /**
     * Name of the encrypted internal-storage file holding the queue as a JSON array of issues,
     * read back in onCreate.
     */
    private static final String DOWNLOADS_DUMP_FILE_NAME = "downloads_data_dump";
    /**
     * Request ids go with each part request and come back as "request_id" in the service
     * broadcasts, telling the receiver which part a progress or finish event belongs to.
     */
    private static final int PDF_REQUEST_ID = 268;
    private static final int ENRICHMENT_REQUEST_ID = 269;
    private static final int REFLOW_REQUEST_ID = 270;
    private static final int INDEXES_REQUEST_ID = 818;

    /**
     * Tmp files are named after the final file plus "_tmp", e.g. "issue.pdf" gives
     * "issue.pdf_tmp". A tmp file shorter than the part's expected size means the part is still
     * incomplete.
     */
    public static final String TMP_FILE_FORMAT = "%s_tmp";
    /**
     * Static instance returned by getDownloadManager; onCreate replaces it with the instance the
     * framework actually creates.
     */
    private static DownloadManager downloadManager;
    private LocalStorageManager localStorageManager;

    private DownloadNotificationManager downloadNotificationManager;
    /**
     * Set true when a download starts or a progress broadcast arrives, and false on success,
     * error, stop and cancel broadcasts.
     */
    private boolean isDownloadRunning;
    /**
     * Downloaded data for the pdf of the current issue downloading.
     */
    private long downloadedDataOfPdf;
    /**
     * Downloaded data for the indexes of the current issue downloading.
     */
    private long downloadedDataOfIndexes;
    /**
     * Downloaded data for the enrichment of the current issue downloading.
     */
    private long downloadedDataOfEnrichment;
    /**
     * Downloaded data for the reflow of the current issue downloading.
     */
    private long downloadedDataOfReflow;
    /**
     * Shared application-wide holder, used here as the Context for binding, broadcasts,
     * toasts-free storage access and the notification manager.
     */
    private GenericMagDataHolder genericMagDataHolder;
    private boolean serviceBound;
    private DownloadService downloadService;
    /**
     * Holds the service instance once bound; downloadService stays null until onServiceConnected
     * runs, and every part request and stop or cancel command goes through it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to DownloadService, cast the IBinder and get the service instance
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Elapsed realtime of the last RUNNING event posted, used to throttle progress events. It
     * starts at 0, so the first check compares against time since boot and passes.
     */
    private long startTime;
    /**
     * Last percentage posted; reset to 0 at each start so events only go out while progress rises.
     */
    private int previousProgress;
    private IssueSetUpHandler issueSetUpHandler;
    /**
     * Used as a counter of parts still to install for the head issue; only countDown and getCount
     * are called, it is never awaited.
     */
    private CountDownLatch countDownLatch;
    /**
     * Head is the current download; the rest wait in order. Every method finds the current issue
     * through peek rather than a separate field.
     */
    private Queue<Issue> issuesToDownloadQueue;

    /**
     * Lazily creates an instance when none exists yet. Such an instance has no queue until
     * onCreate runs, which is why isIssueInDownloadQueue checks for null.
     */
    public static DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }

        return downloadManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the queue, counters and service binding across
        // configuration changes of the host activity.
        setRetainInstance(true);
        downloadManager = this;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);

        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later,
        // asynchronously, through serviceConnection.
        final Intent intent = new Intent(genericMagDataHolder, DownloadService.class);
        genericMagDataHolder.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);
        // Receives the service's status broadcasts sent with action "download_service_event".
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(
                downloadEventReceiver, new IntentFilter("download_service_event"));

        // Only refills the queue; it does not start any download by itself.
        loadDumpedQueueFromLocalStorage();
    }

    /**
     * Reads the dump asynchronously. Missing or empty content leaves the queue as it is. Parsed
     * issues are appended behind any already queued, and a JSON error is reported to analytics
     * with nothing added.
     */
    private void loadDumpedQueueFromLocalStorage() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(
                genericMagDataHolder, DOWNLOADS_DUMP_FILE_NAME, content -> {
                    if (Utils.isEmptyString(content)) {
                        return;
                    }

                    try {
                        final JSONArray downloadQueueJsonArray = new JSONArray(content);
                        final Queue<Issue> dumpedQueue = fillDownloadQueueFromJSON(downloadQueueJsonArray);
                        issuesToDownloadQueue.addAll(dumpedQueue);
                        dumpedQueue.clear();
                    } catch (JSONException exception) {
                        AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
                    }

                });
    }

    /**
     * Handles three cases. If nothing runs and the issue is already the head, as after a pause or
     * a restored dump, it restarts it and returns at the contains check without saving. If the
     * queue is empty, it is queued and started at once. Otherwise it is appended and posted as
     * PENDING.
     */
    public void downloadIssue(@NonNull Issue issueToDownload) {
        final boolean startDownload = !isDownloadRunning && getIssueDownloadQueueHead().equals(issueToDownload);
        if (startDownload) {
            startDownloadForIssue(issueToDownload);
        }

        if (issuesToDownloadQueue.contains(issueToDownload)) {
            return;
        }

        // An empty queue needs a reachable network. Without one, the issue is not queued, a toast
        // is shown, and the unchanged queue is still saved below.
        if (issuesToDownloadQueue.isEmpty()) {
            if (Utils.isNetworkReachable(genericMagDataHolder)) {
                issuesToDownloadQueue.add(issueToDownload);
                startDownloadForIssue(issueToDownload);
            } else {
                showNoInternetToast();
            }
        } else {
            // Queued behind the head; it starts only after the issues before it finish or are
            // removed.
            issuesToDownloadQueue.add(issueToDownload);
            final IssueDownloadEvent downloadEvent =
                    new IssueDownloadEvent(issueToDownload.contentId, IssueDownloadEvent.DownloadState.PENDING);
            EventBus.getDefault().post(downloadEvent);
        }

        saveDownloadQueueToLocalStorage();
    }

    /**
     * requireContext throws when the fragment is not attached, so the toast is skipped in that
     * state.
     */
    private void showNoInternetToast() {
        if (isAdded()) {
            Toast.makeText(requireContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Issues not in the queue are ignored. Parts after the PDF are looked up from the queue head,
     * not from this argument.
     */
    public void continueDownloadForIssue(@NonNull Issue issueToContinueDownloading) {
        if (issuesToDownloadQueue.contains(issueToContinueDownloading)) {
            startDownloadForIssue(issueToContinueDownloading);
        }
    }

    @NonNull
    public Issue getCurrentlyDownloadingIssue() {
        return getIssueDownloadQueueHead();
    }

    /**
     * Never returns null. An empty queue yields a new Issue, and callers detect that case with
     * isNil().
     */
    private Issue getIssueDownloadQueueHead() {
        final Issue head = issuesToDownloadQueue.peek();
        return head == null ? new Issue() : head;
    }

    /**
     * Percentage = downloaded bytes × 100 / total bytes of the selected parts. Example: PDF 80 MB
     * and indexes 20 MB selected, 40 MB of PDF received gives 40 × 100 / 100 = 40. No selected
     * size returns 0 instead of dividing by zero.
     */
    private int getDownloadProgressForIssue(@NonNull Issue issue) {
        int dataSizeToDownload = 0;

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            dataSizeToDownload += issue.pdfSize;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            dataSizeToDownload += issue.indexesSize;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            dataSizeToDownload += issue.enrichmentSize;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            dataSizeToDownload += issue.reflowSize;
        }

        if (dataSizeToDownload == 0) {
            return 0;
        }

        long sizeDownloaded = downloadedDataOfPdf + downloadedDataOfIndexes +
                downloadedDataOfEnrichment + downloadedDataOfReflow;
        // While idle, or before any progress broadcast after a start, the counters say nothing, so
        // the bytes are measured from the files on disk.
        if (!isDownloadRunning || sizeDownloaded == 0) {
            sizeDownloaded = getDownloadedTmpSizeForIssue(issue);
        }

        // The 100L factor keeps the multiplication in long before the division truncates.
        return (int) ((sizeDownloaded * 100L) / dataSizeToDownload);
    }

    public int getCurrentlyDownloadingIssueProgress() {
        return getDownloadProgressForIssue(getIssueDownloadQueueHead());
    }

    /**
     * Walks the parts in download order. Each installed part adds its full size, and the first
     * part with a tmp file adds that file's length and returns, because later parts have not
     * begun. Example: PDF installed at 30 MB plus a 5 MB indexes tmp gives 35 MB.
     */
    private long getDownloadedTmpSizeForIssue(@NonNull Issue issue) {
        long downloadProgress = 0;
        final File pdfTmpFile = new File(
                issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName));

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            if (pdfTmpFile.exists()) {
                return downloadProgress + pdfTmpFile.length();
            }

            if (localStorageManager.isDocumentDownloadedForIssue(issue)) {
                downloadProgress += issue.pdfSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            final File indexesTmpFile = new File(
                    issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName));
            if (indexesTmpFile.exists()) {
                return downloadProgress + indexesTmpFile.length();
            }

            if (localStorageManager.areIndexesDownloadedForIssue(issue)) {
                downloadProgress += issue.indexesSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            final File enrichmentTmpFile = new File(
                    issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName));
            if (enrichmentTmpFile.exists()) {
                return downloadProgress + enrichmentTmpFile.length();
            }

            if (localStorageManager.areEnrichmentDownloadedForIssue(issue)) {
                downloadProgress += issue.enrichmentSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            final File reflowTmpFile = new File(
                    issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName));
            if (reflowTmpFile.exists()) {
                return downloadProgress + reflowTmpFile.length();
            }

            if (localStorageManager.isReflowDownloadedForIssue(issue)) {
                downloadProgress += issue.reflowSize;
            }
        }

        return downloadProgress;
    }

    /**
     * The queue only exists after onCreate.
     */
    public boolean isIssueInDownloadQueue(@NonNull Issue issue) {
        return issuesToDownloadQueue != null && issuesToDownloadQueue.contains(issue);
    }

    @NonNull
    public List<Issue> getDownloadsList() {
        // Copy, so callers can't change the queue through it.
        return new ArrayList<>(issuesToDownloadQueue);
    }

    public boolean isDownloadRunning() {
        return isDownloadRunning;
    }

    /**
     * An issue with a zero PDF size is cancelled instead of downloaded. Otherwise counters are
     * reset, the issue folder is ensured, and the first selected part is launched or resumed.
     */
    private void startDownloadForIssue(@NonNull Issue issue) {
        if (issue.pdfSize == 0) {
            cancelDownload(issue);
            return;
        }

        downloadedDataOfPdf = 0;
        downloadedDataOfIndexes = 0;
        downloadedDataOfEnrichment = 0;
        downloadedDataOfReflow = 0;
        previousProgress = 0;
        isDownloadRunning = true;
        // Counters were just zeroed, so the STARTED progress comes from tmp and installed files on
        // disk, showing how far a paused download had got.
        sendDownloadStartedEvent(issue);

        // Tmp and final files for every part live in this folder, which the service writes into.
        final File issueFolder = new File(issue.getLocalStoragePath());
        if (!issueFolder.exists()) {
            issueFolder.mkdirs();
        }

        // Must be set before any part launches, because a complete tmp file installs immediately
        // and counts the latch down.
        configureCountDownLatch(issue);
        final Issue storedIssue = localStorageManager.getStoredIssueByContentId(issue.contentId);
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT) &&
                storedIssue.pdfTimestamp == issue.pdfTimestamp && TextUtils.equals(storedIssue.pdfURL, issue.pdfURL) &&
                localStorageManager.isDocumentDownloadedForIssue(issue)) {
            // This download already installed its PDF, which leaves no tmp file, so it goes on with
            // the later parts. An older PDF on storage, as before an update, is downloaded again.
            downloadedDataOfPdf = issue.pdfSize;
            // Takes the PDF's share off the latch here, since no installation callback will come
            // for it.
            countDownLatch.countDown();
        } else if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            final File pdfTmpFile = new File(
                    issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName));
            // A missing tmp file or one shorter than pdfSize is sent to the service, and the rest
            // of the chain continues from the finish broadcast.
            if (!pdfTmpFile.exists() || (pdfTmpFile.exists() && pdfTmpFile.length() < issue.pdfSize)) {
                downloadIssueFile(PDF_REQUEST_ID, issue.pdfURL, issue.pdfSpareURL, issue.getLocalStoragePath());
                return;
            }

            // A complete tmp file, left by a stop that came after its last chunk, is installed as
            // if its download had just finished, which also chains the next part.
            downloadedDataOfPdf = pdfTmpFile.length();
            onPdfDownloadComplete();
            return;
        }

        // The launch methods return true when the part is under way: requested from the service,
        // or installed at once from a complete tmp file.
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES) &&
                launchIndexesDownload()) {
            return;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT) &&
                launchEnrichmentDownload()) {
            return;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Posts STARTED with the progress already on disk.
     */
    private void sendDownloadStartedEvent(@NonNull Issue issue) {
        final IssueDownloadEvent downloadEvent =
                new IssueDownloadEvent(issue.contentId, IssueDownloadEvent.DownloadState.STARTED);
        downloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
        EventBus.getDefault().post(downloadEvent);
    }

    /**
     * Packs a START_DOWNLOAD command for the service. The requestId comes back in its broadcasts,
     * and the service must already be bound so that downloadService is set.
     */
    private void downloadIssueFile(int requestId, @Nullable String fileUrl, @Nullable String spareUrl,
                                   @NonNull String fileStoragePath) {
        final Bundle args = new Bundle();
        args.putString("download_action", "com.melvarex.lemondedumulticoque.action.START_DOWNLOAD");
        args.putString("download_path", fileStoragePath);
        args.putString("file_url", fileUrl);
        args.putString("spare_url", spareUrl);
        args.putInt("request_id", requestId);
        downloadService.executeCommand(args);
    }

    /**
     * One count per selected part, so between 0 and 4. The latch reaches zero only after that many
     * installation callbacks.
     */
    private void configureCountDownLatch(@NonNull Issue issue) {
        int downloadCount = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            downloadCount++;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            downloadCount++;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            downloadCount++;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            downloadCount++;
        }

        countDownLatch = new CountDownLatch(downloadCount);
    }

    /**
     * Installs the PDF and launches the first later part that is both selected and present in the
     * issue. Install completion is reported separately through issueSetUpHandlerCallback.
     */
    private void onPdfDownloadComplete() {
        final Issue relatedIssue = getIssueDownloadQueueHead();
        if (relatedIssue.isNil()) {
            return;
        }

        issueSetUpHandler.installPdfOnDevice(relatedIssue);

        if (relatedIssue.hasIndexes && relatedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            launchIndexesDownload();
        } else if (relatedIssue.hasEnrichment && relatedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (relatedIssue.hasReflow && relatedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Returns false only when the queue is empty. Otherwise it returns true, either after
     * requesting the file or after installing a complete tmp file at once.
     */
    private boolean launchIndexesDownload() {
        final Issue downloadingIssue = getIssueDownloadQueueHead();
        if (downloadingIssue.isNil()) {
            return false;
        }

        final File indexesTmpFile = new File(
                downloadingIssue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, downloadingIssue.indexesFileName));
        if (!indexesTmpFile.exists() || (indexesTmpFile.exists() && indexesTmpFile.length() < downloadingIssue.indexesSize)) {
            downloadIssueFile(INDEXES_REQUEST_ID, downloadingIssue.indexesURL, downloadingIssue.indexesSpareURL,
                    downloadingIssue.getLocalStoragePath());
            return true;
        } else {
            downloadedDataOfIndexes = indexesTmpFile.length();
            onIndexesDownloadComplete();
            return true;
        }
    }

    /**
     * Installs the indexes, then moves on to enrichment or, failing that, reflow, under the same
     * selected-and-present test.
     */
    private void onIndexesDownloadComplete() {
        final Issue relatedIssue = getIssueDownloadQueueHead();
        if (relatedIssue.isNil()) {
            return;
        }

        issueSetUpHandler.installIndexesOnDevice(relatedIssue);

        if (relatedIssue.hasEnrichment && relatedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (relatedIssue.hasReflow && relatedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Same pattern as launchIndexesDownload, for the enrichment part.
     */
    private boolean launchEnrichmentDownload() {
        final Issue downloadingIssue = getIssueDownloadQueueHead();
        if (downloadingIssue.isNil()) {
            return false;
        }

        final File enrichmentTmpFile = new File(
                downloadingIssue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, downloadingIssue.enrichmentFileName));
        if (!enrichmentTmpFile.exists() || (enrichmentTmpFile.exists() && enrichmentTmpFile.length() < downloadingIssue.enrichmentSize)) {
            downloadIssueFile(ENRICHMENT_REQUEST_ID, downloadingIssue.enrichmentURL, downloadingIssue.enrichmentSpareURL,
                    downloadingIssue.getLocalStoragePath());
            return true;
        } else {
            downloadedDataOfEnrichment = enrichmentTmpFile.length();
            onEnrichmentDownloadComplete();
            return true;
        }
    }

    /**
     * Reflow is the only part that can follow enrichment.
     */
    private void onEnrichmentDownloadComplete() {
        final Issue relatedIssue = getIssueDownloadQueueHead();
        if (relatedIssue.isNil()) {
            return;
        }

        issueSetUpHandler.installEnrichmentOnDevice(relatedIssue);

        if (relatedIssue.hasReflow && relatedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Reflow is the last part, so it chains nothing and returns nothing; its installation callback
     * can complete the issue.
     */
    private void launchReflowDownload() {
        final Issue downloadingIssue = getIssueDownloadQueueHead();
        if (downloadingIssue.isNil()) {
            return;
        }

        final File reflowTmpFile = new File(
                downloadingIssue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, downloadingIssue.reflowFileName));
        if (!reflowTmpFile.exists() || (reflowTmpFile.exists() && reflowTmpFile.length() < downloadingIssue.reflowSize)) {
            downloadIssueFile(REFLOW_REQUEST_ID, downloadingIssue.reflowURL, downloadingIssue.reflowSpareURL,
                    downloadingIssue.getLocalStoragePath());
        } else {
            downloadedDataOfReflow = reflowTmpFile.length();
            issueSetUpHandler.installReflowOnDevice(downloadingIssue);
        }
    }

    /**
     * Posts RUNNING and updates the notification only while running and when the percentage has
     * risen. It also needs more than 150 ms since the last post, or a value above 95. Example: 42%
     * posted at 1000 ms, 43% at 1100 ms is skipped, and 44% at 1200 ms is posted.
     */
    private void reportIssueDownloadProgress() {
        final Issue downloadingIssue = getIssueDownloadQueueHead();
        if (downloadingIssue.isNil()) {
            return;
        }

        final int currentProgress = getCurrentlyDownloadingIssueProgress();
        if (isDownloadRunning && currentProgress > previousProgress) {
            if (((SystemClock.elapsedRealtime() - startTime) > 150) || currentProgress > 95) {
                final IssueDownloadEvent downloadEvent =
                        new IssueDownloadEvent(downloadingIssue.contentId, IssueDownloadEvent.DownloadState.RUNNING);
                downloadEvent.setProgress(currentProgress);
                EventBus.getDefault().post(downloadEvent);

                downloadNotificationManager.showDownloadProgressNotification(
                        downloadingIssue.contentId, downloadingIssue.issueName, currentProgress, issuesToDownloadQueue.size());
                previousProgress = currentProgress;
                startTime = SystemClock.elapsedRealtime();
            }
        }

    }

    /**
     * An empty queue ends the chain quietly.
     */
    private void continueDownloadsIfAnyLeft() {
        final Issue issueToDownload = getIssueDownloadQueueHead();
        if (!issueToDownload.isNil()) {
            startDownloadForIssue(issueToDownload);
        }
    }

    /**
     * Runs when the latch hits zero. The head is polled before the next start so the following
     * issue becomes head, and the queue is saved after that.
     */
    private void reportIssueDownloadSuccess() {
        isDownloadRunning = false;
        final Issue completedIssue = getIssueDownloadQueueHead();
        if (completedIssue.isNil()) {
            return;
        }

        final String contentId = completedIssue.contentId;
        final String issueName = completedIssue.issueName;
        issuesToDownloadQueue.poll();
        final IssueDownloadEvent downloadEvent = new IssueDownloadEvent(
                contentId, IssueDownloadEvent.DownloadState.SUCCESSFUL);
        EventBus.getDefault().post(downloadEvent);
        downloadNotificationManager.showDownloadCompleteNotification(contentId, issueName);

        continueDownloadsIfAnyLeft();
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Looks the issue up in a snapshot; an issue not queued is ignored. The head goes through
     * cancellation with file cleanup, while any other queued issue is only removed, saved and
     * posted as PENDING_CANCELLED, with no files touched.
     */
    public void cancelDownload(@NonNull Issue issueToCancel) {
        final List<Issue> downloadsList = new ArrayList<>(issuesToDownloadQueue);

        final int indexOfIssueToCancel = downloadsList.indexOf(issueToCancel);
        if (indexOfIssueToCancel < 0) {
            return;
        }

        final Issue issueToCancelInList = downloadsList.get(indexOfIssueToCancel);
        if (getIssueDownloadQueueHead().equals(issueToCancelInList)) {
            // While running, the service is told to cancel and the head is removed when
            // STATUS_CANCELLED arrives. When idle, it is removed directly.
            final boolean stopRunningDownload = isDownloadRunning();
            if (stopRunningDownload) {
                stopRunningDownloadWithAction("com.melvarex.lemondedumulticoque.action.CANCEL_DOWNLOAD");
            } else {
                removeCancelledQueueHead();
            }
        } else {
            final String contentId = issueToCancelInList.contentId;
            issuesToDownloadQueue.remove(issueToCancelInList);
            saveDownloadQueueToLocalStorage();
            EventBus.getDefault().post(
                    new IssueDownloadEvent(contentId, IssueDownloadEvent.DownloadState.PENDING_CANCELLED));
        }
    }

    /**
     * Cancels the head, then drops every other queued issue without per-issue events. The head is
     * skipped in the loop because its removal happens later, either after the service's cancel
     * broadcast or on the posted main-looper task.
     */
    public void cancelAllDownloads() {
        final Issue currentlyDownloadingIssue = getIssueDownloadQueueHead();
        if (currentlyDownloadingIssue.isNil()) {
            return;
        }

        cancelDownload(currentlyDownloadingIssue);

        // The ConcurrentLinkedQueue iterator tolerates removals during iteration.
        for (Issue downloadingIssue : issuesToDownloadQueue) {
            if (!downloadingIssue.equals(currentlyDownloadingIssue)) {
                issuesToDownloadQueue.remove(downloadingIssue);
            }
        }

        saveDownloadQueueToLocalStorage();
    }

    /**
     * For an issue already on storage, only its tmp files are deleted so installed content stays.
     * Otherwise the whole issue is deleted.
     */
    private void cleanIssueFilesAfterCancellation() {
        if (localStorageManager.isIssueOnStorage(getIssueDownloadQueueHead())) {
            localStorageManager.deleteTmpFilesFromFolder(new File(getIssueDownloadQueueHead().getLocalStoragePath()));
        } else {
            localStorageManager.deleteIssue(getIssueDownloadQueueHead());
        }
    }

    /**
     * Acts as a pause: the queue and tmp files stay, and the STATUS_STOPPED broadcast turns it
     * into a PAUSED event.
     */
    public void stopDownload() {
        stopRunningDownloadWithAction("com.melvarex.lemondedumulticoque.action.STOP_DOWNLOAD");
    }

    /**
     * Sends only an action, with no request id or URLs.
     */
    private void stopRunningDownloadWithAction(@NonNull String action) {
        final Bundle args = new Bundle();
        args.putString("download_action", action);
        downloadService.executeCommand(args);
    }

    /**
     * Cleans the cancelled head's files in the background, then removes the head from the queue on
     * the main looper, reading it again at that moment, and goes on with the next download.
     */
    private void removeCancelledQueueHead() {
        Utils.executeTask(
                () -> {
                    cleanIssueFilesAfterCancellation();

                    // Queue changes, events and the next start go back to the main looper, where
                    // LocalBroadcastManager delivers the receiver's broadcasts too.
                    HandlerCompat.createAsync(Looper.getMainLooper()).post(
                            () -> {
                                final Issue relatedIssue = getIssueDownloadQueueHead();
                                if (relatedIssue.isNil()) {
                                    return;
                                }

                                final String contentId = relatedIssue.contentId;
                                issuesToDownloadQueue.poll();
                                EventBus.getDefault().post(
                                        new IssueDownloadEvent(contentId, IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED));
                                saveDownloadQueueToLocalStorage();
                                // Clears the progress notification of the cancelled download
                                // before the next one starts.
                                downloadNotificationManager.cancelNotification();

                                continueDownloadsIfAnyLeft();
                            }
                    );
                }
        );
    }

    /**
     * Serialises the whole queue each time and writes it asynchronously with no completion
     * callback.
     */
    private void saveDownloadQueueToLocalStorage() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(
                genericMagDataHolder, DOWNLOADS_DUMP_FILE_NAME, convertDownloadQueueToJSON().toString(), null);
    }

    private JSONArray convertDownloadQueueToJSON() {
        final JSONArray downloadQueue = new JSONArray();

        for (Issue downloadingIssue : issuesToDownloadQueue) {
            downloadQueue.put(downloadingIssue.parseToJSON());
        }

        return downloadQueue;
    }

    /**
     * Parses each element into a new Issue in order. A malformed element ends the loop and is
     * reported, keeping the issues parsed before it.
     */
    private Queue<Issue> fillDownloadQueueFromJSON(@NonNull JSONArray downloadQueueJsonArray) {
        final Queue<Issue> dumpedDownloadQueue = new ConcurrentLinkedQueue<>();

        try {
            for (int i = 0; i < downloadQueueJsonArray.length(); i++) {
                final JSONObject issueJSON = downloadQueueJsonArray.getJSONObject(i);
                final Issue downloadingIssue = new Issue();
                downloadingIssue.fillObjectFromJSON(issueJSON);
                dumpedDownloadQueue.add(downloadingIssue);
            }
        } catch (JSONException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }

        return dumpedDownloadQueue;
    }

    /**
     * A running download is stopped so the service does not keep going after the receiver is gone.
     * Unbinding happens only if the connection was made.
     */
    @Override
    public void onDestroy() {
        if (isDownloadRunning) {
            stopDownload();
        }

        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(downloadEventReceiver);

        if (serviceBound) {
            genericMagDataHolder.unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    /**
     * Missing "result" or "request_id" extras read as 0, which falls to the default branches.
     */
    private final BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int eventResult = intent.getIntExtra("result", 0);
            final int requestId = intent.getIntExtra("request_id", 0);

            switch (eventResult) {
                // completed
                case DownloadService.STATUS_FINISHED: {
                    // A finish with an empty queue, e.g. after a cancel removed the head, is
                    // ignored.
                    if (getIssueDownloadQueueHead().isNil()) {
                        break;
                    }

                    switch (requestId) {
                        case PDF_REQUEST_ID: {
                            onPdfDownloadComplete();
                            break;
                        }
                        case INDEXES_REQUEST_ID: {
                            onIndexesDownloadComplete();
                            break;
                        }
                        case ENRICHMENT_REQUEST_ID: {
                            onEnrichmentDownloadComplete();
                            break;
                        }
                        case REFLOW_REQUEST_ID: {
                            // Reflow has no following part, so it is installed directly.
                            issueSetUpHandler.installReflowOnDevice(getIssueDownloadQueueHead());
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }
                // progress
                case DownloadService.STATUS_IN_PROGRESS: {
                    // A progress broadcast means the service is working, so the flag is set even
                    // if a start was not seen.
                    isDownloadRunning = true;

                    // Total bytes so far for that part, replacing the previous value, not adding
                    // to it.
                    final long downloadedData = intent.getLongExtra("downloaded_size", 0);
                    switch (requestId) {
                        case PDF_REQUEST_ID: {
                            downloadedDataOfPdf = downloadedData;
                            reportIssueDownloadProgress();
                            break;
                        }
                        case INDEXES_REQUEST_ID: {
                            downloadedDataOfIndexes = downloadedData;
                            reportIssueDownloadProgress();
                            break;
                        }
                        case ENRICHMENT_REQUEST_ID: {
                            downloadedDataOfEnrichment = downloadedData;
                            reportIssueDownloadProgress();
                            break;
                        }
                        case REFLOW_REQUEST_ID: {
                            downloadedDataOfReflow = downloadedData;
                            reportIssueDownloadProgress();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // failed
                case DownloadService.STATUS_ERROR: {
                    // An error drops the head from the queue and posts FAILED, and the no-network
                    // toast is shown whatever the cause. No next download is started here.
                    isDownloadRunning = false;
                    final Issue issueToDownload = getIssueDownloadQueueHead();
                    if (!issueToDownload.isNil()) {
                        final String contentId = issueToDownload.contentId;
                        issuesToDownloadQueue.poll();
                        saveDownloadQueueToLocalStorage();

                        EventBus.getDefault().post(
                                new IssueDownloadEvent(contentId, IssueDownloadEvent.DownloadState.FAILED));
                        downloadNotificationManager.cancelNotification();

                        showNoInternetToast();
                    }
                    break;
                }
                // paused
                case DownloadService.STATUS_STOPPED: {
                    // The head stays queued and its tmp files are kept. Since the flag is now
                    // false, the PAUSED progress is measured from disk.
                    isDownloadRunning = false;
                    if (!getIssueDownloadQueueHead().isNil()) {
                        saveDownloadQueueToLocalStorage();
                        final IssueDownloadEvent downloadEvent = new IssueDownloadEvent(
                                getIssueDownloadQueueHead().contentId, IssueDownloadEvent.DownloadState.PAUSED);
                        downloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
                        EventBus.getDefault().post(downloadEvent);
                        downloadNotificationManager.showDownloadPendingNotification(issuesToDownloadQueue.size());
                    }
                    break;
                }
                // cancelled
                case DownloadService.STATUS_CANCELLED: {
                    // Removal, file cleanup and the next start all run through
                    // removeCancelledQueueHead.
                    isDownloadRunning = false;
                    removeCancelledQueueHead();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * All four installation callbacks count the same way, one latch step per installed part.
     */
    private final IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
        @Override
        public void reportPdfInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportIndexesInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportEnrichmentInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportReflowInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        // The latch is null until the first download has started. When it reaches zero, every
        // selected part is installed and the issue is reported successful.
        private void reportSuccessAfterAllPartsDownloaded() {
            if (countDownLatch == null) {
                return;
            }

            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0) {
                reportIssueDownloadSuccess();
            }
        }
    };

}
