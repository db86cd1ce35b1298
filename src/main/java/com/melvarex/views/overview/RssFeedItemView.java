/*
 * Draws one fixed-size tile for a horizontally scrolling list, showing an image, a subscriber
 * badge, a title and a description. fillViewWithData decides from the data which children are
 * visible, and onMeasure and onLayout then size and place only the visible ones by hand. The
 * tile's size comes from its minimum height and the golden ratio, and the measure specs it
 * receives are ignored. With an image, the title lies over the bottom of the image and the
 * description is hidden; without one, the title and description stack down from the top. The
 * nested holder lets RecyclerView reuse these tiles.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssWebItemViewAdapter;

public class RssFeedItemView extends ViewGroup {

    private ImageView thumbImageView;
    private TextView subscriberTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public RssFeedItemView(Context context) {
        super(context);
    }

    public RssFeedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        subscriberTextView = findViewById(R.id.subscriber_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter) {
        // An empty URL hides the thumbnail and so decides the description and title styling below;
        // any other value makes it visible.
        if (Utils.isEmptyString(rssWebItemViewAdapter.imageUrl)){
            thumbImageView.setVisibility(GONE);
        }else {
            thumbImageView.setVisibility(VISIBLE);

            // Posted, so the size passed to override is read from the thumbnail's measured width
            // and height when the task runs rather than now. The application context ties the
            // request to the application's lifecycle instead of this view's activity.
            post(() -> Glide
                    .with(getContext().getApplicationContext())
                    .load(rssWebItemViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_placeholder).override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                    .into(thumbImageView));
        }

        // Reads the visibility set just above, so the description is shown only when there is no
        // image.
        if (thumbImageView.getVisibility() == VISIBLE){
            descriptionTextView.setVisibility(GONE);
        }else {
            descriptionTextView.setVisibility(VISIBLE);
            descriptionTextView.setText(Utils.textFromHtml(rssWebItemViewAdapter.description));
        }

        if(rssWebItemViewAdapter.isLockVisible){
            subscriberTextView.setVisibility(VISIBLE);
        }else {
            subscriberTextView.setVisibility(GONE);
        }

        // An empty title hides the title view, so onLayout places the description directly under
        // the badge or at the top.
        if (Utils.isEmptyString(rssWebItemViewAdapter.title)) {
            titleTextView.setVisibility(GONE);
        } else {
            titleTextView.setVisibility(VISIBLE);
            titleTextView.setText(rssWebItemViewAdapter.title);

            // A title over an image gets a translucent grey background and white text so it stays
            // readable; without an image it is grey text on a transparent background.
            if (thumbImageView.getVisibility() == VISIBLE) {
                titleTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_grey));
                titleTextView.setTextColor(Color.WHITE);
            }else {
                titleTextView.setBackgroundColor(Color.TRANSPARENT);
                titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.fontGrey));
            }
        }

        setContentDescription(rssWebItemViewAdapter.accessibilityDescription);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored. The height is the minimum height, and the width is that
        // height times GOLDEN_RATIO, so setMinimumHeight alone sets the size of the tile.
        int height = getMinimumHeight();
        int width = (int) (height * GenericConst.GOLDEN_RATIO);

        if (subscriberTextView.getVisibility() == VISIBLE){
            // Unspecified in both directions, so the badge takes its natural text size.
            subscriberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if(thumbImageView.getVisibility() == VISIBLE){
            // The thumbnail fills the whole tile, which is why onLayout finds its left offset to
            // be zero.
            thumbImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        if(thumbImageView.getVisibility() == VISIBLE){
            width = thumbImageView.getMeasuredWidth();
        }

        if(titleTextView.getVisibility() == VISIBLE){
            // The title spans the full width and takes whatever height its text needs.
            titleTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (descriptionTextView.getVisibility() == VISIBLE){
            // The description is at most 95% of the width and is centered in onLayout; for
            // example, a width of 320 allows up to 304.
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;
        int viewHeight = b - t;

        // Bottom-aligned and centered horizontally.
        if(thumbImageView.getVisibility() == VISIBLE){
            int left = (viewWidth - thumbImageView.getMeasuredWidth()) / 2;
            int right = left + thumbImageView.getMeasuredWidth();
            int bottom = viewHeight;
            int top = bottom - thumbImageView.getMeasuredHeight();
            thumbImageView.layout(left, top, right, bottom);
        }

        if (subscriberTextView.getVisibility() == VISIBLE){
            int left;
            int right;
            int top;
            int bottom;
            // The badge sits in the top-right corner of the thumbnail when there is one, and
            // otherwise in the top-right corner of the tile.
            if(thumbImageView.getVisibility() == VISIBLE) {
                left = thumbImageView.getRight() - subscriberTextView.getMeasuredWidth();
                right = thumbImageView.getRight();
                top = thumbImageView.getTop();
                bottom = top + subscriberTextView.getMeasuredHeight();
            }else {
                left = viewWidth - subscriberTextView.getMeasuredWidth();
                right = viewWidth;
                top = 0;
                bottom = top + subscriberTextView.getMeasuredHeight();
            }

            subscriberTextView.layout(left,top,right,bottom);
        }

        if(titleTextView.getVisibility() == VISIBLE){
            // By default 10dp below the badge, or 10dp from the top; with an image the title is
            // instead moved so its bottom meets the thumbnail's bottom, covering the lower edge of
            // the image.
            int top = (subscriberTextView.getVisibility() == VISIBLE ? subscriberTextView.getBottom() : 0) + Utils.convertDpToPx(getContext(), 10);
            int bottom = top + titleTextView.getMeasuredHeight();
            if (thumbImageView.getVisibility() == VISIBLE){
                bottom = thumbImageView.getBottom();
                top = bottom - titleTextView.getMeasuredHeight();
            }
            int left = (viewWidth - titleTextView.getMeasuredWidth()) / 2;
            int right = left + titleTextView.getMeasuredWidth();
            titleTextView.layout(left,top,right,bottom);
        }

        if(descriptionTextView.getVisibility() == VISIBLE){
            int left = (viewWidth - descriptionTextView.getMeasuredWidth()) / 2;
            // Placed 5dp under the title, or under the badge or the top when there is no title.
            int above = titleTextView.getVisibility() == VISIBLE ? titleTextView.getBottom()
                    : (subscriberTextView.getVisibility() == VISIBLE ? subscriberTextView.getBottom() : 0);
            int top = above + Utils.convertDpToPx(getContext(), 5);
            int right = left + descriptionTextView.getMeasuredWidth();
            int bottom = top + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(left, top, right, bottom);
        }
    }

    /**
     * The constructor accepts only an RssFeedItemView, so the cast in getRssFeedItemView always
     * holds.
     */
    public static class RssFeedItemViewHolder extends RecyclerView.ViewHolder {
        public RssFeedItemViewHolder(RssFeedItemView rssFeedItemView) {
            super(rssFeedItemView);
        }

        public RssFeedItemView getRssFeedItemView(){
            return (RssFeedItemView) itemView;
        }
    }
}
