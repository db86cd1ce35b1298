/*
 * Turns an RssFeedItem into the adapter a list cell is drawn from, and decides whether the current
 * user may open an item. getRssFeedItemViewAdapter picks an audio or a web adapter by item type,
 * then fills the fields both share. Access depends on app-wide flags in AppParameters, the item's
 * access permission and the subscription state held by SecureDataHandler. The audio playing state
 * comes from PodcastManager. showContentLockedDialog asks a user without access to log in or
 * subscribe and opens the matching subscription screen.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.SubscriptionType;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

public class RssFeedItemHelper extends ContextWrapper {
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    private final PodcastManager podcastManager = PodcastManager.getPodcastManager();

    /**
     * Optional callback copied only into audio adapters. While it is null, the adapter's own field
     * is left as it was built.
     */
    private RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback;

    public RssFeedItemHelper(final Context context) {
        super(context);
    }

    public void setRssAudioItemViewCallback(final RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback) {
        this.rssAudioItemViewCallback = rssAudioItemViewCallback;
    }

    public RssFeedItemViewAdapter getRssFeedItemViewAdapter(final RssFeedItem currentRssFeed) {
        final RssFeedItemViewAdapter rssFeedItemViewAdapter;

        if (currentRssFeed.rssFeedItemType == RssFeedItem.FeedItemType.AUDIO) {
            rssFeedItemViewAdapter = getAudioRssItemViewAdapter(currentRssFeed);
        } else {
            rssFeedItemViewAdapter = getWebRssItemViewAdapter(currentRssFeed);
        }

        // Type-specific fields are filled first, then these shared ones overwrite nothing
        // type-specific. The tag is the first collected tag, so tags ["Race", "Boats"] give
        // "Race", and an empty list gives "".
        rssFeedItemViewAdapter.feedItemType = currentRssFeed.rssFeedItemType;
        rssFeedItemViewAdapter.imageUrl = currentRssFeed.imageLink;
        rssFeedItemViewAdapter.tag = currentRssFeed.getTagsList().isEmpty() ? "" : currentRssFeed.getTagsList().get(0);
        rssFeedItemViewAdapter.title = currentRssFeed.title;
        rssFeedItemViewAdapter.author = currentRssFeed.author;
        rssFeedItemViewAdapter.authorDescription = currentRssFeed.authorDescription;
        rssFeedItemViewAdapter.time = Utils.timestampToDateString(currentRssFeed.publishedOn);
        rssFeedItemViewAdapter.areCommentsClickable = !Utils.isEmptyString(currentRssFeed.commentsURL);

        // A count of 3 gives the plural resource formatted with 3. A count of 0 with a comments
        // URL gives the plain comments label. With neither, the adapter keeps its default comments
        // value.
        if (currentRssFeed.commentsCount > 0) {
            rssFeedItemViewAdapter.comments = getResources().getQuantityString(R.plurals.comments_count, currentRssFeed.commentsCount, currentRssFeed.commentsCount);
        } else if (rssFeedItemViewAdapter.areCommentsClickable) {
            rssFeedItemViewAdapter.comments = getString(R.string.comments);
        }

        return rssFeedItemViewAdapter;
    }

    private RssFeedItemViewAdapter getAudioRssItemViewAdapter(final RssFeedItem rssFeedItem) {
        final RssAudioItemView.RssAudioItemViewAdapter rssItemViewAdapter = new RssAudioItemView.RssAudioItemViewAdapter();
        rssItemViewAdapter.subTitle = rssFeedItem.subtitle;
        rssItemViewAdapter.duration = Utils.milliSecondsToHourString(rssFeedItem.duration);
        // The lock shows whenever isRssFeedItemAccessible says no.
        rssItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem.accessPermission);
        // Shown as playing only for the item whose id matches the podcast manager's current audio
        // id, and only while that audio loads or plays.
        rssItemViewAdapter.isPlaying = TextUtils.equals(rssFeedItem.getRssItemId(), podcastManager.getAudioId()) &&
                (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying());

        if (rssAudioItemViewCallback != null) {
            rssItemViewAdapter.rssAudioItemViewCallback = rssAudioItemViewCallback;
        }

        return rssItemViewAdapter;
    }

    private RssFeedItemViewAdapter getWebRssItemViewAdapter(final RssFeedItem rssFeedItem) {
        final RssWebItemViewAdapter rssItemViewAdapter = new RssWebItemViewAdapter();
        rssItemViewAdapter.description = rssFeedItem.description;
        // Web items are also locked when they have a paid link that the user does not own, even if
        // their access permission allows them.
        rssItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem.accessPermission) || (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && !secureDataHandler.isArticleOwned(rssFeedItem));
        // Built after isLockVisible is set, because the description reads that flag to add the
        // subscriber note.
        rssItemViewAdapter.accessibilityDescription = buildAccessibilityDescription(rssFeedItem, rssItemViewAdapter);

        return rssItemViewAdapter;
    }

    /**
     * Joins title and date, then the subscriber note if locked, then the summary, with single
     * spaces between parts.
     */
    private String buildAccessibilityDescription(final RssFeedItem rssFeedItem, final RssWebItemViewAdapter rssWebItemViewAdapter) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.access_rss_article_description, rssFeedItem.title, Utils.timestampToDateString(rssFeedItem.publishedOn)));

        if (rssWebItemViewAdapter.isLockVisible) {
            stringBuilder.append(" ");
            stringBuilder.append(getString(R.string.access_rss_article_for_subscribers));
        }
        stringBuilder.append(" ");
        stringBuilder.append(getString(R.string.access_rss_article_summary, rssWebItemViewAdapter.description));

        return stringBuilder.toString();
    }

    /**
     * Checks run in order. App-wide free mode or a free device grants everything. Otherwise the
     * permission decides: FREE is open, EDITOR_SUBSCRIBERS needs an editor connection,
     * STORE_SUBSCRIBERS needs a store subscription, and ALL_SUBSCRIBERS needs either. Any other
     * value, null included, is refused.
     */
    public boolean isRssFeedItemAccessible(final RssFeedItem.AccessPermission accessPermission) {
        if (AppParameters.IS_APPLICATION_FREE) {
            return true;
        } else if (AppParameters.IS_FREE_DEVICE) {
            return true;
        } else if (accessPermission == RssFeedItem.AccessPermission.FREE) {
            return true;
        } else if (accessPermission == RssFeedItem.AccessPermission.EDITOR_SUBSCRIBERS && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            return true;
        } else if (accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS && secureDataHandler.hasActiveStoreSubscription()) {
            return true;
        } else {
            return accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS && (secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());
        }
    }

    /**
     * The default is the editor-subscription message with a login button. Only STORE_SUBSCRIBERS
     * switches to the store message and a subscribe button. ALL_SUBSCRIBERS therefore shows the
     * editor message, even when its confirm action opens the store.
     */
    public void showContentLockedDialog(final RssFeedItem.AccessPermission accessPermission) {
        int confirmButtonRes = R.string.login_action;
        String messageText = getString(R.string.you_need_editor_subscription);
        if (accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS) {
            messageText = getString(R.string.you_need_store_subscription);
            confirmButtonRes = R.string.subscribe;
        }
        new MaterialDialog.MaterialDialogBuilder(getBaseContext()).
                withTitle(getString(R.string.app_name)).
                withMessage(messageText).
                setNegativeButton(R.string.cancel).
                setPositiveButton(confirmButtonRes, () -> {
                    // The store screen opens for STORE_SUBSCRIBERS, or for ALL_SUBSCRIBERS when
                    // the default redirection is STORE. Every other case opens the editor
                    // subscription screen.
                    final boolean openStore = accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS ||
                            (accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS && AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION == SubscriptionType.STORE);
                    UIActionManager.performUIAction(getBaseContext(), new UIAction(openStore ? UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION : UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
                }).build().showDialog();
    }
}
