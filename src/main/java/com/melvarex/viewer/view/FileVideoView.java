/*
 * Plays a video file or stream through a MediaPlayer that renders onto the surface of a
 * TextureView. The player and the surface are created independently, and whichever arrives second
 * attaches the surface, so the video shows whether the player is set up before or after the
 * texture becomes available. Preparation runs asynchronously, and calls that need a prepared
 * player first check isPrepared, which releaseResources resets. When the controls are hidden, the
 * video starts either on preparation, if the view is already activated, or on a later activate;
 * deactivate pauses it.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import androidx.annotation.NonNull;

import com.melvarex.viewer.view.widget.AspectRatioTextureView;

/**
 * Plays a video file or stream in its zone, keeping the video's aspect ratio. Without the player
 * the video starts as soon as the enrichment is shown; with it, a tap shows the media controls.
 * A double tap hands the playback position to the listener, which opens the video fullscreen.
 */
public class FileVideoView extends BaseEnrichmentView implements PausableMedia {

    /**
     * Displays the video; its side ratio is set once the player is prepared.
     */
    private AspectRatioTextureView textureView;
    /**
     * Wraps the texture's SurfaceTexture; null until the texture is available and again after it
     * is destroyed.
     */
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private boolean isPrepared;
    private boolean isPlayerVisible;
    /**
     * Last percentage reported by the buffering listener, 0 before the first report; the media
     * controller reads it.
     */
    private int bufferPercentage;
    private OnFileVideoViewEventListener onFileVideoViewEventListener;

    public FileVideoView(Context context) {
        super(context);
    }

    @Override
    void initView() {
        super.initView();
        textureView = new AspectRatioTextureView(getContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
                // If the player already exists it gets the new surface now; otherwise
                // initMediaPlayer attaches it.
                surface = new Surface(surfaceTexture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
                if (mediaPlayer != null) {
                    // The player is detached first so it holds no surface that is about to be
                    // released.
                    mediaPlayer.setSurface(null);
                }
                surface.release();
                surface = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setOnFileVideoViewEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
    }

    /**
     * Both entry points share initMediaPlayer, since MediaPlayer.setDataSource(String) takes
     * either a file path or a URL.
     */
    public void initMediaPlayerWithURL(String url, boolean loop, boolean playerVisible) {
        initMediaPlayer(url, loop, playerVisible);
    }

    public void initMediaPlayerWithLocalPath(String path, boolean loop, boolean playerVisible) {
        initMediaPlayer(path, loop, playerVisible);
    }

    /**
     * Each call creates a new player; playerVisible chooses between autoplay and tap-shown
     * controls.
     */
    private void initMediaPlayer(String source, boolean loop, boolean playerVisible) {
        isPlayerVisible = playerVisible;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(loop);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercentage = percent);
        mediaPlayer.setOnPreparedListener(mp -> {
            isPrepared = true;
            if (mp.getVideoWidth() > 0) {
                // The ratio is height over width, so a 1920 by 1080 video gives 0.5625; a width of
                // 0, such as for a source with no video track, leaves the ratio unchanged and
                // avoids dividing by zero.
                textureView.setVideoSideRatio((float) mp.getVideoHeight() / mp.getVideoWidth());
            }
            // Autoplay only happens if the enrichment is already activated; otherwise activate
            // starts it after preparation.
            if (!isPlayerVisible && isViewActivated()) {
                mp.start();
            }
        });
        // If setting the source or preparing throws, isPrepared stays false and every guarded call
        // does nothing.
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void onSingleTapOccurred() {
        // Without the visible player a single tap does nothing here.
        if (!isPlayerVisible) {
            return;
        }
        // The controller is built on the first tap and reused, anchored to this view.
        if (mediaController == null) {
            mediaController = new MediaController(getContext());
            mediaController.setMediaPlayer(mediaPlayerControl);
            mediaController.setAnchorView(this);
        }
        mediaController.show();
    }

    @Override
    boolean onDoubleTapOccurred() {
        if (super.onDoubleTapOccurred() && onFileVideoViewEventListener != null) {
            // An unprepared player reports position 0, so a double tap before preparation finishes
            // hands over 0; playback is then paused so the inline video stops at the position
            // passed.
            int playbackPosition = isPrepared ? mediaPlayer.getCurrentPosition() : 0;
            pauseMedia();
            // A tag must be set on this view.
            onFileVideoViewEventListener.onDoubleTapOccurred(getTag().toString(), playbackPosition);
            return true;
        }
        return false;
    }

    @Override
    public void activate() {
        super.activate();
        // An unprepared video is started instead by the prepared listener, which checks the
        // activation itself.
        if (isPrepared && !isPlayerVisible) {
            mediaPlayer.start();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pauseMedia();
    }

    @Override
    public void pauseMedia() {
        // Only a prepared, playing player is paused; otherwise nothing happens.
        if (isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    void releaseResources() {
        // Resetting isPrepared makes the controller bridge report 0 and ignore commands instead of
        // touching the nulled player.
        super.releaseResources();
        if (mediaController != null) {
            mediaController.hide();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPrepared = false;
    }

    /**
     * Connects the MediaController to the player; queries return 0 or false and commands are
     * ignored until the player is prepared.
     */
    private final MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            if (isPrepared) {
                mediaPlayer.start();
            }
        }

        @Override
        public void pause() {
            pauseMedia();
        }

        @Override
        public int getDuration() {
            return isPrepared ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int position) {
            if (isPrepared) {
                mediaPlayer.seekTo(position);
            }
        }

        @Override
        public boolean isPlaying() {
            return isPrepared && mediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return bufferPercentage;
        }

        // Pausing and seeking in both directions are always offered.
        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return isPrepared ? mediaPlayer.getAudioSessionId() : 0;
        }
    };

    /**
     * The position is in milliseconds, as MediaPlayer reports it.
     */
    public interface OnFileVideoViewEventListener {
        void onDoubleTapOccurred(String viewTag, int playbackPosition);
    }
}
