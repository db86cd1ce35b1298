package com.melvarex.lemondedumulticoque;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaSessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.IOException;

/**
 * <p>
 * Audio player.
 * </p>
 */
public class PodcastPlayerService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Tells if transient pause has been performed on the service
	 */
	private boolean audioPauseTransient;

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		return false;
	}

	/**
	 * Binder given to clients
	 */
	public class LocalBinder extends Binder
	{
		public PodcastPlayerService getService()
		{
			return PodcastPlayerService.this;
		}
	}

	public PodcastPlayerService() {}

	public static final int STATUS_STARTED      = 1;
	public static final int STATUS_IN_PROGRESS  = 2;
	public static final int STATUS_PAUSED       = 3;
	public static final int STATUS_RESUMED      = 4;
	public static final int STATUS_STOPPED      = 5;

	public static final String PODCAST_SERVICE_EVENT = "podcast_service_event";
	public static final String PODCAST_ACTION = "podcast_action";

	public static final int ONE_MINUTE     = 60000;
	public static final int THIRTY_SECONDS = 30000;
	public static final int TEN_SECONDS    = 10000;

	private MediaPlayer mediaPlayer;
	/**
	 * Used to pause/resume MediaPlayer
	 */
	private int resumePosition;

	private AudioManager audioManager;
	// Binder given to clients
	private IBinder binder;

	// Handle incoming phone calls
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;

	// MediaSession
	private MediaSessionManager mediaSessionManager;
	private MediaSessionCompat mediaSession;

	private PodcastNotificationManager podcastNotificationManager;

	private Handler handler;

	private String mediaTitle;
	private String mediaSubTitle;
	private String mediaURL;
	private String imageURL;

	/**
	 * Runs on the main handler about once a second while the player is playing. It publishes the
	 * position only when it has changed. As soon as the player is missing or not playing, it stops
	 * rescheduling itself, so resumePlayer and onPrepared have to post it again.
	 */
	private final Runnable reportProgressTask = new Runnable()
	{
		// Holds the last published position in ms. It starts at -1, so the first tick always
		// publishes.
		int currentPosition = -1;
		public void run()
		{
			if (mediaPlayer == null || !isMediaPlayerPlaying())
				return;

			int currentPosition = mediaPlayer.getCurrentPosition();
			if (currentPosition != this.currentPosition)
			{
				this.currentPosition = currentPosition;

				Bundle bundle = new Bundle();
				bundle.putInt("media_position", this.currentPosition);
				publishMediaEvent(STATUS_IN_PROGRESS, bundle);

				// True during the first second of each minute, including 0 to 999 at the start.
				// For example, 120400 % 60000 = 400, so the elapsed-time notification is refreshed
				// at minute 2.
				if (this.currentPosition % ONE_MINUTE < 1000) {
					sendTimeElapsedNotification();
				}
			}

			// Reposts itself. Only removeCallbacks in pausePlayer and performWhenAudioStopped, or
			// a tick that finds the player not playing, ends the loop.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		binder = new LocalBinder();

		registerBecomingNoisyReceiver();
		setUpCallStateListener();

		podcastNotificationManager = new PodcastNotificationManager(getApplicationContext());

		// Progress ticks and their broadcasts run on the main thread.
		handler = HandlerCompat.createAsync(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Entry point for bound clients. The bundle carries title, sub_title, audio_url, image_url and
	 * podcast_action. Losing the audio focus request stops current playback but does not skip
	 * setup or the command.
	 */
	public void executeCommand(Bundle bundle)
	{
		extractAudioDataFromBundle(bundle);

		if (!requestAudioFocus())
		{
			stopMedia();
		}

		// Session and player are set up only on the first command. A non-null mediaSessionManager
		// marks that setup has run.
		if (mediaSessionManager == null)
		{
			try
			{
				initMediaSession();
				// no image yet, it is set once loaded
				updateMetaData(null);

				loadPodcastImage();

				// The player is created by the PLAY_NEW_AUDIO command below, the only one that
				// carries an audio URL; until then mediaPlayer stays null.
			}
			catch (Exception e)
			{
				AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			}
		}

		handleIncomingCommand(bundle);
	}

	private void extractAudioDataFromBundle(Bundle bundle)
	{
		mediaTitle = bundle.getString("title");
		mediaSubTitle = bundle.getString("sub_title");
		mediaURL = bundle.getString("audio_url");
		imageURL = bundle.getString("image_url");
	}

	/**
	 * Initialize Media Session and Callback
	 */
	private void initMediaSession()
	{
		if (mediaSessionManager != null)
			return;

		mediaSessionManager = MediaSessionManager.getSessionManager(this);

		mediaSession = new MediaSessionCompat(getApplicationContext(), getString(R.string.audio_player_name));
		// Transport controls used in handleIncomingCommand end up in these callbacks.
		mediaSession.setActive(true);
		mediaSession.setCallback(new MediaSessionCompat.Callback()
		{
			@Override
			public void onPlay()
			{
				super.onPlay();
				resumePlayer();
			}

			@Override
			public void onPause()
			{
				super.onPause();
				pausePlayer();
			}

			@Override
			public void onStop()
			{
				super.onStop();
				stopMedia();
				performWhenAudioStopped();
			}
		});
	}

	private void resumePlayer()
	{
		resumeMedia();
		handler.post(reportProgressTask);

		publishMediaEvent(STATUS_RESUMED, null);
	}

	private void pausePlayer()
	{
		pauseMedia();
		podcastNotificationManager.showPlayNotification();
		publishMediaEvent(STATUS_PAUSED, null);

		handler.removeCallbacks(reportProgressTask);
	}

	/**
	 * Update metadata.
	 * Media image is only set when one is given.
	 *
	 * @param mediaImage Image to be set for the media player
	 */
	private void updateMetaData(Bitmap mediaImage)
	{
		// A fresh builder each time, so the previous metadata, image included, is replaced, not
		// merged.
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

		if (mediaImage != null)
			builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mediaImage);

		builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle);
		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaSubTitle);
		mediaSession.setMetadata(builder.build());
	}

	/**
	 * Instantiate Media Player and its sub-elements
	 */
	private void initMediaPlayer()
	{
		// A new instance on every call. For PLAY_NEW_AUDIO it replaces the field holding the
		// previous one.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try
		{
			mediaPlayer.setDataSource(mediaURL);
		}
		catch (IOException e)
		{
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			// Like a playback error, this ends as a stop.
			performWhenAudioStopped();
			return;
		}

		// Returns at once. Playback actually starts in onPrepared.
		mediaPlayer.prepareAsync();

		podcastNotificationManager.setSession(mediaSession);
	}

	/**
	 * Request audio focus.
	 *
	 * @return Return true if audio focus was granted, false if not.
	 */
	private boolean requestAudioFocus()
	{
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private boolean removeAudioFocus()
	{
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				audioManager.abandonAudioFocus(this);
	}

	private void performWhenAudioStopped()
	{
		publishMediaEvent(STATUS_STOPPED, null);
		handler.removeCallbacks(reportProgressTask);
		podcastNotificationManager.cancelNotification();
	}

	/**
	 * Load image from URL and set it as media metadata image.
	 */
	private void loadPodcastImage()
	{
		final int podcastThumbnailSize = Utils.convertDpToPx(this, 150);

		Glide.with(getApplicationContext()).asBitmap()
				.load(imageURL).listener(new RequestListener<Bitmap>()
		{
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
			{
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
			{
				updateMetaData(bitmap);
				return false;
			}
		}).apply(new RequestOptions()
				.override(podcastThumbnailSize, podcastThumbnailSize))
				.apply(RequestOptions.skipMemoryCacheOf(true))
				.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
				.submit();
	}

	/**
	 * Handle an incoming command.
	 * Without a media session, only the stop action is handled.
	 *
	 * @param bundle Command received by the service.
	 */
	private void handleIncomingCommand(Bundle bundle)
	{
		String action = bundle.getString(PODCAST_ACTION);

		if (mediaSession == null)
		{
			// Without a media session every action except stop is ignored.
			if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_STOP"))
			{
				stopMedia();
				performWhenAudioStopped();
			}

			return;
		}

		MediaControllerCompat.TransportControls transportControl = mediaSession.getController().getTransportControls();

		// Re-reads the bundle, then stops the current audio. Metadata shows text only until the
		// new image arrives, and the new player begins preparing.
		if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.PLAY_NEW_AUDIO"))
		{
			extractAudioDataFromBundle(bundle);
			stopMedia();
			podcastNotificationManager.cancelNotification();
			updateMetaData(null);
			loadPodcastImage();
			initMediaPlayer();
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_SET_SPEED"))
		{
			changeAudioSpeed(bundle, transportControl);
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_REWIND"))
		{
			rewind();
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_PLAY"))
		{
			transportControl.play();
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_PAUSE"))
		{
			transportControl.pause();
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_FORWARD"))
		{
			forward();
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_STOP"))
		{
			// While playing, stop goes through the session so its onStop runs stopMedia and
			// performWhenAudioStopped. Otherwise stopMedia would do nothing because it acts only
			// on a playing player, so the player is reset directly.
			if (mediaPlayer != null)
			{
				if (isMediaPlayerPlaying())
					transportControl.stop();
				else
				{
					mediaPlayer.reset();
					performWhenAudioStopped();
				}
			}
		}
		else if (action.equalsIgnoreCase("com.melvarex.lemondedumulticoque.audioplayer.ACTION_SET_POSITION"))
		{
			// Position in ms, under the same key used by progress events.
			int position = bundle.getInt("media_position");
			mediaPlayer.seekTo(position);
		}
	}

	/**
	 * Change audio speed. If Android version is >= Marshmallow (API 23), modify
	 * MediaPlayer playback params.
	 *
	 * @param bundle Bundle containing the desired audio speed value.
	 */
	private void changeAudioSpeed(Bundle bundle, MediaControllerCompat.TransportControls transportControl)
	{
		if (mediaPlayer == null)
			return;

		float value = bundle.getFloat("audio_speed");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
			playbackParams.setSpeed(value);

			// Setting the new speed will cause the MediaPlayer to run.
			// If it's not playing, pause it immediately.
			boolean wasPaused = !isMediaPlayerPlaying();
			mediaPlayer.setPlaybackParams(playbackParams);

			if (wasPaused)
				mediaPlayer.pause();
		}
		else
			transportControl.setPlaybackSpeed(value);
	}

	/**
	 * Rewind, min 0s
	 */
	private void rewind()
	{
		// Goes back 10 s, clamped at 0. For example, 25000 gives 15000 and 7000 gives 0.
		int newPosition = Math.max(mediaPlayer.getCurrentPosition() - TEN_SECONDS, 0);
		mediaPlayer.seekTo(newPosition);
	}

	/**
	 * Forward, maximum is media duration
	 */
	private void forward()
	{
		// A duration of -1 means it is unknown, and the skip is ignored then. For example,
		// position 100000 with duration 115000 seeks to 115000.
		if (mediaPlayer.getDuration() > -1)
		{
			int newPosition = Math.min(mediaPlayer.getCurrentPosition() + THIRTY_SECONDS, mediaPlayer.getDuration());
			mediaPlayer.seekTo(newPosition);
		}
	}

	/**
	 * Check if MediaPlayer instance is playing or not.
	 *
	 * @return Return true if it is playing, false if not.
	 */
	public boolean isMediaPlayerPlaying()
	{
		// isPlaying throws in invalid player states, and a null player throws too. Both count as
		// not playing.
		try
		{
			return mediaPlayer.isPlaying();
		}
		catch (Exception e) {
			return false;
		}
	}

	private void stopMedia()
	{
		if (mediaPlayer == null)
			return;

		// Only a playing player is stopped and reset. A paused or preparing one is left as it is.
		// After reset it needs a new data source and prepare before it can play.
		if (isMediaPlayerPlaying())
		{
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}

	private void pauseMedia()
	{
		if (mediaPlayer == null)
			return;

		if (isMediaPlayerPlaying())
		{
			mediaPlayer.pause();
			// resumePosition is also written after seeks and transient focus loss. It starts at 0.
			resumePosition = mediaPlayer.getCurrentPosition();
		}
	}

	private void resumeMedia()
	{
		if (mediaPlayer == null)
			return;

		if (!isMediaPlayerPlaying())
		{
			mediaPlayer.seekTo(resumePosition);
			mediaPlayer.start();
		}
	}

	/**
	 * <p>
	 * Method to call when service wants to send data to an activity (or fragment).
	 * Use a {@link LocalBroadcastManager} as the service and the activity are in the same process.
	 * </p>
	 *
	 * @param eventType Event type represented by an integer (see constants in {@link PodcastPlayerService}).
	 * @param extraInfos Extra parameters needed for designated event type.
	 */
	private void publishMediaEvent(int eventType, Bundle extraInfos)
	{
		// Every event carries its type under "status". Extras are merged into the same intent.
		Intent intent = new Intent(PODCAST_SERVICE_EVENT);
		intent.putExtra("status", eventType);

		if (extraInfos != null)
			intent.putExtras(extraInfos);

		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	// MediaPlayer callbacks

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Publishes the stop, ends progress reporting and removes the notification. The player
		// itself is not reset.
		performWhenAudioStopped();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		switch (what)
		{
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
				break;
		}

		// Returning false makes MediaPlayer call onCompletion, so errors also end up in
		// performWhenAudioStopped.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		podcastNotificationManager.showPauseNotification();

		if (this.mediaPlayer != null && !isMediaPlayerPlaying())
			this.mediaPlayer.start();

		Bundle bundle = new Bundle();
		// Duration in ms, or -1 when it is unknown.
		bundle.putInt("media_length", this.mediaPlayer.getDuration());
		publishMediaEvent(STATUS_STARTED, bundle);

		handler.post(reportProgressTask);
	}

	private void sendTimeElapsedNotification()
	{
		// Integer division truncates. For example, 150000 / 60000 = 2 minutes.
		int timeElapsedInMinutes = mediaPlayer.getCurrentPosition() / ONE_MINUTE;
		int totalTimeInMinutes = mediaPlayer.getDuration() / ONE_MINUTE;

		podcastNotificationManager.setDescription(getString(R.string.time_elapsed, timeElapsedInMinutes, totalTimeInMinutes));
		podcastNotificationManager.showPauseNotification();
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		resumePosition = mediaPlayer.getCurrentPosition();
		// While playing, refreshes the notification right after a seek instead of waiting for the
		// next minute boundary.
		if (isMediaPlayerPlaying())
			sendTimeElapsedNotification();
	}

	// AudioManager callbacks
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		//Handle changes in audio focus
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				if (mediaPlayer != null)
				{
					// Playback resumes only after a transient loss paused it. A gain without that
					// earlier pause leaves playback untouched.
					if (this.audioPauseTransient)
					{
						resumePlayer();
						this.audioPauseTransient = false;
					}

					// restore full volume
					mediaPlayer.setVolume(1.0f, 1.0f);
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// lost focus for an unbounded amount of time: stop playback
				stopMedia();
				performWhenAudioStopped();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// lost focus for a short time, but we have to stop
				// playback. We don't release the media player because playback
				// is likely to resume
				if (mediaPlayer != null && isMediaPlayerPlaying())
				{
					// Pauses directly, without pausePlayer, so no paused event is sent and the
					// notification is not switched. The progress task stops on its next tick.
					mediaPlayer.pause();
					resumePosition = mediaPlayer.getCurrentPosition();
					this.audioPauseTransient = true;
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				if (mediaPlayer != null) mediaPlayer.setVolume(0.1f, 0.1f);
				break;
		}
	}

	/**
	 * <p>
	 * Handle audio output change (headphones unplugged, for instance).
	 * Upon Android documentation, {@link AudioManager#ACTION_AUDIO_BECOMING_NOISY}
	 * indicates that the current audio stream is about to become 'noisy'
	 * due to a change in audio outputs.
	 * </p>
	 */
	private void registerBecomingNoisyReceiver()
	{
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(becomingNoisyReceiver, intentFilter);
	}

	//Handle incoming phone calls
	private void setUpCallStateListener()
	{
		// if the Phone Listener was already set up
		if (phoneStateListener != null)
			return;

		// Without READ_PHONE_STATE, calls do not pause playback. The listener stays null, and
		// onDestroy then skips unregistering it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
				PackageManager.PERMISSION_GRANTED)
			return;

		// Get the telephony manager
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		//Starting listening for PhoneState changes
		phoneStateListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state)
				{
					//if at least one call exists or the phone is ringing
					//pause the MediaPlayer
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						// Only pauses. Nothing here resumes playback when the call ends.
						if (mediaPlayer != null && isMediaPlayerPlaying())
							pausePlayer();

						break;
				}
			}
		};

		//Register the listener with the telephony manager
		//Listen for changes to the device call state.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Service life ends, clean up.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Audio focus is abandoned only when a player was created.
		if (mediaPlayer != null)
		{
			stopMedia();
			mediaPlayer.release();
			removeAudioFocus();
		}

		if (phoneStateListener != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		// Pairs with the registration made in onCreate.
		unregisterReceiver(becomingNoisyReceiver);

		if (mediaSession != null)
			mediaSession.release();
	}

	//Handle headphones disconnection
	private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//pause audio on ACTION_AUDIO_BECOMING_NOISY
			pausePlayer();
		}
	};
}
