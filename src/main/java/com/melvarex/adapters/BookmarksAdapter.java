/*
 * Shows bookmarks as one list in which some entries are group headers and the rest are bookmark
 * rows. Each entry's isHeader flag picks the view type, and that type picks the inflated layout
 * and how the row is bound. Bookmark rows also receive their position and the shared delete
 * listener. The list and listener are supplied once by the caller and held by reference.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkItemView;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Adapter class for RecyclerView that shows specific bookmark item
 * or a header for a group.
 */
public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemView.BookmarkItemViewHolder> {

    //region Constants
    private static final int TYPE_HEADER = 1;
    /**
     * The two values only need to differ; getItemViewType returns them and the create and bind
     * methods compare against them.
     */
    private static final int TYPE_DEFAULT = 2;
    //endregion

    //region Variables
    private final List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    /**
     * One listener is shared by every bookmark row, and each row receives it together with its
     * position at bind time.
     */
    private final View.OnClickListener deleteBookmarkClickListener;
    //endregion

    public BookmarksAdapter(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList, View.OnClickListener deleteBookmarkClickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    //region Recycler View Methods
    @Override
    public int getItemViewType(int position) {
        if (bookmarkItemViewAdapterList.get(position).isHeader) return TYPE_HEADER;
        else return TYPE_DEFAULT;
    }

    @NotNull
    @Override
    public BookmarkItemView.BookmarkItemViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) layoutInflater.inflate(R.layout.bookmark_header_layout, parent, false);
            // The header holder is returned under the item-holder type, so BookmarkHeaderHolder
            // extends BookmarkItemViewHolder.
            return new BookmarkHeaderView.BookmarkHeaderHolder(bookmarkHeaderView);
        } else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) layoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);
            return new BookmarkItemView.BookmarkItemViewHolder(bookmarkItemView);
        }
    }

    @Override
    public void onBindViewHolder(@NotNull BookmarkItemView.BookmarkItemViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER)
            holder.getBookmarkHeaderView().fillViewWithData(bookmarkItemViewAdapterList.get(position));
        else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) holder.itemView;
            // The position is captured at bind time. After entries are removed or moved, the
            // affected rows must be rebound through the adapter's notify calls so the button
            // carries current positions.
            bookmarkItemView.setUpDeleteBookmarkButton(position, deleteBookmarkClickListener);
            bookmarkItemView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return bookmarkItemViewAdapterList.size();
    }
    //endregion
}
