/*
 * A page thumbnail cell for a horizontal strip: a custom ViewGroup that finds its four children
 * after inflation, fills them from a plain data holder, then measures and places them by hand.
 * fillViewWithData shows or hides the selection bar, shows a spinner and posts a Glide load of the
 * decrypted thumbnail bytes, and the spinner is hidden from the load's success action. onMeasure
 * derives every size from the minimum height and VIEW_RATIO, and onLayout stacks indicator, image
 * and page number using the alignment stored by the last fill. All child fields stay null until
 * onFinishInflate has run.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.io.File;

public class RailwayItemView extends ViewGroup {

    /**
     * Holder whose item view must be a RailwayItemView; getRailwayItemView casts it and throws
     * ClassCastException for any other view.
     */
    public static class RailwayItemViewHolder extends RecyclerView.ViewHolder {

        public RailwayItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public RailwayItemView getRailwayItemView() {
            return (RailwayItemView) itemView;
        }

    }

    /**
     * Plain data for one cell, read by fillViewWithData; thumbFilePath must not be null because it
     * is wrapped in a File.
     */
    public static class RailwayItemViewAdapter {
        public String thumbFilePath;
        public int pageNumber;
        public boolean isSelected;
        /**
         * Must not be null: onLayout switches on the stored value, and a null enum in a switch
         * throws NullPointerException.
         */
        public ThumbnailAlignment thumbnailAlignment;
    }

    /**
     * Horizontal placement of the image inside the cell; CENTER matches no case in onLayout and so
     * keeps the centred spacing.
     */
    public enum ThumbnailAlignment {
        TO_LEFT,
        TO_RIGHT,
        CENTER
    }

    // region Customizable properties

    private static final float VIEW_RATIO = 1.75F;

    // endregion

    // region Variables

    private ImageView imageView;
    private TextView pageNumberTextView;
    private View selectionIndicatorView;
    private ProgressBar thumbLoader;
    /**
     * Starts as CENTER after inflation, is replaced on each fill and is read only by onLayout.
     */
    private ThumbnailAlignment thumbnailAlignment;

    // endregion

    // region Constructors

    public RailwayItemView(Context context) {
        super(context);
    }

    public RailwayItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // endregion

    // region Overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must provide all four ids, or later fills and measuring fail with
        // NullPointerException.
        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = findViewById(R.id.page_image_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        thumbLoader = findViewById(R.id.thumbLoader);

        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    // endregion

    // region Public

    public void fillViewWithData(@NonNull RailwayItemViewAdapter railwayItemViewAdapter) {
        // Only visibility changes; onMeasure and onLayout still size and place the indicator, so
        // the image keeps the same vertical position whether or not the cell is selected.
        selectionIndicatorView.setVisibility(railwayItemViewAdapter.isSelected ? VISIBLE : GONE);

        // Shown on every fill, including when a recycled cell is reused; in this class it is
        // hidden only by the success action below.
        thumbLoader.setVisibility(View.VISIBLE);

        // Runs as a posted runnable, so the bytes are read and the override size is taken from
        // imageView's measured size when the runnable executes, not at call time; memory and disk
        // caching are both off, so each load decodes from the file again.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayItemViewAdapter.thumbFilePath)))
                .listener(new ImageRequestListener(getContext()).withOnSuccessAction(() -> {
                    if (thumbLoader.getVisibility() == View.VISIBLE) {
                        thumbLoader.setVisibility(View.GONE);
                    }
                }))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .into(imageView));

        // Formats the page number through a string resource taking the int as its argument.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, railwayItemViewAdapter.pageNumber));

        // Stored for the next onLayout pass.
        thumbnailAlignment = railwayItemViewAdapter.thumbnailAlignment;
    }

    // endregion

    // region Layouting and measuring

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; with a minimum height of 350 px, width is 350 / 1.75 =
        // 200 and the image is 190 px wide (95 percent), its height 190 times PAGE_RATIO.
        int resizedWidth = (int) (((float) getMinimumHeight()) / VIEW_RATIO);
        int resizedHeight = getMinimumHeight();

        int imageWidth = (int) (resizedWidth * 0.95);
        int imageHeight = (int) (imageWidth * GenericConst.PAGE_RATIO);

        // The indicator is as wide as the image and a fixed 3 dp tall.
        selectionIndicatorView.measure(
                MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3), MeasureSpec.EXACTLY)
        );

        imageView.measure(
                MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
        );

        // UNSPECIFIED lets the text and the spinner take their natural sizes, used later for
        // centring.
        pageNumberTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        thumbLoader.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Gap to the next cell: 200 / 15 = 13 px in portrait, replaced by 200 / 8 = 25 px in
        // landscape, so the cell is 203 or 215 px wide.
        int rightMargin = resizedWidth / 15;

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rightMargin = resizedWidth / 8;
        }

        // Width is image plus margin and height the minimum height, independent of the incoming
        // specs.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth() + rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Default spacing centres the image: with w 203 and image 190 the left edge is 6; TO_LEFT
        // gives 0 and TO_RIGHT 13.
        int w = right - left;
        int h = bottom - top;

        int horizontalSpacing = (w - imageView.getMeasuredWidth()) / 2;

        switch (thumbnailAlignment) {
            case TO_LEFT:
                horizontalSpacing = 0;
                break;
            case TO_RIGHT:
                horizontalSpacing = w - imageView.getMeasuredWidth();
                break;
        }

        /* Layout selection indicator and image */

        int imageLeft = horizontalSpacing;
        int imageRight = imageLeft + imageView.getMeasuredWidth();

        // A 350 px cell gives 17 px; the same gap is reused between indicator and image.
        int indicatorTop = h * 1 / 20;

        int indicatorBottom = indicatorTop + selectionIndicatorView.getMeasuredHeight();
        selectionIndicatorView.layout(
                imageLeft,
                indicatorTop,
                imageRight,
                indicatorBottom
        );

        // Image top is indicator bottom plus the top gap, so the image sits below the indicator.
        int imageTop = indicatorBottom + indicatorTop;
        int imageBottom = imageTop + imageView.getMeasuredHeight();
        imageView.layout(
                imageLeft,
                imageTop,
                imageRight,
                imageBottom
        );

        // Spinner is centred over the image using both measured sizes.
        int thumbLoaderLeft = imageLeft + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
        int thumbLoaderTop = imageTop + imageView.getMeasuredHeight() / 2 - thumbLoader.getMeasuredHeight() / 2;
        int thumbLoaderRight = thumbLoaderLeft + thumbLoader.getMeasuredWidth();
        int thumbLoaderBottom = thumbLoaderTop + thumbLoader.getMeasuredHeight();

        thumbLoader.layout(
                thumbLoaderLeft,
                thumbLoaderTop,
                thumbLoaderRight,
                thumbLoaderBottom
        );

        /* Layout page number */

        int pageNumberLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumberTextView.getMeasuredWidth()) / 2;
        // getLeft and getBottom of imageView are valid here only because imageView.layout ran
        // above; the number sits 10 dp below the image, centred on it.
        int pageNumberTop = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);

        int pageNumberRight = pageNumberLeft + pageNumberTextView.getMeasuredWidth();
        int pageNumberBottom = pageNumberTop + pageNumberTextView.getMeasuredHeight();

        pageNumberTextView.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);
    }

    // endregion
}
