package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What a user does to get an issue onto the device: on the home screen, a tap on its cover in a rubric row
 * opens its details screen, whose main button (Télécharger) downloads it; the download manager of the main
 * screen then fetches its parts through DownloadService and installs them.
 */
public final class DownloadSteps {

    private DownloadSteps() {
    }

    /**
     * Downloads the issue from its details screen, reached from the home screen; returns that screen once its
     * main button no longer offers the download.
     */
    public static IssueDetailsActivity downloadFromHome(MainActivity main, String contentId) {
        IssueDetailsActivity details = openDetailsFromHome(main, contentId);
        TextView mainButton = details.findViewById(R.id.main_action_button);
        mainButton.performClick();
        String download = details.getString(R.string.download);
        if (!AppHarness.runUntil(() -> isInstalled(contentId) && !download.contentEquals(mainButton.getText()), 30000)) {
            throw new AssertionError("issue " + contentId + " was not installed");
        }
        return details;
    }

    /** Taps the issue's cover in the home screen's rubric rows and starts the details screen the app asks for. */
    public static IssueDetailsActivity openDetailsFromHome(MainActivity main, String contentId) {
        View[] cover = new View[1];
        if (!AppHarness.runUntil(() -> !issue(contentId).isNil() && (cover[0] = find(main.getWindow().getDecorView(), view -> view.getParent() instanceof RecyclerView
                && view.getContentDescription() != null && view.getContentDescription().toString().startsWith(issue(contentId).issueName))) != null, 30000)) {
            throw new AssertionError("no cover of issue " + contentId + " on the home screen");
        }
        tapItem(cover[0]);
        Intent next = shadowOf(main).getNextStartedActivity();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, next).setup().get();
        AppHarness.run(300);
        return details;
    }

    /** Stored with all its parts, and no longer in the download queue. */
    public static boolean isInstalled(String contentId) {
        Issue issue = issue(contentId);
        return !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)
                && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue);
    }

    public static Issue issue(String contentId) {
        return GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
    }

    /** A tap on a RecyclerView item: its parent gets the down and up touch events at the item's centre. */
    public static void tapItem(View item) {
        View parent = (View) item.getParent();
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper one task at a time until the condition holds, so that the test can act at the
     * moment the user would (the files are small and download in a few milliseconds).
     */
    public static boolean stepUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs the steps while the stand-in server keeps its answers back, as a slow network would: each answer
     * waits for the server's catalogue lock, held here. The issue files are small and would otherwise arrive
     * before the user could pause them.
     */
    public static void whileServerWaits(Runnable steps) {
        synchronized (kiosk.KioskServer.started()) {
            steps.run();
        }
    }

    /** The download notification on show, or null. */
    public static Notification downloadNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        for (Notification notification : all) {
            if (RuntimeEnvironment.getApplication().getString(R.string.download_notification_channel_id).equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    /** The action of the download notification with this title, or null. */
    public static Notification.Action notificationAction(String title) {
        Notification notification = downloadNotification();
        if (notification == null || notification.actions == null) {
            return null;
        }
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        return null;
    }

    /** A tap on a notification action: its intent reaches the running activity as the system delivers it. */
    public static void tapNotificationAction(Activity running, Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, intent);
    }
}
