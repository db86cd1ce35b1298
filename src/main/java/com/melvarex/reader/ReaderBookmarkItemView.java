/*
 * A list row that shows one bookmark: its label, its page number counted from one, and a thumbnail
 * decrypted from a file. ReaderBookmarkItemViewAdapter carries the data. onFinishInflate looks up
 * the child views, so fillViewWithData and the delete-button setters only work after inflation.
 * The holder wraps the row for a RecyclerView. The delete button's tag carries the row position,
 * which lets one shared click listener tell rows apart.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;

public class ReaderBookmarkItemView extends RelativeLayout {
    /**
     * Class that represents the type in charge of mapping the data on this view.
     */
    public static class ReaderBookmarkItemViewAdapter {
        /**
         * Path of an encrypted thumbnail file; fillViewWithData reads it through
         * GenericFileUtils.readEncryptedBytesFromFile.
         */
        public String thumbFilePath;
        /**
         * Zero-based page number; it is shown plus one, so 0 is displayed through
         * R.string.page_number as page 1.
         */
        public int pageNumber;
        public String label;

        public ReaderBookmarkItemViewAdapter() {

        }
    }

    /**
     * Asks every ancestor not to intercept the rest of this gesture, so a touch on the delete
     * button is not taken by the list. Returning false lets the button handle the event as usual,
     * so its click listener still fires.
     */
    private final View.OnTouchListener onTouchListener = (v, event) -> {
        v.getParent().requestDisallowInterceptTouchEvent(true);

        return false;
    };

    /**
     * RecyclerView.ViewHolder that will hold a ReaderBookmarkItemView instance
     */
    public static class ReaderBookmarkItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderBookmarkItemViewHolder(@NonNull ReaderBookmarkItemView itemView) {
            super(itemView);
        }

        public ReaderBookmarkItemView getReaderBookmarkItemView() {
            // The cast cannot fail, because the only constructor accepts a ReaderBookmarkItemView.
            return (ReaderBookmarkItemView) itemView;
        }
    }

    private ImageView pageThumbImageView;
    private TextView pageNumberTextView;
    private TextView bookmarkTitleTextView;
    private ImageView deleteBookmarkButton;

    // region Constructor region
    public ReaderBookmarkItemView(Context context) {
        super(context);
    }

    public ReaderBookmarkItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarkItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    // endregion

    // region Lifecycle region
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These fields stay null until inflation finishes, so the setters below need an inflated
        // row.
        pageThumbImageView = findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView = findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = findViewById(R.id.delete_bookmark_image_view);
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }
    // endregion

    // region Methods region
    public void fillViewWithData(ReaderBookmarkItemViewAdapter readerBookmarkItemViewAdapter) {
        // Set bookmark label to text view
        bookmarkTitleTextView.setText(readerBookmarkItemViewAdapter.label);

        // Set page number label to text view
        pageNumberTextView.setText(getContext().getString(R.string.page_number, readerBookmarkItemViewAdapter.pageNumber + 1));

        // Posting defers the decrypt-and-load until after the current UI work. The bytes are
        // loaded with memory and disk caching both turned off, so no decrypted thumbnail is kept
        // in Glide's caches. The placeholder shows until the load finishes. The application
        // context ties the request to the app's lifetime rather than to this view's context.
        post(() -> Glide.with(getContext().getApplicationContext()).load(GenericFileUtils.readEncryptedBytesFromFile(new File(readerBookmarkItemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder))
                .into(pageThumbImageView));
    }

    /**
     * Method used to set the On click listener to the remove bookmark button
     * @param deleteBookmarkClickListener OnClickListener
     */
    public void setDeleteBookmarkOnClickListener(OnClickListener deleteBookmarkClickListener) {
        deleteBookmarkButton.setOnClickListener(deleteBookmarkClickListener);
    }

    public void setDeleteButtonTag(int tag) {
        // The tag is boxed as an Integer under R.string.view_tag_key; the delete listener parses
        // it back through toString.
        deleteBookmarkButton.setTag(R.string.view_tag_key, tag);
    }

    //endregion
}
