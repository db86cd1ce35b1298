/*
 * Binds a list of search result items to RecyclerView rows. onCreateViewHolder inflates a
 * ReaderSearchListItemView row stretched to the list's width, and onBindViewHolder hands it the
 * item at the same position. The list passed in is kept as is rather than copied, so the caller
 * must notify the adapter after changing it.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderSearchListItemView.ReaderSearchListItemViewAdapter;
import com.melvarex.reader.ReaderSearchListItemView.ReaderSearchListItemViewHolder;

import java.util.List;

public class ReaderSearchListAdapter extends RecyclerView.Adapter<ReaderSearchListItemView.ReaderSearchListItemViewHolder> {

    /**
     * Each item's index is the adapter position it is bound to.
     */
    private final List<ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

    public ReaderSearchListAdapter(List<ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList) {
        this.readerSearchListItemViewAdaptersList = readerSearchListItemViewAdaptersList;
    }

    @Override
    public int getItemCount() {
        return readerSearchListItemViewAdaptersList.size();
    }

    @Override
    public ReaderSearchListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of reader_search_item_layout must be a ReaderSearchListItemView, or the cast
        // throws. The row is not attached here because RecyclerView adds it itself.
        ReaderSearchListItemView readerSearchListItemView = (ReaderSearchListItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_search_item_layout, parent, false);
        // Rows are at least as wide as the list. If the parent has not been measured yet, this is
        // 0 and has no effect.
        readerSearchListItemView.setMinimumWidth(parent.getMeasuredWidth());
        return new ReaderSearchListItemViewHolder(readerSearchListItemView);
    }

    @Override
    public void onBindViewHolder(ReaderSearchListItemViewHolder holder, int position) {
        holder.getReaderSearchListItemView().fillViewWithData(readerSearchListItemViewAdaptersList.get(position));
    }

}
