/*
 * Robolectric test of the update path for issue 1001 across two app starts. The test downloads the
 * issue, raises its timestamp on the stub kiosk server and restarts the app. It then checks the
 * app's content-update request, the "not now" choice and the update choice. `startApp` rebuilds
 * the splash and main screens and keeps the main controller, so the app can be destroyed and
 * started again. `tapCover` finds the issue's title on the home screen and taps its row.
 * `installed` requires storage, an empty download queue and both timestamps to match. `state`
 * builds the failure message. The server's timestamp is set back in a finally block whatever the
 * outcome.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.SplashScreenActivity;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    /**
     * Matched exactly against visible text, so it must equal the cover's title character for
     * character.
     */
    private static final String ISSUE = "N°101 · Cap sur l'Atlantique";

    /** The launcher, as AppHarness.launch() starts it, keeping the main screen's controller so the app can be closed. */
    private static ActivityController<MainActivity> startApp() throws Exception {
        AppHarness.startServer();
        AppHarness.registerServices();
        // The splash is set up first because `afterSplash` derives the main screen's launch intent
        // from it.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, AppHarness.afterSplash(splash)).setup();
    }

    private static View find(View view, String text) {
        return DownloadSteps.find(view, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the issue's cover in its rubric row on the home screen. */
    private static void tapCover(Activity main) {
        // Waits up to 20 s for the title to render, then looks it up again because the polled
        // result is not kept.
        assertTrue(AppHarness.runUntil(() -> find(main.getWindow().getDecorView(), ISSUE) != null, 20000));
        View item = find(main.getWindow().getDecorView(), ISSUE);
        // Climbs from the title to the view whose parent is the RecyclerView, the row item that
        // `tapItem` expects.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        DownloadSteps.tapItem(item);
        AppHarness.run(300);
    }

    private static Issue stored() {
        return LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId("1001");
    }

    private static boolean installed(long timestamp) {
        Issue issue = stored();
        // All four conditions must hold: stored, no longer queued, and both the issue and PDF
        // timestamps equal to the one given.
        return LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)
                && !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)
                && issue.issueTimestamp == timestamp && issue.pdfTimestamp == timestamp;
    }

    private static AlertDialog updateDialog() {
        assertTrue(AppHarness.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message text proves the latest dialog is the update prompt and not some other
        // dialog.
        assertEquals(dialog.getContext().getString(R.string.update_issue_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static String state() {
        Issue issue = stored();
        return "stored " + LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)
                + ", queued " + DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)
                + ", times " + issue.issueTimestamp + "/" + issue.pdfTimestamp + ", files " + Arrays.toString(new File(issue.getLocalStoragePath()).list());
    }

    @Test
    public void anIssueUpdatedOnTheServerIsDetectedAtTheNextStartAndDownloadedAgain() throws Exception {
        AppHarness.freshProcess();
        ActivityController<MainActivity> app = startApp();
        tapCover(app.get());
        // The details screen is built from the intent the tap started, with its own controller so
        // it can be destroyed before the restart.
        ActivityController<IssueDetailsActivity> details = Robolectric.buildActivity(IssueDetailsActivity.class,
                shadowOf(app.get()).getNextStartedActivity()).setup();
        AppHarness.run(500);
        details.get().findViewById(R.id.main_action_button).performClick();
        // Read from the data holder before the server changes, so it is the timestamp that gets
        // installed.
        long published = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001").issueTimestamp;
        assertTrue(state(), AppHarness.runUntil(() -> installed(published), 30000));

        KioskServer server = KioskServer.started();
        // The new timestamp is the published one plus 86400; any larger value marks the issue as
        // changed.
        long updated = published + 86400;
        server.setIssueTimestamp("1001", updated);
        try {
            // Both screens are taken through pause, stop and destroy so that the next start is a
            // new launch.
            details.pause().stop().destroy();
            app.pause().stop().destroy();
            // Counting the records first limits the search below to requests made by the new
            // start.
            int before = server.records().size();

            app = startApp();
            // The data holder showing the new timestamp proves the restart fetched the server's
            // catalog again.
            assertTrue(AppHarness.runUntil(() -> GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001").issueTimestamp == updated, 20000));
            String check = server.records().subList(before, server.records().size()).stream()
                    .filter(r -> r.startsWith("checkContentUpdate ")).findFirst().orElse("");
            // The update check must list "1001" among its content ids and send the published
            // timestamp still stored on the device.
            assertTrue(check, check.matches(".*contentIds=\\[[^]]*\"1001\".*") && check.contains(Long.toString(published)));

            // not now: the stored version is read
            tapCover(app.get());
            // The negative button is "not now": the reader opens on the stored copy.
            updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHarness.run(300);
            Intent reader = shadowOf(app.get()).getNextStartedActivity();
            assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals("1001", reader.getStringExtra("contentId"));
            // The stored copy keeps the published timestamps after "not now".
            assertTrue(installed(published));

            // The stored PDF is older than the server's, so the update downloads it again.
            File pdf = new File(stored().getLocalStoragePath(), stored().pdfName);
            // 1000 ms after the epoch makes the stored PDF older than anything the server sends.
            assertTrue(pdf.setLastModified(1000));
            tapCover(app.get());
            updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(state(), AppHarness.runUntil(() -> installed(updated), 30000));
            // A changed modification time shows the update rewrote the PDF.
            assertNotEquals(1000, pdf.lastModified());
        } finally {
            server.setIssueTimestamp("1001", published);
        }
    }
}
