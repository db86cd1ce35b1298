/*
 * Renders one feed item as a compact card in one of two arrangements. When the item has an image,
 * a thumbnail sits on the right and the text is centered vertically beside it, with no
 * description. When it has no image, the description is shown and all text runs full width,
 * stacked from the top. fillViewWithData makes that choice through visibility. onMeasure and
 * onLayout read the thumbnail's visibility to pick matching helper pairs, which have to use the
 * same gaps so the computed height fits the laid out content.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

public class RssSmallItemView extends MaterialCardView {

    private ImageView thumbImageView;
    private TextView subscriberTextView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView timeTextView;


    public RssSmallItemView(Context context) {
        super(context);
    }

    public RssSmallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssSmallItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        subscriberTextView = findViewById(R.id.subscriber_text_view);
        tagTextView = findViewById(R.id.tag_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        timeTextView = findViewById(R.id.time_text_view);
    }

    /**
     * Exactly one of the thumbnail and the description is made visible, and the other is hidden.
     */
    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter){

        // An empty image URL selects the description arrangement. Any other URL selects the
        // thumbnail arrangement, and the image loads after layout so override can read the
        // measured size.
        if(Utils.isEmptyString(rssWebItemViewAdapter.imageUrl)){
            thumbImageView.setVisibility(GONE);
            descriptionTextView.setVisibility(VISIBLE);
        } else {
            thumbImageView.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(GONE);
            //load the image once the thumb view has been measured
            post(() ->
                    Glide.with(getContext().getApplicationContext())
                    .load(rssWebItemViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                        .placeholder(R.drawable.rectangle_placeholder)
                        .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                    .into(thumbImageView));
        }

        if(Utils.isEmptyString(rssWebItemViewAdapter.tag)){
            tagTextView.setVisibility(GONE);
        } else {
            tagTextView.setVisibility(VISIBLE);
            tagTextView.setText(rssWebItemViewAdapter.tag);
        }

        if(rssWebItemViewAdapter.isLockVisible){
            subscriberTextView.setVisibility(VISIBLE);
        }else {
            subscriberTextView.setVisibility(GONE);
        }

        titleTextView.setText(rssWebItemViewAdapter.title);

        // This relies on the visibility chosen above in this same call. In the thumbnail
        // arrangement the description's text is not replaced.
        if(descriptionTextView.getVisibility() == VISIBLE){
            descriptionTextView.setText(Utils.textFromHtml(rssWebItemViewAdapter.description));
        }

        timeTextView.setText(rssWebItemViewAdapter.time);

        setContentDescription(rssWebItemViewAdapter.accessibilityDescription);
    }


    /**
     * The tickers are measured before the branch because both measuring helpers read
     * getMaxTickerHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if(tagTextView.getVisibility() == VISIBLE){
            tagTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if(subscriberTextView.getVisibility() == VISIBLE){
            subscriberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if(thumbImageView.getVisibility() == VISIBLE){
            measureWithThumbImage(width);
        } else {
            measureWithDescription(width);
        }
    }

    /**
     * The thumbnail takes 30% of the width, with its height that width divided by GOLDEN_RATIO.
     * For a 1000px width it is 300px wide, and the title may use at most 1000 - 300 - 70 = 630px.
     */
    private void measureWithThumbImage(int width){
        int thumbWidth = (width * 3)/10;
        int thumbWidthSpec = MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY);
        //golden ratio
        int thumbHeightSpec = MeasureSpec.makeMeasureSpec((int)(thumbWidth/GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY);
        thumbImageView.measure(thumbWidthSpec, thumbHeightSpec);

        int titleWidth = width - thumbImageView.getMeasuredWidth() - (width * 7)/100;
        int titleWidthSpec = MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST);
        int titleHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleTextView.measure(titleWidthSpec, titleHeightSpec);

        // A 0 spec is UNSPECIFIED, so the time view takes its natural size.
        timeTextView.measure(0,0);

        int cardHeight = 0;

        if(isOneTickerVisible()){
            cardHeight += getMaxTickerHeight();
            cardHeight += Utils.convertDpToPx(getContext(), 10);
        }

        cardHeight += titleTextView.getMeasuredHeight();
        cardHeight += timeTextView.getMeasuredHeight();
        cardHeight += Utils.convertDpToPx(getContext(), 10);

        // The card is at least as tall as the thumbnail. The 30dp added next then leaves 15dp
        // above and below the centered thumbnail when the thumbnail is taller than the text.
        if(cardHeight < thumbImageView.getMeasuredHeight()){
            cardHeight = thumbImageView.getMeasuredHeight();
        }

        cardHeight += Utils.convertDpToPx(getContext(), 30);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Title and description wrap within 95% of the width, and their height is not limited.
     */
    private void measureWithDescription(int width){
        int titleWidth = (width * 95)/100;
        int titleWidthSpec = MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST);
        int titleHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleTextView.measure(titleWidthSpec, titleHeightSpec);

        int descriptionWidth = (width * 95)/100;
        int descriptionWidthSpec = MeasureSpec.makeMeasureSpec(descriptionWidth, MeasureSpec.AT_MOST);
        int descriptionHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        descriptionTextView.measure(descriptionWidthSpec, descriptionHeightSpec);

        timeTextView.measure(0,0);

        int cardHeight = 0;

        if(isOneTickerVisible()){
            cardHeight += getMaxTickerHeight();
            cardHeight += Utils.convertDpToPx(getContext(), 10);
        }

        cardHeight += titleTextView.getMeasuredHeight();
        cardHeight += descriptionTextView.getMeasuredHeight();
        cardHeight += timeTextView.getMeasuredHeight();
        // The 40dp covers 10dp at the top, 10dp before the description, 10dp before the time and
        // 10dp left below it. The ticker gap is added on its own above.
        cardHeight += Utils.convertDpToPx(getContext(),40);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
    }

    private boolean isOneTickerVisible(){
        return subscriberTextView.getVisibility() == VISIBLE || tagTextView.getVisibility() == VISIBLE;
    }

    /**
     * Gives the height of the ticker row, which is the taller of the two ticker views' measured
     * heights.
     */
    private int getMaxTickerHeight(){
        return Math.max((subscriberTextView.getMeasuredHeight()), tagTextView.getMeasuredHeight());
    }

    /**
     * Branches on the same thumbnail visibility as onMeasure, so each arrangement is laid out the
     * way it was measured.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        if(thumbImageView.getVisibility() == VISIBLE){
            layoutWithThumbImage(width, height);
        } else {
            layoutWithDescription(width);
        }
    }

    private void layoutWithThumbImage(int width, int height){

        int paddingLeft = (width * 5)/200;

        // The bracketed term is half the gap between the 30% slot and the thumbnail's measured
        // width, which is 0 when the thumbnail got its exact spec; for a 1000px width the
        // thumbnail spans 675 to 975.
        int rightThumb = width - paddingLeft - (((width * 3)/10) - thumbImageView.getMeasuredWidth())/2;
        int leftThumb = rightThumb - thumbImageView.getMeasuredWidth();
        // The thumbnail is centered vertically within the card's height.
        int topThumb = (height - thumbImageView.getMeasuredHeight())/2;
        int bottomThumb = topThumb + thumbImageView.getMeasuredHeight();
        thumbImageView.layout(leftThumb, topThumb, rightThumb, bottomThumb);

        // This sums the text block exactly as measureWithThumbImage does before its minimum and
        // the 30dp, so a gap changed in one place must change in the other.
        int cardHeight = 0;

        if(isOneTickerVisible()){
            cardHeight += getMaxTickerHeight();
            cardHeight += Utils.convertDpToPx(getContext(), 10);
        }

        cardHeight += titleTextView.getMeasuredHeight();
        cardHeight += timeTextView.getMeasuredHeight();
        cardHeight += Utils.convertDpToPx(getContext(), 10);

        // Centers the text block vertically; for a 400px card and a 300px block, top is 50.
        int top = (height - cardHeight)/2;

        if(tagTextView.getVisibility() == VISIBLE){
            int left = paddingLeft;
            int right = left + tagTextView.getMeasuredWidth();
            int bottom = top + tagTextView.getMeasuredHeight();

            tagTextView.layout(left, top, right, bottom);
        }

        if(subscriberTextView.getVisibility() == VISIBLE){
            int left;
            if(tagTextView.getVisibility() == VISIBLE){
                // The subscriber view sits 15dp right of the tag, reading the tag's right edge set
                // just above.
                left = tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                left = paddingLeft;
            }

            int right = left + subscriberTextView.getMeasuredWidth();
            int bottom = top + subscriberTextView.getMeasuredHeight();

            subscriberTextView.layout(left, top, right, bottom);
        }

        int tickersBottom = top + getMaxTickerHeight();
        int topTitle = top;
        if(isOneTickerVisible()){
            topTitle = tickersBottom + Utils.convertDpToPx(getContext(), 10);
        }
        int leftTitle = paddingLeft;
        int rightTitle = leftTitle + titleTextView.getMeasuredWidth();
        int bottomTitle = topTitle + titleTextView.getMeasuredHeight();
        titleTextView.layout(leftTitle, topTitle, rightTitle, bottomTitle);

        // The time row is placed 10dp below the title's bottom.
        int topCalendar = titleTextView.getBottom() + Utils.convertDpToPx(getContext(),10);
        int leftCalendar = paddingLeft;
        int rightCalendar = leftCalendar + timeTextView.getMeasuredWidth();
        int bottomCalendar = topCalendar + timeTextView.getMeasuredHeight();
        timeTextView.layout(leftCalendar, topCalendar, rightCalendar, bottomCalendar);

    }

    /**
     * Stacks the tickers, title, description and time from a 10dp top, with 10dp between rows,
     * matching the 40dp in measureWithDescription.
     */
    private void layoutWithDescription(int width){

        int paddingLeft = (width * 5)/200;

        int topCardView = Utils.convertDpToPx(getContext(), 10);

        if(tagTextView.getVisibility() == VISIBLE){
            int left = paddingLeft;
            int right = left + tagTextView.getMeasuredWidth();
            int bottom = topCardView + tagTextView.getMeasuredHeight();

            tagTextView.layout(left, topCardView, right, bottom);
        }

        if(subscriberTextView.getVisibility() == VISIBLE){
            int left;
            if(tagTextView.getVisibility() == VISIBLE){
                left = tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                left = paddingLeft;
            }

            int right = left + subscriberTextView.getMeasuredWidth();
            int bottom = topCardView + subscriberTextView.getMeasuredHeight();

            subscriberTextView.layout(left, topCardView, right, bottom);
        }

        int tickersBottom = topCardView + getMaxTickerHeight();
        int topTitle = topCardView;
        if(isOneTickerVisible()){
            // With a ticker shown, the title moves to 10dp below the taller ticker; otherwise it
            // takes the ticker row's top.
            topTitle = tickersBottom + Utils.convertDpToPx(getContext(), 10);
        }
        int leftTitle = paddingLeft;
        int rightTitle = leftTitle + titleTextView.getMeasuredWidth();
        int bottomTitle = topTitle + titleTextView.getMeasuredHeight();
        titleTextView.layout(leftTitle, topTitle, rightTitle, bottomTitle);

        int topDescription = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int leftDescription = paddingLeft;
        int rightDescription = leftDescription + descriptionTextView.getMeasuredWidth();
        int bottomDescription = topDescription + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(leftDescription, topDescription, rightDescription, bottomDescription);

        int topCalendar = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(),10);
        int leftCalendar = paddingLeft;
        int rightCalendar = leftCalendar + timeTextView.getMeasuredWidth();
        int bottomCalendar = topCalendar + timeTextView.getMeasuredHeight();
        timeTextView.layout(leftCalendar, topCalendar, rightCalendar, bottomCalendar);
    }
}
