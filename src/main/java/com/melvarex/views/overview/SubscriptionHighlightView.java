/*
 * Draws a subscription promotion over a full-size background: three overlapping cover images on
 * the left, and a description with an action button on the right. initView inflates the children
 * and wires the button to a weakly held callback, which receives this view's own tag. onMeasure
 * derives the height from the width and halves it on tablets and in landscape, and onLayout places
 * every child by hand from those measured sizes. fillViewWithData posts the three cover loads, so
 * the sizes handed to Glide are read when the posted task runs.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

import java.lang.ref.WeakReference;

public class SubscriptionHighlightView extends ViewGroup
{
    private View backgroundView;

    private ImageView coverImageView1;
    private ImageView coverImageView2;
    private ImageView coverImageView3;

    private TextView descriptionTextView;
    private TextView offerTextView;
    private TextView actionButtonTextView;

    /**
     * Weak so the view never keeps its host alive; when it is empty, button presses are ignored.
     */
    private WeakReference<SubscriptionHighlightViewCallback> subscriptionHighlightViewCallbackWeakReference;

    private final OnClickListener onClickListener = view -> {

        if (subscriptionHighlightViewCallbackWeakReference.get() == null)
            return;

        // Reads this view's tag under view_tag_key, not the button's tag, so the host is expected
        // to set that tag before any press.
        String boxTag = getTag(R.string.view_tag_key).toString();
        subscriptionHighlightViewCallbackWeakReference.get().onButtonPressed(boxTag);
    };

    public SubscriptionHighlightView(Context context)
    {
        super(context);
        initView();
    }

    public SubscriptionHighlightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public SubscriptionHighlightView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.subscription_highlight_layout, this, true);

        backgroundView = findViewById(R.id.background_view);

        coverImageView1 = findViewById(R.id.cover_image_view_1);
        coverImageView2 = findViewById(R.id.cover_image_view_2);
        coverImageView3 = findViewById(R.id.cover_image_view_3);

        descriptionTextView = findViewById(R.id.description_text_view);
        offerTextView = findViewById(R.id.offer_text_view);
        actionButtonTextView = findViewById(R.id.action_button);
        actionButtonTextView.setOnClickListener(onClickListener);

        subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSubscriptionHighlightViewCallback(SubscriptionHighlightViewCallback subscriptionHighlightViewCallback)
    {
        subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(subscriptionHighlightViewCallback);
    }
    
    public void fillViewWithData(SubscriptionHighlightViewAdapter adapter)
    {
        // Posted to the view's queue, so the override sizes read in loadImageCoverAtUrl are taken
        // when the task runs, not at call time when the covers may not be measured yet.
        post(() -> {
            loadImageCoverAtUrl(coverImageView1, adapter.coverUrl_1, adapter.coverSpareUrl_1, adapter.coverTimestamp_1);
            loadImageCoverAtUrl(coverImageView2, adapter.coverUrl_2, adapter.coverSpareUrl_2, adapter.coverTimestamp_2);
            loadImageCoverAtUrl(coverImageView3, adapter.coverUrl_3, adapter.coverSpareUrl_3, adapter.coverTimestamp_3);
        });
    }
    
    private void loadImageCoverAtUrl(ImageView targetImageView, String imageUrl, String imageSpareUrl, long imageTimestamp)
    {
        // Uses the application context so the request is not bound to this view's screen. The
        // listener receives the spare URL and the timestamp. The timestamp signature gives a
        // changed timestamp its own cache entry for the same URL.
        Glide.with(getContext().getApplicationContext())
                .load(imageUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(targetImageView)
                                                                    .withImageSpareUrl(imageSpareUrl)
                                                                    .withImageTimestamp(imageTimestamp))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                                            .override(targetImageView.getMeasuredWidth(), targetImageView.getMeasuredHeight())
                                            .signature(new TimestampGlideSignature(imageTimestamp)))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(targetImageView);
    }

    public void setDescription(String description)
    {
        descriptionTextView.setText(description);
    }

    public void setOffer(String offer)
    {
        offerTextView.setText(offer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The final height needs to follow the golden ratio
        int localHeight = (int) (widthSize / GenericConst.GOLDEN_RATIO);

        // The two halvings stack and each uses integer division: a 618 px height becomes 309 on a
        // tablet and 154 on a tablet in landscape.
        if (getResources().getBoolean(R.bool.deviceIsATablet))
        {
            localHeight /= 2;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            localHeight /= 2;
        }

        backgroundView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(localHeight, MeasureSpec.EXACTLY));

        // The description may wrap within half the width, while the button takes its natural size;
        // both measured heights feed the vertical centring in onLayout.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(widthSize / 2, MeasureSpec.AT_MOST),
                                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        actionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Cover 1 is half the width and shorter than the view by the ratio. Covers 2 and 3 each
        // take 90% of the previous cover's width but the full view height, so a width of 1000 px
        // gives covers 500, 450 and 405 wide.
        coverImageView1.measure(MeasureSpec.makeMeasureSpec(widthSize / 2, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) (localHeight / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));

        coverImageView2.measure(MeasureSpec.makeMeasureSpec(coverImageView1.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(localHeight, MeasureSpec.EXACTLY));

        coverImageView3.measure(MeasureSpec.makeMeasureSpec(coverImageView2.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(localHeight, MeasureSpec.EXACTLY));

        // Reports the incoming width and the derived height; heightMeasureSpec is not consulted.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(localHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int localWidth = r - l;
        int localHeight =  b - t;

        backgroundView.layout(0, 0, localWidth, localHeight);

        int coverImageViewLeft_3;
        int coverImageViewLeft_2;
        int coverImageViewLeft_1;
        int coverImageViewRight_3;
        int coverImageViewRight_2;
        int coverImageViewRight_1;

        int coverImageViewBottom_3;
        int coverImageViewBottom_2;
        int coverImageViewBottom_1;
        int coverImageViewTop_3;
        int coverImageViewTop_2;
        int coverImageViewTop_1;

        // Horizontal shifts are in twentieths of a cover's width and vertical shifts in tenths of
        // its height. 12/20 applies on tablets or in landscape, and 5/20 on phones in portrait.
        int delta_x_3 = 12;
        int delta_x_2 = 12;
        int delta_y_2 = 1;
        int delta_y_3 = 1;

        if (!getResources().getBoolean(R.bool.deviceIsATablet) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            delta_x_2 = 5;
            delta_x_3 = 5;
        }

        // Cover 1's right edge sits at a fixed fraction of the width and the cover extends
        // leftwards: with 1000 px and a 500 px cover, the edges are 381 and -119.
        coverImageViewRight_1 = (int) (localWidth * 0.381966011231047);
        coverImageViewLeft_1 = coverImageViewRight_1 - coverImageView1.getMeasuredWidth();

        // Only cover 1 is centred vertically; covers 2 and 3 are anchored to the previous cover's
        // right and bottom edges.
        coverImageViewTop_1 = (localHeight - coverImageView1.getMeasuredHeight()) / 2;
        coverImageViewBottom_1 = coverImageViewTop_1 + coverImageView1.getMeasuredHeight();

        coverImageView1.layout(coverImageViewLeft_1, coverImageViewTop_1, coverImageViewRight_1, coverImageViewBottom_1);

        // Cover 2 ends left of cover 1's right edge by delta_x_2/20 of its own width. Multiplying
        // before dividing keeps integer precision: 450 * 5 / 20 = 112, so its right edge is 381 -
        // 112 = 269.
        coverImageViewRight_2 = coverImageView1.getRight() - coverImageView2.getMeasuredWidth() * delta_x_2 / 20;
        coverImageViewLeft_2 = coverImageViewRight_2 - coverImageView2.getMeasuredWidth();

        // Its bottom sits a tenth of its own height above cover 1's bottom, and since it spans the
        // full view height its top edge is negative.
        coverImageViewBottom_2 = coverImageView1.getBottom() - coverImageView2.getMeasuredHeight() * delta_y_2 / 10;
        coverImageViewTop_2 = coverImageViewBottom_2 - coverImageView2.getMeasuredHeight();

        coverImageView2.layout(coverImageViewLeft_2, coverImageViewTop_2, coverImageViewRight_2, coverImageViewBottom_2);

        // Cover 3 repeats the same offsets against cover 2: 405 * 5 / 20 = 101, which gives a
        // right edge of 168 in the phone-portrait example.
        coverImageViewRight_3 = coverImageView2.getRight() - coverImageView3.getMeasuredWidth() * delta_x_3/ 20;
        coverImageViewLeft_3 = coverImageViewRight_3 - coverImageView3.getMeasuredWidth();

        coverImageViewBottom_3 = coverImageView2.getBottom() - coverImageView3.getMeasuredHeight() * delta_y_3 / 10;
        coverImageViewTop_3 = coverImageViewBottom_3 - coverImageView3.getMeasuredHeight();

        coverImageView3.layout(coverImageViewLeft_3, coverImageViewTop_3, coverImageViewRight_3, coverImageViewBottom_3);

        // The text column is the right-hand part of the width, the width divided by the ratio, and
        // the description and the button are each centred horizontally inside it.
        int contentContainerWidth = (int) (localWidth / GenericConst.GOLDEN_RATIO);

        // Reserves one and a half button heights, half a height as the gap plus the button itself,
        // so that the whole block can be centred vertically.
        int contentHeight = descriptionTextView.getMeasuredHeight() + (actionButtonTextView.getMeasuredHeight() * 3 / 2);

        int contentLayoutLeft = localWidth - contentContainerWidth;

        int contentTop = (localHeight - contentHeight) / 2;

        int innerContentLayoutLeft = contentLayoutLeft + (contentContainerWidth - descriptionTextView.getMeasuredWidth()) / 2;
        int innerContentLayoutTop = contentTop;
        int innerContentLayoutRight = innerContentLayoutLeft + descriptionTextView.getMeasuredWidth();
        int innerContentLayoutBottom = innerContentLayoutTop + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(innerContentLayoutLeft, innerContentLayoutTop, innerContentLayoutRight, innerContentLayoutBottom);

        innerContentLayoutLeft = contentLayoutLeft + (contentContainerWidth - actionButtonTextView.getMeasuredWidth()) / 2;
        // Placed half a button height below the description's laid-out bottom, which matches the
        // space reserved in contentHeight.
        innerContentLayoutTop = descriptionTextView.getBottom() + (actionButtonTextView.getMeasuredHeight() / 2);
        innerContentLayoutRight = innerContentLayoutLeft + actionButtonTextView.getMeasuredWidth();
        innerContentLayoutBottom = innerContentLayoutTop + actionButtonTextView.getMeasuredHeight();

        actionButtonTextView.layout(innerContentLayoutLeft, innerContentLayoutTop, innerContentLayoutRight, innerContentLayoutBottom);
    }

    /**
     * Holds the data for the three covers: each slot has a primary URL, a fallback URL handed to
     * the request listener, and a timestamp used as the cache signature.
     */
    public static class SubscriptionHighlightViewAdapter
    {
        public String coverUrl_1;
        public String coverUrl_2;
        public String coverUrl_3;
        public String coverSpareUrl_1;
        public String coverSpareUrl_2;
        public String coverSpareUrl_3;
        public long coverTimestamp_1;
        public long coverTimestamp_2;
        public long coverTimestamp_3;
    }

    /**
     * Receives the tag read from this view, not from the button.
     */
    public interface SubscriptionHighlightViewCallback
    {
        void onButtonPressed(String tag);
    }
}
