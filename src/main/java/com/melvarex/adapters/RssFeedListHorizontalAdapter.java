package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The RecyclerView Adapter that shows a horizontal list of RSS feed items.
 */
public class RssFeedListHorizontalAdapter extends RecyclerView.Adapter<RssFeedItemView.RssFeedItemViewHolder> {

    // region Variables
    private final List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters;
    // endregion

    public RssFeedListHorizontalAdapter(List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters) {
        // The list is kept by reference; changes to it need a notify call on this adapter.
        this.rssFeedItemsViewAdapters = rssFeedItemsViewAdapters;
    }

    @NotNull
    @Override
    public RssFeedItemView.RssFeedItemViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Every entry, audio ones included, uses this one layout.
        RssFeedItemView rssItemView = (RssFeedItemView) layoutInflater.inflate(R.layout.overview_rss_feed_item_layout, parent, false);
        // Each item is at least as tall as the list measured at creation. This is 0 if the list
        // has not been measured yet.
        rssItemView.setMinimumHeight(parent.getMeasuredHeight());
        return new RssFeedItemView.RssFeedItemViewHolder(rssItemView);
    }

    @Override
    public void onBindViewHolder(@NotNull RssFeedItemView.RssFeedItemViewHolder holder, int position) {
        // Audio items are not filled in this list: they get an empty card, so that a reused card
        // keeps nothing of the item it showed before.
        if (rssFeedItemsViewAdapters.get(position) instanceof RssAudioItemView.RssAudioItemViewAdapter) {
            RssWebItemViewAdapter emptyCard = new RssWebItemViewAdapter();
            emptyCard.description = "";
            holder.getRssFeedItemView().fillViewWithData(emptyCard);
            return;
        }
        // Any entry that is not audio must be an RssWebItemViewAdapter, or this cast throws.
        holder.getRssFeedItemView().fillViewWithData((RssWebItemViewAdapter) rssFeedItemsViewAdapters.get(position));
    }

    @Override
    public int getItemCount() {
        return rssFeedItemsViewAdapters.size();
    }
}
