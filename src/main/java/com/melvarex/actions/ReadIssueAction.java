/*
 * Opens a locally stored issue in ReaderActivity. Owned issues open in standard mode and unowned
 * ones in a timed preview mode. execute stores the issue, play mode and extra params in fields.
 * Asynchronous callbacks then read those fields: the update-check callback, the preview data load,
 * and the popup button. For that reason, a second execute on the same instance before a callback
 * fires changes what that callback opens. startReaderForIssue gathers the issue's metadata, flags
 * and file locations into the intent extras, registers the preview session when in preview mode,
 * and sends an analytics tag.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CheckContentUpdateManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;

import java.util.Map;

public class ReadIssueAction extends ContextWrapper {
    
    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    private final CheckContentUpdateManager issueUpdateManager;
    private final PreviewManager previewManager;
    private Issue issue;
    private IssuePlayMode issuePlayMode;
    private Bundle params;

    public ReadIssueAction(Context baseContext) {
        super(baseContext);
        issueUpdateManager = new CheckContentUpdateManager(baseContext);
        // The lambda reads the issue field when the update check completes, not when the
        // constructor runs, so the reader opens whichever issue execute stored last.
        issueUpdateManager.setIssueUpdateManagerCallback(() -> startReaderForIssue(issue));
        previewManager = PreviewManager.getPreviewManager();
        // Starts empty so startReaderForIssue can test isEmpty without a null check; params set by
        // the two-argument execute remain in this field for later one-argument calls on the same
        // instance.
        params = new Bundle();
    }

    public void execute(Issue selectedIssue) {
        // The stored copy replaces the selected issue, so the reader uses storage data; issues not
        // on storage or still queued for download are not opened.
        issue = localStorageManager.getStoredIssueByContentId(selectedIssue.contentId);
        if (!localStorageManager.isIssueOnStorage(issue) || DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)) {
            return;
        }

        // Ownership is checked on selectedIssue, not on the stored copy.
        issuePlayMode = secureDataHandler.isIssueOwned(selectedIssue) ? IssuePlayMode.STANDARD : IssuePlayMode.PREVIEW;

        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            previewManager.loadData(() -> {
                // Only a preview not started before shows the explanatory popup; a started one
                // opens the reader directly.
                if (previewManager.previewSessionNotStartedYetForContentId(issue.contentId)) {
                    showPreviewIsActivatedPopup();
                } else {
                    startReaderForIssue(issue);
                }
            });
        } else if (issuePlayMode == IssuePlayMode.STANDARD) {
            // The preview of this issue is released
            previewManager.removePreviewForContentId(issue.contentId);

            // Ask the update manager to check if the current opened issue needs to be updated
            issueUpdateManager.checkUpdateForOnDeviceIssue(issue);

            // Increment the count of read magazines
            UserFeedbackManager userFeedbackManager = new UserFeedbackManager(getBaseContext());
            userFeedbackManager.incrementReadCount();
        }
    }

    /**
     * Open the selected issue with extra parameters.
     *
     * @param selectedIssue THe selected Issue
     * @param params        Array to be passed to the reader
     */
    public void execute(Issue selectedIssue, Bundle params) {
        this.params = params;
        execute(selectedIssue);
    }

    /**
     * Show a popup to the user that the issue will be available in preview mode,
     * For a duration comporised in the current issue info.
     */
    private void showPreviewIsActivatedPopup() {

        // Index 0 is used as minutes and index 1 as seconds. If the result is [1, 30], both texts
        // are joined with a space. With [2, 0] only the minutes text is used, with [0, 45] only
        // the seconds text, and with [0, 0] the popup gets an empty duration.
        int[] timeMeasurements = previewManager.getDurationInMinutesAndSeconds(issue.getPreviewDurationInSeconds());
        String minutes = getResources().getQuantityString(R.plurals.minutes, timeMeasurements[0], timeMeasurements[0]);
        String seconds = getResources().getQuantityString(R.plurals.seconds, timeMeasurements[1], timeMeasurements[1]);
        String formattedTime = minutes;
        if (timeMeasurements[0] > 0 && timeMeasurements[1] > 0) {
            formattedTime = String.format("%s %s", minutes, seconds);
        } else if (timeMeasurements[0] <= 0) {
            if (timeMeasurements[1] > 0) formattedTime = seconds;
            else formattedTime = "";
        }

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.free_preview))
                .withMessage(getString(R.string.preview_popup_message, formattedTime))
                .setPositiveButton(R.string.validate, () -> startReaderForIssue(issue))
                .build()
                .showDialog();
    }

    /**
     * Start the reader with the given issue.
     *
     * @param issue The issue
     */
    private void startReaderForIssue(Issue issue) {
        Intent readerIntent = new Intent(getBaseContext(), ReaderActivity.class);
        Bundle b = new Bundle();
        b.putString("contentId", issue.contentId);

        // The enum name, "STANDARD" or "PREVIEW", is what the reader receives.
        b.putString("PLAY_MODE", issuePlayMode.toString());
        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            b.putString("ISSUE_PRICE", secureDataHandler.getPriceForProductId(issue.productId));
            // The preview registered here is what removePreviewForContentId clears once the issue
            // is owned.
            previewManager.addPreviewForContentId(issue.contentId, issue.getPreviewDurationInSeconds());
        }

        // Caller params are copied after contentId, PLAY_MODE and ISSUE_PRICE, so they can
        // override those keys. Every key written below overrides a same-named caller param.
        if (!params.isEmpty()) b.putAll(params);

        b.putBoolean("SEARCH_ENABLED", issue.isInReaderSearchEnabled());
        b.putString("ID_FOR_PUBLISHER", issue.idForPublisher);
        b.putString("CONTENT_DATE", issue.publicationDate);
        // Both flags are true only when the issue declares the feature and its files are already
        // downloaded.
        b.putBoolean("HAS_INDEXES", issue.hasIndexes && localStorageManager.areIndexesDownloadedForIssue(issue));
        b.putBoolean("HAS_TABLE_OF_CONTENTS", issue.hasTableOfContents);
        b.putBoolean("HAS_REFLOW", issue.hasReflow && localStorageManager.isReflowDownloadedForIssue(issue));

        // Retrieve custom client properties and add them in the bundle
        for (Map.Entry<String, String> property : issue.getReaderProperties().entrySet()) {
            b.putString(property.getKey(), property.getValue());
        }

        b.putString("PDF_DECRYPTION_KEY", issue.pdfDecryptionKey);
        b.putString("ISSUE_DIR_PATH", issue.getLocalStoragePath());
        b.putString("DOCUMENT_NAME", issue.pdfName);
        readerIntent.putExtras(b);
        startActivity(readerIntent);

        // Analytic
        AnalyticTag analyticTag = AnalyticTag.newInstance("édition_lue");
        analyticTag.addParameter("code", issue.idForPublisher);
        analyticTag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    public enum IssuePlayMode {
        STANDARD,
        PREVIEW
    }
}
