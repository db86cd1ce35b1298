/*
 * Builds the header shown above a search result's detail grid: an animated background, a cover
 * image with an optional triangle sticker and a cover layer overlay on top, the cover name, a
 * details button, and a count bar placed under the background. Data arrives through
 * bindAdapterToView, which is posted so that it runs after the pending layout pass and can hand
 * the cover's measured size to Glide. onMeasure sizes the count bar first and then calls the
 * portrait or landscape measure method, which returns the height above the bar. onLayout places
 * the background at the top, then the orientation-specific layout, and puts the count bar right
 * under the background. Measure and layout must use the same cover top (screenHeight / 10) and the
 * same gaps, or the reserved height and the drawn views drift apart.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.melvarex.views.widget.TriangleView;

import java.lang.ref.WeakReference;

/**
 * The inflated layout must contain a child for every id looked up in onFinishInflate, because
 * measure and layout use all of them without null checks.
 */
public class SearchDetailsHeaderView extends ViewGroup {

    /**
     * Its measured height decides where the count bar starts and, in portrait, the vertical centre
     * of the details button.
     */
    private AnimatedBackgroundView animatedBackgroundView;
    private ImageView coverImageView; //View that holds the cover
    private TriangleView triangleView; //View that holds the sticker
    private TextView coverNameTextView; //View that holds the cover name
    private TextView detailsButtonTextView; //Button that provides access to the details
    private CoverLayerView coverLayerView; //View that holds the cover locker
    private TextView countTextView;
    private View countTextViewBackground;

    /**
     * Stored when the posted bind runs; layoutTriangleView reads rotatedToLeft from it whenever
     * the triangle is visible.
     */
    private SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter;

    /**
     * Read once in onFinishInflate from the display metrics and used in place of the parent's size
     * for the cover margin and the landscape cover box.
     */
    private int screenWidth, screenHeight;

    /**
     * Holds the listener weakly, so this view does not keep the callback's owner alive; the
     * reference itself is set in onFinishInflate, although what it points to may be null.
     */
    private WeakReference<SearchDetailHeaderViewCallback> searchDetailHeaderViewCallbackWeakReference;

    /**
     * Tapping the cover and tapping the details button both end in this single method.
     */
    public interface SearchDetailHeaderViewCallback {
        void onDetailsButtonPressed();
    }

    public SearchDetailsHeaderView(Context context) {
        super(context);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Finds the children, wires both clickable views to the same listener and takes the screen
     * size; everything else in the class depends on these fields being set.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        animatedBackgroundView = findViewById(R.id.animated_background_view); // Get animated background view
        coverImageView = findViewById(R.id.cover_image_view); // Get the cover view
        // The cover and the details button share onMainActionListener, so they trigger the same
        // callback.
        coverImageView.setOnClickListener(onMainActionListener); //Set the listener
        triangleView = findViewById(R.id.triangle_view); // Get the triangle view
        coverNameTextView = findViewById(R.id.cover_text_view); // Get the cover name view
        detailsButtonTextView = findViewById(R.id.details_button); // Get the details button view
        detailsButtonTextView.setOnClickListener(onMainActionListener); // Set the listener

        coverLayerView = findViewById(R.id.cover_layer_view); //get the cover locker view
        coverLayerView.setCoverSize(CoverSize.LARGE);

        //Get the count textViews
        countTextViewBackground = findViewById(R.id.count_text_view_background);
        countTextView = findViewById(R.id.count_text_view);

        // Starts with an empty reference so the click listener can call get() before any callback
        // has been set.
        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(null);

        // These are the pixel sizes of the whole display, not of this view; a landscape screen
        // 2000 × 1000 gives a cover top of 100 in both layouts.
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Does nothing when no callback was set or when its owner has been collected.
     */
    private final View.OnClickListener onMainActionListener = view ->
    {
        if(searchDetailHeaderViewCallbackWeakReference.get() != null)
            searchDetailHeaderViewCallbackWeakReference.get().onDetailsButtonPressed();
    };

    public CoverLayerView getCoverLayerView() {
        return this.coverLayerView;
    }

    /**
     * Replaces the previous reference; passing null turns off click reporting.
     */
    public void setSearchDetailHeaderViewCallback(SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        this.searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(searchDetailHeaderViewCallback);
    }

    /**
     * Does not apply the data right away: the posted runnable runs later on the UI thread, after
     * any pending layout, so coverImageView already has a measured size for Glide's override.
     */
    public void bindAdapterToView(SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {
        post(() -> bindAdapterToViewInternal(searchDetailsHeaderViewAdapter));
    }

    /**
     * Sets triangle visibility before the views are filled, since both measure methods and
     * layoutTriangleView check VISIBLE; the cover and the background both load coverUrl with
     * coverTimestamp as their cache key, and the listener restores the outline only after the
     * cover loads.
     */
    private void bindAdapterToViewInternal(SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {

        // Must be stored before the next layout pass, because layoutTriangleView dereferences it.
        this.searchDetailsHeaderViewAdapter = searchDetailsHeaderViewAdapter;

        // Hide or show the triangle view
        this.triangleView.setVisibility(searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled ? View.VISIBLE : View.GONE);

        //Load triangle view
        if (searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled)
            this.triangleView.fillViewWithData(searchDetailsHeaderViewAdapter.triangleViewAdapter);

        //Load the cover
        Glide.with(getContext().getApplicationContext())
                .load(searchDetailsHeaderViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(searchDetailsHeaderViewAdapter.coverSpareUrl)
                        .withImageTimestamp(searchDetailsHeaderViewAdapter.coverTimestamp)
                        .withOnSuccessAction(() -> coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS)))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)
                        .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                        .signature(new TimestampGlideSignature(searchDetailsHeaderViewAdapter.coverTimestamp)))
                .into(coverImageView);

        //Load the coverLayerView
        this.coverLayerView.fillViewWithData(searchDetailsHeaderViewAdapter.coverLayerViewAdapter);

        //Load the background
        this.animatedBackgroundView.displayBackgroundImageWithUrl(searchDetailsHeaderViewAdapter.coverUrl,
                searchDetailsHeaderViewAdapter.coverTimestamp, false);

        // Set the cover name
        this.coverNameTextView.setText(searchDetailsHeaderViewAdapter.coverName);

        // Set the count content
        this.countTextView.setText(searchDetailsHeaderViewAdapter.headerText);
    }

    /**
     * Takes the width from the spec size and ignores the height spec; the height is the
     * orientation-specific content height plus the count bar. With a width of 1080 the count text
     * may be at most 972 px wide and the bar is 1080 px by 50 dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the default size from this view.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both branches of the switch overwrite this value, so the minimum height never reaches
        // setMeasuredDimension.
        int height = getMinimumHeight();

        // The bar is measured before the branch because its height is added to whichever content
        // height comes back.
        this.countTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.countTextViewBackground.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 50), MeasureSpec.EXACTLY));

        // Measure views depending on orientation
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // In landscape, the background height returned here is the content height, so the
                // bar sits directly under the background.
                height = measureViewsForLandscape(width) + this.countTextViewBackground.getMeasuredHeight();
                break;
            default:
                // Any orientation other than landscape, including an undefined one, takes the
                // portrait path.
                height = measureViewsForPortrait(width) + this.countTextViewBackground.getMeasuredHeight();
                break;
        }

        // Use the scaled dimensions to set the measured size of the view.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Returns the bottom of the details button, which hangs half its height below the background.
     * Trace with screenHeight 2000, a cover measured 2000 high, a name 40 high and a button 100
     * high: coverBottom = 200 + 2000 = 2200, plus 40 × 5 / 2 = 100 gives 2300, plus 100 gives 2400
     * returned, and the background gets 2400 − 50 = 2350, putting the button's centre on its
     * bottom edge.
     */
    private int measureViewsForPortrait(int width) {
        // Measure the cover
        int maximumCoverHeight = screenHeight;
        // Must match coverTop in layoutViewsForPortrait, or the reserved height and the
        // drawn cover drift apart.
        int coverTopMargin = screenHeight / 10;

        double aspectRatioForCover = GenericConst.GOLDEN_RATIO;
        // The cover width is the parent width divided by GOLDEN_RATIO, truncated to an int.
        int maximumWidth = (int) (width / aspectRatioForCover);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(maximumWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maximumCoverHeight, MeasureSpec.EXACTLY));

        // Measure the triangle view
        if (triangleView.getVisibility() == VISIBLE) {
            // The sticker side is the cover width times 0.381966011231047, truncated; a 600 px
            // wide cover gives 229, and on tablets that value is divided again by GOLDEN_RATIO.
            int triangleViewSize = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                triangleViewSize = (int) (triangleViewSize / aspectRatioForCover);
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY));
        }

        // Measure the coverLayerView
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Compute the bottom of the cover in the parent
        int coverBottom = coverTopMargin + coverImageView.getMeasuredHeight();

        // Measure the cover name
        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Compute the bottom of the cover name in the parent
        int nameAndButtonBottom = coverBottom + coverNameTextView.getMeasuredHeight() * 5 / 2;

        // Measure the details button
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Compute the bottom of the cover name (adding button height) in the parent
        nameAndButtonBottom = nameAndButtonBottom + detailsButtonTextView.getMeasuredHeight();

        //Measure the animatedBackgroundView
        // Let the bottom of the the background view be center on the bottom of the button view
        int backgroundHeight = nameAndButtonBottom - detailsButtonTextView.getMeasuredHeight() / 2;
        // The background ends half a button height above nameAndButtonBottom, which is what
        // layoutViewsForPortrait uses to centre the button on that edge.
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundHeight, MeasureSpec.EXACTLY));


        // Includes the lower half of the button, so onMeasure reserves space for it above the
        // count bar.
        return nameAndButtonBottom;
    }

    /**
     * Fits the cover in a box 35% of the screen width by 65% of the screen height (61% on
     * tablets); with a 2000 × 1000 screen that is 700 × 650, or 700 × 610 on a tablet, starting
     * 100 px from the top.
     */
    private int measureViewsForLandscape(int width) {
        // Measure the cover
        int coverTopMargin = screenHeight / 10;
        int maximumWidth = screenWidth * 35 / 100;
        int maximumCoverHeight = screenHeight * 65 / 100;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            maximumCoverHeight = screenHeight * 61 / 100;
        }
        coverImageView.measure(MeasureSpec.makeMeasureSpec(maximumWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maximumCoverHeight, MeasureSpec.EXACTLY));

        // Measure the triangle view
        if (triangleView.getVisibility() == VISIBLE) {
            // A 700 px wide cover gives a sticker side of 267; on tablets it is cut to 267 × 8 /
            // 10 = 213.
            int triangleViewSize = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                triangleViewSize = triangleViewSize * 8 / 10;
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY));
        }

        // Measure the coverLayerView
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Measure the cover name
        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the details button
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Measure the animatedBackgroundView
        int buttonAndCoverHeight = Math.max(coverImageView.getMeasuredHeight(), coverNameTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20));
        // Takes the taller of the cover and the name-plus-button stack (including the 20 dp gap
        // used in layoutViewsForLandscape), then adds the top margin and a bottom margin of
        // screenHeight / 20; a 650 px cover beside a 300 px stack on a 1000 px screen gives 650 +
        // 100 + 50 = 800.
        int backgroundHeight = buttonAndCoverHeight + coverTopMargin + screenHeight / 20;
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundHeight, MeasureSpec.EXACTLY));

        // This is the content height; onMeasure adds the count bar height to it.
        return backgroundHeight;
    }

    /**
     * Relies on the measured sizes from the last onMeasure, so the orientation read here has to
     * match the one read there.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Get the usable size of the view
        int usableWidth = right - left;
        // Only the landscape layout uses the height, to centre a tall text stack.
        int usableHeight = bottom - top;

        // Layout the background
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        // Layout the view depending on the orientation
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutViewsForLandscape(usableWidth, usableHeight);
                break;
            default:
                layoutViewsForPortrait(usableWidth, usableHeight);
                break;
        }
    }

    /**
     * Centres the cover, name, button and count text horizontally, stacked from the same cover top
     * used in measureViewsForPortrait.
     */
    private void layoutViewsForPortrait(int usableWidth, int usableHeight) {

        // Compute position and size of the cover
        int coverLeft = (usableWidth - coverImageView.getMeasuredWidth()) / 2;
        int coverTop = screenHeight / 10;
        int coverRight = coverLeft + coverImageView.getMeasuredWidth();
        int coverBottom = coverTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverLeft,
                coverTop,
                coverRight,
                coverBottom);

        // Compute position and size the sticker
        layoutTriangleView();

        // Compute position and size of the overlay
        coverLayerView.layout(coverImageView.getLeft(),
                coverImageView.getTop(),
                coverImageView.getRight(),
                coverImageView.getBottom());

        //Layout the cover name
        int coverNameLeft = (usableWidth - coverNameTextView.getMeasuredWidth()) / 2;
        // The name starts half its height below the cover; since measure reserved 5/2 name
        // heights, one full name height is left between the name and the button.
        int coverNameTop = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        int coverNameRight = coverNameLeft + coverNameTextView.getMeasuredWidth();
        int coverNameBottom = coverNameTop + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameLeft,
                coverNameTop,
                coverNameRight,
                coverNameBottom);

        //Layout the details button
        int buttonLeft = (usableWidth - detailsButtonTextView.getMeasuredWidth()) / 2;
        // Puts the button's vertical centre on the background's bottom edge, so it straddles the
        // background and the count bar.
        int buttonTop = animatedBackgroundView.getBottom() - detailsButtonTextView.getMeasuredHeight() / 2;
        int buttonRight = buttonLeft + detailsButtonTextView.getMeasuredWidth();
        int buttonBottom = buttonTop + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

        // layout the top bar
        layoutCountTextViewBackground();

        // Layout the count text view
        int countTextViewLeft = (usableWidth - countTextView.getMeasuredWidth()) / 2;
        // Centres the count text in the bar and then moves it down by 10 dp; the landscape layout
        // does not add this offset.
        int countTextViewTop = countTextViewBackground.getTop() + Utils.convertDpToPx(getContext(), 10) + (countTextViewBackground.getMeasuredHeight() - countTextView.getMeasuredHeight()) / 2;
        int countTextViewRight = countTextViewLeft + countTextView.getMeasuredWidth();
        int countTextViewBottom = countTextViewTop + countTextView.getMeasuredHeight();
        countTextView.layout(countTextViewLeft, countTextViewTop, countTextViewRight, countTextViewBottom);
    }

    /**
     * Puts the cover's right edge at usableWidth × 0.381966011231047; with a width of 2000 that
     * line is 763, so a 700 px cover spans 63 to 763.
     */
    private void layoutViewsForLandscape(int usableWidth, int usableHeight) {
        // Compute position and size of the cover
        int coverRightLine = (int) (usableWidth * 0.381966011231047);
        int coverLeft = coverRightLine - coverImageView.getMeasuredWidth();
        int coverTop = screenHeight / 10;
        int coverRight = coverLeft + coverImageView.getMeasuredWidth();
        int coverBottom = coverTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverLeft,
                coverTop,
                coverRight,
                coverBottom);

        // Compute position and size the sticker
        layoutTriangleView();

        // Compute position and size of the overlay
        coverLayerView.layout(coverImageView.getLeft(),
                coverImageView.getTop(),
                coverImageView.getRight(),
                coverImageView.getBottom());

        //Layout the cover name
        // Get the total height of the cover name and details button layout

        int buttonAndCoverHeight = coverNameTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        // The text column starts usableWidth / 20 to the right of the cover, 763 + 100 = 863 in
        // the example above.
        int coverNameLeft = coverImageView.getRight() + usableWidth / 20;
        int coverNameTop = coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight() * 0.381966011231047) - buttonAndCoverHeight / 2;

        float mediaRatio = (float) buttonAndCoverHeight / (float) coverImageView.getMeasuredHeight();
        // When the stack is taller than 90% of the cover (for example 600 against 650, a ratio of
        // 0.92), it is centred in the whole view height instead.
        if (mediaRatio > 0.9) {
            coverNameTop = (usableHeight - buttonAndCoverHeight) / 2;
        }

        int coverNameRight = coverNameLeft + coverNameTextView.getMeasuredWidth();
        int coverNameBottom = coverNameTop + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameLeft,
                coverNameTop,
                coverNameRight,
                coverNameBottom);

        //Layout the details button
        int buttonLeft = coverNameTextView.getLeft();
        // The button is aligned to the name's left edge and sits 20 dp below it, the same gap that
        // measureViewsForLandscape counts.
        int buttonTop = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int buttonRight = buttonLeft + detailsButtonTextView.getMeasuredWidth();
        int buttonBottom = buttonTop + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

        // layout the top bar
        layoutCountTextViewBackground();

        // Layout the count text view
        int countTextViewLeft = (usableWidth - countTextView.getMeasuredWidth()) / 2;
        // Unlike portrait, the count text is centred in the bar with no extra offset.
        int countTextViewTop = countTextViewBackground.getTop() + (countTextViewBackground.getMeasuredHeight() - countTextView.getMeasuredHeight()) / 2;
        int countTextViewRight = countTextViewLeft + countTextView.getMeasuredWidth();
        int countTextViewBottom = countTextViewTop + countTextView.getMeasuredHeight();
        countTextView.layout(countTextViewLeft, countTextViewTop, countTextViewRight, countTextViewBottom);
    }

    /**
     * Skipped while the triangle is not VISIBLE; otherwise it pins the square sticker to the
     * cover's top-right corner, or to its top-left corner when the adapter's rotatedToLeft is set.
     * It must run after the cover is laid out, since it reads the cover's edges.
     */
    private void layoutTriangleView() {
        // Compute position and size the sticker
        if (triangleView.getVisibility() == VISIBLE) {
            int triangleViewRight = coverImageView.getRight();
            int triangleViewLeft = triangleViewRight - triangleView.getMeasuredWidth();
            int triangleViewTop = coverImageView.getTop();
            int triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            if (this.searchDetailsHeaderViewAdapter.triangleViewAdapter.rotatedToLeft) {
                triangleViewLeft = coverImageView.getLeft();
                triangleViewRight = triangleViewLeft + triangleView.getMeasuredWidth();
                triangleViewTop = coverImageView.getTop();
                triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            }
            triangleView.layout(triangleViewLeft, triangleViewTop, triangleViewRight, triangleViewBottom);
        }
    }

    /**
     * The bar starts at x = 0 directly under the background, so the background must be laid out
     * first; both orientations call this.
     */
    private void layoutCountTextViewBackground() {
        int topBarLeft = 0;
        int topBarTop = animatedBackgroundView.getBottom();
        int topBarRight = topBarLeft + countTextViewBackground.getMeasuredWidth();
        int topBarBottom = topBarTop + countTextViewBackground.getMeasuredHeight();
        countTextViewBackground.layout(topBarLeft, topBarTop, topBarRight, topBarBottom);
    }

    /**
     * A plain data holder read by the posted bind. triangleViewAdapter starts out non-null, so its
     * enabled flag can be read even if it is never replaced, while coverLayerViewAdapter has no
     * default.
     */
    public static class SearchDetailsHeaderViewAdapter {
        public String headerText;
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public String coverName;
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
    }
}
