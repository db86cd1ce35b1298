/*
 * Drives the app from launch to a playing podcast, then checks the player bar and the playback
 * notification against each other. Four Robolectric shadows take the place of the system's media
 * plumbing. SessionBridge records each session and its latest metadata by token when the app sets
 * metadata. ControllerBridge reads that metadata back for a controller with the same token, and
 * TransportBridge forwards play, pause and stop to that session's callback. PlayerSpeed keeps the
 * playback parameters and the last speed set. The @Before method starts playback from the feed, so
 * each test begins with the episode playing and one notification shown.
 */
package com.melvarex.lemondedumulticoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.melvarex.AppHarness;
import com.melvarex.helpers.PodcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Podcasts, played from the podcast feed's row in the RSS tab, through PodcastPlayerService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PodcastTest.SessionBridge.class, PodcastTest.ControllerBridge.class, PodcastTest.TransportBridge.class, PodcastTest.PlayerSpeed.class})
public class PodcastTest {

    // Set by playFromTheFeed before each test; the tests use it for strings and for the
    // notification service.
    private MainActivity main;
    // The audio player bar found in main once playback has started; the tests tap its pace,
    // slider, play and close views.
    private View player;

    /**
     * The host's part, done on a device by the system server: a media controller reads the metadata its session
     * last set, and its transport controls reach the session's callback. Robolectric keeps them apart.
     */
    @Implements(MediaSession.class)
    public static class SessionBridge extends ShadowMediaSession {
        /**
         * Filled only when a session sets metadata. TransportBridge.deliver looks the target
         * session up here, so a command can reach a session only after it has published metadata
         * at least once.
         */
        static final Map<MediaSession.Token, MediaSession> SESSIONS = new ConcurrentHashMap<>();
        /**
         * Holds only the latest metadata per token: a later setMetadata on the same session
         * overwrites the earlier entry.
         */
        static final Map<MediaSession.Token, MediaMetadata> METADATA = new ConcurrentHashMap<>();
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Both maps are keyed by the session's own token, the same token ControllerBridge
            // reads from the controller, which links the two sides.
            SESSIONS.put(session.getSessionToken(), session);
            METADATA.put(session.getSessionToken(), metadata);
        }
    }

    @Implements(MediaController.class)
    public static class ControllerBridge extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            // If the session never set metadata, the lookup gives null and the call falls back to
            // Robolectric's own controller shadow.
            MediaMetadata metadata = SessionBridge.METADATA.get(controller.getSessionToken());
            return metadata != null ? metadata : super.getMetadata();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportBridge {
        @RealObject
        private MediaController.TransportControls controls;

        /**
         * Each transport method is routed to the session callback method of the same name with an
         * on prefix.
         */
        @Implementation
        protected void play() {
            deliver("onPlay");
        }

        @Implementation
        protected void pause() {
            deliver("onPause");
        }

        @Implementation
        protected void stop() {
            deliver("onStop");
        }

        private void deliver(String command) {
            // The controls object is an inner instance of MediaController, so its enclosing
            // controller is read from the outer-instance field; that controller's token picks the
            // session recorded by SessionBridge.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            // The session must have set metadata before any command; otherwise the map lookup
            // gives null and this field read fails.
            Object callbacks = ReflectionHelpers.getField(SessionBridge.SESSIONS.get(controller.getSessionToken()), "mCbStub");
            // The command is invoked on the session's callback stub with this process's package,
            // pid and uid, the caller details that the stub's methods take.
            ReflectionHelpers.callInstanceMethod(callbacks, command, ReflectionHelpers.ClassParameter.from(String.class, controller.getPackageName()),
                    ReflectionHelpers.ClassParameter.from(int.class, Process.myPid()), ReflectionHelpers.ClassParameter.from(int.class, Process.myUid()));
        }
    }

    /** The host's part: Robolectric's player has no playback parameters; a device's player starts when given a speed. */
    @Implements(MediaPlayer.class)
    public static class PlayerSpeed extends ShadowMediaPlayer {
        /**
         * Static so the tests can read the last speed without reaching the player instance;
         * playFromTheFeed resets it to 1 because static state survives from one test to the next.
         */
        static float speed = 1f;
        /**
         * Each shadowed player begins at normal speed, so getPlaybackParams has a value before any
         * speed is set.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);
        @RealObject
        private MediaPlayer player;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            speed = params.getSpeed();
            // Starts only a player that is not already playing, so a speed change during playback
            // leaves it running.
            if (!player.isPlaying()) {
                player.start();
            }
        }
    }

    @Before
    public void playFromTheFeed() throws Exception {
        // the host's part: the player streams the server's audio file, three minutes long here
        String audio = System.getProperty("kiosk.server") + "media/journal-du-large-1.wav";
        // Registers a duration of 180000 ms for the feed's audio URL, which the bar shows as
        // 03:00; the 0 is the preparation delay passed to ShadowMediaPlayer.MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(180000, 0));
        PlayerSpeed.speed = 1f;

        main = AppHarness.launch();
        Toolbar home = main.findViewById(R.id.toolbar);
        // The search action becoming visible is taken as the sign that the home screen has loaded;
        // the RSS button is pressed only after that.
        assertTrue(AppHarness.runUntil(() -> home.getMenu().findItem(R.id.action_search).isVisible(), 30000));
        main.findViewById(R.id.action_rss_feed).performClick();
        // Lets the RSS screen and its tabs attach before the second tab (index 1) is selected.
        AppHarness.run(300);
        ((TabLayout) main.findViewById(R.id.main_fragment_container).findViewById(R.id.tab_layout)).getTabAt(1).select();
        // A one-element array, so the polling lambda can hand the found RecyclerView back out.
        RecyclerView[] podcasts = new RecyclerView[1];
        assertTrue(AppHarness.runUntil(() -> {
            for (Fragment feed : main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getChildFragmentManager().getFragments()) {
                // Takes only the child fragment titled Podcasts whose view already exists; other
                // fragments in the manager are skipped.
                if ("Podcasts".equals(feed.requireArguments().getString("title")) && feed.getView() != null) {
                    podcasts[0] = feed.requireView().findViewById(R.id.recycler_view);
                }
            }
            // Polling continues until the first row is laid out, because its play icon is tapped
            // next.
            return podcasts[0] != null && podcasts[0].getLayoutManager().findViewByPosition(0) != null;
        }, 30000));
        podcasts[0].getLayoutManager().findViewByPosition(0).findViewById(R.id.play_image_view).performClick();

        player = main.findViewById(R.id.audio_player_view);
        // Waiting for 03:00 ties the visible bar to the registered 180000 ms duration, so the file
        // is loaded before the notification is checked.
        assertTrue(AppHarness.runUntil(() -> player.getVisibility() == View.VISIBLE && AppHarness.visibleTexts(player).contains("03:00"), 30000));
        Notification notification = notification();
        assertEquals("Le journal du large", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Épisode 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first action is the play/pause toggle and reads pause while the episode plays; both
        // tests rely on that position.
        assertEquals(main.getString(R.string.pause), notification.actions[0].title.toString());
    }

    /** The audio player bar: speed, seek, pause, close. */
    @Test
    public void playerBar() {
        // One tap on the pace label moves to the medium pace, and PlayerSpeed records 1.25 as the
        // speed set on the player.
        player.findViewById(R.id.pace_text_view).performClick();
        assertTrue(AppHarness.visibleTexts(player).contains(main.getString(R.string.audio_pace_medium)));
        assertEquals(1.25f, PlayerSpeed.speed, 0f);

        Slider slider = player.findViewById(R.id.slider);
        // Half the slider's width stands for about 90000 ms of the 180000 ms episode; the check
        // below accepts any position from 80000 up to 120000.
        drag(slider, slider.getWidth() / 2f);
        PodcastManager podcasts = PodcastManager.getPodcastManager();
        assertTrue(AppHarness.runUntil(() -> podcasts.getPositionInAudio() >= 80000, 30000));
        assertTrue(podcasts.getPositionInAudio() < 120000);

        // The bar's play icon toggles playback, and the notification's first action must switch to
        // play as the app's state changes.
        player.findViewById(R.id.play_image_view).performClick();
        assertTrue(AppHarness.runUntil(() -> !podcasts.isAudioPlaying() && main.getString(R.string.play).equals(notification().actions[0].title.toString()), 30000));

        // A seek while paused leaves the notification paused, and playing goes on from it.
        drag(slider, slider.getWidth() * 0.8f);
        // Gives the seek to 0.8 of the width, about 144000 ms, time to take effect before the
        // notification is checked again.
        AppHarness.run(500);
        assertEquals(main.getString(R.string.play), notification().actions[0].title.toString());
        player.findViewById(R.id.play_image_view).performClick();
        assertTrue(AppHarness.runUntil(() -> podcasts.isAudioPlaying(), 30000));
        // The failure message carries the actual position.
        assertTrue(String.valueOf(podcasts.getPositionInAudio()), podcasts.getPositionInAudio() >= 120000);

        player.findViewById(R.id.close_image_view).performClick();
        // Closing must both hide the bar and remove every notification.
        assertTrue(AppHarness.runUntil(() -> player.getVisibility() == View.GONE && notifications().isEmpty(), 30000));
    }

    /** The notification's actions reach the player through the main screen. */
    @Test
    public void notificationActions() {
        PodcastManager podcasts = PodcastManager.getPodcastManager();
        // Slot 0 pauses, and the same slot, now labelled play, resumes; slot 1 then closes the
        // player.
        tap(notification().actions[0]);
        assertTrue(AppHarness.runUntil(() -> !podcasts.isAudioPlaying() && main.getString(R.string.play).equals(notification().actions[0].title.toString()), 30000));

        tap(notification().actions[0]);
        assertTrue(AppHarness.runUntil(() -> podcasts.isAudioPlaying() && main.getString(R.string.pause).equals(notification().actions[0].title.toString()), 30000));

        tap(notification().actions[1]);
        assertTrue(AppHarness.runUntil(() -> player.getVisibility() == View.GONE && notifications().isEmpty(), 30000));
    }

    // Sends down, a one-pixel move 20 ms later and up at 40 ms, all with the same down time, so
    // the slider sees one gesture at mid height ending at x + 1.
    private static void drag(Slider slider, float x) {
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + 1, y, 0));
    }

    /** A tap on a notification action: its intent reaches the running main screen (CLEAR_TOP, SINGLE_TOP). */
    private void tap(Notification.Action action) {
        // The PendingIntent is never sent; its saved intent goes straight to onNewIntent of the
        // running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(action.actionIntent).getSavedIntent());
    }

    private List<Notification> notifications() {
        // Lists every notification posted through the shadowed NotificationManager.
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification notification() {
        // Fails unless exactly one notification is posted, so callers always get the single
        // playback notification.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }
}
