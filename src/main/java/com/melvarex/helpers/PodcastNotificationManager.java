package com.melvarex.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

/**
 * This class guarantees that the user can access the audio player from any
 * part of the application. To do so, it places a notification in the <code>Notification Center</code>
 * This notification relies on a {@link MediaSessionCompat} object with audio metadata
 * */
public class PodcastNotificationManager extends ContextWrapper
{
	/**
	 * One builder is reused for every notification, so each show call resets the actions before
	 * adding its own.
	 */
	private MediaSessionCompat mediaSession;

	/**
	 * Additional text shown as the sub text of the notification
	 * */
	private String description;

	public PodcastNotificationManager(Context base)
	{
		super(base);
	}

	/**
	 * Stores a reference to an active {@link MediaSessionCompat} object with
	 * information about the playing audio
	 * */
	public PodcastNotificationManager setSession(MediaSessionCompat session)
	{
		mediaSession = session;

		return this;
	}

	/**
	 * Updates the additional text shown in the notification
	 * @param description {@link String} to be shown as the notification sub text
	 * */
	public PodcastNotificationManager setDescription(String description)
	{
		this.description = description;

		return this;
	}

	// Method that prepares the NotificationCompat.Builder object for either
	// Play or Pause actions
	private void setUpNotificationBuilder()
	{
		// Set even without a session, so the notification still has an icon and a time.
		notificationBuilder.setSmallIcon(R.drawable.ic_podcast);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		// With no session, the notification has no title, text or media style, only its actions.
		if (mediaSession == null)
			return;

		MediaControllerCompat controller = mediaSession.getController();
		MediaMetadataCompat mediaMetadata = controller.getMetadata();

		// This local shadows the field; the sub text below reads this.description.
		MediaDescriptionCompat description = mediaMetadata.getDescription();

		androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
				// attach the session token to track ongoing session
				.setMediaSession(mediaSession.getSessionToken())
				// show actions on compact view -> Play/Pause and Close
				.setShowActionsInCompactView(0, 1);

		notificationBuilder.setStyle(style);

		notificationBuilder.setContentTitle(description.getTitle());
		notificationBuilder.setContentText(description.getSubtitle());
		notificationBuilder.setContentIntent(controller.getSessionActivity());

		// Falls back to the launcher icon when the metadata has no bitmap.
		if (description.getIconBitmap() == null)
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		else
			notificationBuilder.setLargeIcon(description.getIconBitmap());

		if (!Utils.isEmptyString(this.description))
			notificationBuilder.setSubText(this.description);
	}

	// Method that places an active notification in the NotificationCenter
	// For this case, a Play command is needed
	public void showPlayNotification()
	{
		setUpNotificationBuilder();

		// Not ongoing while paused, so the user can swipe it away; showPauseNotification makes it
		// ongoing during playback.
		notificationBuilder.setOngoing(false);

		// Without clearing, actions from earlier calls would pile up on the shared builder.
		notificationBuilder.mActions.clear();

		Intent playIntent = getNotificationIntent();
		playIntent.setAction("com.melvarex.lemondedumulticoque.audioplayer.ACTION_PLAY");
		// All three PendingIntents share one request code and target MainActivity; they stay
		// distinct only because their actions differ. With FLAG_ONE_SHOT each can fire once.
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
				playIntent, PendingIntent.FLAG_ONE_SHOT);

		notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.play), pendingIntent));

		addClosePlayerAction();

		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	// Method that places an active notification in the NotificationCenter
	// For this case, a Pause command is needed
	public void showPauseNotification()
	{
		setUpNotificationBuilder();

		notificationBuilder.setOngoing(true);

		notificationBuilder.mActions.clear();

		Intent pauseIntent = getNotificationIntent();
		pauseIntent.setAction("com.melvarex.lemondedumulticoque.audioplayer.ACTION_PAUSE");
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
				pauseIntent, PendingIntent.FLAG_ONE_SHOT);

		notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.pause), pendingIntent));

		addClosePlayerAction();

		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Adds functionality to the Podcast NotificationCompat.Builder, adding an action with the goal
	 * of allowing the user to close the player window and stop any possible active podcast
	 * */
	private void addClosePlayerAction()
	{
		Intent closeIntent = getNotificationIntent();
		closeIntent.setAction("com.melvarex.lemondedumulticoque.audioplayer.ACTION_STOP");
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
				closeIntent, PendingIntent.FLAG_ONE_SHOT);

		notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, getString(com.melvarex.fcframework.R.string.close), pendingIntent));
	}

	private Intent getNotificationIntent()
	{
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
		notificationIntent.putExtra("intent_category", "com.melvarex.lemondedumulticoque.category.PODCAST");
		// CLEAR_TOP with SINGLE_TOP delivers the command to an existing MainActivity through
		// onNewIntent.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return notificationIntent;
	}

	public void cancelNotification()
	{
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * {@link NotificationManagerCompat} variable that provides access to the <code>Notification Center</code>
	 * */
	private final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext());

	/**
	 * {@link androidx.core.app.NotificationCompat.Builder} instance that allows creation and update
	 * of a notification to be shown in the <code>Notification Center</code>
	 * */
	private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(),
			getString(R.string.audio_notification_channel_id));

	/**
	 * The same id for notify and cancel, so each show replaces the previous notification.
	 */
	private static final int NOTIFICATION_ID = 810;
}
