package com.melvarex.viewer.view.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows the fullscreen video of a page in the given video layout: the layout holding the web view
 * is hidden while the video plays, and shown again when the video leaves fullscreen or back is
 * pressed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param nonVideoLayout the layout holding the web view
     * @param videoLayout    an empty layout that receives the fullscreen video
     * @param loadingView    shown while a video loads
     * @param webView        the web view this client serves
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback toggledFullscreenCallback) {
        this.toggledFullscreenCallback = toggledFullscreenCallback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            // Only one fullscreen video at a time
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        videoLayout.removeView(customView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }

    /**
     * Leaves the fullscreen video if one is shown. Returns whether back was handled.
     */
    public boolean onBackPressed() {
        if (customView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
