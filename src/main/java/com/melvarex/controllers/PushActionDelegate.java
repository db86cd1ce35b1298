/*
 * Handles a UIAction. OPEN_WEB_ARTICLE starts loading the named feed, and every other type goes
 * straight to UIActionManager. Opening an article takes two steps. handleAction stores the feed
 * URL, article id and article URL and starts the feed load. The caller must then pass the matching
 * RssFeedLoadedEvent to handleRssFeedLoadedEvent, which picks the article, applies the lock check
 * and hands the article to RssArticleHandler. After a handled event the stored values are emptied.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;

public class PushActionDelegate extends ContextWrapper {

    private String feedURL;
    private String articleId;
    private String articleURL;
    private RssFeed rssFeed;
    /**
     * Field initialisers run after super(context) in the constructor, so getBaseContext() already
     * returns the given context here.
     */
    private final RssFeedHelper rssFeedHelper = new RssFeedHelper(getBaseContext());
    private final RssFeedItemHelper rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
    private final RssArticleHandler rssArticleHandler = new RssArticleHandler(getBaseContext());

    public PushActionDelegate(final Context context) {
        super(context);
    }

    public void handleAction(final UIAction action) {
        if (action.getActionType() == UIAction.UIActionType.OPEN_WEB_ARTICLE) {
            feedURL = action.getParameterValue("feedUrl");
            articleId = action.getParameterValue("articleId");
            articleURL = action.getParameterValue("articleUrl");
            rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(feedURL);

            // A URL the data holder does not know gives a nil feed, and the action is dropped
            // without starting a load.
            if (rssFeed.isNil()) {
                return;
            }

            rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
            rssFeedHelper.setRssTagName(rssFeed.getTagName());
            rssFeedHelper.loadRssFeed(feedURL);
        } else {
            UIActionManager.performUIAction(getBaseContext(), action);
        }
    }

    public void handleRssFeedLoadedEvent(final RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Only the load for the stored feed URL is handled. Once handled, the URL is emptied, so
        // later loads are ignored until the next action.
        if (!TextUtils.equals(feedURL, rssFeedLoadedEvent.getTag()) ||
                rssFeedHelper.getRssArticleList().isEmpty()) {
            return;
        }

        // Falls back to the first article in the feed when no item carries the requested id.
        RssFeedItem selectedRssFeedItem = rssFeedHelper.getRssArticleList().get(0);
        for (final RssFeedItem rssFeedItem : rssFeedHelper.getRssArticleList()) {
            if (TextUtils.equals(articleId, rssFeedItem.getRssItemId())) {
                selectedRssFeedItem = rssFeedItem;
                break;
            }
        }

        // When the feed allows a free article preview, the access check is skipped.
        if (!rssFeed.isArticleFreePreviewAvailable() &&
                !rssFeedItemHelper.isRssFeedItemAccessible(selectedRssFeedItem.accessPermission)) {
            rssFeedItemHelper.showContentLockedDialog(selectedRssFeedItem.accessPermission);
        } else {
            // A non-empty URL from the action overrides the item's own link before the item is
            // displayed.
            if (!Utils.isEmptyString(articleURL) &&
                    !TextUtils.equals(selectedRssFeedItem.articleLink, articleURL)) {
                selectedRssFeedItem.articleLink = articleURL;
            }
            rssArticleHandler.processSelectedRssArticle(selectedRssFeedItem);
        }
        feedURL = "";
        articleId = "";
        articleURL = "";
    }

}
