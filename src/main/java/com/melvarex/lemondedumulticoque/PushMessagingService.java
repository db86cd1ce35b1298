/*
 * Turns Firebase Cloud Messaging callbacks into app behaviour: a refreshed token is posted on the
 * default EventBus, and each incoming message becomes a local notification. onMessageReceived
 * takes the title, body and image URL from the message's notification part and an action from its
 * data part, then hands them to showNotification. That method builds a notification that opens
 * MainActivity. Without an image URL it shows the notification at once; with one, it waits for
 * Glide to load the bitmap and shows it from that callback.
 */
package com.melvarex.lemondedumulticoque;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class PushMessagingService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String refreshedToken)
	{
		EventBus.getDefault().post(new PushTokenRefreshedEvent(refreshedToken));
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		// Empty defaults stand when the message has no notification part.
		String title = "";
		String body = "";
		String imageURL = "";

		if (remoteMessage.getNotification() != null)
		{
			title = remoteMessage.getNotification().getTitle();
			body = remoteMessage.getNotification().getBody();
			Uri icon = remoteMessage.getNotification().getImageUrl();
			if (icon != null)
				imageURL = icon.toString();
		}

		String action = "";
		// If the data map is empty the action stays empty; if the map lacks an "action" key, get
		// returns null.
		if (remoteMessage.getData().size() > 0)
		{
			action = remoteMessage.getData().get("action");
		}

		showNotification(title, body, imageURL, action);
	}

	private void showNotification(String title, String message, String iconURL, String action)
	{
		// The range is 1 to 1000, e.g. an uptime of 123456 ms gives 456 + 1 = 457. The same value
		// is both the PendingIntent request code and the notification id. Two messages whose
		// arrival times differ by a multiple of 1000 ms share an id, so the later notification
		// replaces the earlier one.
		int requestCode = (int) (SystemClock.elapsedRealtime() % 1000l) + 1;

		Intent intent = new Intent(this, MainActivity.class);

		if (!Utils.isEmptyString(action))
		{
			intent.putExtra("intent_category",
					"com.melvarex.lemondedumulticoque.category.ACTION");
			intent.putExtra("action", action);
		}

		// If MainActivity is already in the task, the activities above it are closed instead of
		// stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_ONE_SHOT lets this PendingIntent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
				PendingIntent.FLAG_ONE_SHOT);
		String channelID = getString(R.string.firebase_notification_channel_id);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, channelID);

		notificationBuilder.setSmallIcon(R.drawable.ic_notification);
		notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
		notificationBuilder.setTicker(title);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(pendingIntent);

		// With no image, the launcher bitmap and expanded text style are used, and the
		// notification is shown straight away.
		if (Utils.isEmptyString(iconURL))
		{
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

			buildAndDisplayNotification(requestCode, notificationBuilder);
		}
		else
		{
			// Here display is deferred, and the builder captured by this callback is finished only
			// once the bitmap arrives.
			loadBitmapFromUrl(iconURL, new ImageLoaderCallback()
			{
				@Override
				public void onBitmapLoaded(Bitmap logoBitmap)
				{
					notificationBuilder.setLargeIcon(logoBitmap);
					// bigLargeIcon(null) drops the large icon from the expanded view, so the
					// picture is not shown twice.
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().
							bigPicture(logoBitmap).bigLargeIcon(null));

					buildAndDisplayNotification(requestCode, notificationBuilder);
				}
			});
		}
	}

	private void buildAndDisplayNotification(int notificationId, NotificationCompat.Builder notificationBuilder)
	{
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext().
				getApplicationContext());
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	/**
	 * Load image from URL and hand it to the given callback.
	 * @param imageURL URL of the image to load.
	 */
	public void loadBitmapFromUrl(String imageURL, ImageLoaderCallback imageLoaderCallback)
	{
		// use half of the screen width as the image size
		int logoLength = Resources.getSystem().getDisplayMetrics().widthPixels / 2;

		// Both caches are skipped, so each message fetches its image afresh. The bitmap is resized
		// to a square of half the screen width, e.g. 540x540 on a 1080 px wide screen. submit()
		// loads it in the background and delivers it through onResourceReady.
		Glide.with(getApplicationContext()).asBitmap()
				.load(imageURL).listener(new RequestListener<Bitmap>()
		{
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
			{
				// report what went wrong
				new ImageRequestListener(getBaseContext()).
						onLoadFailed(e, model, null, isFirstResource);

				// Returning false leaves Glide's default failure handling in place.
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
			{
				imageLoaderCallback.onBitmapLoaded(bitmap);

				return false;
			}
		}).apply(RequestOptions.skipMemoryCacheOf(true))
				.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
				.apply(new RequestOptions()
						.override(logoLength, logoLength))
				.submit();
	}

	private interface ImageLoaderCallback
	{
		void onBitmapLoaded(Bitmap logoBitmap);
	}
}
