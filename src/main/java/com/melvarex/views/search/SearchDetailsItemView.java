package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;

/**
 * A grid cell with a cover thumbnail above a centred title. It is sized from the view's minimum
 * width and height, and the parent's specs are ignored.
 */
public class SearchDetailsItemView extends ViewGroup {

    private ImageView coverThumbImageView;
    private TextView titleTextView;

    public SearchDetailsItemView(Context context) {
        super(context);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Initialize references to sub-views
        coverThumbImageView = findViewById(R.id.cover_image_view);
        titleTextView = findViewById(R.id.title_text_view);
    }

    /**
     * The title is set at once. The image load is posted because its override reads the
     * thumbnail's measured size, which is zero before measuring. Glide gets the application
     * context, so the request is not tied to an activity lifecycle.
     */
    public void fillViewWithData(SearchDetailsItemViewAdapter searchDetailsItemViewAdapter) {
        // Glide the cover. We must post the glide in case the views are not measured yet.
        post(() ->
                Glide.with(getContext().getApplicationContext())
                        .load(searchDetailsItemViewAdapter.coverUrl)
                        .listener(new ImageRequestListener(getContext()).withImageView(coverThumbImageView))
                        .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                                .override(coverThumbImageView.getMeasuredWidth(),coverThumbImageView.getMeasuredHeight()))
                        .into(coverThumbImageView));

        // Set the title content to the title text view
        titleTextView.setText(searchDetailsItemViewAdapter.title);
    }

    /**
     * The thumbnail is exactly the minimum size, so the height is always thumbnail plus 1.5 title
     * lines: 300 x 420 with a 40 title gives 480. The half line above the title must match
     * onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the wanted width and height (the minimum sizes of the view)
        int width = getMinimumWidth();
        int height = getMinimumHeight();

        // Measure the cover image view
        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Measure the title text view
        titleTextView.measure(MeasureSpec.makeMeasureSpec(coverThumbImageView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Update the view to match the title size
        height = Math.max(height, coverThumbImageView.getMeasuredHeight() + titleTextView.getMeasuredHeight() * 3 / 2);

        // Set the measured size of the whole view
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int usableWidth = r - l;

        // Layout the cover thumb image view (centered horizontally)
        int thumbLeft = (usableWidth - coverThumbImageView.getMeasuredWidth()) / 2;
        int thumbTop = 0;
        int thumbRight = thumbLeft + coverThumbImageView.getMeasuredWidth();
        int thumbBottom = thumbTop + coverThumbImageView.getMeasuredHeight();
        coverThumbImageView.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);

        // Layout the title text view (centered horizontally, below the cover)
        int titleLeft = (usableWidth - titleTextView.getMeasuredWidth()) / 2;
        int titleTop = coverThumbImageView.getBottom() + titleTextView.getMeasuredHeight() / 2;
        int titleRight = titleLeft + titleTextView.getMeasuredWidth();
        int titleBottom = titleTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleLeft, titleTop, titleRight, titleBottom);
    }

    public static class SearchDetailItemViewHolder extends RecyclerView.ViewHolder {

        public SearchDetailItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SearchDetailsItemViewAdapter {
        public String coverUrl;
        public String title;
    }
}
