package com.melvarex.views.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.lang.ref.WeakReference;

/**
 * This layout gathers a web view and a loading UI elements
 */
public class WebWidgetLayout extends ViewGroup {

    /**
     * Widget display delegated interface
     */
    public interface WebViewDelegate {

        /**
         * Called when the Web page has started to load
         * @param url URL of the Web to load
         */
        void onPageStarted(String url);

        /**
         * Called before loading a web page to let the delegate handle the URL
         *
         * @param url URL to process
         * @return true if url passed as parameter has been handled here to bypass the Web View default processing
         */
        boolean urlLoadingHandled(String url);
    }

    /* Progress bar to display Web view loading */
    private LinearProgressIndicator progressBar;

    /* Web view dedicated to handle Web pages */
    private WebView webView;

    /* View to advise the user that he's offline */
    private OfflineView offlineView;

    /* Spinner to advise the user we are working */
    private ProgressBar contentLoadingSpinner;

    /* Weak reference to the delegate in order to avoid memory leak */
    private WeakReference<WebViewDelegate> webViewDelegateWeakReference;

    /* Indicate that the web history has to be cleaned up at the end of the page load */
    private boolean clearHistory;

    public WebWidgetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebWidgetLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * Initialize this custom widget view from its XML layout
     */
    private void initView() {
        this.setKeepScreenOn(true);
        // Attaching to this view makes the inflated widgets its children, so findViewById below
        // can reach them.
        LayoutInflater.from(this.getContext()).inflate(R.layout.web_widget_layout, this, true);

        this.progressBar = this.findViewById(R.id.progress_bar);
        this.offlineView = this.findViewById(R.id.offline_view);
        this.webView = this.findViewById(R.id.web_view);
        WebSettings webSettings = this.webView.getSettings();

        //Configure the Web view
        webSettings.setJavaScriptEnabled(true); //Allow JS
        //Fit the screen size
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);

        this.webView.setWebChromeClient(this.webChromeClient);
        this.webView.setWebViewClient(this.webViewClient);
        this.contentLoadingSpinner = this.findViewById(R.id.content_loading_spinner);

        // An empty reference, never null, lets every callback call get() without checking the
        // reference itself.
        this.webViewDelegateWeakReference = new WeakReference<>(null);
    }

    /**
     * Set Web view widget delegate in order to handle URL call back and page loading information
     * @param webViewDelegate Web view widget delegate
     */
    public void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        // The delegate is held weakly, so the caller must keep its own strong reference. Otherwise
        // the callbacks silently stop and the Web view handles every URL itself.
        this.webViewDelegateWeakReference = new WeakReference<>(webViewDelegate);
    }

    /**
     * @return Current URL
     */
    public String getCurrentUrl() {
        return this.webView.getUrl();
    }

    /**
     * Load a web page
     * @param url URL to load
     */
    public void loadURL(String url) {
        this.webView.loadUrl(url);
    }

    /**
     * Load the given data into the Web view
     * @param data Data to display
     */
    public void loadData(String data) {
        this.webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Tells that this widget should erase its history
     */
    public void clearHistory() {
        this.clearHistory = true;
    }

    /**
     * Show Web view hiding offline and content loading progress elements
     */
    public void showWebView() {
        this.webView.setVisibility(VISIBLE);
        this.contentLoadingSpinner.setVisibility(GONE);
        this.offlineView.setVisibility(GONE);
    }

    /**
     * Show offline view. The Web view displays nothing.
     */
    public void showOfflineMessage() {
        this.webView.setVisibility(GONE);
        this.offlineView.setVisibility(VISIBLE);
    }

    /**
     * Resume Web view tasks and timers
     */
    public void resumeWebPage() {
        // Timers are resumed before onResume, the reverse of the pause order.
        this.webView.resumeTimers();
        this.webView.onResume();
    }

    /**
     * Pause Web view tasks and timers
     */
    public void pauseWebPage() {
        // pauseTimers is process-wide and pauses JavaScript timers of every WebView in the app,
        // not only this one.
        this.webView.onPause();
        this.webView.pauseTimers();
    }

    /**
     * Release attached Web view elements. The next call will not work as expected
     */
    public void destroyWebPage() {
        // After this, only webViewCanGoBack tolerates the null Web view. Every other method
        // dereferences it and throws.
        this.webView.destroy();
        this.webView = null;
    }

    /**
     * Indicate if the Web view can go back on its history
     * @return true if the Web view can go back in its history
     */
    public boolean webViewCanGoBack() {
        return this.webView != null && this.webView.canGoBack();
    }

    /**
     * Go back on the Web view history
     */
    public void webViewGoBack() {
        this.webView.goBack();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        //Measure children against this view's size
        if(this.progressBar.getVisibility() == VISIBLE)
            this.progressBar.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.webView.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY));
        this.offlineView.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY));
        this.contentLoadingSpinner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        if(this.progressBar.getVisibility() == VISIBLE) {
            this.progressBar.layout(0, 0,this.progressBar.getMeasuredWidth(), this.progressBar.getMeasuredHeight());
        }
        // The Web view sits under the progress bar only while the bar is visible. It is measured
        // at full height, so it then extends past this view's bottom by the bar's height.
        int webViewTop = this.progressBar.getVisibility() == VISIBLE ? this.progressBar.getBottom() : 0;
        this.webView.layout(0, webViewTop, getMeasuredWidth(), webViewTop + this.webView.getMeasuredHeight());

        // This must follow the Web view layout, since it copies that frame so the offline view
        // covers exactly the Web view area.
        this.offlineView.layout(0, this.webView.getTop(), this.webView.getRight(), this.webView.getBottom());

        // Centered in the whole view: width 1080 and spinner 96 give left (1080 - 96) / 2 = 492.
        int contentLoadingSpinnerLeft = (width - this.contentLoadingSpinner.getMeasuredWidth()) / 2;
        int contentLoadingSpinnerTop = (height - this.contentLoadingSpinner.getMeasuredHeight()) / 2;
        int contentLoadingSpinnerRight = this.contentLoadingSpinner.getMeasuredWidth() + contentLoadingSpinnerLeft;
        int contentLoadingSpinnerBottom = this.contentLoadingSpinner.getMeasuredHeight() + contentLoadingSpinnerTop;
        this.contentLoadingSpinner.layout(contentLoadingSpinnerLeft, contentLoadingSpinnerTop, contentLoadingSpinnerRight, contentLoadingSpinnerBottom);
    }

    /* Web Chrome client to handle Web view elements as browser loading progress */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(final WebView view, int newProgress) {
            WebWidgetLayout.this.progressBar.setProgressCompat(newProgress, true);
            super.onProgressChanged(view, newProgress);
        }
    };

    /* Web View client to handle URL loading and page events */
    private final WebViewClient webViewClient = new WebViewClient() {
        @SuppressWarnings("deprecation") //Will be applied if the phone version is less than android N
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no delegate, the Web view loads the URL itself.
            if(WebWidgetLayout.this.webViewDelegateWeakReference.get() == null) return false;

            // Before Android N the framework calls only this String overload. On N and later it
            // calls the WebResourceRequest overload instead, so this one returns false there and
            // defers to it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                return WebWidgetLayout.this.webViewDelegateWeakReference.get().urlLoadingHandled(url);
            else
                return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On N and later a missing delegate lets the Web view load the URL itself (false),
            // like the pre-N overload.
            if(WebWidgetLayout.this.webViewDelegateWeakReference.get() != null)
                return WebWidgetLayout.this.webViewDelegateWeakReference.get().urlLoadingHandled(request.getUrl().toString());
            else return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Making the bar visible here, and GONE on finish, triggers a new layout that moves
            // the Web view down and back up.
            WebWidgetLayout.this.progressBar.setVisibility(View.VISIBLE);
            if(WebWidgetLayout.this.webViewDelegateWeakReference.get() != null) {
                WebWidgetLayout.this.webViewDelegateWeakReference.get().onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            switch (errorCode){
                case ERROR_HOST_LOOKUP:
                    webview.stopLoading();
                    // Only host lookup failures are handled. With no network the offline view is
                    // shown; otherwise the failed page is replaced and the spinner stays visible
                    // until showWebView is called.
                    if(!Utils.isNetworkReachable(getContext())){
                        showOfflineMessage();
                    }
                    else {
                        //Clear the page and show the loading spinner
                        webview.loadUrl("about:blank");
                        webview.setVisibility(GONE);
                        WebWidgetLayout.this.contentLoadingSpinner.setVisibility(VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebWidgetLayout.this.progressBar.setVisibility(GONE);

            // The history is cleared only once the new page has finished, so the earlier entries
            // are gone and the new page remains. The flag is reset so that one request clears the
            // history once.
            if(WebWidgetLayout.this.clearHistory) {
                WebWidgetLayout.this.clearHistory = false;
                view.clearHistory(); //Clean the history if asked
            }
            super.onPageFinished(view, url);
        }
    };
}
