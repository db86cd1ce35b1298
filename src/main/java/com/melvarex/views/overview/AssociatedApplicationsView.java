/*
 * A white card that lays out a title, a separator line, an optional "more" button, a ViewPager and
 * a row of page dots by hand instead of relying on the inflated layout's own rules.
 * fillViewWithData sets the title, shows or hides the more button and builds the dots only when
 * there are at least two of them; the page change listener then highlights the dot of the selected
 * page. onMeasure sets the card to 97% of the offered width and derives the pager height from
 * GOLDEN_RATIO, making it smaller on tablets and in landscape. onLayout positions the children
 * from those measured sizes, so it depends on onMeasure having run first. A click on the more
 * button passes the card's tag to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

/**
 * Custom view that shows associated applications data available at specific position in Overview page
 */
public class AssociatedApplicationsView extends MaterialCardView {

    private TextView titleTextView;
    private View separatorView;
    private TextView moreButtonView;
    private ViewPager viewPager;
    private LinearLayoutCompat pagerIndicator;
    /**
     * Held weakly, so this view does not keep the callback reachable; once the callback is
     * collected, clicks are silently ignored.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;

    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Shared by all three constructors. The listener fields declared further down are instance
     * initializers, which run after super() returns and before this method, so they are already
     * set when it attaches them.
     */
    private void initView() {
        // Inflate layout from XML and add it to AssociatedApplicationsView layout
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);

        moreButtonView = findViewById(R.id.more_button);
        moreButtonView.setOnClickListener(this.onClickListener);

        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this.onPageChangeListener);

        pagerIndicator = findViewById(R.id.view_pager_count_dots);

        // Set card style properties
        setCardBackgroundColor(Color.WHITE);
        // The elevation of 1 dp is converted to pixels for the current screen density.
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        // Starts with an empty reference rather than null, so the click listener can call get()
        // without a null check on the reference itself.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The viewpager getter, so that an adapter can be set on it from outside
     *
     * @return the inner {@link ViewPager}
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback) {
        this.associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    /**
     * Fills {@link AssociatedApplicationsView} with data
     */
    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter) {
        this.titleTextView.setText(associatedApplicationsViewAdapter.title);
        // GONE rather than INVISIBLE, so onMeasure and onLayout skip the button and the title
        // moves up to the fixed top margin.
        this.moreButtonView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? VISIBLE : GONE);

        // With zero or one page no dots are built and dots stays null, which the page change
        // listener checks for.
        if (associatedApplicationsViewAdapter.dotsCount > 1) {
            setDotsIndicatorView(associatedApplicationsViewAdapter.dotsCount);
        }
    }

    /**
     * This method will be called for creating views indicator. For each element we create new {@link View} and we add it
     * to {@link LinearLayoutCompat}
     *
     * @param dotCount : number of dots
     */
    private void setDotsIndicatorView(int dotCount) {
        // The caller passes only counts above one, so dots[0] below always exists.
        dots = new AppCompatImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new AppCompatImageView(getContext());
            dots[i].setImageResource(R.drawable.non_selected_item_dot);

            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            // These margins are 4 raw pixels on each side, with no dp conversion.
            layoutParams.setMargins(4, 0, 4, 0);

            pagerIndicator.addView(dots[i], layoutParams);
        }

        // Marks the first dot as selected. After that, onPageSelected updates the highlight.
        dots[0].setImageResource(R.drawable.selected_item_dot);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's height spec is ignored. For example, an offered width of 1000 px gives a
        // card width of 970 px.
        int cardViewWidth = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

        // Measured with UNSPECIFIED specs so the title takes its natural single-pass size, which
        // then decides how much room is left for the separator.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // A hidden button is not measured again, so its measured width stays at its last value
        // (zero if it was never measured) in the separator calculation.
        if (moreButtonView.getVisibility() == VISIBLE) {
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The separator fills the rest of the row. At a density of 2, a 970 px card with a 300 px
        // title and a 120 px button leaves 970 − 300 − 120 − 70 = 480 px. Its height is an exact 1
        // dp.
        separatorView.measure(MeasureSpec.makeMeasureSpec(
                cardViewWidth - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // The pager height is the card width divided by GOLDEN_RATIO squared, truncated to an int.
        int viewPagerSize = (int) (cardViewWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2));

        // Check if device is Tablet or not
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            // The tablet and landscape reductions are independent, so on a landscape tablet both
            // apply: halve first, then divide by GOLDEN_RATIO.
            viewPagerSize /= 2;
        }

        // Check if device orientation is portrait or landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPagerSize = (int) (viewPagerSize / GenericConst.GOLDEN_RATIO);
        }

        // The pager width leaves 10 dp on each side, which matches the 10 dp left offset used in
        // onLayout.
        viewPager.measure(MeasureSpec.makeMeasureSpec(cardViewWidth - 2 * Utils.convertDpToPx(getContext(), 10), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewPagerSize, MeasureSpec.EXACTLY));

        // The extra 35 dp covers the vertical gaps around the title and the pager. onLayout uses
        // 10 dp above the title (when the button is hidden) and 10 dp between the title and the
        // pager.
        int finalHeight = titleTextView.getMeasuredHeight() + viewPager.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35);

        // The indicator adds its natural height plus 20 dp only while it is visible.
        if (pagerIndicator.getVisibility() == VISIBLE) {
            pagerIndicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            finalHeight += pagerIndicator.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(cardViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Child coordinates are relative to this view, so only the width r − l matters here.
        int width = r - l;
        int horizontalMargin = Utils.convertDpToPx(getContext(), 10);
        int topMargin;

        if (moreButtonView.getVisibility() == VISIBLE) {
            // Right-aligned with a 6 dp inset from the card's right edge and placed 10 dp from the
            // top.
            int moreLeft = width - Utils.convertDpToPx(getContext(), 6) - moreButtonView.getMeasuredWidth();
            int moreTop = Utils.convertDpToPx(getContext(), 10);
            int moreRight = width - Utils.convertDpToPx(getContext(), 6);
            int moreBottom = moreTop + moreButtonView.getMeasuredHeight();

            moreButtonView.layout(moreLeft, moreTop, moreRight, moreBottom);
        }

        if (moreButtonView.getVisibility() == VISIBLE) {
            // Centres the title vertically on the button. For example, a button top of 20, a
            // button height of 60 and a title height of 40 give 20 + (60 − 40) / 2 = 30.
            topMargin = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        } else {
            // Without the button, the same 10 dp value serves as the top margin.
            topMargin = horizontalMargin;
        }

        int titleLeft = horizontalMargin;
        int titleTop = topMargin;
        int titleRight = horizontalMargin + titleTextView.getMeasuredWidth();
        int titleBottom = topMargin + titleTextView.getMeasuredHeight();

        titleTextView.layout(titleLeft, titleTop, titleRight, titleBottom);

        // The separator starts 10 dp right of the title, and its top sits at the title's vertical
        // midpoint.
        int separatorLeft = titleTextView.getRight() + horizontalMargin;
        int separatorTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        int separatorRight = separatorLeft + separatorView.getMeasuredWidth();
        int separatorBottom = separatorTop + separatorView.getMeasuredHeight();

        separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);

        int viewPagerLeft = horizontalMargin;
        // The pager sits 10 dp below the title's bottom edge.
        int viewPagerTop = titleTextView.getBottom() + horizontalMargin;
        int viewPagerRight = horizontalMargin + viewPager.getMeasuredWidth();
        int viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();

        viewPager.layout(viewPagerLeft, viewPagerTop, viewPagerRight, viewPagerBottom);

        if (pagerIndicator.getVisibility() == VISIBLE) {
            // The indicator is centred horizontally and placed 5 dp below the pager.
            int pagerIndicatorLeft = (width - pagerIndicator.getMeasuredWidth()) / 2;
            int pagerIndicatorTop = viewPager.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int pagerIndicatorRight = pagerIndicatorLeft + pagerIndicator.getMeasuredWidth();
            int pagerIndicatorBottom = pagerIndicatorTop + pagerIndicator.getMeasuredHeight();

            pagerIndicator.layout(pagerIndicatorLeft, pagerIndicatorTop, pagerIndicatorRight, pagerIndicatorBottom);
        }
    }

    /**
     * Callback of {@link AssociatedApplicationsView}
     */
    public interface AssociatedApplicationsViewCallback {

        /**
         * Called when user click on plus button
         * @param tag the view tag
         */
        void onPlusButtonClicked(String tag);
    }

    /**
     * The click listener of moreButton
     */
    private final OnClickListener onClickListener = view -> {
        // If the callback was never set or has been collected, the click does nothing.
        if (this.associatedApplicationsViewCallbackWeakReference.get() == null) {
            return;
        }

        // The card must carry a tag under view_tag_key, because its string form is what the
        // callback receives.
        String viewTag = this.getTag(R.string.view_tag_key).toString();
        this.associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(viewTag);
    };
    /**
     * Stays null until setDotsIndicatorView builds the dots. Each entry is a dot that was added to
     * pagerIndicator.
     */
    private AppCompatImageView[] dots;
    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // A pager with one page or fewer has no dots to update.
            if (dots == null) {
                return;
            }

            // Resets every dot and then highlights only the selected one. The position indexes
            // dots directly, so dotsCount must equal the pager's page count.
            for (AppCompatImageView view : dots) {
                view.setImageResource(R.drawable.non_selected_item_dot);
            }

            dots[position].setImageResource(R.drawable.selected_item_dot);
        }
    };

    /**
     * AssociatedApplicationsView data
     */
    public static class AssociatedApplicationsViewAdapter {
        public String title;
        /**
         * When false, the more button is hidden, which also changes how the title is positioned.
         */
        public boolean isMoreButtonEnabled;
        /**
         * Dots are created only when this is greater than one.
         */
        public int dotsCount;
    }
}
