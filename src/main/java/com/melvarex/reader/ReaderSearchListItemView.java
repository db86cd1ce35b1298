/*
 * Displays one search result row: a page thumbnail, a one-based page number and a styled context
 * string. Child views are looked up in onFinishInflate, so the row must be inflated from a layout
 * with those ids before fillViewWithData is called. The thumbnail is read from an encrypted file
 * and loaded with Glide, bypassing the memory and disk caches. The nested adapter is a plain data
 * record built by the list fragment, and the view holder wraps a row for a RecyclerView.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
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

public class ReaderSearchListItemView extends RelativeLayout {

    private ImageView pageThumbImageView;
    private TextView pageNumberTextView;
    private TextView contextTextView;

    public ReaderSearchListItemView(Context context) {
        super(context);
    }

    public ReaderSearchListItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pageThumbImageView = findViewById(R.id.page_image_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        contextTextView = findViewById(R.id.context_text_view);
    }

    public void fillViewWithData(ReaderSearchListItemViewAdapter adapter) {
        // Page numbers are stored zero-based, so index 4 is shown as page 5.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, adapter.pageNumber + 1));
        contextTextView.setText(adapter.context);
        // The load is posted to the view's queue. Glide uses the application context, so the
        // request is not tied to the activity lifecycle, and skipping both caches keeps the
        // decrypted image out of them.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(pageThumbImageView));
    }

    public static class ReaderSearchListItemViewHolder extends RecyclerView.ViewHolder {
        public ReaderSearchListItemViewHolder(@NonNull ReaderSearchListItemView itemView) {
            super(itemView);
        }

        public ReaderSearchListItemView getReaderSearchListItemView() {
            // The constructor accepts only a ReaderSearchListItemView, so this cast holds.
            return (ReaderSearchListItemView) itemView;
        }
    }

    public static class ReaderSearchListItemViewAdapter {
        public String thumbFilePath;
        public int pageNumber;
        public SpannableStringBuilder context;

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality depends only on the context text, compared character by character; page
            // number, thumbnail path and spans are ignored.
            if (this.getClass() != obj.getClass()) return false;

            return TextUtils.equals(((ReaderSearchListItemViewAdapter) obj).context, context);
        }
    }
}
