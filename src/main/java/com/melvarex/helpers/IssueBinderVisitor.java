/*
 * Turns one Issue into the adapters that IssueCoverView and CoverLayerView display. Ownership from
 * SecureDataHandler and presence on storage from LocalStorageManager decide the icon, readability
 * and accessibility text. The download queue decides the overlay. The full adapter is the base
 * adapter plus a triangle adapter from TriangleViewBinder.
 */
package com.melvarex.helpers;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

public class IssueBinderVisitor {
    private final Issue issue;
    private final LocalStorageManager localStorageManager;
    private final DownloadManager downloadManager;
    private final SecureDataHandler secureDataHandler;

    /**
     * Shared instances are captured once; adapters built later read their current state at call
     * time.
     */
    public IssueBinderVisitor(Issue issue) {
        this.issue = issue;

        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    /**
     * Builds the cover adapter, including the layer overlay and spoken description.
     */
    public IssueCoverView.IssueCoverViewAdapter getBaseAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter coverViewAdapter =
                new IssueCoverView.IssueCoverViewAdapter();
        coverViewAdapter.coverURL = issue.coverURL;
        coverViewAdapter.coverSpareURL = issue.coverSpareURL;
        coverViewAdapter.coverTimestamp = issue.coverTimestamp;
        coverViewAdapter.title = issue.issueName;

        // An issue is readable only when owned and on storage; a stored but unowned issue reads as
        // not readable.
        coverViewAdapter.onStorageIconVisible = secureDataHandler.isIssueOwned(issue);
        coverViewAdapter.isIssueReadable = coverViewAdapter.onStorageIconVisible &&
                localStorageManager.isIssueOnStorage(issue);

        coverViewAdapter.coverLayerViewAdapter = getAdapterForCoverLayerView();

        coverViewAdapter.accessibilityDescription = buildAccessibilityDescription(
                coverViewAdapter.onStorageIconVisible,
                coverViewAdapter.isIssueReadable);

        return coverViewAdapter;
    }

    /**
     * The text is name and publication date, then a space, then "downloaded", "available" or
     * nothing.
     */
    private String buildAccessibilityDescription(boolean isIssueOwned,
                                                 boolean isIssueReadable) {
        StringBuilder builder = new StringBuilder();
        builder.append(secureDataHandler.getString(R.string.access_issue_description,
                issue.issueName,
                Utils.timestampToDateString(issue.publicationTimestamp)));

        if (!issue.getSupplementsList().isEmpty()) {

        }

        builder.append(" ");

        // Readable is checked first because a readable issue is also owned and should be announced
        // as downloaded.
        if (isIssueReadable) {
            builder.append(secureDataHandler.getString(R.string.access_downloaded));
        } else if (isIssueOwned) {
            builder.append(secureDataHandler.getString(R.string.access_available));
        }

        return builder.toString();
    }

    /**
     * Same as the base adapter with the triangle badge added.
     */
    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter coverViewAdapter =
                getBaseAdapterForCoverThumb();

        TriangleViewBinder triangleViewBinder = new TriangleViewBinder();
        coverViewAdapter.triangleViewAdapter =
                triangleViewBinder.getTriangleViewAdapterForIssue(issue);


        return coverViewAdapter;
    }

    /**
     * Issues not in the queue get the adapter as constructed, with no fields set here.
     */
    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView() {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter =
                new CoverLayerView.CoverLayerViewAdapter();

        // The manager is null-checked before use, so a missing download manager leaves the overlay
        // hidden.
        if ((downloadManager != null) && downloadManager.isIssueInDownloadQueue(issue)) {
            coverLayerViewAdapter.coverLayerVisible = true;
            // Only the issue currently downloading shows progress; every other queued issue shows
            // as waiting.
            if (issue.equals(downloadManager.getCurrentlyDownloadingIssue())) {
                coverLayerViewAdapter.isProgressVisible = true;
                coverLayerViewAdapter.isWaitingForDownload = false;
                // A current issue whose download is not running is shown as paused rather than
                // waiting.
                coverLayerViewAdapter.isPaused = !downloadManager.isDownloadRunning();
                coverLayerViewAdapter.progress = downloadManager.getCurrentlyDownloadingIssueProgress();
            } else {
                coverLayerViewAdapter.isProgressVisible = false;
                coverLayerViewAdapter.isWaitingForDownload = true;
            }
        }

        return coverLayerViewAdapter;
    }

}
