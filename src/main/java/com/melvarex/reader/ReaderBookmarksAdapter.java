/*
 * Binds a list of bookmark row data to ReaderBookmarkItemView rows in a RecyclerView. The list is
 * held by reference, so its owner changes it in place and notifies this adapter; getItemCount
 * always reads its current size. Each bind writes the row position into the delete button's tag
 * and attaches the one shared delete listener, which reads that tag to find the row.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;

import java.util.List;

/**
 * Class used as an adapter for the RecyclerView on ReaderBookmarksView
 */
public class ReaderBookmarksAdapter extends RecyclerView.Adapter<ReaderBookmarkItemView.ReaderBookmarkItemViewHolder> {
    /**
     * List of the view adapters mapping the data on the ReaderBookmarkItemView items.
     */
    private final List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList;
    /**
     * View.OnClickListener used for the delete bookmark button on the ReaderBookmarkItemView
     */
    private final View.OnClickListener deleteBookmarkClickListener;

    public ReaderBookmarksAdapter(List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList,
                                  View.OnClickListener deleteBookmarkClickListener) {

        this.readerBookmarkItemViewAdapterList = readerBookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @NonNull
    @Override
    public ReaderBookmarkItemView.ReaderBookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a ReaderBookmarkItemView for this cast. attachToRoot is false
        // because the RecyclerView attaches rows itself.
        ReaderBookmarkItemView view = (ReaderBookmarkItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_bookmark_item_layout, parent, false);
        // Rows take at least the list's measured width; before the parent is measured, that width
        // is 0.
        view.setMinimumWidth(parent.getMeasuredWidth());
        return new ReaderBookmarkItemView.ReaderBookmarkItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderBookmarkItemView.ReaderBookmarkItemViewHolder holder, int position) {
        // The tag is rewritten on every bind, so after an insert or removal it tracks the new
        // position once the owner notifies the changed range.
        holder.getReaderBookmarkItemView().setDeleteButtonTag(position);

        holder.getReaderBookmarkItemView().fillViewWithData(readerBookmarkItemViewAdapterList.get(position));
        holder.getReaderBookmarkItemView().setDeleteBookmarkOnClickListener(deleteBookmarkClickListener);
    }

    @Override
    public int getItemCount() {
        return readerBookmarkItemViewAdapterList.size();
    }
}
