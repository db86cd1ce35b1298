/*
 * Binds one RSS feed entry to an RssFeedView on an overview screen. configureRSSFeedView looks up
 * the feed in the shared data holder, tags the view with the feed URL and asks the helper to load
 * the articles. When a load event carries the matching tag, refreshRssArticlesAdapters turns the
 * helper's article list into item adapters for the view. The view callback handles clicks: the
 * plus button opens the RSS screen for the entry's title, and an item click either opens the
 * article or shows a locked-content dialog. configureRSSFeedView must run before any callback or
 * event, because rssFeedEntry, rssFeed and the view tag are only set there.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class RssFeedModuleDelegate extends ContextWrapper {
    private RssFeedView rssFeedView;
    private RssFeed rssFeed;
    private RssFeedEntry rssFeedEntry;
    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onPlusButtonClicked(String feedUrl) {
            // The base context is the view's context, so this cast throws unless the view lives in
            // a MainActivity.
            MainActivity mainActivity = (MainActivity) getBaseContext();
            // The screen is chosen by the entry title; the feedUrl argument is not used.
            mainActivity.showRssFragmentForName(rssFeedEntry.title);
        }

        @Override
        public void onItemClickedAtIndex(int index) {
            // The index refers to the helper's current article list. A click on an item beyond
            // that list's size is ignored.
            if (index >= rssFeedHelper.getRssArticleList().size()) {
                return;
            }
            RssFeedItem rssFeedItem = (RssFeedItem) rssFeedHelper.getRssArticleList().get(index);
            // A feed-wide free preview opens every article, whatever each item's own access
            // permission.
            if (rssFeed.isArticleFreePreviewAvailable()
                    || rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                rssArticleHandler.processSelectedRssArticle(rssFeedItem);
            } else {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
            }
        }
    };

    /**
     * Instantiates a new Rss feed controller.
     *
     * @param rssFeedView      the rss feed view
     */
    public RssFeedModuleDelegate(RssFeedView rssFeedView) {
        // The wrapper and all three helpers share the view's context, so dialogs and screens open
        // from that activity.
        super(rssFeedView.getContext());
        this.rssFeedView = rssFeedView;
        this.rssFeedHelper = new RssFeedHelper(getBaseContext());
        this.rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        this.rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    /**
     * Fill an RssFeedView view with data.
     *
     * @param rssFeedView  the RssFeedView view to be filled with data
     * @param rssFeedEntry the rss feed entry
     */
    public void configureRSSFeedView (RssFeedView rssFeedView, RssFeedEntry rssFeedEntry) {
        this.rssFeedView = rssFeedView;
        rssFeedView.setTitle(rssFeedEntry.title);
        rssFeedView.setAccessibilityDescription(getString(R.string.access_rss_feed_description, rssFeedEntry.title));
        // The feed URL tag is what handleRssFeedLoadedEvent matches against event tags.
        rssFeedView.setTag(rssFeedEntry.feedURL);
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        this.rssFeedEntry = rssFeedEntry;
        // rssFeed must be found before the next two lines read its algorithm type and tag name,
        // and both are set on the helpers before loadRssFeed is called.
        rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(rssFeedEntry.feedURL);
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
        rssFeedHelper.setRssTagName(rssFeed.getTagName());
        rssFeedHelper.loadRssFeed(rssFeedEntry.feedURL);
    }

    /**
     * Triggered by {@link RssFeedLoadedEvent}
     *
     * @param event event bus rss update event
     */
    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent event) {
        // Events for other feeds are ignored. getTag is only set by configureRSSFeedView, so that
        // call must come first.
        if (TextUtils.equals(rssFeedView.getTag().toString(), event.getTag())) {
            refreshRssArticlesAdapters();
        }
    }

    /**
     * Handles a content unlocking event
     */
    public void handleUnlockContentEvent() {
        // Adapters are rebuilt first so the list shows the new lock state. An article already on
        // screen is then processed again under the new permissions.
        refreshRssArticlesAdapters();
        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    public void refreshRssArticlesAdapters() {
        // The copy means the loop below walks a snapshot of the helper's list.
        List<RssFeedItem> rssArticleList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList = new ArrayList<>();
        for (RssFeedItem item : rssArticleList) {
            rssFeedItemViewAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(item));
        }
        // An empty article list leaves the view's previous items in place rather than clearing
        // them.
        if (!rssFeedItemViewAdapterList.isEmpty()) {
            rssFeedView.setFeedItemViewAdapterList(rssFeedItemViewAdapterList);
        }
    }
}
