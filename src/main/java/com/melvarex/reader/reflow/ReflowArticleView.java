/*
 * Shows one reflowed article as HTML in a WebView, with a progress bar shown until a page load
 * finishes. onFinishInflate finds both children and configures the WebView, and loadDataToWebView
 * then supplies the markup. Every link the page tries to open is cancelled and its URL passed to a
 * weakly held callback, so the host decides what a tap does.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melvarex.lemondedumulticoque.R;

import java.lang.ref.WeakReference;

public class ReflowArticleView extends FrameLayout {

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Weak so this view does not keep the callback's owner alive; once it is collected, link taps
     * are silently ignored.
     */
    private WeakReference<ReflowArticleViewCallback> reflowArticleViewCallbackWeakReference;

    public ReflowArticleView(Context context) {
        super(context);
    }

    public ReflowArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        initView();
    }

    private void initView() {
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);
        this.progressBar.setVisibility(VISIBLE);
        // Consuming long clicks stops the WebView from starting text selection or its context
        // menu.
        this.webView.setOnLongClickListener(view -> true);
        this.webView.setLongClickable(false);
        // Starting with an empty reference lets handleUrl call get() before any callback has been
        // set.
        reflowArticleViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowArticleViewCallback(ReflowArticleViewCallback reflowArticleViewCallback) {
        reflowArticleViewCallbackWeakReference = new WeakReference<>(reflowArticleViewCallback);
    }

    public void loadDataToWebView(String data) {
        // Uses an empty base URL and history URL, with the markup decoded as UTF-8.
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    public void setZoomFactor(float zoomFactor) {
        WebSettings webSettings = this.webView.getSettings();
        // Text zoom is a percentage, so a factor of 1.25 becomes 125 and 0.9 becomes 90.
        int textZoom = Math.round((100 * zoomFactor));
        webSettings.setTextZoom(textZoom);
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            handleUrl(request.getUrl().toString());
            // Returning true cancels the WebView's own navigation, so the displayed article never
            // changes.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // From API 24 the framework calls the request overload above, so handling the URL here
            // only on older versions stops one tap from being reported twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                handleUrl(url);
            }
            return true;
        }

        private void handleUrl(String url) {
            if (reflowArticleViewCallbackWeakReference.get() != null)
                reflowArticleViewCallbackWeakReference.get().onURLLoad(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(GONE);
            view.setVisibility(VISIBLE);
        }
    };

    public interface ReflowArticleViewCallback {
        void onURLLoad(String url);
    }

}
