package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.PodcastEvent;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.PodcastPlayerService;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Retained fragment that binds to PodcastPlayerService and relays the service's status broadcasts
 * as PodcastEvent posts on the EventBus.
 */
public class PodcastManager extends Fragment
{
	private PodcastPlayerService playerService;

	private boolean serviceBound;

	private int audioDuration, positionInAudio;

	private GenericMagDataHolder genericMagDataHolder;

	private PodcastParams podcastParams;

	private boolean isLoading;

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			PodcastPlayerService.LocalBinder mediaManagerBinder = (PodcastPlayerService.LocalBinder) binder;

			playerService = mediaManagerBinder.getService();
			// Until this runs, playerService is null and serviceBound false.
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// playerService keeps its old reference here; isAudioPlaying checks serviceBound
			// first.
			serviceBound = false;
		}
	};

	/**
	 * Broadcast receiver to respond to the MediaEvent broadcasts sent by the playerService
	 * Once the event values change, the method {@link #sendPlayerStatusNotification(PodcastEvent.PodcastState, boolean)}
	 * will forward the state though the {@link PodcastEvent} equivalent
	 * */
	private final BroadcastReceiver mediaEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Status codes 1 to 5 map to player states; a missing status (0) or any other code is
			// ignored. Every forwarded state also clears isLoading.
			switch (intent.getIntExtra("status", 0))
			{
				// Player was started
				case PodcastPlayerService.STATUS_STARTED:
					// Store audio duration of the current stream
					audioDuration = intent.getExtras().getInt("media_length", 0);

					sendPlayerStatusNotification(PodcastEvent.PodcastState.STARTED, false);
					break;

				// Player is running
				case PodcastPlayerService.STATUS_IN_PROGRESS:
					// Store position of the current stream
					positionInAudio = intent.getExtras().getInt("media_position", 0);

					sendPlayerStatusNotification(PodcastEvent.PodcastState.RUNNING, false);
					break;

				case PodcastPlayerService.STATUS_PAUSED:
					sendPlayerStatusNotification(PodcastEvent.PodcastState.PAUSED, false);
					break;

				case PodcastPlayerService.STATUS_RESUMED:
					sendPlayerStatusNotification(PodcastEvent.PodcastState.RESUMED, false);
					break;

				case PodcastPlayerService.STATUS_STOPPED:
					// Reset position when player is stopped
					positionInAudio = 0;
					sendPlayerStatusNotification(PodcastEvent.PodcastState.STOPPED, false);
					break;

				default:
					break;
			}
		}
	};

	private static PodcastManager podcastManager;

	public static PodcastManager getPodcastManager()
	{
		if (podcastManager == null)
			podcastManager = new PodcastManager();

		return podcastManager;
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retained so the binding and the receiver outlive configuration changes; they are
		// released only in onDestroy.
		setRetainInstance(true);

		// Replaces the static reference with the instance the framework actually created.
		podcastManager = this;

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		// Initialize receiver to player service
		LocalBroadcastManager.getInstance(genericMagDataHolder)
				.registerReceiver(mediaEventReceiver, new IntentFilter("podcast_service_event"));

		// Bind to the service that manages reproduction
		Intent playerIntent = new Intent(genericMagDataHolder, PodcastPlayerService.class);
		genericMagDataHolder.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Default params, so getAudioId and getAudioSpeed have an object to read before the first
		// playAudio call.
		podcastParams = PodcastParams.newBuilder().build();
	}

	/**
	 * Executes a player command
	 * @param intent {@link Intent} containing player command action
	 * */
	public void handlePodcastIntent(Intent intent)
	{
		String action = intent.getAction();

		executePlayerCommand(action);
	}

	/**
	 * Executes an internet audio stream command
	 * @param podcastParams {@link PodcastParams} object with the stream details
	 * */
	public void playAudio(PodcastParams podcastParams)
	{
		this.podcastParams = podcastParams;

		Bundle args = new Bundle();
		args.putString("podcast_action", "com.melvarex.lemondedumulticoque.audioplayer.PLAY_NEW_AUDIO");
		// An empty title falls back to the app name.
		args.putString("title", Utils.isEmptyString(podcastParams.getTitle()) ? getString(R.string.app_name) : podcastParams.getTitle());
		args.putString("sub_title", podcastParams.getSubtitle());
		args.putString("audio_url", podcastParams.getAudioURL());
		args.putString("image_url", podcastParams.getImageUrl());

		// Uses playerService directly, so the service must already be connected.
		playerService.executeCommand(args);

		// Loading stays true until the next status broadcast clears it.
		sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, true);
	}

	public void playAudio()
	{
		executePlayerCommand("com.melvarex.lemondedumulticoque.audioplayer.ACTION_PLAY");

		// Resuming posts LOADING but leaves isAudioLoading false.
		sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, false);
	}

	public boolean isAudioLoading()
	{
		return isLoading;
	}

	/**
	 * Indicates if there is an active podcast that is being reproduced at the moment or not
	 * @return boolean value, true if there is an audio playing, false if it is stopped
	 * */
	public boolean isAudioPlaying()
	{
		return serviceBound && playerService.isMediaPlayerPlaying();
	}

	/**
	 * Returns the unique identifier of the podcast being reproduced at the moment
	 * @return {@link String} with the unique id of the podcast
	 * */
	public String getAudioId()
	{
		return podcastParams.getId();
	}

	/**
	 * Returns the duration of the current audio stream
	 * */
	public long getAudioDuration()
	{
		return audioDuration;
	}

	/**
	 * Returns the current playback speed setting for the active podcast
	 * @return {@link PodcastParams.AudioSpeed} enum instance
	 * */
	public PodcastParams.AudioSpeed getAudioSpeed()
	{
		return podcastParams.getAudioSpeed();
	}

	/**
	 * Changes the current playback speed of the podcast
	 * @param audioSpeed {@link PodcastParams.AudioSpeed} enum instance representing the new speed value
	 * */
	public void setAudioSpeed(PodcastParams.AudioSpeed audioSpeed)
	{
		podcastParams.setAudioSpeed(audioSpeed);

		float speedValue;

		// FAST plays at 1.5x, MEDIUM at 1.25x, any other value at 1x. The speed is stored in
		// podcastParams before the command is sent.
		if (audioSpeed == PodcastParams.AudioSpeed.FAST)
			speedValue = 1.5f;
		else if (audioSpeed == PodcastParams.AudioSpeed.MEDIUM)
			speedValue = 1.25f;
		else
			speedValue = 1f;


		Bundle args = new Bundle();
		args.putFloat("audio_speed", speedValue);
		args.putString("podcast_action", "com.melvarex.lemondedumulticoque.audioplayer.ACTION_SET_SPEED");

		playerService.executeCommand(args);
	}

	public void pauseAudio()
	{
		executePlayerCommand("com.melvarex.lemondedumulticoque.audioplayer.ACTION_PAUSE");
	}

	public void rewind()
	{
		// Ignored unless the player is currently playing, so a paused stream cannot be moved this
		// way.
		if (isAudioPlaying())
			executePlayerCommand("com.melvarex.lemondedumulticoque.audioplayer.ACTION_REWIND");
	}

	public void forward()
	{
		if (isAudioPlaying())
			executePlayerCommand("com.melvarex.lemondedumulticoque.audioplayer.ACTION_FORWARD");
	}

	/**
	 * When closing the player, the position in the current stream is also reset
	 * */
	public void stopAudio()
	{
		// Reset at once rather than waiting for the STOPPED broadcast.
		positionInAudio = 0;

		executePlayerCommand("com.melvarex.lemondedumulticoque.audioplayer.ACTION_STOP");
	}

	private void executePlayerCommand(String actionAudio)
	{
		Bundle args = new Bundle();
		args.putString("podcast_action", actionAudio);

		// Commands issued before the service connects are dropped silently.
		if (playerService != null)
			playerService.executeCommand(args);
	}

	/**
	 * Asks the player to move to the given position in the playing audio stream
	 * @param currentPlaybackPosition int value with the new position
	 * */
	public void setFetchedPosition(int currentPlaybackPosition)
	{
		Bundle args = new Bundle();
		args.putInt("media_position", currentPlaybackPosition);
		args.putString("podcast_action", "com.melvarex.lemondedumulticoque.audioplayer.ACTION_SET_POSITION");

		playerService.executeCommand(args);
	}

	/**
	 * Returns the position in the audio stream currently being reproduced (if there is any)
	 * or 0 if it was stopped
	 * */
	public int getPositionInAudio()
	{
		return positionInAudio;
	}


	/**
	 * Creates a {@link PodcastEvent} object with the given status
	 * Later posts the event on the {@link EventBus}
	 *
	 * @param playerStatus {@link PodcastEvent.PodcastState} enum constant to assign to the event
	 * @param loading boolean value, true if the player is currently initializing the audio playing
	 *                and false if it is not
	 * */
	private void sendPlayerStatusNotification(PodcastEvent.PodcastState playerStatus, boolean loading)
	{
		isLoading = loading;

		EventBus.getDefault().post(new PodcastEvent(playerStatus));
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(mediaEventReceiver);
		// unbindService on a connection that is not bound throws, hence the guard.
		if (serviceBound)
		{
			genericMagDataHolder.unbindService(serviceConnection);
			serviceBound = false;
		}

		super.onDestroy();
	}
}
