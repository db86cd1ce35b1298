/*
 * Ties a MediaPlayer's playback to the enrichment view's activation. Preparation is asynchronous,
 * so a sound without a visible player starts from whichever step comes last: the prepared
 * listener, when the view is already activated, or activate, when preparation finished first.
 * Deactivation pauses playback, and the isPrepared flag guards the playback entry points until
 * preparation ends and again after release.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Plays a sound. With the player shown, a play/pause button fills the zone and the user starts the
 * sound; without it, the sound starts as soon as the enrichment is shown.
 */
public class AudioView extends BaseEnrichmentView implements PausableMedia {

    private MediaPlayer mediaPlayer;
    private AppCompatImageView playButton;
    private boolean isPrepared;
    private boolean isPlayerVisible;

    public AudioView(Context context) {
        super(context);
    }

    /**
     * Runs from the base constructor; the fields set here have no initializer, so they keep these
     * values afterwards.
     */
    @Override
    void initView() {
        super.initView();
        playButton = new AppCompatImageView(getContext());
        playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(GONE);
        playButton.setOnClickListener(v -> togglePlayback());
        addView(playButton);
    }

    /**
     * Streams are shown with their player and do not loop.
     */
    public void initMediaPlayerWithURL(String url) {
        // With a visible player the sound never starts by itself on activation.
        initMediaPlayer(url, false, true);
    }

    public void initMediaPlayerWithLocalPath(String path, boolean loop, boolean playerVisible) {
        initMediaPlayer(path, loop, playerVisible);
    }

    private void initMediaPlayer(String source, boolean loop, boolean playerVisible) {
        isPlayerVisible = playerVisible;
        playButton.setVisibility(playerVisible ? VISIBLE : GONE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(loop);
        mediaPlayer.setOnPreparedListener(mp -> {
            isPrepared = true;
            // Covers activation arriving before preparation finished.
            if (!isPlayerVisible && isViewActivated()) {
                startPlayback();
            }
        });
        // A finished, non-looping sound is no longer playing, so the button goes back to the play
        // icon.
        mediaPlayer.setOnCompletionListener(mp -> refreshPlayButton());
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void togglePlayback() {
        if (!isPrepared) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pauseMedia();
        } else {
            startPlayback();
        }
    }

    private void startPlayback() {
        mediaPlayer.start();
        refreshPlayButton();
    }

    private void refreshPlayButton() {
        playButton.setImageResource(isPrepared && mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void activate() {
        super.activate();
        // Covers preparation finishing before activation; with a visible player the user starts
        // the sound instead.
        if (isPrepared && !isPlayerVisible) {
            startPlayback();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pauseMedia();
    }

    @Override
    public void pauseMedia() {
        if (isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            refreshPlayButton();
        }
    }

    @Override
    void releaseResources() {
        super.releaseResources();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared so that later taps, pauses and activations skip the released player.
        isPrepared = false;
    }
}
