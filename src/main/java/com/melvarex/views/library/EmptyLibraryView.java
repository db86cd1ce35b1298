/*
 * Shows a card for an empty library: a centred title above a cover image, with a column to the
 * cover's right holding a description, an icon and a button. The owner supplies the cover through
 * setCoverUrl, which hands an EmptyLibraryViewAdapter to Glide, and registers an
 * EmptyLibraryViewCallback that a button tap reaches through a weak reference. onMeasure sizes
 * every child from the card's width and height, and onLayout places them from those measured
 * sizes. getSpaceBetweenViews feeds both passes, so the vertical gaps they assume always match.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

public class EmptyLibraryView extends MaterialCardView {

    private TextView titleTextView;

    private TextView descriptionTextView;

    private TextView buttonTextView;

    private ImageView iconImageView;

    private ImageView coverImageView;

    /**
     * Held weakly, so the card never keeps its callback alive. The caller must hold its own strong
     * reference, or taps stop reaching it once the callback is collected.
     */
    private WeakReference<EmptyLibraryViewCallback> emptyLibraryViewCallbackWeakReference;

    public EmptyLibraryView(Context context) {
        super(context);
    }

    public EmptyLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyLibraryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up the children once inflation ends. Every later measure, layout and click depends on
     * these fields being set here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        iconImageView = findViewById(R.id.icon_image_view);
        buttonTextView = findViewById(R.id.button_text_view);
        buttonTextView.setOnClickListener(onClickListener);
        coverImageView = findViewById(R.id.cover_image_view);
        // An empty reference lets the click listener call get() without a null check on the field
        // itself. A callback set before this line runs is overwritten, so
        // setEmptyLibraryViewCallback must come after inflation.
        emptyLibraryViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The load runs inside post(), so the cover's measured width and height are read when the
     * posted task runs, not when this is called. The timestamp goes into the Glide signature,
     * which Glide adds to its cache key, so a new timestamp bypasses the cached image for the same
     * URL.
     */
    protected void setCoverUrl(EmptyLibraryViewAdapter emptyLibraryViewAdapter){
        post(() ->
                Glide.with(getContext().getApplicationContext())
                        .load(emptyLibraryViewAdapter.coverUrl)
                        .listener(new ImageRequestListener(getContext())
                                .withImageView(coverImageView)
                                .withImageSpareUrl(emptyLibraryViewAdapter.coverSpareUrl)
                                .withImageTimestamp(emptyLibraryViewAdapter.coverTimestamp))
                        .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                                .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()).dontAnimate()
                                .signature(new TimestampGlideSignature(emptyLibraryViewAdapter.coverTimestamp)))
                        .into(coverImageView));
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryViewCallback emptyLibraryViewCallback){
        this.emptyLibraryViewCallbackWeakReference = new WeakReference<>(emptyLibraryViewCallback);
    }

    /**
     * Does nothing when no callback was set or the callback has been collected.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (emptyLibraryViewCallbackWeakReference.get() != null){
            emptyLibraryViewCallbackWeakReference.get().onButtonClicked();
        }
    };

    /**
     * Uses the spec sizes whatever their mode. The card's height is derived from its children, so
     * the sizes below must be computed in order: title, icon and button first, then the cover,
     * which needs the title height, then the description, which needs the cover and title widths.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title may take at most 90% of the width, e.g. 900 px of a 1000 px card, and wraps to
        // any height.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(
                        width * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The icon is exactly 45 dp wide. Its height is left free so the drawable's own aspect
        // decides it.
        iconImageView.measure(
                        MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );

        buttonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // With a 1000 px width, iw is 750 and ih is (int)(750 × 0.381966011231047) = 286. The
        // cover is measured 286 px wide.
        int iw = width * 75 / 100;
        int ih = (int) (iw * 0.381966011231047);
        // The cover height is the smaller of two values: what is left of 70% of the height after
        // the title and 30 dp, or ih scaled by GOLDEN_RATIO. For example, a 1200 px height, a 60
        // px title and 30 dp = 90 px give 840 − 60 − 90 = 690.
        int maxImageHeight = (int) Math.min(height * 70 / 100 - titleTextView.getMeasuredHeight() - Utils.convertDpToPx(getContext(), 30), ih * GenericConst.GOLDEN_RATIO);
        coverImageView.measure(
                MeasureSpec.makeMeasureSpec(ih, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxImageHeight, MeasureSpec.EXACTLY));

        // The title is centred, so (width − title width) / 2 is its side margin, and the cover
        // starts at that margin. The description gets what is left to the cover's right, less one
        // margin and 30 dp. For example, 1000 − 286 − 50 − 90 = 574 px at most.
        int descriptionTextViewWidth = (width - coverImageView.getMeasuredWidth() - (width - titleTextView.getMeasuredWidth()) / 2 - Utils.convertDpToPx(getContext(), 30));
        descriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(descriptionTextViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The description, icon and button stack with two gaps between them. This must match the
        // stack onLayout builds.
        int totalContentHeight = descriptionTextView.getMeasuredHeight()
                + iconImageView.getMeasuredHeight()
                + buttonTextView.getMeasuredHeight()
                + 2 * getSpaceBetweenViews();

        // The card is as tall as the taller of the cover and that stack, plus the title and 45 dp.
        // The 45 dp covers the 15 dp title offset from onLayout and the space below.
        int h = Math.max(coverImageView.getMeasuredHeight(), totalContentHeight) + titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 45);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Places the children from their measured sizes only. The cover and the right-hand column are
     * each centred vertically in the space below the title.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        int spaceBetweenViews = getSpaceBetweenViews();

        int titleTextViewLeft = (width - titleTextView.getMeasuredWidth()) / 2;

        // Matches part of the 45 dp extra height that onMeasure adds.
        int titleTextViewTop = Utils.convertDpToPx(getContext(), 15);

        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();

        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();

        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        // Aligns the cover with the title's left edge. onMeasure's description width relies on
        // this.
        int coverImageViewLeft = titleTextView.getLeft();

        // Centres the cover in the band between the title's bottom and the card's bottom.
        int coverImageViewTop = titleTextView.getBottom() + (height - titleTextView.getBottom() - coverImageView.getMeasuredHeight()) / 2;

        int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();

        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

        int descriptionContentHeight = descriptionTextView.getMeasuredHeight()
                + iconImageView.getMeasuredHeight()
                + buttonTextView.getMeasuredHeight()
                + 2 * spaceBetweenViews;

        // Centres the description in the space right of the cover. For example, a cover ending at
        // 336 and a 574 px description in a 1000 px card give 336 + (1000 − 336 − 574) / 2 = 381.
        int descriptionTextViewLeft =  coverImageView.getRight() + (width - coverImageView.getRight() - descriptionTextView.getMeasuredWidth()) / 2;

        // The whole description, icon and button stack is centred below the title, not the
        // description alone.
        int descriptionTextViewTop = titleTextView.getBottom() + (height - titleTextView.getBottom() - descriptionContentHeight) / 2;

        int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();

        int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(descriptionTextViewLeft, descriptionTextViewTop, descriptionTextViewRight, descriptionTextViewBottom);

        // The icon and the button are each centred on the description's width, so all three share
        // one column axis.
        int iconImageViewLeft = descriptionTextView.getLeft() + (descriptionTextView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;

        int iconImageViewTop = descriptionTextView.getBottom() + spaceBetweenViews;

        int iconImageViewRight = iconImageViewLeft + iconImageView.getMeasuredWidth();

        int iconImageViewBottom = iconImageViewTop + iconImageView.getMeasuredHeight();

        iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewRight, iconImageViewBottom);

        int buttonTextViewLeft = descriptionTextView.getLeft() + (descriptionTextView.getMeasuredWidth() - buttonTextView.getMeasuredWidth()) / 2;

        int buttonTextViewTop = iconImageView.getBottom() + spaceBetweenViews;

        int buttonTextViewRight = buttonTextViewLeft + buttonTextView.getMeasuredWidth();

        int buttonTextViewBottom = buttonTextViewTop + buttonTextView.getMeasuredHeight();

        buttonTextView.layout(buttonTextViewLeft, buttonTextViewTop, buttonTextViewRight, buttonTextViewBottom);
    }

    /**
     * The gap is 8 dp, or 20 dp when the deviceIsATablet resource is true. It is used in both
     * measure and layout, so both passes agree on the stack height.
     */
    private int getSpaceBetweenViews(){
        // Padding between views
        int spaceBetweenViews = Utils.convertDpToPx(getContext(), 8);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            spaceBetweenViews = Utils.convertDpToPx(getContext(), 20);
        }
        return spaceBetweenViews;
    }

    /**
     * Lets the owner react to the card's button. It is only reached through EmptyLibraryView's
     * weak reference.
     */
    public interface EmptyLibraryViewCallback {

        void onButtonClicked();
    }

    /**
     * Carries the cover request data from LibraryView.setEmptyLibraryCoverUrl to setCoverUrl.
     */
    public static class EmptyLibraryViewAdapter {

        public String coverUrl;
        /**
         * Passed on to ImageRequestListener together with the cover image view.
         */
        public String coverSpareUrl;
        /**
         * Used twice in the request: once for the listener and once as the Glide signature.
         */
        public long coverTimestamp;
    }
}
