/*
 * Shows an RSS item in a WebFragment dialog tagged "web_fragment", with or without HTML loaded
 * from a file. processSelectedRssArticle stores the item. Items with neither a free nor a paid
 * link are displayed at once with no HTML. Other items are downloaded by FileLoader into
 * RSS_FILES_PATH, and if the download fails the local file under the guessed name is read instead.
 * File reading and the optional decryption of paid content run through Utils.executeTask, and the
 * results are then posted to the main looper. There the shared builder is filled, and either a new
 * dialog is shown or the one already shown is updated. The base context must be an
 * AppCompatActivity.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.melvarex.helpers.FileLoader;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class RssArticleHandler extends ContextWrapper {

    private ProtectionAlgoType protectionAlgoType;
    /**
     * Holds the last item passed to processSelectedRssArticle. The file callbacks and the URL
     * resolver read it when they run, not when the load started.
     */
    private RssFeedItem rssFeedItem;
    /**
     * One builder is reused for every article, so any field that is not set again keeps its
     * previous value.
     */
    private final WebFragmentParams.Builder webFragmentParamsBuilder;
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    private final FileLoader fileLoader = new FileLoader();

    private final FileLoader.FileLoaderCallback fileLoaderCallback = new FileLoader.FileLoaderCallback() {
        @Override
        public void onFileLoaded(final String filePath) {
            processArticleInFilePath(filePath);
        }

        @Override
        public void onFileLoadFailed() {
            // Builds the fallback path from the file name guessed from the same link used for the
            // download, under RSS_FILES_PATH.
            final String articleFileName = URLUtil.guessFileName(getOfflineCapableArticleLink(), null, null);
            final String localFilePath = new File(AppParameters.RSS_FILES_PATH, articleFileName).getPath();
            processArticleInFilePath(localFilePath);
        }

        private void processArticleInFilePath(final String filePath) {
            Utils.executeTask(() -> {
                final String content = GenericFileUtils.readFileFromExternalStorage(filePath);
                final boolean articleOwnedOrFreeAccess = secureDataHandler.isArticleOwned(rssFeedItem);
                String contentToDisplay;

                // Content is decrypted only when the item has a paid link and isArticleOwned
                // returns true. Otherwise the file text is shown as read.
                if (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && articleOwnedOrFreeAccess) {
                    contentToDisplay = GenericFileUtils.decodeAndDecryptText(content);
                } else {
                    contentToDisplay = content;
                }

                // The builder and the fragment manager are touched only on the main thread, after
                // the background read finishes.
                HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                    webFragmentParamsBuilder.withHtmlData(contentToDisplay);
                    performUIActionWithParam();
                });
            });
        }
    };

    public RssArticleHandler(final Context context) {
        super(context);
        fileLoader.setFileLoaderCallback(fileLoaderCallback);
        protectionAlgoType = ProtectionAlgoType.NONE;
        webFragmentParamsBuilder = new WebFragmentParams.Builder();
    }

    public void setProtectionAlgoType(final ProtectionAlgoType protectionAlgoType) {
        this.protectionAlgoType = protectionAlgoType;
    }

    public void processSelectedRssArticle(final RssFeedItem rssFeedItem) {
        if (rssFeedItem == null) { return; }

        this.rssFeedItem = rssFeedItem;
        if (Utils.isEmptyString(rssFeedItem.articleFreeLink) &&
                Utils.isEmptyString(rssFeedItem.articlePaidLink)) {
            // The builder is shared, so the previous article's HTML is cleared first.
            webFragmentParamsBuilder.withHtmlData(null);
            performUIActionWithParam();
        } else {
            processOfflineCapableArticle();
        }
    }

    public RssFeedItem getRssFeedItem() {
        return rssFeedItem;
    }

    public boolean isArticleDisplayed() {
        return getDisplayedWebArticleFragment() != null;
    }

    private void processOfflineCapableArticle() {
        final String articleLinkToUse = getOfflineCapableArticleLink();
        fileLoader.loadFileAtUrl(articleLinkToUse, AppParameters.RSS_FILES_PATH);
    }

    /**
     * The paid link is used only when it is non-empty and the item is owned. Otherwise the free
     * link is used, and it may be empty.
     */
    private String getOfflineCapableArticleLink() {
        String articleLinkToUse = rssFeedItem.articleFreeLink;
        if (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && secureDataHandler.isArticleOwned(rssFeedItem)) {
            articleLinkToUse = rssFeedItem.articlePaidLink;
        }
        return articleLinkToUse;
    }

    private void performUIActionWithParam() {
        webFragmentParamsBuilder.withTitle(rssFeedItem.title)
                .withSharedURL(rssFeedItem.articleLink)
                .withUnlockContentEventHandled(true)
                .withProtectedURLResolver(() -> ProtectedURLHelper.buildRssArticleProtectedUrl(
                        rssFeedItem.articleLink,
                        rssFeedItem.getRssItemId(),
                        protectionAlgoType
                ));

        final WebFragment displayedWebArticleFragment = getDisplayedWebArticleFragment();
        // If a web article dialog is already shown, it is updated in place rather than a second
        // one being stacked on top.
        if (displayedWebArticleFragment == null) {
            final WebFragment webFragment = WebFragment.newInstance(webFragmentParamsBuilder.build());
            webFragment.show(
                    ((AppCompatActivity) getBaseContext()).getSupportFragmentManager(),
                    "web_fragment"
            );
        } else {
            displayedWebArticleFragment.updateWebFragmentParams(webFragmentParamsBuilder.build());
        }
    }

    private WebFragment getDisplayedWebArticleFragment() {
        // The cast requires the base context to be an AppCompatActivity. The result is null when
        // no fragment with that tag is attached.
        return ((WebFragment) ((AppCompatActivity) getBaseContext())
                .getSupportFragmentManager()
                .findFragmentByTag("web_fragment"));
    }

}
