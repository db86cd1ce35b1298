package com.melvarex.viewer.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView set up for embedded media players, whose fullscreen video is handled by
 * VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public VideoEnabledWebView(Context context) {
        super(context);
        // Embedded players are scripts.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Navigation stays inside the view instead of opening the browser.
        setWebViewClient(new WebViewClient());
    }
}
