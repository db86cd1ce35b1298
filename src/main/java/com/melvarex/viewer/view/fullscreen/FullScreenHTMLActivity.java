/*
 * Opens the URL from the launching intent's extras in a web view inside the full-screen template
 * layout; back walks the page history before the activity closes.
 */
package com.melvarex.viewer.view.fullscreen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page or local HTML file given under "url_link_key" full screen, below the close
 * bar.
 */
public class FullScreenHTMLActivity extends AppCompatActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String url = null;
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            url = intentExtras.getString("url_link_key");
        }

        // Kept in a field so that back handling and onDestroy can reach it.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Local pages are loaded from file URLs.
        webView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps followed links inside this web view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        FullScreenTemplateLayout fullScreenTemplateLayout = new FullScreenTemplateLayout(this);
        // The web view becomes the template's content, and the template becomes the activity's
        // content.
        fullScreenTemplateLayout.setContentView(webView);
        setContentView(fullScreenTemplateLayout);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The web view is destroyed before the activity's own teardown to free its resources.
            webView.destroy();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back goes to the previous page while one exists; only then does the activity close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
