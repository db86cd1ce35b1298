/*
 * Feeds a vertical RecyclerView with RSS entries, taking one view adapter per row from the shared
 * list and picking a row layout for each position. getItemViewType decides the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts both the row view
 * and its adapter to that same kind before filling it. When the progress flag is on, one extra row
 * past the end of the list shows a loading layout. The cell style helper must be set before any
 * non-audio row is typed, because its method is called on it directly.
 */
package com.melvarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.RssFeedItem;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssLargeItemView;
import com.melvarex.views.rss.RssSmallItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.util.List;

public class RssFeedListVerticalAdapter extends RecyclerView.Adapter<RssFeedListVerticalAdapter.RssItemViewHolder> {
    private final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters;
    private final View.OnClickListener commentsClickListener;
    private RssCellStyleHelper rssCellStyleHelper;
    /**
     * Row kind for the trailing loading row. It is reported only at the index one past the last
     * entry.
     */
    public static final int VIEW_TYPE_LOADER = 4;
    private boolean progressViewShown;

    public RssFeedListVerticalAdapter(List<RssFeedItemViewAdapter> rssFeedItemViewAdapters, View.OnClickListener commentsClickListener) {
        this.rssFeedItemViewAdapters = rssFeedItemViewAdapters;
        this.commentsClickListener = commentsClickListener;
    }

    public void setRssCellStyleHelper(RssCellStyleHelper rssCellStyleHelper) {
        this.rssCellStyleHelper = rssCellStyleHelper;
    }

    public boolean isProgressViewShown() {
        return progressViewShown;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        this.progressViewShown = progressViewShown;
    }

    private static final int VIEW_TYPE_AUDIO = 3;

    @Override
    public int getItemViewType(int position) {
        // With 10 entries and the flag on, getItemCount is 11 and index 10 returns here, before
        // the list lookup below that would be out of range.
        if (position == rssFeedItemViewAdapters.size()) {
            return VIEW_TYPE_LOADER;
        }
        if (rssFeedItemViewAdapters.get(position).feedItemType == RssFeedItem.FeedItemType.AUDIO) {
            return VIEW_TYPE_AUDIO;
        }
        // For rows that are neither loader nor audio, the helper's result picks between the small
        // and large layouts.
        return rssCellStyleHelper.resolveCellTypeForPosition(position);
    }

    @Override
    public RssItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View rssItemView;
        // Any type other than loader, audio or TYPE_SMALL falls through to the large layout, so an
        // unexpected helper value still gets a view.
        if (viewType == VIEW_TYPE_LOADER) {
            rssItemView = layoutInflater.inflate(R.layout.item_loading, viewGroup, false);
        } else
            rssItemView = viewType == VIEW_TYPE_AUDIO ? layoutInflater.inflate(R.layout.rss_feed_audio_layout, viewGroup, false) : viewType == RssCellStyleHelper.TYPE_SMALL ? layoutInflater.inflate(R.layout.rss_feed_small_item_layout, viewGroup, false) : layoutInflater.inflate(R.layout.rss_feed_large_item_layout, viewGroup, false);

        return new RssItemViewHolder(rssItemView);
    }


    static class RssItemViewHolder extends RecyclerView.ViewHolder {

        RssItemViewHolder(View rssItemView) {
            super(rssItemView);
        }
    }

    @Override
    public void onBindViewHolder(RssItemViewHolder rssItemViewHolder, int i) {
        // The loading row matches no branch and stays as inflated. A helper type other than
        // TYPE_SMALL or TYPE_BIG also leaves the row unbound, even though a large layout was
        // created for it.
        if (getItemViewType(i) == VIEW_TYPE_AUDIO) {
            RssAudioItemView audioItemView = (RssAudioItemView) rssItemViewHolder.itemView;
            RssAudioItemView.RssAudioItemViewAdapter rssAudioItemViewAdapter = (RssAudioItemView.RssAudioItemViewAdapter) rssFeedItemViewAdapters.get(i);
            audioItemView.fillViewWithData(rssAudioItemViewAdapter);
            // Only audio rows get this tag. It is rewritten on every bind, so a recycled row's tag
            // follows the position it currently shows.
            rssItemViewHolder.itemView.setTag(R.string.view_tag_key, i);
        } else if (getItemViewType(i) == RssCellStyleHelper.TYPE_SMALL) {
            ((RssSmallItemView) rssItemViewHolder.itemView).fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(i));
        } else if (getItemViewType(i) == RssCellStyleHelper.TYPE_BIG) {
            RssLargeItemView rssLargeItemView = (RssLargeItemView) rssItemViewHolder.itemView;
            // The comments button gets the row's position and the single shared listener, so one
            // listener serves every large row.
            rssLargeItemView.setUpCommentsButton(i, commentsClickListener);
            rssLargeItemView.fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(i));
        }
    }

    @Override
    public int getItemCount() {
        // setProgressViewShown only flips this flag, so the extra row appears or disappears when
        // the RecyclerView next reads the count.
        return rssFeedItemViewAdapters.size() + (progressViewShown ? 1 : 0);
    }
}
