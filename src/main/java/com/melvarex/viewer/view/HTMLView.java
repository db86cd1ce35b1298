package com.melvarex.viewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/**
 * Shows a web page or a local HTML file of the enrichment folder in its zone. A double tap hands
 * the enrichment to the listener, which opens it fullscreen.
 */
public class HTMLView extends BaseEnrichmentView {

    private WebView webView;
    private OnHTMLViewEventListener onHTMLViewEventListener;

    public HTMLView(@NonNull Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    void initView() {
        super.initView();
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Local pages are loaded from file URLs.
        webView.getSettings().setAllowFileAccess(true);
        // Links open inside the zone instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView);
    }

    public void setUrl(String url) {
        webView.loadUrl(url);
    }

    public void setOnHTMLViewEventListener(OnHTMLViewEventListener onHTMLViewEventListener) {
        this.onHTMLViewEventListener = onHTMLViewEventListener;
    }

    /**
     * Every gesture is claimed, as for WebMediaView, so the page keeps touches on the web content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    boolean onDoubleTapOccurred() {
        if (super.onDoubleTapOccurred() && onHTMLViewEventListener != null) {
            // A tag must be set on this view.
            onHTMLViewEventListener.onDoubleTapOccurred(getTag().toString());
        }
        return true;
    }

    public interface OnHTMLViewEventListener {
        void onDoubleTapOccurred(String viewTag);
    }
}
