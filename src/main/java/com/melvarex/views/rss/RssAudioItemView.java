/*
 * Displays one audio entry of a feed as a card: a title across the top, a square thumbnail with an
 * optional lock badge, a subtitle and time beside it, and on the right a play or pause button with
 * an icon and a duration stacked beneath it. onFinishInflate binds the children, fillViewWithData
 * copies an RssAudioItemViewAdapter into them and starts the thumbnail load, and onMeasure and
 * onLayout size and place every child by hand instead of calling the card's own measure and
 * layout. A tap on the button becomes a play or pause call on a weakly held callback, chosen by
 * the bound adapter's isPlaying flag.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

public class RssAudioItemView extends MaterialCardView {

    private TextView titleTextView;
    private TextView subTitleTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private ImageView playImageView;
    private ImageView podcastImageView;
    private TextView durationTextView;
    private TextView timeTextView;
    /**
     * Last adapter passed to fillViewWithData; the click listener reads its isPlaying flag to
     * choose between play and pause.
     */
    private RssAudioItemViewAdapter rssAudioItemViewAdapter;

    /**
     * Held weakly so this view does not keep the callback alive; once it has been collected, or
     * before one is set, button taps do nothing.
     */
    private WeakReference<RssAudioItemViewCallback> rssAudioItemViewCallbackWeakReference;

    public RssAudioItemView(Context context) {
        super(context);
    }

    public RssAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssAudioItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        subTitleTextView = findViewById(R.id.subtitle_text_view);
        thumbImageView = findViewById(R.id.thumb_image_view);
        lockerImageView = findViewById(R.id.locker_image_view);
        playImageView = findViewById(R.id.play_image_view);
        playImageView.setOnClickListener(onClickListener);
        podcastImageView = findViewById(R.id.podcast_image_view);
        durationTextView = findViewById(R.id.duration_text_view);
        timeTextView = findViewById(R.id.time_text_view);

        // Starts as an empty reference rather than null, so the click listener's get() simply
        // returns null if the button is tapped before fillViewWithData.
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(RssAudioItemViewAdapter rssAudioItemViewAdapter) {
        this.rssAudioItemViewAdapter = rssAudioItemViewAdapter;

        titleTextView.setText(rssAudioItemViewAdapter.title);
        subTitleTextView.setText(rssAudioItemViewAdapter.subTitle);

        // Posting defers the image request to a later turn of the message loop, so the override
        // size read inside the runnable comes from the thumbnail's measured square rather than the
        // zeros of a view not yet measured. Glide gets the application context, so the request
        // follows the application's lifecycle rather than an activity's.
        this.post(() -> {
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.square_placeholder).override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight());

            Glide.with(getContext().getApplicationContext())
                    .load(rssAudioItemViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(requestOptions)
                    .into(thumbImageView);
        });

        // A GONE badge is skipped by both onMeasure and onLayout, so it takes no space at all.
        if (rssAudioItemViewAdapter.isLockVisible) {
            lockerImageView.setVisibility(VISIBLE);
        } else {
            lockerImageView.setVisibility(GONE);
        }

        // The icon shows the same state the click listener uses: a playing item shows pause and a
        // tap on it asks to pause.
        if (rssAudioItemViewAdapter.isPlaying) {
            playImageView.setImageResource(R.drawable.ic_rss_media_pause);
        } else {
            playImageView.setImageResource(R.drawable.ic_rss_media_play);
        }
        durationTextView.setText(rssAudioItemViewAdapter.duration);
        timeTextView.setText(rssAudioItemViewAdapter.time);

        // Replaced on every fill, so taps always go to the callback of the most recently bound
        // adapter.
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(rssAudioItemViewAdapter.rssAudioItemViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used; the height spec is ignored and the card
        // computes its own height below.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The title may take up to 90% of the width and as many lines as it needs; on a 1000px
        // card that is at most 900px.
        titleTextView.measure(MeasureSpec.makeMeasureSpec((originalWidth * 9) / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The thumbnail is a square of 30% of the width, 300 by 300 px on a 1000px card.
        thumbImageView.measure(MeasureSpec.makeMeasureSpec((originalWidth * 3) / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((originalWidth * 3) / 10, MeasureSpec.EXACTLY));

        if (lockerImageView.getVisibility() == VISIBLE) {
            lockerImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.AT_MOST));
        }

        // The play button must be measured before the subtitle, because the subtitle width below
        // reads its measured width.
        playImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.AT_MOST));
        podcastImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 25), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST));
        durationTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The subtitle gets what is left beside the thumbnail and button after 40dp of gaps; at
        // density 2 on a 1000px card that is 1000 - (300 + 90 + 80) = 530px at most. The 40dp
        // covers the 10dp gaps onLayout leaves at the left edge, after the thumbnail and at the
        // right edge, plus 10dp before the button.
        int subTitleTextViewWidth = originalWidth - (thumbImageView.getMeasuredWidth() + playImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 40));
        subTitleTextView.measure(MeasureSpec.makeMeasureSpec(subTitleTextViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Height is title plus thumbnail plus 40dp: onLayout puts 10dp above the title and 15dp
        // between title and thumbnail, leaving 15dp below the thumbnail. The subtitle, time and
        // the column under the play button do not add to it.
        int cardViewHeight = titleTextView.getMeasuredHeight() + thumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardViewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Children are placed in an order where each getBottom, getRight, getLeft or getTop read
        // refers to a child already laid out in this pass; moving a block earlier would make it
        // use the previous pass's position.
        int titleTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewTop = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        int thumbImageViewLeft = Utils.convertDpToPx(getContext(), 10);
        int thumbImageViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int thumbImageViewRight = thumbImageViewLeft + thumbImageView.getMeasuredWidth();
        int thumbImageViewBottom = thumbImageViewTop + thumbImageView.getMeasuredHeight();
        thumbImageView.layout(thumbImageViewLeft, thumbImageViewTop, thumbImageViewRight, thumbImageViewBottom);

        // The badge sits flush in the thumbnail's bottom-right corner, overlapping the image.
        if (lockerImageView.getVisibility() == VISIBLE) {
            int lockerImageViewRight = thumbImageView.getRight();
            int lockerImageViewLeft = lockerImageViewRight - lockerImageView.getMeasuredWidth();
            int lockerImageViewBottom = thumbImageView.getBottom();
            int lockerImageViewTop = lockerImageViewBottom - lockerImageView.getMeasuredHeight();
            lockerImageView.layout(lockerImageViewLeft, lockerImageViewTop, lockerImageViewRight, lockerImageViewBottom);
        }

        int subTitleTextViewLeft = thumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The subtitle's top lines up with the thumbnail's top, 10dp to its right.
        int subTitleTextViewTop = thumbImageView.getTop();
        int subTitleTextViewRight = subTitleTextViewLeft + subTitleTextView.getMeasuredWidth();
        int subTitleTextViewBottom = subTitleTextViewTop + subTitleTextView.getMeasuredHeight();
        subTitleTextView.layout(subTitleTextViewLeft, subTitleTextViewTop, subTitleTextViewRight, subTitleTextViewBottom);

        int playImageViewRight = width - Utils.convertDpToPx(getContext(), 10);
        int playImageViewLeft = playImageViewRight - playImageView.getMeasuredWidth();
        // The button is centred vertically in the whole card, not in the thumbnail row.
        int playImageViewTop = (height - playImageView.getMeasuredHeight()) / 2;
        int playImageViewBottom = playImageViewTop + playImageView.getMeasuredHeight();
        playImageView.layout(playImageViewLeft, playImageViewTop, playImageViewRight, playImageViewBottom);

        // Centred under the button: with a 90px button and a 50px icon the offset is (90 - 50) / 2
        // = 20px.
        int podcastImageViewLeft = playImageView.getLeft() + (playImageView.getMeasuredWidth() - podcastImageView.getMeasuredWidth()) / 2;
        int podcastImageViewTop = playImageView.getBottom();
        int podcastImageViewRight = podcastImageViewLeft + podcastImageView.getMeasuredWidth();
        int podcastImageViewBottom = podcastImageViewTop + podcastImageView.getMeasuredHeight();
        podcastImageView.layout(podcastImageViewLeft, podcastImageViewTop, podcastImageViewRight, podcastImageViewBottom);

        // Centred the same way; a label wider than the button gets a negative offset and spreads
        // past it on both sides.
        int durationTextViewLeft = playImageView.getLeft() + (playImageView.getMeasuredWidth() - durationTextView.getMeasuredWidth()) / 2;
        int durationTextViewTop = podcastImageView.getBottom();
        int durationTextViewRight = durationTextViewLeft + durationTextView.getMeasuredWidth();
        int durationTextViewBottom = durationTextViewTop + durationTextView.getMeasuredHeight();
        durationTextView.layout(durationTextViewLeft, durationTextViewTop, durationTextViewRight, durationTextViewBottom);

        int timeTextViewLeft = subTitleTextView.getLeft();
        // The time sits 10dp below the subtitle and shares its left edge.
        int timeTextViewTop = subTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int timeTextViewRight = timeTextViewLeft + timeTextView.getMeasuredWidth();
        int timeTextViewBottom = timeTextViewTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);
    }

    private final View.OnClickListener onClickListener = (v) -> {
        // No callback set, or it has been collected: the tap is dropped.
        if (rssAudioItemViewCallbackWeakReference.get() == null) {
            return;
        }

        if (rssAudioItemViewAdapter.isPlaying) {
            // The item index comes from this card's tag under view_tag_key; its string form must
            // parse as an int, or parseInt throws.
            rssAudioItemViewCallbackWeakReference.get().onPauseButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
        } else {
            rssAudioItemViewCallbackWeakReference.get().onPlayButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
        }
    };

    /**
     * Data for one audio card, adding subtitle, playing state, duration text and the callback to
     * the shared feed fields; fillViewWithData hands the callback to the view, which keeps it only
     * weakly.
     */
    public static class RssAudioItemViewAdapter extends RssFeedItemViewAdapter {

        public String subTitle;
        public boolean isPlaying;
        public String duration;

        public RssAudioItemViewCallback rssAudioItemViewCallback;
    }

    /**
     * Receives the tagged item index when the card's button is tapped; which method is called
     * depends on the isPlaying value bound last.
     */
    public interface RssAudioItemViewCallback {
        void onPlayButtonClicked(int index);

        void onPauseButtonClicked(int index);
    }
}
