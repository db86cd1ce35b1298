/*
 * Runs the app's startup against the stub kiosk server and checks both what the server receives
 * and what the home screen shows. The first test follows the splash screen to MainActivity. It
 * then reads the server's records from the count taken before launch to check the order and
 * arguments of the web service calls, the home screen state and the three notification channels.
 * The second test stops the server before launch, checks the first-launch dialog, restarts the
 * server on the same port and presses retry. calls and call read records that start with the call
 * name followed by a space.
 */
package com.melvarex.lemondedumulticoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melvarex.AppHarness;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static final String A_LA_UNE = "N°102 · Spécial Route du Rhum";
    /**
     * The data folder the server is restarted with after being stopped.
     */
    private static final Path DATA = Paths.get("stubs/kiosk-server/data");

    /** The web service calls the server received since the given count of records. */
    private static List<String> calls(int since) {
        List<String> records = KioskServer.started().records();
        // A view over the records from index since to the end; since must not exceed the current
        // record count.
        return records.subList(since, records.size());
    }

    private static String call(int since, String name) {
        // Returns an empty string when no such call was made, so a contains check on it fails
        // instead of throwing.
        return calls(since).stream().filter(r -> r.startsWith(name + " ")).findFirst().orElse("");
    }

    private static boolean homeShows(MainActivity main, String text) {
        return AppHarness.visibleTexts(main.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void theSplashLeadsToTheHomeScreenThroughTheStartupChain() throws Exception {
        AppHarness.startServer();
        AppHarness.freshProcess();
        AppHarness.registerServices();
        // Passing this count to calls and call skips the records made before this launch.
        int before = KioskServer.started().records().size();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash starts nothing on creation; AppHarness.afterSplash returns the intent it
        // starts afterwards.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent next = AppHarness.afterSplash(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Polls up to 20 s until the a-la-une issue is shown and the token registration has been
        // recorded.
        assertTrue(AppHarness.runUntil(() -> homeShows(main, A_LA_UNE) && call(before, "pushRegister").contains("regId=" + token), 20000));

        // Keeps only each call's name, the text before the first space.
        List<String> calls = calls(before).stream().map(r -> r.split(" ")[0]).collect(Collectors.toList());
        assertEquals("fetchApplicationData", calls.get(0));
        // indexOf gives -1 for a missing call, so > 0 checks both that the call was made and that
        // it came after the first.
        assertTrue(calls.indexOf("fetchContent") > 0 && calls.indexOf("fetchRubricContentInfo") > 0);
        // Registration must come after the content fetch.
        assertTrue(calls.indexOf("pushRegister") > calls.indexOf("fetchContent"));
        // the a-la-une issue, then those of the rubric rows
        assertTrue(call(before, "fetchContent").contains("contentIds=[\"1002\",\"1001\",\"1003\""));
        assertTrue(call(before, "fetchRubricContentInfo").contains("rubricIds=[\"magazine\",\"hors-series\""));
        assertTrue(call(before, "fetchApplicationData").contains("appId=lemondedumulticoque"));

        assertEquals(R.id.action_home, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof OverviewFragment);
        assertTrue(GenericMagDataHolder.getSharedInstance().isAppStartupCompleted());

        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        NotificationChannel push = notifications.getNotificationChannel(main.getString(R.string.firebase_notification_channel_id));
        NotificationChannel download = notifications.getNotificationChannel(main.getString(R.string.download_notification_channel_id));
        NotificationChannel audio = notifications.getNotificationChannel(main.getString(R.string.audio_notification_channel_id));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, push.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, download.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, audio.getImportance());
    }

    @Test
    public void withTheServerDownTheFirstLaunchOffersARetryThatLoadsTheHome() throws Exception {
        AppHarness.startServer();
        // The port is read first so the server can come back later at the same address the app
        // uses.
        int port = KioskServer.started().port();
        KioskServer.started().stop();
        boolean restarted = false;
        try {
            MainActivity main = AppHarness.launch();
            // With no server the app shows a dialog instead of the home screen; this polls up to
            // 20 s for it.
            assertTrue(AppHarness.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.internet_first_launch), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertFalse(homeShows(main, A_LA_UNE));
            // the back key does not dismiss it
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(dialog.isShowing());

            // The server must run again before retry is pressed, because retry must then load the
            // home screen.
            KioskServer.start(port, DATA);
            restarted = true;
            Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(main.getString(R.string.retry), retry.getText().toString());
            retry.performClick();
            assertTrue(AppHarness.runUntil(() -> homeShows(main, A_LA_UNE), 20000));
            assertFalse(dialog.isShowing());
        } finally {
            // If an assertion fails before the restart, the server is started here so it runs
            // again after the test.
            if (!restarted) {
                KioskServer.start(port, DATA);
            }
        }
    }
}
