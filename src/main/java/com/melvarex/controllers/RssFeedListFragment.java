/*
 * Lists the items of one RSS feed, which may have several source URLs, and opens articles or plays
 * audio when a row is tapped. Each URL has an RSSFeedSource holding the items from its last load.
 * The first URL loads on start and on refresh, and the others load one at a time, in list order,
 * as scrolling reaches the bottom. Each load event for one of this feed's URLs replaces that
 * source's items. The display list is then rebuilt by joining the sources in URL order, so row
 * indices in the callbacks index that joined list. Podcast state changes and content unlocks also
 * trigger a rebuild.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssFeedView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssFeedListFragment extends Fragment {

    private RssFeedView rssFeedView;
    private RssFeedHelper rssFeedHelper;
    private RssFeedItemHelper rssFeedItemHelper;
    private RssArticleHandler rssArticleHandler;

    private PodcastManager podcastManager;

    /**
     * Holds one entry per feed URL, in the order of getFeedUrls(). Index 0 is the source used for
     * the first load and for refresh.
     */
    private List<RSSFeedSource> feedSourceList;
    /**
     * Holds the joined rows of all sources in source order. It is cleared and refilled in place by
     * updateRssFeedItemList, and view positions index into it.
     */
    private List<RssFeedItem> rssFeedItemList;
    private RssFeed rssFeed;

    /**
     * Pairs a URL with the items of its most recent load. An empty list marks a source that is not
     * loaded yet or that loaded no items.
     */
    private static class RSSFeedSource {
        private final String feedURL;
        private final List<RssFeedItem> rssFeedItemList;

        RSSFeedSource(final String feedURL) {
            this.feedURL = feedURL;
            this.rssFeedItemList = new ArrayList<>();
        }

    }

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback =
            new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onListRefreshed() {
            // A refresh reloads only the first source. Later sources keep their items until they
            // are loaded again.
            rssFeedHelper.loadRssFeed(feedSourceList.get(0).feedURL);
        }

        @Override
        public void onItemClickedAtIndex(final int clickedIdx) {
            // Only WEB items open an article. Other item types, and the loader row after the
            // last item, are ignored on row click.
            if (clickedIdx < rssFeedItemList.size() && rssFeedItemList.get(clickedIdx).rssFeedItemType == RssFeedItem.FeedItemType.WEB) {
                final RssFeedItem rssFeedItem = rssFeedItemList.get(clickedIdx);
                // As in PushActionDelegate, a feed with free article preview skips the access
                // check.
                if (!rssFeed.isArticleFreePreviewAvailable() &&
                        !rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                    rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
                } else {
                    rssArticleHandler.processSelectedRssArticle(rssFeedItem);
                }
            }
        }

        @Override
        public void onCommentsClickedAtIndex(final int idx) {
            Utils.openWebPageInBrowser(requireContext(), rssFeedItemList.get(idx).commentsURL);
        }

        @Override
        public void onScrollBottomReached() {
            // Sources are filled in list order. With three URLs where the first two have items,
            // the third is loaded next. A source whose load returned no items is requested again
            // on each later bottom reach.
            final RSSFeedSource emptyFeedSource = getNextEmptyFeedSource();
            if (emptyFeedSource == null) { return; }

            // The progress indicator also serves as an in-flight guard, so repeated bottom events
            // start only one load. onRssFeedLoaded clears it.
            if (!rssFeedView.isListEndlessProgressShown()) {
                rssFeedView.setEndlessProgressShown(true);
                rssFeedHelper.loadRssFeed(emptyFeedSource.feedURL);
            }
        }
    };

    private final RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback =
            new RssAudioItemView.RssAudioItemViewCallback() {
                @Override
                public void onPlayButtonClicked(final int position) {
                    // Without a network connection a toast is shown and neither the access check
                    // nor playback runs.
                    if (!Utils.isNetworkReachable(requireContext())) {
                        Toast.makeText(requireContext(), getString(R.string.error_no_network),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final RssFeedItem rssFeedItem = rssFeedItemList.get(position);
                    // Audio checks access alone, so the feed's free preview setting does not apply
                    // to it.
                    if (rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                        final PodcastParams podcastParams = PodcastParams.newBuilder()
                                .setId(rssFeedItem.getRssItemId())
                                .setTitle(rssFeedItem.title)
                                .setSubtitle(rssFeedItem.subtitle)
                                .setAudioURL(rssFeedItem.mediaUrl)
                                .setImageUrl(rssFeedItem.imageLink)
                                .build();
                        podcastManager.playAudio(podcastParams);
                    } else {
                        rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
                    }
                }

                @Override
                public void onPauseButtonClicked(int position) {
                    // The position is not used. Whatever audio the manager is playing is paused.
                    podcastManager.pauseAudio();
                }
            };

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param title Title of the RSS feed to display.
     * @return A new instance of fragment {@link RssFeedListFragment}.
     */
    public static RssFeedListFragment newInstance(final String title) {
        final RssFeedListFragment fragment = new RssFeedListFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        feedSourceList = new ArrayList<>();
        rssFeedItemList = new ArrayList<>();
        final String title = requireArguments().getString("title");
        // The feed is looked up by the title argument, and its URLs fix the list of sources for
        // the fragment's lifetime.
        rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByTitle(title);

        for (final String feedURL : rssFeed.getFeedUrls()) {
            feedSourceList.add(new RSSFeedSource(feedURL));
        }

        rssFeedHelper = new RssFeedHelper(requireActivity());
        rssFeedItemHelper = new RssFeedItemHelper(requireActivity());
        rssArticleHandler = new RssArticleHandler(requireActivity());
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
        podcastManager = PodcastManager.getPodcastManager();
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.rss_feed_list_layout, container, false);
        rssFeedView = layout.findViewById(R.id.rss_feed_view);
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rssFeedHelper.setRssTagName(rssFeed.getTagName());
        rssFeedView.setListRefreshing(true);
        // Endless scrolling is enabled only when the feed has more than one URL.
        rssFeedView.setEndlessScrollActivated(feedSourceList.size() > 1);
        // Posted to the view's queue so the first load starts on a later main-thread pass, after
        // onViewCreated returns.
        rssFeedView.post(() -> rssFeedHelper.loadRssFeed(feedSourceList.get(0).feedURL));
    }

    private RSSFeedSource getNextEmptyFeedSource() {
        for (final RSSFeedSource rssFeedSource : feedSourceList) {
            if (rssFeedSource.rssFeedItemList.isEmpty()) {
                return rssFeedSource;
            }
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(final RssFeedLoadedEvent rssFeedLoadedEvent) {
        // The bus is shared, so load events for URLs outside this feed are ignored.
        if (!rssFeed.getFeedUrls().contains(rssFeedLoadedEvent.getTag())) { return; }

        // Both indicators are cleared even when the event carries no data, so a failed load still
        // stops the spinners.
        if (rssFeedView.isListRefreshing()) {
            rssFeedView.setListRefreshing(false);
        }
        if (rssFeedView.isListEndlessProgressShown()) {
            rssFeedView.setEndlessProgressShown(false);
        }

        // Only loaded or updated events change the items. Other events just stop the indicators.
        if (rssFeedLoadedEvent.areDataLoaded() || rssFeedLoadedEvent.areDataUpdated()) {
            updateSelectedRssFeedSource(rssFeedLoadedEvent);
            refreshAdapters();
        }
    }

    private void updateSelectedRssFeedSource(final RssFeedLoadedEvent rssFeedLoadedEvent) {
        final RSSFeedSource rssFeedSource = getRssFeedSourceByUrl(rssFeedLoadedEvent);
        if (rssFeedSource == null) { return; }

        // The source's items are replaced, not appended. They are copied from the helper's list,
        // which reflects the load that just finished.
        if (!rssFeedSource.rssFeedItemList.isEmpty()) {
            rssFeedSource.rssFeedItemList.clear();
        }
        rssFeedSource.rssFeedItemList.addAll(rssFeedHelper.getRssArticleList());
    }

    private RSSFeedSource getRssFeedSourceByUrl(final RssFeedLoadedEvent rssFeedLoadedEvent) {
        for (final RSSFeedSource rssFeedSource : feedSourceList) {
            if (TextUtils.equals(rssFeedSource.feedURL, rssFeedLoadedEvent.getTag())) {
                return rssFeedSource;
            }
        }
        return null;
    }

    private void refreshAdapters() {
        updateRssFeedItemList();
        final List<RssFeedItemViewAdapter> rssFeedAdapterList = new ArrayList<>();
        // The audio callback is set before the adapters are built, so every audio row gets it.
        rssFeedItemHelper.setRssAudioItemViewCallback(rssAudioItemViewCallback);
        for (final RssFeedItem rssFeedItem : rssFeedItemList) {
            rssFeedAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }
        // The whole row list is rebuilt from every source each time, with a new style helper built
        // from the feed's phone cell aspect.
        rssFeedView.updateAdaptersWithData(
                rssFeedAdapterList,
                new RssCellStyleHelper(requireContext(), rssFeed.getRssCellAspectForPhone())
        );
    }

    private void updateRssFeedItemList() {
        if (!rssFeedItemList.isEmpty()) {
            rssFeedItemList.clear();
        }
        for (final RSSFeedSource rssFeedSource : feedSourceList) {
            rssFeedItemList.addAll(rssFeedSource.rssFeedItemList);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPodcastEvent(final PodcastEvent podcastEvent) {
        // A RUNNING state is ignored, and every other podcast state triggers a rebuild of the
        // rows.
        if (podcastEvent.getPodcastState() == PodcastEvent.PodcastState.RUNNING) {
            return;
        }
        // This subscriber is delivered on a background thread, so the rebuild is posted to the
        // view's thread.
        rssFeedView.post(this::refreshAdapters);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(final UnlockContentEvent unlockContentEvent) {
        refreshAdapters();

        // An article that is already shown is processed again with the same item, so the link
        // choice and decryption are redone under the new access.
        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
