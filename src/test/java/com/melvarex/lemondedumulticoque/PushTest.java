/*
 * Checks push messaging against the stub kiosk server: the Firebase token reaching the server, a
 * delivered push becoming a notification, and a tap on it opening issue 1001. The helpers run in
 * order. deliverPush yields the notification, tap turns its content intent into a MainActivity
 * intent, and assertOpensIssue1001 checks that a MainActivity built from that intent starts the
 * issue details screen. This is tried with the app already running and with it started cold. A
 * third test turns push off in the preferences and checks that no registration reaches the server.
 */
package com.melvarex.lemondedumulticoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.AppHarness;
import com.melvarex.controllers.IssueDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String OPEN_ISSUE_1001 = "mozzo://open_issue_details_view?||contentId=1001";

    private static boolean pushRegistered(String token) {
        // Scans every record the server kept for a pushRegister call whose text contains regId=
        // followed by this token.
        return KioskServer.started().records().stream()
                .anyMatch(r -> r.startsWith("pushRegister ") && r.contains("regId=" + token));
    }

    /** Delivers a push as the Firebase host would: the service is created and handed the message. */
    private static Notification deliverPush(String title, String body, String action) {
        // create() runs the service's onCreate before the message arrives, as the host would.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification(title, body, null), Map.of("action", action)));
        NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one notification must be posted for the delivered push.
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    /** Taps the notification: its PendingIntent starts an activity, which the system then creates. */
    private static Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // getNextStartedActivity takes the intent off the queue, so it is handed back to the
        // caller to build the activity from.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void assertOpensIssue1001(Activity main) {
        // The details screen is started some time after MainActivity is set up, so this polls up
        // to 10 s for a started activity.
        assertTrue(AppHarness.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", details.getStringExtra("contentId"));
        // The details screen is built from that intent and must show the issue title once its data
        // has loaded.
        Activity detailsActivity = Robolectric.buildActivity(IssueDetailsActivity.class, details).setup().get();
        assertTrue(AppHarness.runUntil(() -> AppHarness.visibleTexts(detailsActivity.getWindow().getDecorView())
                .contains("N°101 · Cap sur l'Atlantique"), 10000));
    }

    @Test
    public void tokenIsRegisteredAndAPushOpensItsActionOnTap() throws Exception {
        MainActivity main = AppHarness.launch();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Registration happens some time after launch, so this polls up to 15 s for the server's
        // record.
        assertTrue(AppHarness.runUntil(() -> pushRegistered(token), 15000));

        Notification notification = deliverPush("Nouveau numéro", "Le n°101 est en kiosque", OPEN_ISSUE_1001);
        assertEquals("Nouveau numéro", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Le n°101 est en kiosque", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(main.getString(R.string.firebase_notification_channel_id), notification.getChannelId());

        // FLAG_ACTIVITY_CLEAR_TOP on a standard activity: the running MainActivity is replaced by a new one.
        Intent intent = tap(notification);
        // The old MainActivity is finished before a new one is built from the tapped intent.
        main.finish();
        assertOpensIssue1001(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @Test
    public void aTapWhileTheAppIsNotRunningRunsTheActionOnceStartupHasLoaded() throws Exception {
        // Server and services are set up without launching the app, so the tap finds no running
        // MainActivity.
        AppHarness.startServer();
        AppHarness.registerServices();
        Intent intent = tap(deliverPush("Nouveau numéro", "Le n°101 est en kiosque", OPEN_ISSUE_1001));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The action waits for the overview: the issue is unknown until the server's catalogue has come.
        assertOpensIssue1001(main);
    }

    @Test
    public void withPushSwitchedOffNoTokenReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the switch is off before the app launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.activate_push_key_name), false).commit();
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        AppHarness.launch();
        assertTrue(AppHarness.runUntil(() -> GenericMagDataHolder.getSharedInstance().isAppStartupCompleted(), 15000));
        // One more second after startup leaves time for a late registration before its absence is
        // asserted.
        AppHarness.run(1000);
        assertFalse(pushRegistered(token));
    }
}
