/*
 * Checks what the app reports to its two analytics log tags and to the monitoring endpoint of the
 * kiosk server. The first test reads Robolectric's ShadowLog after startup and again after a tap
 * on a web link; the second makes the server answer one cover as missing and polls the server's
 * records for the report.
 */
package com.melvarex.actions;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;

import kiosk.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;


@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /**
     * Only the message text is kept, so each assertion must match a whole message exactly, as
     * List.contains does.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static View find(View view, String text) {
        return DownloadSteps.find(view, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void startupStateAndUserActionsReachBothAnalytics() throws Exception {
        MainActivity main = AppHarness.launch();
        assertTrue(AppHarness.runUntil(() -> GenericMagDataHolder.getSharedInstance().isAppStartupCompleted()
                && find(main.getWindow().getDecorView(), "Le site du magazine") != null, 20000));
        assertTrue(logs("FirebaseAnalytics").contains("setUserProperty état_activation_push=activé"));
        assertTrue(logs("FlurryAgent").contains("logEvent propriétés_utilisateur {état_activation_push=activé}"));

        View link = find(main.getWindow().getDecorView(), "Le site du magazine");
        // The text view itself is not the click target, so the loop climbs to its nearest
        // clickable ancestor.
        while (!link.isClickable()) {
            link = (View) link.getParent();
        }
        link.performClick();
        // The link is the server base with web/site.html appended and no separator between them,
        // and both tags must log this exact string.
        String tag = "logEvent lien_web_ouvert {url=" + System.getProperty("kiosk.server") + "web/site.html}";
        assertTrue(logs("FirebaseAnalytics").contains(tag));
        assertTrue(logs("FlurryAgent").contains(tag));
    }

    @Test
    public void aCoverMissingOnTheServerIsReportedToTheMonitoringService() throws Exception {
        AppHarness.startServer();
        String cover = "/images/cover-1002-hd.png";
        KioskServer.started().setMissingOnPrimary(cover, true);
        try {
            AppHarness.launch();
            // substring(1) drops the leading slash, since the base is joined without one: the
            // report must end in images/cover-1002-hd.png.
            String report = "message=Cover download error: " + System.getProperty("kiosk.server") + cover.substring(1);
            assertTrue(AppHarness.runUntil(() -> KioskServer.started().records().stream().anyMatch(r -> r.startsWith("monitoring ")
                    && r.contains("context=download") && r.contains(report)), 20000));
        } finally {
            // The started server is reached through a static accessor and outlives this test, so
            // the flag is cleared even when the wait fails.
            KioskServer.started().setMissingOnPrimary(cover, false);
        }
    }
}
