/*
 * Hosts a web page, with fullscreen-video support, inside an enrichment view. initView puts the
 * web view in a video container beside a separate non-video container and hands both, with a
 * progress bar, to the chrome client that swaps them when video goes fullscreen. Touches are
 * always reported as consumed. Double taps that the base class accepts are passed to the listener
 * with the view's tag. Pausing, releasing and deactivating all reload the page, which stops any
 * media it was playing.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.melvarex.viewer.view.widget.VideoEnabledWebChromeClient;
import com.melvarex.viewer.view.widget.VideoEnabledWebView;

public class WebMediaView extends BaseEnrichmentView implements PausableMedia {
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private OnWebMediaViewEventListener onWebMediaViewEventListener;
    private final VideoEnabledWebChromeClient.ToggledFullscreenCallback toggledFullscreenCallback = new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
        @Override
        public void toggledFullscreen(boolean fullscreen) {
            // User has pressed on the 'fullscreen' button situated in player bar
            if(onWebMediaViewEventListener != null){

            }
        }
    };

    public interface OnWebMediaViewEventListener {
        void onDoubleTapOccurred(String viewTag);
    }

    @Override
    void initView() {
        super.initView();
        webView = new VideoEnabledWebView(getContext());

        FrameLayout nonVideoLayout = new FrameLayout(getContext());
        ViewGroup videoLayout = new FrameLayout(getContext());
        ProgressBar progressBar = new ProgressBar(getContext());

        // The non-video container is added first, so the video container that holds the web view
        // is drawn on top of it.
        addView(nonVideoLayout);
        videoLayout.addView(webView);
        addView(videoLayout);

        /*
            Init the VideoEnabledWebChromeClient
        */
        webChromeClient = new VideoEnabledWebChromeClient(videoLayout, nonVideoLayout, progressBar, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        webChromeClient.setOnToggledFullscreen(toggledFullscreenCallback);
        webView.setWebChromeClient(webChromeClient);
    }

    public WebMediaView(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true regardless of the children keeps the whole gesture, including later moves
        // and ups, delivered to this view.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    boolean onDoubleTapOccurred() {
        if(super.onDoubleTapOccurred()){
            if(onWebMediaViewEventListener != null){
                // The view must have a tag set, because toString is called on it.
                onWebMediaViewEventListener.onDoubleTapOccurred(getTag().toString());
            }
        }
        return true;
    }

    public void setOnWebMediaViewEventListener(OnWebMediaViewEventListener onWebMediaViewEventListener) {
        this.onWebMediaViewEventListener = onWebMediaViewEventListener;
    }

    public void launchUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void pauseMedia() {
        // Reloading restarts the page, which halts playback and loses the playback position
        // instead of suspending it.
        webView.reload();
    }

    @Override
    void releaseResources() {
        super.releaseResources();
        webView.reload();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pauseMedia();
    }
}
