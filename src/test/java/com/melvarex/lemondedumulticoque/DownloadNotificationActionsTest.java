/*
 * Robolectric tests that drive the download notification's Pause, Télécharger, Annuler and Lire
 * actions through `tapNotificationAction` on the main screen. `startDownloadAndHoldItsSecondPart`
 * starts the download and waits until the PDF's tmp file is full. The tests then act inside
 * `whileServerWaits`, so the part after the PDF is still pending when the action lands. Results
 * are read from the download singletons, the issue's files and the notification. A further test
 * checks the double back press that leaves the app.
 */
package com.melvarex.lemondedumulticoque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** The download notification's actions reach MainActivity.onNewIntent; back pressed twice leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationActionsTest {

    @Test
    public void pauseResumeAndReadFromTheNotification() throws Exception {
        MainActivity main = AppHarness.launch();
        Issue issue = startDownloadAndHoldItsSecondPart(main);
        DownloadSteps.whileServerWaits(() -> {
            assertTrue(DownloadSteps.stepUntil(() -> DownloadSteps.notificationAction("Pause") != null, 10000));
            Notification progress = DownloadSteps.downloadNotification();
            // The title counts running downloads; with one issue it reads "1 téléchargement en
            // cours".
            assertEquals("1 téléchargement en cours", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The text starts with the progress percentage, then the issue title.
            assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("% : N°101 · Cap sur l'Atlantique"));
            DownloadSteps.tapNotificationAction(main, DownloadSteps.notificationAction("Pause"));
            assertTrue(DownloadSteps.stepUntil(() -> DownloadSteps.notificationAction("Télécharger") != null, 10000));
        });
        AppHarness.run(1000);
        assertTrue(DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue));
        // The index file, a later part, must not exist after the pause.
        assertFalse(new File(issue.getLocalStoragePath(), "indexes.idx").exists());
        // The PDF installed before the pause is not downloaded again.
        File pdf = new File(issue.getLocalStoragePath(), issue.pdfName);
        // Setting a known modification time marks the installed PDF, so any rewrite by the resume
        // would change it.
        assertTrue(AppHarness.runUntil(pdf::exists, 10000) && pdf.setLastModified(1000));

        DownloadSteps.tapNotificationAction(main, DownloadSteps.notificationAction("Télécharger"));
        assertTrue(AppHarness.runUntil(() -> DownloadSteps.isInstalled("1001"), 30000));
        // An unchanged time of 1000 shows the resume skipped the already installed PDF.
        assertEquals(1000, pdf.lastModified());
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().areIndexesDownloadedForIssue(issue));

        DownloadSteps.tapNotificationAction(main, DownloadSteps.notificationAction("Lire"));
        AppHarness.run(500);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1001", reader.getStringExtra("contentId"));
        // Opening the reader from "Lire" removes the download notification.
        assertNull(DownloadSteps.downloadNotification());
    }

    @Test
    public void resumedBeforeThePausedPartEndsTheIssueIsInstalledWhole() throws Exception {
        MainActivity main = AppHarness.launch();
        Issue issue = startDownloadAndHoldItsSecondPart(main);
        DownloadSteps.whileServerWaits(() -> {
            assertTrue(DownloadSteps.stepUntil(() -> DownloadSteps.notificationAction("Pause") != null, 10000));
            DownloadSteps.tapNotificationAction(main, DownloadSteps.notificationAction("Pause"));
            assertTrue(DownloadSteps.stepUntil(() -> DownloadSteps.notificationAction("Télécharger") != null, 10000));
            // Resuming inside the held window means the paused part's request has not ended when
            // the download restarts.
            DownloadSteps.tapNotificationAction(main, DownloadSteps.notificationAction("Télécharger"));
        });
        assertTrue(AppHarness.runUntil(() -> DownloadSteps.isInstalled("1001"), 30000));
        // Comparing with the served bytes shows that the interrupted request left no partial or
        // mixed index file.
        try (InputStream served = new URL(issue.indexesURL).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(issue.getLocalStoragePath(), "indexes.idx").toPath()));
        }
    }

    @Test
    public void cancelFromTheNotification() throws Exception {
        MainActivity main = AppHarness.launch();
        Issue issue = startDownloadAndHoldItsSecondPart(main);
        DownloadSteps.whileServerWaits(() -> {
            assertTrue(DownloadSteps.stepUntil(() -> DownloadSteps.notificationAction("Annuler") != null, 10000));
            DownloadSteps.tapNotificationAction(main, DownloadSteps.notificationAction("Annuler"));
            // Cancelling removes the issue from the queue while the server still holds the next
            // part.
            assertTrue(DownloadSteps.stepUntil(() -> !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue), 10000));
        });
        AppHarness.run(1000);
        assertNull(DownloadSteps.downloadNotification());
        assertFalse(DownloadManager.getDownloadManager().isDownloadRunning());
        // Nothing after the PDF is installed for a cancelled issue.
        assertFalse(new File(issue.getLocalStoragePath(), "indexes.idx").exists());
    }

    @Test
    public void backPressedTwiceLeavesTheApp() throws Exception {
        MainActivity main = AppHarness.launch();
        // One second lets start-up settle so the back presses reach the home screen.
        AppHarness.run(1000);

        main.onBackPressed();
        assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // After 2.1 s the first press no longer counts, so the next press shows the toast again
        // instead of leaving.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The reset makes the next toast check see only a toast shown after this point.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // A second press soon after the first finishes the activity.
        assertTrue(main.isFinishing());
    }

    /**
     * From the details screen, starts the download and lets only its first part, the PDF, arrive: the test
     * then holds the server, so the next part waits while the progress notification shows.
     */
    private static Issue startDownloadAndHoldItsSecondPart(MainActivity main) throws InterruptedException {
        IssueDetailsActivity details = DownloadSteps.openDetailsFromHome(main, "1001");
        Issue issue = DownloadSteps.issue("1001");
        File pdfTmp = new File(issue.getLocalStoragePath(), issue.pdfOriginalFileName + "_tmp");
        details.findViewById(R.id.main_action_button).performClick();
        // Busy-waits with 5 ms sleeps for up to 10 s until the tmp file reaches the PDF's full
        // size; the assert below reports both sizes if it never does.
        long end = System.currentTimeMillis() + 10000;
        while (pdfTmp.length() < issue.pdfSize && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(issue.pdfSize, pdfTmp.length());
        // The service thread publishes the PDF's end right after its last chunk.
        Thread.sleep(200);
        return issue;
    }
}
