/*
 * Three Robolectric scenarios for issue 1001, each starting from a fresh launch and reaching the
 * details screen through `DownloadSteps`. Results are read from the `DownloadManager` and
 * `LocalStorageManager` singletons, from the issue's folder and from the download notification.
 * The pause scenario runs its first steps inside `whileServerWaits`, so the pause lands while the
 * download is still in progress.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/** Downloading an issue from its details screen, with its parts, pause and resume, and the Wi-Fi-only rule. */
@RunWith(RobolectricTestRunner.class)
public class DownloadIssueTest {

    @Test
    public void firstDownloadFetchesEveryPartAndInstallsTheIssue() throws Exception {
        MainActivity main = AppHarness.launch();
        IssueDetailsActivity details = DownloadSteps.downloadFromHome(main, "1001");

        File folder = new File(DownloadSteps.issue("1001").getLocalStoragePath());
        List<String> files = Arrays.asList(folder.list());
        // The installed issue holds the PDF, its JSON, the index file and the enrichment and
        // reflow folders.
        assertTrue(files.toString(), files.containsAll(List.of("1001.pdf", "1001.json", "indexes.idx", "enrichment", "reflow")));
        assertTrue(new File(folder, "enrichment").list().length > 0);
        assertTrue(new File(folder, "reflow").list().length > 0);
        // No name left with the _tmp suffix means each part was moved to its final name.
        assertFalse(files.toString(), files.stream().anyMatch(name -> name.endsWith("_tmp")));

        // The button label switches to "Lire" once the issue is installed.
        assertEquals("Lire", ((TextView) details.findViewById(R.id.main_action_button)).getText().toString());
        Notification complete = DownloadSteps.downloadNotification();
        assertEquals("N°101 · Cap sur l'Atlantique", complete.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(DownloadSteps.notificationAction("Lire"));
    }

    @Test
    public void pauseAndResumeFromTheCoverButton() throws Exception {
        MainActivity main = AppHarness.launch();
        IssueDetailsActivity details = DownloadSteps.openDetailsFromHome(main, "1001");
        Issue issue = DownloadSteps.issue("1001");
        View pauseButton = details.findViewById(R.id.pause_image_view);
        DownloadSteps.whileServerWaits(() -> {
            details.findViewById(R.id.main_action_button).performClick();
            // The pause button appears only once the download has started; it is tapped while the
            // server still holds the data.
            assertTrue(DownloadSteps.stepUntil(pauseButton::isShown, 10000));
            pauseButton.performClick();
            // The notification offering "Télécharger" shows that the pause took effect.
            assertTrue(DownloadSteps.stepUntil(() -> DownloadSteps.notificationAction("Télécharger") != null, 10000));
        });
        // One second after the server is released lets any late work finish before the paused
        // state is checked.
        AppHarness.run(1000);
        assertTrue(DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue));
        assertFalse(DownloadManager.getDownloadManager().isDownloadRunning());
        // A paused issue stays queued, with nothing running and nothing installed.
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        assertEquals("Téléchargement en pause",
                DownloadSteps.downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A pause that comes after the last chunk leaves the whole PDF in its tmp file: the resume installs it.
        Files.copy(Paths.get("stubs/kiosk-server/data/issues/1001/issue-1001.pdf"),
                new File(issue.getLocalStoragePath(), issue.pdfOriginalFileName + "_tmp").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The same cover button resumes the download.
        pauseButton.performClick();
        assertTrue(AppHarness.runUntil(() -> DownloadSteps.isInstalled("1001"), 30000));
        assertEquals("Lire", ((TextView) details.findViewById(R.id.main_action_button)).getText().toString());
        // The reflow part, which comes after the PDF, is also installed by the resume.
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isReflowDownloadedForIssue(issue));
    }

    @Test
    public void wifiOnlySettingHoldsTheDownloadWithoutWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit() so the setting is stored before the app launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only", true).commit();
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        MainActivity main = AppHarness.launch();
        IssueDetailsActivity details = DownloadSteps.openDetailsFromHome(main, "1001");

        details.findViewById(R.id.main_action_button).performClick();
        AppHarness.run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHarness.visibleTexts(dialog.getWindow().getDecorView()).contains("Wi-Fi uniquement"));
        // The Wi-Fi-only dialog shows before anything is queued or any folder is created.
        assertFalse(DownloadManager.getDownloadManager().isIssueInDownloadQueue(DownloadSteps.issue("1001")));
        assertFalse(new File(DownloadSteps.issue("1001").getLocalStoragePath()).exists());
        assertEquals("Télécharger", ((TextView) details.findViewById(R.id.main_action_button)).getText().toString());
    }
}
