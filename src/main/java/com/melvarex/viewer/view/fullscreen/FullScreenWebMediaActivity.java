/*
 * Loads a web media page full screen in a VideoEnabledWebView inside a FullScreenTemplateLayout.
 * Two stacked frames, one holding the web view and one empty, are handed to
 * VideoEnabledWebChromeClient together with a progress bar. The back key goes first to that
 * client, then to the web history, and only after that closes the activity. The page is reloaded
 * on every pause and the web view is destroyed with the activity.
 */
package com.melvarex.viewer.view.fullscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.view.widget.VideoEnabledWebChromeClient;
import com.melvarex.viewer.view.widget.VideoEnabledWebView;

public class FullScreenWebMediaActivity extends AppCompatActivity {

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private String webMediaLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // getting data from the intent
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // Without extras the link stays null and is still passed to loadUrl.
            webMediaLink = intentExtras.getString("web_media_link_key");
        }

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // create view for web video
        webView = new VideoEnabledWebView(this);
        FrameLayout playingLayout = new FrameLayout(this);
        ViewGroup nonPlayingLayout = new FrameLayout(this);
        // The progress bar is only given to the chrome client and is not added to any layout here.
        ProgressBar progressBar = new ProgressBar(this);

        // playingLayout is added before the nonPlayingLayout that holds the webView
        rootLayout.addView(playingLayout);
        nonPlayingLayout.addView(webView);
        rootLayout.addView(nonPlayingLayout);

        webChromeClient = new VideoEnabledWebChromeClient(nonPlayingLayout, playingLayout, progressBar, webView);
        // The fullscreen toggle callback is set but takes no action.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
        });
        webView.setWebChromeClient(webChromeClient);

        // load video
        webView.loadUrl(webMediaLink);

        FullScreenTemplateLayout fullScreenTemplateLayout = new FullScreenTemplateLayout(this);
        fullScreenTemplateLayout.setContentView(rootLayout);

        setContentView(fullScreenTemplateLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloads the current page each time the activity pauses.
        webView.reload();
    }

    @Override
    protected void onDestroy() {
        // Guards against onDestroy running when onCreate ended before the web view was built.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // Standard back button implementation
                super.onBackPressed();
            }
        }
    }
}
