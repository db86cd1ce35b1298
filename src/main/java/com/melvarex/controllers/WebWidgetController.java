package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

public class WebWidgetController extends ContextWrapper {
    private final WebWidgetLayout webWidgetLayout;

    private String url;
    private String htmlData;

    public WebWidgetController(Context base, WebWidgetLayout webWidgetLayout) {
        super(base);

        this.webWidgetLayout = webWidgetLayout;
        this.webWidgetLayout.setWebViewDelegate(webViewDelegate);
    }

    /**
     * Only the URL is saved and restored, not the inline HTML, so after a restore loadWebView
     * falls back to the URL unless setHtmlData is called again.
     */
    public void initFromBundle(Bundle bundle) {
        url = bundle.getString("url");
    }

    public void saveStateToBundle(Bundle bundle) {
        bundle.putString("url", url);
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setHtmlData(String htmlData) {
        this.htmlData = htmlData;
    }

    public void clearHistory() {
        webWidgetLayout.clearHistory();
    }

    /**
     * Returns true after stepping one page back in the web view's history, which tells the caller
     * the back press was used; returns false when there is no history.
     */
    public boolean isBackPressedEventIntercepted() {
        if (webWidgetLayout.webViewCanGoBack()) {
            webWidgetLayout.webViewGoBack();

            return  true;
        }

        return false;
    }

    /**
     * Non-empty HTML takes precedence over the URL. File URLs load without a network check. Any
     * other URL, including null or empty, loads only when the network is reachable; otherwise the
     * offline message is shown.
     */
    public void loadWebView() {
        if (!Utils.isEmptyString(htmlData)) {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadData(htmlData);
        } else {
            if (URLUtil.isFileUrl(url)) {
                webWidgetLayout.showWebView();
                webWidgetLayout.loadURL(url);
            } else {
                // Reachability is checked with the app-wide data holder as context, not this
                // controller's base context.
                if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
                    webWidgetLayout.showWebView();
                    webWidgetLayout.loadURL(url);
                } else {
                   webWidgetLayout.showOfflineMessage();
                }
            }
        }
    }

    public String getCurrentUrl() {
        return webWidgetLayout.getCurrentUrl();
    }

    public void resumeWebPage() {
        webWidgetLayout.resumeWebPage();
    }

    public void pauseWebPage() {
        webWidgetLayout.pauseWebPage();
    }

    public void destroyWebPage() {
        webWidgetLayout.destroyWebPage();
    }

    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {
        @Override
        public boolean urlLoadingHandled(String resolvedUrl) {
            // Returning true tells the layout the URL was handled, so the web view does not
            // navigate to it; returning false lets it load normally.
            if (resolvedUrl.contains("mozzo://")) {
                UIAction uiAction = UIActionParser.parseUIAction(resolvedUrl);

                UIActionManager.performUIAction(getBaseContext(), uiAction);

                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(String url) {
        }
    };
}
