/*
 * Shows a single download notification for the app, reusing one notification builder across three
 * states: progress while a download runs, a finished download with a read action, and a paused
 * queue with a resume action. The id is read once from default shared preferences when the object
 * is built and is reused for every notify, pending-intent request code and cancel call. Each show
 * call therefore replaces the notification on screen. All actions and the tap target launch
 * MainActivity with a download category extra.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;

import java.util.Locale;

public class DownloadNotificationManager extends ContextWrapper {
    /**
     * Preference key holding the persisted notification id, so later instances reuse the same id.
     */
    private final static String NOTIFICATION_ID_PREF_NAME = "notificationId_pref";

    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set once in the constructor. Posting under the same id replaces the previous notification
     * instead of stacking new ones.
     */
    private int notificationId;
    private final SharedPreferences appPrefs;

    public DownloadNotificationManager(Context base) {
        super(base);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setUpNotificationBuilder();
    }

    /**
     * Must run before any show call because it fills notificationManager, notificationId and the
     * builder that every show method mutates.
     */
    private void setUpNotificationBuilder() {
        notificationManager = NotificationManagerCompat.from(getBaseContext());
        generateNotificationId();

        notificationBuilder = new NotificationCompat.Builder(getBaseContext(),
                getString(R.string.download_notification_channel_id));

        notificationBuilder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        notificationBuilder.setColorized(false);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher));
        // The tap target carries no action, and the id is used as request code; FLAG_ONE_SHOT lets
        // this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),
                notificationId,
                getNotificationIntent(),
                PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    private void generateNotificationId() {
        // 99 is the default when nothing is stored and also marks an id that still has to be
        // generated, so no stored id can ever be 99.
        notificationId = appPrefs.getInt(NOTIFICATION_ID_PREF_NAME, 99);
        if (notificationId == 99) {
            //Derive an id from the elapsed time and keep it for later use
            notificationId = 26 + (int) (SystemClock.elapsedRealtime() % 1000);
            // A result of 99 would look unset on the next read, so it becomes 100 instead.
            if (notificationId == 99) notificationId++;
            appPrefs.edit().putInt(NOTIFICATION_ID_PREF_NAME, notificationId).apply();
        }
    }

    /**
     * Title is the plural form for queueSize; progress is expected in 0..100 because the bar max
     * is 100.
     */
    public void showDownloadProgressNotification(String contentId, String title,
                                                 int progress, int queueSize) {
        String contextTitle = getResources().getQuantityString(
                R.plurals.download_active, queueSize, queueSize);
        notificationBuilder.setContentTitle(contextTitle);
        notificationBuilder.setTicker(contextTitle);
        // For example progress 42 and title "Issue" give "42% : Issue".
        String contentText = String.format(Locale.getDefault(), "%d%% : %s",
                progress, title);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        // Ongoing and not auto-cancel, so the user cannot swipe or tap the running notification
        // away.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);

        // Stop and cancel share the request code and target, but their actions differ, so they
        // resolve to two distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes the contentId
        // extra on each update.
        Intent stopDownloadNotificationIntent = getNotificationIntent();
        stopDownloadNotificationIntent.putExtra("contentId", contentId);
        stopDownloadNotificationIntent.setAction("com.melvarex.lemondedumulticoque.action.STOP_DOWNLOAD");

        Intent cancelDownloadNotificationIntent = getNotificationIntent();
        cancelDownloadNotificationIntent.putExtra("contentId", contentId);
        cancelDownloadNotificationIntent.setAction("com.melvarex.lemondedumulticoque.action.CANCEL_DOWNLOAD");

        // The builder is reused, so without clearing, actions from earlier calls would pile up on
        // every update.
        notificationBuilder.mActions.clear();
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_cancel_notification,
                getString(R.string.cancel),
                PendingIntent.getActivity(getBaseContext(), notificationId,
                        cancelDownloadNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.pause),
                        PendingIntent.getActivity(getBaseContext(), notificationId,
                                stopDownloadNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public void showDownloadCompleteNotification(String contentId, String title) {
        // A max of 0 removes the progress bar left over from the progress state.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setSmallIcon(R.drawable.ic_check_notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentText(title);
        // Finished state is dismissible and disappears when tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);

        notificationBuilder.mActions.clear();
        Intent readIssueIntent = getNotificationIntent();
        readIssueIntent.putExtra("contentId", contentId);
        readIssueIntent.setAction("com.melvarex.lemondedumulticoque.action.READ");
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_play,
                getString(R.string.read),
                PendingIntent.getActivity(getBaseContext(), notificationId,
                        readIssueIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

        // Requests the primary color light, 500 ms on and 2000 ms off.
        notificationBuilder.setLights(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary), 500, 2000);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Pause state: the resume intent carries no contentId, only the action.
     */
    public void showDownloadPendingNotification(int queueSize) {
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_stop);

        notificationBuilder.mActions.clear();
        Intent resumeDownloadNotificationIntent = getNotificationIntent();
        resumeDownloadNotificationIntent.setAction("com.melvarex.lemondedumulticoque.action.RESUME_DOWNLOAD");
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_download_notification,
                getString(R.string.download),
                PendingIntent.getActivity(getBaseContext(), notificationId,
                        resumeDownloadNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

        // Picks the plural form for queueSize; no format arguments are passed.
        notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_pending, queueSize));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Fresh intent per call so extras and actions set by callers don't leak into other
     * PendingIntents.
     */
    private Intent getNotificationIntent() {
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        notificationIntent.putExtra("intent_category",
                "com.melvarex.lemondedumulticoque.category.DOWNLOAD");
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the top
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }

    /**
     * Removes whichever state is currently shown, because all states share this id.
     */
    public void cancelNotification() {
        notificationManager.cancel(notificationId);
    }
}
