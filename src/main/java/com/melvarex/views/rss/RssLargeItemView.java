/*
 * Renders one feed item as a large card: a full-width thumbnail on top, then a row with a tag and
 * a subscriber marker, then title, author, author description and description, with the time and
 * comments on the last row. fillViewWithData is called after inflation and sets each optional
 * view's visibility, and everything after it depends on that. onMeasure and onLayout skip hidden
 * views, compute their own sizes and positions, and do not call the base card's measuring. The
 * card's height in onMeasure must equal the sum of the gaps that onLayout inserts, so a spacing
 * change has to be made in both methods.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.TouchDelegate;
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

public class RssLargeItemView extends MaterialCardView {

    private ImageView thumbImageView;
    private TextView subscriberTextView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView authorTextView;
    private TextView authorDescriptionTextView;
    private TextView descriptionTextView;
    private TextView timeTextView;
    private TextView commentsTextView;

    public RssLargeItemView(Context context) {
        super(context);
    }

    public RssLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssLargeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById(R.id.thumb_image_view);
        subscriberTextView = findViewById(R.id.subscriber_text_view);
        tagTextView = findViewById(R.id.tag_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        authorTextView = findViewById(R.id.author_text_view);
        authorDescriptionTextView = findViewById(R.id.author_description_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        timeTextView = findViewById(R.id.time_text_view);
        commentsTextView = findViewById(R.id.comments_text_view);

        //prevent drag to page next when touch over a comment button
        commentsTextView.setOnTouchListener(onTouchListener);

        // Devices flagged by the deviceIsATablet boolean resource get a flat card with no
        // elevation.
        if(getResources().getBoolean(R.bool.deviceIsATablet)){
            setCardElevation(0);
        }
    }

    /**
     * Needs the child fields found in onFinishInflate. Each call sets the visibility of every
     * optional view again, so a reused card shows nothing left over from the item it showed
     * before.
     */
    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter){
        // A hidden thumbnail is skipped by onMeasure, and onLayout then starts the text 15dp from
        // the top.
        if(Utils.isEmptyString(rssWebItemViewAdapter.imageUrl)){
            thumbImageView.setVisibility(View.GONE);
        } else {
            // The load is posted so it runs after the pending layout pass. By then the measured
            // size passed to override is known, and Glide decodes the image at the displayed size.
            // Glide.with on the application context ties the request to the application's
            // lifecycle, not the screen's.
            thumbImageView.setVisibility(View.VISIBLE);
            //load the image once the thumb view has been measured
            post(() -> Glide.with(getContext().getApplicationContext())
                    .load(rssWebItemViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.rectangle_placeholder)
                            .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                    .into(thumbImageView));
        }

        bindDataToTextView(rssWebItemViewAdapter.tag, tagTextView);

        if(rssWebItemViewAdapter.isLockVisible){
            subscriberTextView.setVisibility(View.VISIBLE);
        }else {
            subscriberTextView.setVisibility(View.GONE);
        }

        titleTextView.setText(rssWebItemViewAdapter.title);

        // The description is HTML and is converted to styled text before display; the other fields
        // are set as plain strings.
        descriptionTextView.setText(Utils.textFromHtml(rssWebItemViewAdapter.description));

        timeTextView.setText(rssWebItemViewAdapter.time);

        bindDataToTextView(rssWebItemViewAdapter.author, authorTextView);

        bindDataToTextView(rssWebItemViewAdapter.authorDescription, authorDescriptionTextView);

        // Clearing the touch delegate matters on reuse: without it, a card that once had comments
        // would still forward touches from the enlarged area to the now hidden view.
        if(Utils.isEmptyString(rssWebItemViewAdapter.comments)){
            commentsTextView.setVisibility(View.GONE);
            setTouchDelegate(null);
        }else {
            commentsTextView.setVisibility(View.VISIBLE);
            //enlarge the touch area of the comments button
            post(()->{
                // This runs after layout, so the hit rect holds the real bounds in this card's
                // coordinates, which is what a TouchDelegate set on this card expects.
                Rect commentsHitRect = new Rect();
                commentsTextView.getHitRect(commentsHitRect);
                // Each side grows by 10dp; for example, at 2px per dp a 60x30px label gets a
                // 100x70px touch area.
                commentsHitRect.top -= Utils.convertDpToPx(getContext(),10);
                commentsHitRect.left -= Utils.convertDpToPx(getContext(),10);
                commentsHitRect.bottom += Utils.convertDpToPx(getContext(),10);
                commentsHitRect.right += Utils.convertDpToPx(getContext(),10);
                setTouchDelegate(new TouchDelegate(commentsHitRect,commentsTextView));
            });

            // Clickable comments get an underline over their whole text; the wording is the same
            // either way.
            if(rssWebItemViewAdapter.areCommentsClickable){
                SpannableString spannableString = new SpannableString(rssWebItemViewAdapter.comments);
                spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
                commentsTextView.setText(spannableString);
            } else {
                commentsTextView.setText(rssWebItemViewAdapter.comments);
            }
        }

        setContentDescription(rssWebItemViewAdapter.accessibilityDescription);
    }

    /**
     * Null or empty data hides the view so measure and layout leave no gap for it; otherwise it is
     * shown with the text.
     */
    private void bindDataToTextView(String data, TextView textView){
        if(Utils.isEmptyString(data)){
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(data);
        }
    }

    /**
     * The index is stored under the view_tag_key tag, so one listener shared by several cards can
     * tell from the clicked view which item it belongs to.
     */
    public void setUpCommentsButton(int webItemIndex, View.OnClickListener commentsClickListener){
        commentsTextView.setTag(R.string.view_tag_key, webItemIndex);
        commentsTextView.setOnClickListener(commentsClickListener);
    }

    /**
     * Children are measured first and their measured heights are then summed. Only the children
     * named here are measured. The width is taken from the spec whatever its mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Compute the size of the width dynamically
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The thumbnail takes 95% of the width, and its height is that width divided by
        // GOLDEN_RATIO, cut to an int; for a 1000px width the thumbnail is 950px wide.
        if(thumbImageView.getVisibility() == View.VISIBLE){
            int thumbWidth = (width * 95)/100;
            int thumbWidthSpec = MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY);
            //golden ratio
            int thumbHeightSpec = MeasureSpec.makeMeasureSpec((int)(thumbWidth/GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY);
            thumbImageView.measure(thumbWidthSpec, thumbHeightSpec);
        }

        measureTextViewIfVisible(tagTextView);
        measureTextViewIfVisible(subscriberTextView);

        // The text column uses the same 95% as the thumbnail. AT_MOST lets a short title keep its
        // own width, and the unspecified height lets it wrap onto as many lines as needed.
        int textWidth = (width * 95)/100;
        int textWidthSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
        int textHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleTextView.measure(textWidthSpec, textHeightSpec);

        measureTextViewIfVisible(authorTextView);
        measureTextViewIfVisible(authorDescriptionTextView);

        // The description is measured even when hidden, but its height counts below only when it
        // is visible.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // A spec of 0 means UNSPECIFIED with size 0, so the time view takes its natural size.
        timeTextView.measure(0,0);

        // Comments are measured but not added to the height, because onLayout puts them on the
        // time row.
        measureTextViewIfVisible(commentsTextView);


        int tickersHeight = Math.max(subscriberTextView.getMeasuredHeight(), tagTextView.getMeasuredHeight());

        int authorHeight = 0;
        if(authorTextView.getVisibility() == View.VISIBLE){
            authorHeight += authorTextView.getMeasuredHeight();
            authorHeight += Utils.convertDpToPx(getContext(), 10);
        }

        int authorDescHeight = 0;
        // The author description counts only when the author is visible too, as onLayout places it
        // only inside the author branch.
        if(authorTextView.getVisibility() == View.VISIBLE && authorDescriptionTextView.getVisibility() == View.VISIBLE){
            authorDescHeight += authorDescriptionTextView.getMeasuredHeight();
            authorDescHeight += Utils.convertDpToPx(getContext(), 5);
        }

        int descriptionHeight = 0;
        if(descriptionTextView.getVisibility() == View.VISIBLE){
            descriptionHeight += descriptionTextView.getMeasuredHeight();
            descriptionHeight += Utils.convertDpToPx(getContext(), 10);
        }

        // Each block adds its height plus the gap onLayout puts before the next block: 15dp after
        // the thumbnail, 15dp after the tickers, 10dp before author and description, and 5dp
        // before the author description.
        int cardHeight = 0;
        if(thumbImageView.getVisibility() == View.VISIBLE){
            cardHeight += thumbImageView.getMeasuredHeight();
            cardHeight += Utils.convertDpToPx(getContext(), 15);
        }

        if(isOneTickerVisible()){
            cardHeight += tickersHeight;
            cardHeight += Utils.convertDpToPx(getContext(), 15);
        }

        cardHeight += titleTextView.getMeasuredHeight();
        cardHeight += authorHeight;
        cardHeight += authorDescHeight;
        cardHeight += descriptionHeight;
        cardHeight += timeTextView.getMeasuredHeight();
        // The fixed 45dp covers the 15dp gap above the first row, the 15dp gap above the time row
        // and the space left below it.
        cardHeight += Utils.convertDpToPx(getContext(), 45);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Unspecified width and height give the natural size with no wrapping. A view that is not
     * visible is not measured again and keeps its earlier measured size.
     */
    private void measureTextViewIfVisible(TextView textView){
        if(textView.getVisibility() == View.VISIBLE){
            int textViewWidthHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            textView.measure(textViewWidthHeightSpec, textViewWidthHeightSpec);
        }
    }

    private boolean isOneTickerVisible(){
        return subscriberTextView.getVisibility() == View.VISIBLE || tagTextView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Children are placed from top to bottom, using the sizes from onMeasure. Later views read the
     * getBottom, getRight or getTop of views already placed, so the order of the steps matters.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        if(thumbImageView.getVisibility() == View.VISIBLE){
            // This centers the thumbnail across the card; for a 1000px width and a 950px
            // thumbnail, left is 25.
            int thumbLeft = (width - thumbImageView.getMeasuredWidth())/2;
            int thumbTop = Utils.convertDpToPx(getContext(), 15);
            int thumbRight = thumbLeft + thumbImageView.getMeasuredWidth();
            int thumbBottom = thumbTop + thumbImageView.getMeasuredHeight();
            thumbImageView.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);
        }

        // This is 2.5% of the width, half of the 5% left over by the 95% column, so the text sits
        // centered; for a 1000px width it is 25px, and the column ends at 975.
        int textPaddingLeft = (width * 5)/200;

        // A hidden thumbnail keeps the bounds of a reused card's earlier bind, so it counts as 0.
        int top = (thumbImageView.getVisibility() == View.VISIBLE ? thumbImageView.getBottom() : 0) + Utils.convertDpToPx(getContext(), 15);

        if(tagTextView.getVisibility() == View.VISIBLE){
            int left = textPaddingLeft;
            int right = left + tagTextView.getMeasuredWidth();
            int bottom = top + tagTextView.getMeasuredHeight();
            tagTextView.layout(left, top, right, bottom);
        }

        if(subscriberTextView.getVisibility() == View.VISIBLE){
            int left;
            if(tagTextView.getVisibility() == View.VISIBLE){
                // Reads the tag's right edge set just above, so the tag must be laid out before
                // the subscriber view.
                left = tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                left = textPaddingLeft;
            }

            int right = left + subscriberTextView.getMeasuredWidth();
            int bottom = top + subscriberTextView.getMeasuredHeight();
            subscriberTextView.layout(left, top, right, bottom);
        }

        int tickersBottom = top + Math.max(subscriberTextView.getMeasuredHeight(), tagTextView.getMeasuredHeight());
        int topTitle = top;
        // With no ticker shown, the title takes the tickers' top position and no 15dp gap is
        // added.
        if(isOneTickerVisible()){
            topTitle = tickersBottom + Utils.convertDpToPx(getContext(), 15);
        }

        int leftTitle = textPaddingLeft;
        int rightTitle = leftTitle + titleTextView.getMeasuredWidth();
        int bottomTitle = topTitle + titleTextView.getMeasuredHeight();
        titleTextView.layout(leftTitle, topTitle, rightTitle, bottomTitle);

        int bottomAuthor = 0;
        int bottomAuthorDesc = 0;
        if(authorTextView.getVisibility() == View.VISIBLE){
            int leftAuthor = textPaddingLeft;
            int topAuthor = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            int rightAuthor = leftAuthor + authorTextView.getMeasuredWidth();
            bottomAuthor = topAuthor + authorTextView.getMeasuredHeight();

            authorTextView.layout(leftAuthor, topAuthor, rightAuthor, bottomAuthor);

            if(authorDescriptionTextView.getVisibility() == View.VISIBLE){
                int leftAuthorDesc = textPaddingLeft;
                int topAuthorDesc = authorTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
                int rightAuthorDesc = leftAuthorDesc + authorDescriptionTextView.getMeasuredWidth();
                bottomAuthorDesc = topAuthorDesc + authorDescriptionTextView.getMeasuredHeight();
                authorDescriptionTextView.layout(leftAuthorDesc, topAuthorDesc, rightAuthorDesc, bottomAuthorDesc);
            }
        }

        // When the author is hidden, both author bottoms stay 0, so the title's bottom decides
        // where the description starts.
        int topDescription = Math.max(Math.max(bottomAuthor, bottomAuthorDesc), titleTextView.getBottom());
        topDescription += Utils.convertDpToPx(getContext(), 10);
        int leftDescription = textPaddingLeft;
        int rightDescription = leftDescription + descriptionTextView.getMeasuredWidth();
        int bottomDescription = topDescription + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(leftDescription, topDescription, rightDescription, bottomDescription);

        int topCalendar = descriptionTextView.getBottom();
        int leftCalendar = textPaddingLeft;
        int rightCalendar = leftCalendar + timeTextView.getMeasuredWidth();
        int bottomCalendar = topCalendar + timeTextView.getMeasuredHeight();
        // The time row is placed 15dp below the description's bottom.
        timeTextView.layout(leftCalendar, topCalendar + Utils.convertDpToPx(getContext(),15), rightCalendar, bottomCalendar + Utils.convertDpToPx(getContext(),15));

        // Comments align right to width minus the padding and share the time row's top; for a
        // 1000px width the right edge is 975.
        int topComment = timeTextView.getTop();
        int rigthComment = width - textPaddingLeft;
        int leftComment = rigthComment - commentsTextView.getMeasuredWidth();
        int bottomComment = topComment + commentsTextView.getMeasuredHeight();
        commentsTextView.layout(leftComment, topComment, rigthComment, bottomComment);


    }

    /**
     * The request reaches the parent and the ancestors above it. Returning false lets the TextView
     * still handle the touch, so its click listener fires.
     */
    private final View.OnTouchListener onTouchListener = (v, event) -> {
        //prevent dragging the view pager to page next when clicking on a comments button
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    };
}
