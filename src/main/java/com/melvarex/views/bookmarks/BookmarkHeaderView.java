/*
 * Draws one bookmark section header row: a cover thumbnail on the left, the title right-aligned
 * and a 1dp-high line filling the gap between them. onFinishInflate looks up the three children by
 * id, and fillViewWithData sets the label and queues the image load. onMeasure and onLayout size
 * and place the children by hand. The separator width worked out in onMeasure depends on the cover
 * and title widths, so that the line ends just short of where onLayout puts the title.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class BookmarkHeaderView extends ViewGroup {

    private ImageView coverImageView;
    private TextView headerTitleTextView;
    private View separatorView;

    /**
     * Adds no members. Its inherited getBookmarkHeaderView casts itemView, so it only works when
     * the holder wraps a BookmarkHeaderView.
     */
    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {

        public BookmarkHeaderHolder(View item) {
            super(item);
        }
    }

    public BookmarkHeaderView(Context context) {
        super(context);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain these three ids, because fillViewWithData, onMeasure and
        // onLayout use the fields without null checks.
        coverImageView = findViewById(R.id.cover_image_view);
        headerTitleTextView = findViewById(R.id.header_title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
    }

    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        this.headerTitleTextView.setText(bookmarkItemViewAdapter.label);

        // The bytes are read from thumbFilePath inside the posted Runnable, so the file read
        // happens later on the UI thread, not during this call. Memory and disk caching are both
        // off, so each call reads the file again; the placeholder shows until the load finishes.
        this.post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(bookmarkItemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(this.coverImageView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Row height is a fixed 100dp whatever height the parent offers. The cover takes 85% of it
        // and is centred vertically in onLayout.
        int cellItemViewHeight = Utils.convertDpToPx(getContext(), 100);

        this.coverImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 62), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellItemViewHeight * 85 / 100, MeasureSpec.EXACTLY));

        // The title may use at most 60% of the row width. Its height is unconstrained, so a long
        // label wraps onto extra lines.
        this.headerTitleTextView.measure(
                MeasureSpec.makeMeasureSpec(width * 6 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The subtracted terms match onLayout: width/20 covers the two width/40 side margins, and
        // 10dp is the 5dp gap on each side of the line. E.g. width 1000, cover 124, title 400,
        // 10dp = 20: separator = 1000 - 594 = 406, running from 159 to 565, which is 10px before
        // the title at 575.
        int separatorWidth = width - (this.coverImageView.getMeasuredWidth() + this.headerTitleTextView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 10) + (width * 1 / 20));
        this.separatorView.measure(
                MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));


        this.setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellItemViewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int spaceLeft = 1 * width / 40;
        int spaceTop = (height - this.coverImageView.getMeasuredHeight()) / 2;
        int spaceRight = spaceLeft + this.coverImageView.getMeasuredWidth();
        int spaceBottom = spaceTop + this.coverImageView.getMeasuredHeight();

        this.coverImageView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

        // The title's right edge sits a width/40 margin in from the right, so its left edge moves
        // with its measured width.
        spaceRight = width * 39 / 40;
        spaceLeft = spaceRight - this.headerTitleTextView.getMeasuredWidth();
        spaceTop = (height - this.headerTitleTextView.getMeasuredHeight()) / 2;
        spaceBottom = spaceTop + this.headerTitleTextView.getMeasuredHeight();

        this.headerTitleTextView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

        // The separator starts 5dp after the cover's right edge. getRight is current here because
        // the cover was laid out just above.
        spaceLeft = this.coverImageView.getRight() + Utils.convertDpToPx(getContext(), 5);
        spaceTop = (height - this.separatorView.getMeasuredHeight()) / 2;
        spaceRight = spaceLeft + this.separatorView.getMeasuredWidth();
        spaceBottom = spaceTop + this.separatorView.getMeasuredHeight();

        this.separatorView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);
    }
}
