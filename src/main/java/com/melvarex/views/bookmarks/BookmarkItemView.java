/*
 * Draws one bookmark row inside a card: a page thumbnail, a title with the page number below it,
 * and a delete button at the bottom right. Binding takes two calls: fillViewWithData sets the
 * texts and queues the thumbnail load, and setUpDeleteBookmarkButton tags the button with the row
 * position and attaches its click handler. onMeasure and onLayout size and place every child by
 * hand. Both repeat the same tablet-or-landscape test, and the two copies must stay in sync.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class BookmarkItemView extends ViewGroup {

    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView;
    private TextView pageNumberTextView;
    private CardView backgroundView;
    private ImageView deleteBookmarkButton;

    /**
     * Plain data for one grid entry. label becomes the title and thumbFilePath is read when the
     * row is filled. pageNumber feeds the page label, and isHeader makes BookmarksView give the
     * entry a full row on tablets or in landscape.
     */
    public static class BookmarkItemViewAdapter {
        public String label;
        public String thumbFilePath;
        public int pageNumber;
        public boolean isHeader;
    }

    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {

        public BookmarkItemViewHolder(View view) {
            super(view);
        }

        /**
         * Casts itemView without a check, so calling this on a holder that wraps a
         * BookmarkItemView throws ClassCastException.
         */
        public BookmarkHeaderView getBookmarkHeaderView() {
            return (BookmarkHeaderView) itemView;
        }
    }

    public BookmarkItemView(Context context) {
        super(context);
    }

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.backgroundView = findViewById(R.id.card_view);
        this.pageThumbImageView = findViewById(R.id.bookmark_page_image_view);
        this.bookmarkTitleTextView = findViewById(R.id.bookmark_title_text_view);
        this.pageNumberTextView = findViewById(R.id.page_number_text_view);

        // Delete bookmark button
        this.deleteBookmarkButton = findViewById(R.id.delete_bookmark_image_view);
        // Registered once at inflate time. The click listener, by contrast, is replaced on every
        // call to setUpDeleteBookmarkButton.
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    public void fillViewWithData(BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        this.bookmarkTitleTextView.setText(bookmarkItemViewAdapter.label);
        // The page number is passed as the format argument of the R.string.page_number string.
        this.pageNumberTextView.setText(getContext().getString(R.string.page_number, bookmarkItemViewAdapter.pageNumber));

        // Same deferred, uncached load as the header view: the file is read when the posted
        // Runnable runs, and the placeholder shows until then.
        this.post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(bookmarkItemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(this.pageThumbImageView));
    }

    public void setUpDeleteBookmarkButton(int position, OnClickListener deleteBookmarkClickListener) {
        // The tag holds the position given at bind time. BookmarksView's click listener reads it
        // back with Integer.parseInt, so it must be set again whenever the row is bound to another
        // position.
        deleteBookmarkButton.setTag(R.string.view_tag_key, position);
        deleteBookmarkButton.setOnClickListener(deleteBookmarkClickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is a fixed 138dp. The card gets 10dp less, which leaves 5dp above and below once
        // onLayout centres it.
        int cellItemViewHeight = Utils.convertDpToPx(getContext(), 138);

        int margins = Utils.convertDpToPx(getContext(), 40);
        int backgroundViewWidth = width - margins;
        // Phones in portrait lose 40dp of width to margins, while tablets and landscape lose only
        // 20dp. onLayout repeats this test to place the card.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backgroundViewWidth = width - Utils.convertDpToPx(getContext(), 20);
        }

        this.backgroundView.measure(
                MeasureSpec.makeMeasureSpec(backgroundViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellItemViewHeight - Utils.convertDpToPx(getContext(), 10), MeasureSpec.EXACTLY));

        this.pageThumbImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 82), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellItemViewHeight * 85 / 100, MeasureSpec.EXACTLY));

        this.bookmarkTitleTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.pageNumberTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Delete button
        this.deleteBookmarkButton.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 24), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 24), MeasureSpec.EXACTLY));

        this.setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellItemViewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // The working width stops 10dp short of the right edge, and that 10dp becomes the card's
        // right margin.
        int width = r - l - Utils.convertDpToPx(getContext(), 10); // -10 empty space between elements

        int spaceLeft;
        int spaceTop;
        int spaceRight;
        int spaceBottom;

        // Portrait phone: left = (W - 10dp) - (W - 40dp) = 30dp, giving margins of 30dp on the
        // left and 10dp on the right. On a tablet or in landscape, left is reset to 10dp below;
        // the card is W - 20dp wide, so it ends at W - 10dp and is centred.
        spaceLeft = width - this.backgroundView.getMeasuredWidth();
        spaceTop = (height - this.backgroundView.getMeasuredHeight()) / 2;
        spaceRight = spaceLeft + this.backgroundView.getMeasuredWidth();
        spaceBottom = spaceTop + this.backgroundView.getMeasuredHeight();

        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spaceLeft = Utils.convertDpToPx(getContext(), 10);
            spaceRight = spaceLeft + this.backgroundView.getMeasuredWidth();
        }

        this.backgroundView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

        // Page thumb
        spaceLeft = Utils.convertDpToPx(getContext(), 10);
        // Centred in the card's height, not this view's. E.g. if 138dp converts to 276 and 10dp to
        // 20: card 256, thumb 276*85/100 = 234, top = (256 - 234) / 2 = 11.
        spaceTop = (this.backgroundView.getMeasuredHeight() - this.pageThumbImageView.getMeasuredHeight()) / 2;
        spaceRight = spaceLeft + this.pageThumbImageView.getMeasuredWidth();
        spaceBottom = spaceTop + this.pageThumbImageView.getMeasuredHeight();

        this.pageThumbImageView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

        // Title
        spaceLeft = this.pageThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The title sits 10dp right of and 10dp below the thumb's top-left corner. This relies on
        // the thumb having been laid out just above.
        spaceTop = this.pageThumbImageView.getTop() + Utils.convertDpToPx(getContext(), 10);
        spaceRight = spaceLeft + this.bookmarkTitleTextView.getMeasuredWidth();
        spaceBottom = spaceTop + this.bookmarkTitleTextView.getMeasuredHeight();

        this.bookmarkTitleTextView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

        // Page number
        spaceLeft = this.bookmarkTitleTextView.getLeft();
        spaceTop = this.bookmarkTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        spaceRight = spaceLeft + this.pageNumberTextView.getMeasuredWidth();
        spaceBottom = spaceTop + this.pageNumberTextView.getMeasuredHeight();

        this.pageNumberTextView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

        // Delete button
        spaceRight = this.backgroundView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 10);
        // The right edge comes from the card's measured width minus 10dp, not from the card's
        // right position. The bottom is 20dp above this view's bottom, so the 24dp button spans
        // from 44dp to 20dp above the bottom.
        spaceLeft = spaceRight - this.deleteBookmarkButton.getMeasuredWidth();
        spaceBottom = (height - Utils.convertDpToPx(getContext(), 20));
        spaceTop = spaceBottom - this.deleteBookmarkButton.getMeasuredHeight();

        deleteBookmarkButton.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);
    }

    /**
     * Attached to the delete button. It asks the button's parent, and through it the further
     * ancestors, not to intercept the current gesture, so a scrolling parent cannot take it over.
     * It returns false so the button still handles the event and its click listener fires.
     */
    private final OnTouchListener onTouchListener = (v, event) -> {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    };
}
