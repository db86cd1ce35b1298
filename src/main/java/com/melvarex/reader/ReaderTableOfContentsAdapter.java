/*
 * Supplies a flat list of table-of-contents rows to a RecyclerView, inflating one item view per
 * holder and letting each item view draw its row from the entry at that position.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;

import java.util.List;

public class ReaderTableOfContentsAdapter extends RecyclerView.Adapter<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder> {

    private final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList;

    /**
     * Keeps the caller's list itself rather than a copy, so the row count and row contents come
     * from that list as it stands when read.
     */
    public ReaderTableOfContentsAdapter(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList) {
        this.readerTableOfContentsItemViewAdapterList = readerTableOfContentsItemViewAdapterList;
    }

    @NonNull
    @Override
    public ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The layout's root must be a ReaderTableOfContentsItemView, or the cast throws.
        // attachToRoot is false because RecyclerView adds the view itself.
        ReaderTableOfContentsItemView readerTableOfContentsItemView = (ReaderTableOfContentsItemView) layoutInflater
                .inflate(R.layout.reader_table_of_contents_item_layout, parent, false);
        return new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder(readerTableOfContentsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder holder, int position) {
        holder.getReaderTableOfContentsItemView().fillViewWithData(readerTableOfContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return readerTableOfContentsItemViewAdapterList.size();
    }

}
