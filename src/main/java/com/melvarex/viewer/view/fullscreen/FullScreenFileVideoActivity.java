/*
 * Plays one video full screen, from either a local file path or a URL taken from the intent
 * extras, with a MediaController attached. Playback starts at an optional saved position and can
 * loop on completion. onCreate reads the extras into fields before initialiseVideoView reads them,
 * so the order of those steps matters.
 */
package com.melvarex.viewer.view.fullscreen;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.CenteredChildLayout;

public class FullScreenFileVideoActivity extends AppCompatActivity {

    private String videoFilePath;
    private String videoURL;
    private int position;
    private boolean repeated;

    private VideoView videoView;
    private MediaController mediaController;

    /**
     * Runs once the source is prepared: it seeks to the stored position, starts playback and shows
     * the controls right away.
     */
    private final MediaPlayer.OnPreparedListener onPreparedListener = mp -> {
        mp.seekTo(position);
        mp.start();
        mediaController.show();
    };

    /**
     * Replays only when repeated is set.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = mediaPlayer -> {
        if (repeated) {
            mediaPlayer.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        CenteredChildLayout layout = new CenteredChildLayout(this);
        layout.setBackgroundColor(Color.BLACK);

        // Video Link Configuration --------------------------------
        Bundle extras = getIntent().getExtras();

        // At most one source is stored, and the file path key is checked first, so when both keys
        // are present the URL is ignored.
        if (extras.containsKey("file_video_path_key")) {
            videoFilePath = extras.getString("file_video_path_key");
        } else if (extras.containsKey("video_url_path_key")) {
            videoURL = extras.getString("video_url_path_key");
        }

        if (extras.containsKey("playback_position_key")) {
            position = getIntent().getExtras().getInt("playback_position_key");
        } else {
            // With no saved position, playback starts at the beginning.
            position = 0;
        }

        // When the key is absent, repeated keeps its default of false and the video plays once.
        if (extras.containsKey("video_is_repeated_key")) {
            repeated = extras.getBoolean("video_is_repeated_key");
        }
        // ---------------------------------------------------------

        initialiseVideoView();

        // Preventing screen from turning off during playback
        videoView.setKeepScreenOn(true);

        layout.addView(videoView);
        FullScreenTemplateLayout fullScreenTemplateLayout = new FullScreenTemplateLayout(this);
        fullScreenTemplateLayout.setContentView(layout);
        setContentView(fullScreenTemplateLayout);
    }

    private void initialiseVideoView() {
        videoView = new VideoView(this);
        mediaController = new MediaController(this);

        videoView.setOnPreparedListener(onPreparedListener);
        videoView.setOnCompletionListener(onCompletionListener);

        // If neither value is set, no source is given and the prepared listener never fires.
        if (!ReaderUtils.isEmptyString(videoURL)) {
            videoView.setVideoURI(Uri.parse(videoURL));
        } else if (!ReaderUtils.isEmptyString(videoFilePath)) {
            videoView.setVideoPath(videoFilePath);
        }

        // The controller is linked both ways and anchored to the video so its bar lines up with
        // the video view.
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        mediaController.setAnchorView(videoView);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }
}
