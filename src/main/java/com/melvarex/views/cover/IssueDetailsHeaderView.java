/*
 * Lays out an issue's detail header: a large cover with an overlay layer, a blurred or animated
 * background, the title, the date, an optional enrichment line, a row of icon buttons and a stack
 * of full-width action buttons. onFinishInflate wires every clickable child to one shared
 * listener, which forwards taps to a HeaderViewCallback held only weakly. Data arrives as a
 * HeaderViewAdapter through bindAdapterToView, which posts the work so the cover's measured width
 * is available to size the Glide request. onMeasure sums each child's height plus its gap, and
 * onLayout stacks the children with the same gaps, so the two methods must change together.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AnimatedBackgroundView;

import java.lang.ref.WeakReference;

public class IssueDetailsHeaderView extends ViewGroup
{
    /**
     * Weak, so this view never keeps the callback alive; a caller that drops its own reference
     * silently stops receiving taps.
     */
    private WeakReference<HeaderViewCallback> headerViewCallbackWeakReference;

    private AnimatedBackgroundView animatedBackgroundView;
    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TextView issueTitleTextView;
    private TextView issueDateTextView;
    private TextView enrichedTextView;
    private View extractButton;
    private View tableOfContentsButton;
    private View shareButton;
    private TextView mainActionTextView;
    private TextView subscribeTextView;
    private TextView signInTextView;

    public IssueDetailsHeaderView(Context context)
    {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Each findViewById result is used without a null check, so the inflated XML must contain
        // every one of these ids.
        animatedBackgroundView = findViewById(R.id.animated_background_view);

        coverImageView = findViewById(R.id.cover_image_view);
        coverImageView.setOnClickListener(onClickListener);

        coverLayerView = findViewById(R.id.cover_layer_view);
        // The layer is laid over the cover at the cover's exact size in onMeasure and onLayout,
        // and set to the large variant to match.
        coverLayerView.setCoverSize(CoverSize.LARGE);

        issueTitleTextView = findViewById(R.id.issue_title_text_view);
        issueDateTextView = findViewById(R.id.issue_date_text_view);
        enrichedTextView = findViewById(R.id.enriched_text_view);

        extractButton = findViewById(R.id.extract_button);
        extractButton.setOnClickListener(onClickListener);

        tableOfContentsButton = findViewById(R.id.contents_button);
        tableOfContentsButton.setOnClickListener(onClickListener);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(onClickListener);

        mainActionTextView = findViewById(R.id.main_action_button);
        mainActionTextView.setOnClickListener(onClickListener);

        subscribeTextView = findViewById(R.id.subscribe_button);
        subscribeTextView.setOnClickListener(onClickListener);

        signInTextView = findViewById(R.id.sign_in_button);
        signInTextView.setOnClickListener(onClickListener);

        // Starts as an empty reference rather than null, so onClickListener can call get() before
        // any callback is set and simply ignore the tap.
        headerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Shared by all seven clickable children; it picks the callback method by the id of the view
     * that was tapped, and ids not listed here are ignored.
     */
    private final OnClickListener onClickListener = view ->
    {
        // With no callback, or one already collected, every tap is dropped.
        if (headerViewCallbackWeakReference.get() == null) return;
        if (view.getId() == R.id.cover_image_view)
        {
            headerViewCallbackWeakReference.get().onCoverPressed();
        }
        else if (view.getId() == R.id.extract_button)
        {
            headerViewCallbackWeakReference.get().onExtractButtonPressed();
        }
        else if (view.getId() == R.id.contents_button)
        {
            headerViewCallbackWeakReference.get().onTableOfContentsButtonPressed();
        }
        else if (view.getId() == R.id.share_button)
        {
            headerViewCallbackWeakReference.get().onShareButtonPressed();
        }
        else if (view.getId() == R.id.main_action_button)
        {
            headerViewCallbackWeakReference.get().onMainActionButtonPressed();
        }
        else if (view.getId() == R.id.subscribe_button)
        {
            headerViewCallbackWeakReference.get().onSubscribeButtonPressed();
        }
        else if (view.getId() == R.id.sign_in_button)
        {
            headerViewCallbackWeakReference.get().onSignInButtonPressed();
        }
    };

    /**
     * Interface
     */
    public interface HeaderViewCallback
    {
        void onCoverPressed();

        void onExtractButtonPressed();

        void onTableOfContentsButtonPressed();

        void onShareButtonPressed();

        void onMainActionButtonPressed();

        void onSubscribeButtonPressed();

        void onSignInButtonPressed();
    }

    public CoverLayerView getCoverLayerView()
    {
        return coverLayerView;
    }

    /**
     * Replaces the previous reference outright; passing null turns all click forwarding off.
     */
    public void setHeaderViewCallback(HeaderViewCallback headerViewCallback)
    {
        this.headerViewCallbackWeakReference = new WeakReference<>(headerViewCallback);
    }

    /**
     * Sets only the label; visibility is controlled by bindAdapterToView, so text set here stays
     * hidden until a bind with a non-empty mainAction shows the button.
     */
    public void setMainActionText(String text)
    {
        mainActionTextView.setText(text);
    }

    /**
     * View adapter
     */
    public static class HeaderViewAdapter
    {
        public String date;
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String placeHolderUrl;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public String title;
        public boolean enrichmentAvailable;
        public boolean reflowAvailable;
        public boolean extractAvailable;
        public boolean tableOfContentsAvailable;
        public boolean subscriptionAvailable;
        public boolean signInAvailable;
        public String mainAction;
        public String accessibilityDescription;
    }

    /**
     * Defers the bind to the view's message queue instead of running it now; the internal method
     * reads the cover's measured width, which is 0 until the view has been measured.
     */
    public void bindAdapterToView(final HeaderViewAdapter headerViewAdapter)
    {
        post(() -> bindAdapterToViewInternal(headerViewAdapter));
    }

    /**
     * Starts the cover and background image loads, fills the texts and switches optional parts on
     * from the adapter flags.
     */
    private void bindAdapterToViewInternal(final HeaderViewAdapter headerViewAdapter)
    {
        // Run by both the main load and the thumbnail load on success, so the cover gets a
        // rectangular outline (and its shadow) only once some image is shown.
        final Runnable onResourceReadyListener = () -> coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);

        int targetWidth = coverImageView.getMeasuredWidth();
        // The request is sized to a fixed cover aspect: a 400 px wide cover asks for 400 × 660 px.
        int targetHeight = (int)(1.65 * targetWidth);

        // The main load uses coverUrl with coverSpareUrl handed to the listener, the placeholder
        // drawable until something arrives, and a signature built from coverTimestamp so a new
        // timestamp gives a new cache key. The thumbnail loads placeHolderUrl at the same size and
        // is shown while the main image is pending.
        Glide
                .with(getContext().getApplicationContext())
                .load(headerViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(coverImageView).withImageSpareUrl(headerViewAdapter.coverSpareUrl).withImageTimestamp(headerViewAdapter.coverTimestamp).withOnSuccessAction(onResourceReadyListener))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(targetWidth, targetHeight).signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp)))
                .thumbnail(Glide.with(getContext().getApplicationContext()).load(headerViewAdapter.placeHolderUrl).listener(new ImageRequestListener(getContext()).withOnSuccessAction(onResourceReadyListener)).apply(new RequestOptions().override(targetWidth, targetHeight).signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp))))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);

        // Without a layer adapter the overlay keeps whatever it showed before.
        if (headerViewAdapter.coverLayerViewAdapter != null) coverLayerView.fillViewWithData(headerViewAdapter.coverLayerViewAdapter);

        // The background reuses the cover URL and timestamp, so it shows the same image as the
        // cover.
        animatedBackgroundView.displayBackgroundImageWithUrl(headerViewAdapter.coverUrl, headerViewAdapter.coverTimestamp, false);

        issueTitleTextView.setText(headerViewAdapter.title);
        issueDateTextView.setText(headerViewAdapter.date);
        String enrichmentPatternText;
        // Both flags give the formatted pattern with both strings, one flag gives its own string
        // alone, and neither gives an empty string, which leaves the enrichment line untouched.
        if (headerViewAdapter.enrichmentAvailable && headerViewAdapter.reflowAvailable)
        {
            enrichmentPatternText = getContext().getString(R.string.enrichment_pattern, getContext().getString(R.string.enriched_edition), getContext().getString(R.string.reflow_available));
        }
        else if (headerViewAdapter.enrichmentAvailable)
        {
            enrichmentPatternText = getContext().getString(R.string.enriched_edition);
        }
        else if (headerViewAdapter.reflowAvailable)
        {
            enrichmentPatternText = getContext().getString(R.string.reflow_available);
        }
        else enrichmentPatternText = "";
        if (!Utils.isEmptyString(enrichmentPatternText))
        {
            enrichedTextView.setVisibility(VISIBLE);
            enrichedTextView.setText(enrichmentPatternText);
        }
        if (headerViewAdapter.extractAvailable) extractButton.setVisibility(VISIBLE);
        if (headerViewAdapter.tableOfContentsAvailable) tableOfContentsButton.setVisibility(VISIBLE);
        if (!Utils.isEmptyString(headerViewAdapter.mainAction))
        {
            mainActionTextView.setVisibility(VISIBLE);
            mainActionTextView.setText(headerViewAdapter.mainAction);
        }
        // These two are set in both directions on every bind, unlike the views above, which are
        // only switched on here.
        subscribeTextView.setVisibility(headerViewAdapter.subscriptionAvailable ? VISIBLE : GONE);
        signInTextView.setVisibility(headerViewAdapter.signInAvailable ? VISIBLE : GONE);

        // The whole header gets one accessibility description from the adapter; null clears it.
        setContentDescription(headerViewAdapter.accessibilityDescription);
    }

    /**
     * Measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int minimumHeight = getMinimumHeight();
        // The cover's top gap is a tenth of the minimum height: a 1000 px minimum gives 100 px.
        int minimumMarginTopBottom = minimumHeight / 10;

        // The cover width is a fixed fraction of the header width, smaller in landscape, and the
        // cover is measured to exactly that width with its height capped at the minimum height.
        int coverImageViewWidth = (int)(desiredWidth / GenericConst.GOLDEN_RATIO);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) coverImageViewWidth = (int)(desiredWidth * 0.381966011231047);

        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumHeight, MeasureSpec.AT_MOST));
        int currentMeasuredHeight = (minimumMarginTopBottom + coverImageView.getMeasuredHeight());

        // The overlay is forced to the cover's measured size so it covers the image exactly.
        if (coverLayerView.getVisibility() == VISIBLE) coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        int animatedBackgroundViewHeight = coverImageView.getMeasuredHeight();
        // In landscape the background is cut to 90% of the cover height: 600 px becomes 540 px. It
        // is only capped, so it may measure shorter.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) animatedBackgroundViewHeight = animatedBackgroundViewHeight * 9 / 10;

        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(animatedBackgroundViewHeight, MeasureSpec.AT_MOST));

        // The title may wrap within 90% of the width. Its height counts 1.5 times because onLayout
        // puts half a line of space above it: a 40 px title adds 60 px.
        issueTitleTextView.measure(MeasureSpec.makeMeasureSpec(desiredWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        currentMeasuredHeight += issueTitleTextView.getMeasuredHeight() * 3 / 2;

        // The date is measured at its natural size and counted with the same half-line gap above
        // it.
        issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        currentMeasuredHeight += issueDateTextView.getMeasuredHeight() * 3 / 2;

        if (enrichedTextView.getVisibility() == VISIBLE)
        {
            enrichedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Counts twice because onLayout leaves a gap of one full text height above the
            // enrichment line.
            currentMeasuredHeight += (2 * enrichedTextView.getMeasuredHeight());
        }

        // The three icon buttons keep their natural sizes and share one row. Only the share
        // button's height plus the 20 dp gap is counted; a share button that was never measured
        // adds 0.
        if (extractButton.getVisibility() == VISIBLE) extractButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (tableOfContentsButton.getVisibility() == VISIBLE) tableOfContentsButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (shareButton.getVisibility() == VISIBLE) shareButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        currentMeasuredHeight += (shareButton.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20));

        // The action buttons start at the cover's width, which gives them a column that lines up
        // with the cover.
        int buttonHorizontalSize = coverImageView.getMeasuredWidth(); // auto match cover width
        int buttonVerticalSize = Utils.convertDpToPx(getContext(), 40);
        int buttonVerticalMargin = Utils.convertDpToPx(getContext(), 15);
        // Tablets get taller buttons and larger gaps; onLayout repeats the same margin choice, so
        // both places must use the same values.
        if (getResources().getBoolean(R.bool.deviceIsATablet))
        {
            buttonVerticalSize = Utils.convertDpToPx(getContext(), 43);
            buttonVerticalMargin = Utils.convertDpToPx(getContext(), 25);
        }

        if (signInTextView.getVisibility() == VISIBLE)
        {
            // Measured first at its natural width, so the buttons can widen to fit its label.
            signInTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Sign-in is measured before the other two buttons on purpose: if its label is wider
            // than the cover, the wider size is then used for main action and subscribe, so all
            // three buttons stay the same width.
            buttonHorizontalSize = Math.max(buttonHorizontalSize, signInTextView.getMeasuredWidth());
            signInTextView.measure(MeasureSpec.makeMeasureSpec(buttonHorizontalSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonVerticalSize, MeasureSpec.EXACTLY));
            currentMeasuredHeight += (signInTextView.getMeasuredHeight() + buttonVerticalMargin);
        }

        if (mainActionTextView.getVisibility() == VISIBLE)
        {
            mainActionTextView.measure(MeasureSpec.makeMeasureSpec(buttonHorizontalSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonVerticalSize, MeasureSpec.EXACTLY));
            // The extra 5 dp matches the additional gap that onLayout puts above the main action
            // button.
            currentMeasuredHeight += (mainActionTextView.getMeasuredHeight() + buttonVerticalMargin + Utils.convertDpToPx(getContext(), 5));
        }

        if (subscribeTextView.getVisibility() == VISIBLE)
        {
            subscribeTextView.measure(MeasureSpec.makeMeasureSpec(buttonHorizontalSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonVerticalSize, MeasureSpec.EXACTLY));
            currentMeasuredHeight += (subscribeTextView.getMeasuredHeight() + buttonVerticalMargin);
        }

        // Bottom padding below the last button.
        currentMeasuredHeight += (Utils.convertDpToPx(getContext(), 30));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(currentMeasuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;

        // The background is anchored at the top-left corner and spans the measured width behind
        // the cover.
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        int coverImageViewLeft = (width - coverImageView.getMeasuredWidth()) / 2;
        // The cover top sits at a tenth of the minimum height in portrait and a twentieth in landscape.
        int coverImageViewTop = getMinimumHeight() / 10;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            coverImageViewTop = getMinimumHeight() / 20;
        }

        int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

        // Uses the cover's rectangle so the overlay sits exactly on top of the image.
        if (coverLayerView.getVisibility() == VISIBLE) coverLayerView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

        int issueTitleTextViewLeft = (width - issueTitleTextView.getMeasuredWidth()) / 2;
        // Half a title height of space below the cover, matching the 1.5× count in onMeasure.
        int issueTitleTextViewTop = coverImageView.getBottom() + issueTitleTextView.getMeasuredHeight() / 2;
        int issueTitleTextViewRight = issueTitleTextViewLeft + issueTitleTextView.getMeasuredWidth();
        int issueTitleTextViewBottom = issueTitleTextViewTop + issueTitleTextView.getMeasuredHeight();

        issueTitleTextView.layout(issueTitleTextViewLeft, issueTitleTextViewTop, issueTitleTextViewRight, issueTitleTextViewBottom);

        int issueDateTextViewLeft = (width - issueDateTextView.getMeasuredWidth()) / 2;
        int issueDateTextViewTop = issueTitleTextView.getBottom() + issueDateTextView.getMeasuredHeight() / 2;
        int issueDateTextViewRight = issueDateTextViewLeft + issueDateTextView.getMeasuredWidth();
        int issueDateTextViewBottom = issueDateTextViewTop + issueDateTextView.getMeasuredHeight();

        issueDateTextView.layout(issueDateTextViewLeft, issueDateTextViewTop, issueDateTextViewRight, issueDateTextViewBottom);

        int lastChildBottom = issueDateTextView.getBottom();

        if (enrichedTextView.getVisibility() == VISIBLE)
        {
            int enrichedTextViewLeft = (width - enrichedTextView.getMeasuredWidth()) / 2;
            // One full text height of space above the enrichment line, matching the 2× count in
            // onMeasure.
            int enrichedTextViewTop = lastChildBottom + enrichedTextView.getMeasuredHeight();
            int enrichedTextViewRight = enrichedTextViewLeft + enrichedTextView.getMeasuredWidth();
            int enrichedTextViewBottom = enrichedTextViewTop + enrichedTextView.getMeasuredHeight();

            enrichedTextView.layout(enrichedTextViewLeft, enrichedTextViewTop, enrichedTextViewRight, enrichedTextViewBottom);
        }

        // While the enrichment line has never been laid out, its bottom is 0, so the date's bottom
        // is kept as the anchor for the next row.
        lastChildBottom = Math.max(lastChildBottom, enrichedTextView.getBottom());

        // Splits the width into equal slots for the visible icon buttons, with one more slot than
        // buttons. With all three visible the divisor is 4, so on a 1000 px row the centres fall
        // at 250, 500 and 750.
        int buttonsDivisionNumber = extractButton.getVisibility() == VISIBLE ? 2 : 1;
        if (tableOfContentsButton.getVisibility() == VISIBLE) buttonsDivisionNumber++;
        if (shareButton.getVisibility() == VISIBLE) buttonsDivisionNumber++;

        if (extractButton.getVisibility() == VISIBLE)
        {
            // The extract button is centred on the first slot line: a 100 px button at width 1000
            // and divisor 4 gets left 200.
            int extractButtonLeft = (width / buttonsDivisionNumber) - extractButton.getMeasuredWidth() / 2;
            int extractButtonTop = lastChildBottom + Utils.convertDpToPx(getContext(), 20);
            int extractButtonRight = extractButtonLeft + extractButton.getMeasuredWidth();
            int extractButtonBottom = extractButtonTop + extractButton.getMeasuredHeight();

            extractButton.layout(extractButtonLeft, extractButtonTop, extractButtonRight, extractButtonBottom);
        }

        if (tableOfContentsButton.getVisibility() == VISIBLE)
        {
            // Centred one slot to the right of the extract button's centre. If extract has never
            // been laid out, its left and width are 0, so with two buttons the divisor is 3 and
            // this button centres at width/3.
            int tableOfContentsButtonLeft = extractButton.getLeft() + extractButton.getMeasuredWidth() / 2 + (width / buttonsDivisionNumber) - tableOfContentsButton.getMeasuredWidth() / 2;
            int tableOfContentsButtonTop = lastChildBottom + Utils.convertDpToPx(getContext(), 20);
            int tableOfContentsButtonRight = tableOfContentsButtonLeft + tableOfContentsButton.getMeasuredWidth();
            int tableOfContentsButtonBottom = tableOfContentsButtonTop + tableOfContentsButton.getMeasuredHeight();

            tableOfContentsButton.layout(tableOfContentsButtonLeft, tableOfContentsButtonTop, tableOfContentsButtonRight, tableOfContentsButtonBottom);
        }

        if (shareButton.getVisibility() == VISIBLE)
        {
            // Centred one slot to the right of whichever earlier button has its centre further
            // right, so the three buttons keep even spacing whichever of them are shown.
            int shareButtonLeft = Math.max(extractButton.getRight() - extractButton.getMeasuredWidth() / 2, tableOfContentsButton.getRight() - tableOfContentsButton.getMeasuredWidth() / 2) + (width / buttonsDivisionNumber) - shareButton.getMeasuredWidth() / 2;
            int shareButtonTop = lastChildBottom + Utils.convertDpToPx(getContext(), 20);
            int shareButtonRight = shareButtonLeft + shareButton.getMeasuredWidth();
            int shareButtonBottom = shareButtonTop + shareButton.getMeasuredHeight();

            shareButton.layout(shareButtonLeft, shareButtonTop, shareButtonRight, shareButtonBottom);
        }

        // Action buttons are stacked below the icon row, using the share button's bottom as the
        // anchor.
        lastChildBottom = shareButton.getBottom();
        int buttonVerticalMargin = Utils.convertDpToPx(getContext(), 15);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) buttonVerticalMargin = Utils.convertDpToPx(getContext(), 25);

        if (mainActionTextView.getVisibility() == VISIBLE)
        {
            int mainActionButtonLeft = (width - mainActionTextView.getMeasuredWidth()) / 2;
            // The extra 5 dp matches onMeasure.
            int mainActionButtonTop = lastChildBottom + buttonVerticalMargin + Utils.convertDpToPx(getContext(), 5);
            int mainActionButtonRight = mainActionButtonLeft + mainActionTextView.getMeasuredWidth();
            int mainActionButtonBottom = mainActionButtonTop + mainActionTextView.getMeasuredHeight();

            mainActionTextView.layout(mainActionButtonLeft, mainActionButtonTop, mainActionButtonRight, mainActionButtonBottom);

            lastChildBottom = mainActionTextView.getBottom();
        }

        if (subscribeTextView.getVisibility() == VISIBLE)
        {
            int subscribeButtonLeft = (width - subscribeTextView.getMeasuredWidth()) / 2;
            int subscribeButtonTop = lastChildBottom + buttonVerticalMargin;
            int subscribeButtonRight = subscribeButtonLeft + subscribeTextView.getMeasuredWidth();
            int subscribeButtonBottom = subscribeButtonTop + subscribeTextView.getMeasuredHeight();

            subscribeTextView.layout(subscribeButtonLeft, subscribeButtonTop, subscribeButtonRight, subscribeButtonBottom);

            lastChildBottom = subscribeTextView.getBottom();
        }

        // Sign-in is placed last here although onMeasure measured it first; only the height sum
        // has to agree, and that does not depend on order.
        if (signInTextView.getVisibility() == VISIBLE)
        {
            int signInButtonLeft = (width - signInTextView.getMeasuredWidth()) / 2;
            int signInButtonTop = lastChildBottom + buttonVerticalMargin;
            int signInButtonRight = signInButtonLeft + signInTextView.getMeasuredWidth();
            int signInButtonBottom = signInButtonTop + signInTextView.getMeasuredHeight();

            signInTextView.layout(signInButtonLeft, signInButtonTop, signInButtonRight, signInButtonBottom);
        }
    }
}
