/*
 * Hosts a ViewPager of article pages below a fixed 50dp top bar that holds close, zoom in, zoom
 * out and article-list buttons. It also holds tutorial arrows, a central swipe hint, and an
 * article list that slides down over a grey dimming overlay. onFinishInflate looks up the children
 * and wires their listeners; onMeasure then sizes each child exactly from the bar height, and
 * onLayout places each one by hand. Clicks and page changes go to a ReflowViewCallback that is
 * held only weakly, so events are dropped until one is set or once it has been collected. On
 * tablets in landscape the list stays docked on the left and the pager is narrowed by the list's
 * width.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class ReflowView extends ViewGroup {

    /**
     * Duration in milliseconds shared by every show and hide animation of the list, the overlay
     * and the tutorial arrows.
     */
    private static final int ANIMATION_DURATION = 200;
    private ViewPager viewPager;
    private View closeButton;
    private View zoomInImageView;
    private View zoomOutImageView;
    private View articleListButtonView;
    private FrameLayout listContainerLayout;
    private View tutorialLeftArrow;
    private View tutorialRightArrow;
    private View tutorialSwipeIndicationView;
    private View greyView;
    private View menuBackground;

    /**
     * Never null after inflation, but it may wrap null, so each listener checks get() before
     * dispatching.
     */
    private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;

    public ReflowView(Context context) {
        super(context);
    }

    public ReflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation is finished, so every field is filled here; the
        // other methods rely on the view having been inflated from XML first.
        initView();
    }

    private void initView() {
        menuBackground = findViewById(R.id.menu_background);
        closeButton = findViewById(R.id.close_reflow_image_view);
        // Close, zoom and both tutorial arrows share one listener, which dispatches on the clicked
        // view's id.
        closeButton.setOnClickListener(onButtonsClickListener);
        zoomInImageView = findViewById(R.id.zoom_in_image_view);
        zoomInImageView.setOnClickListener(onButtonsClickListener);
        zoomOutImageView = findViewById(R.id.zoom_out_image_view);
        zoomOutImageView.setOnClickListener(onButtonsClickListener);
        tutorialLeftArrow = findViewById(R.id.tutorial_to_left_image_view);
        tutorialLeftArrow.setOnClickListener(onButtonsClickListener);
        tutorialRightArrow = findViewById(R.id.tutorial_to_right_image_view);
        tutorialRightArrow.setOnClickListener(onButtonsClickListener);
        tutorialSwipeIndicationView = findViewById(R.id.tutorial_swipe_layout);
        articleListButtonView = findViewById(R.id.articles_list_button_view);
        // The list button and the grey overlay share the toggle listener, so tapping the dimmed
        // area closes an open list.
        articleListButtonView.setOnClickListener(onArticleListButtonClickListener);
        viewPager = findViewById(R.id.view_pager);
        // The true flag asks ViewPager to draw its pages in reverse order while the transformer
        // scales and fades them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.addOnPageChangeListener(onPageChangeListener);
        greyView = findViewById(R.id.grey_view);
        greyView.setOnClickListener(onArticleListButtonClickListener);
        listContainerLayout = findViewById(R.id.list_container);
        // Starts as an empty reference rather than a null field, so listeners can call get()
        // before any callback is set.
        reflowViewCallbackWeakReference = new WeakReference<>(null);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setReflowViewCallback(ReflowViewCallback reflowViewCallback) {
        reflowViewCallbackWeakReference = new WeakReference<>(reflowViewCallback);
    }

    public void showHtmlPageAtIndex(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Docked mode hides the toggle button and shows the list; otherwise the list is hidden behind
     * the button. Either way the overlay is cleared, so a dimmed state does not survive a
     * configuration change.
     */
    public void resolveArticleListVisibilityForOrientation() {
        if (articlesListMustStayVisible()) {
            articleListButtonView.setVisibility(GONE);
            listContainerLayout.setVisibility(VISIBLE);
        } else {
            articleListButtonView.setVisibility(VISIBLE);
            listContainerLayout.setVisibility(GONE);
        }
        greyView.setVisibility(GONE);
    }

    /**
     * Swiping is disabled while the list is open. The list starts shifted up by its own measured
     * height and slides down to 0, while the overlay fades from 0 to 0.65. onMeasure measures the
     * list on every pass even while it is GONE, so its height is known here.
     */
    public void showArticlesListContainerView() {
        viewPager.setEnabled(false);
        listContainerLayout.setVisibility(VISIBLE);
        listContainerLayout.setTranslationY(-listContainerLayout.getMeasuredHeight());
        listContainerLayout.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationY(0)
                .setDuration(ANIMATION_DURATION);
        greyView.setVisibility(VISIBLE);
        greyView.setAlpha(0);
        greyView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0.65f)
                .setDuration(ANIMATION_DURATION);
    }

    /**
     * The list and overlay are set GONE only in the end action, so the slide-up stays visible.
     * Until the animation ends the list still reports VISIBLE to the toggle listener.
     */
    public void hideArticlesListContainerView() {
        viewPager.setEnabled(true);
        greyView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0)
                .setDuration(ANIMATION_DURATION);
        listContainerLayout.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationY(-listContainerLayout.getMeasuredHeight())
                .setDuration(ANIMATION_DURATION)
                .withEndAction(() -> {
                    listContainerLayout.setVisibility(GONE);
                    greyView.setVisibility(View.GONE);
                });
    }

    public void showTutorialCentralView() {
        tutorialSwipeIndicationView.setVisibility(VISIBLE);
    }

    public void hideTutorialCentralView() {
        tutorialSwipeIndicationView.setVisibility(GONE);
    }

    /**
     * Visibility is set before the fade so the arrows take part in measure and layout; alpha rises
     * to 1 from whatever value a previous hide left, such as 0.
     */
    public void showTutorialArrows() {
        tutorialLeftArrow.setVisibility(VISIBLE);
        tutorialRightArrow.setVisibility(VISIBLE);
        tutorialLeftArrow.animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(1)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> tutorialLeftArrow.setVisibility(VISIBLE));
        tutorialRightArrow.animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(1)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> tutorialRightArrow.setVisibility(VISIBLE));
    }

    /**
     * Once the fade ends the arrows are GONE, so onMeasure and onLayout skip them on later passes.
     */
    public void hideTutorialArrows() {
        tutorialLeftArrow.animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> tutorialLeftArrow.setVisibility(GONE));
        tutorialRightArrow.animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> tutorialRightArrow.setVisibility(GONE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are read and the modes are ignored, so the view fills whatever size its
        // parent offers.
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The bar spans the full width at 50dp, and every top-bar icon size is derived from its
        // measured height.
        menuBackground.measure(
                MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 50), MeasureSpec.EXACTLY)
        );

        // For example, a 50dp bar at density 2 is 100px, giving a 50px close button and 90px zoom
        // icons (100 * 9 / 10).
        int closeButtonSize = (menuBackground.getMeasuredHeight() / 2);
        closeButton.measure(
                MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY)
        );
        zoomInImageView.measure(
                MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY)
        );
        zoomOutImageView.measure(
                MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY)
        );

        // An UNSPECIFIED width lets the button take its natural width, while its height matches
        // the close button.
        if (articleListButtonView.getVisibility() == VISIBLE) {
            articleListButtonView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY)
            );
        }

        // Arrow sizes are in dp and slightly larger on tablets; both arrows share the same pair.
        int leftArrowWidth = 26;
        int leftArrowHeight = 42;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            leftArrowWidth = 28;
            leftArrowHeight = 46;
        }

        if (tutorialLeftArrow.getVisibility() == VISIBLE) {
            tutorialLeftArrow.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), leftArrowWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), leftArrowHeight), MeasureSpec.EXACTLY)
            );
        }

        if (tutorialRightArrow.getVisibility() == VISIBLE) {
            tutorialRightArrow.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), leftArrowWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), leftArrowHeight), MeasureSpec.EXACTLY)
            );
        }

        if (tutorialSwipeIndicationView.getVisibility() == VISIBLE) {
            tutorialSwipeIndicationView.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 165), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 165), MeasureSpec.EXACTLY)
            );
        }

        // The list is always measured at 300dp wide and as tall as the area below the bar,
        // whatever its visibility, because showArticlesListContainerView and
        // hideArticlesListContainerView animate by its measured height.
        listContainerLayout.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 300), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(selfHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        // In docked mode the pager loses the list's width; for example, 1280px minus 300dp at
        // density 2 (600px) leaves 680px. The list is also forced VISIBLE here, so it cannot stay
        // hidden while docked.
        if (articlesListMustStayVisible()) {
            selfWidth -= listContainerLayout.getMeasuredWidth();
            listContainerLayout.setVisibility(VISIBLE);
        }

        viewPager.measure(
                MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(selfHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        // The overlay matches the pager's size, so it dims only the pages and never the docked
        // list or the top bar.
        greyView.measure(
                MeasureSpec.makeMeasureSpec(viewPager.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewPager.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * True only when the tablet resource flag is set and the current orientation is landscape; the
     * check is made again on each call, so it follows rotation.
     */
    public boolean articlesListMustStayVisible() {
        return getResources().getBoolean(R.bool.deviceIsATablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds are converted to this view's own coordinates, with the origin at its top-left
        // corner.
        right -= left;
        bottom -= top;
        left = 0;
        top = 0;
        int listBottom = bottom;
        menuBackground.layout(left, top, left + menuBackground.getMeasuredWidth(), top + menuBackground.getMeasuredHeight());

        // The margin is the vertical gap that centres the close button in the bar and is reused as
        // its right inset; a 100px bar with a 50px button gives 25px.
        int margin = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
        int childRight = right - margin;
        int childLeft = childRight - closeButton.getMeasuredWidth();
        int childBottom = margin + closeButton.getMeasuredHeight();
        int childTop = margin;
        closeButton.layout(childLeft, childTop, childRight, childBottom);

        int iconTop = (menuBackground.getMeasuredHeight() - zoomInImageView.getMeasuredHeight()) / 2;
        int iconBottom = iconTop + zoomInImageView.getMeasuredHeight();
        // Zoom in sits one margin to the left of close, and zoom out sits 7dp further left,
        // sharing zoom in's top.
        int iconRight = closeButton.getLeft() - margin;
        int iconLeft = iconRight - zoomInImageView.getMeasuredWidth();
        zoomInImageView.layout(iconLeft, iconTop, iconRight, iconBottom);

        iconTop = zoomInImageView.getTop();
        iconBottom = iconTop + zoomOutImageView.getMeasuredHeight();
        iconRight = iconLeft - Utils.convertDpToPx(getContext(), 7);
        iconLeft = iconRight - zoomOutImageView.getMeasuredWidth();
        zoomOutImageView.layout(iconLeft, iconTop, iconRight, iconBottom);

        if (articleListButtonView.getVisibility() == VISIBLE) {
            // The list button is vertically centred in the bar and inset from the left edge by the
            // same margin as close.
            iconTop = (menuBackground.getMeasuredHeight() - articleListButtonView.getMeasuredHeight()) / 2;
            iconBottom = iconTop + articleListButtonView.getMeasuredHeight();
            iconRight = margin + articleListButtonView.getMeasuredWidth();
            articleListButtonView.layout(margin, iconTop, iconRight, iconBottom);
        }

        if (tutorialLeftArrow.getVisibility() == VISIBLE) {
            // The left arrow hugs the left edge, or the right edge of the docked list, and is
            // centred on the whole view height rather than the pager's.
            iconLeft = 0;
            if (articlesListMustStayVisible()) {
                iconLeft = listContainerLayout.getMeasuredWidth();
            }
            iconTop = (getMeasuredHeight() - tutorialLeftArrow.getMeasuredHeight()) / 2;
            iconRight = iconLeft + tutorialLeftArrow.getMeasuredWidth();
            iconBottom = iconTop + tutorialLeftArrow.getMeasuredHeight();

            tutorialLeftArrow.layout(iconLeft, iconTop, iconRight, iconBottom);
        }

        if (tutorialRightArrow.getVisibility() == VISIBLE) {
            iconLeft = getMeasuredWidth() - tutorialRightArrow.getMeasuredWidth();
            iconTop = (getMeasuredHeight() - tutorialRightArrow.getMeasuredHeight()) / 2;
            iconRight = iconLeft + tutorialRightArrow.getMeasuredWidth();
            iconBottom = iconTop + tutorialRightArrow.getMeasuredHeight();

            tutorialRightArrow.layout(iconLeft, iconTop, iconRight, iconBottom);
        }

        if (tutorialSwipeIndicationView.getVisibility() == VISIBLE) {
            iconLeft = (getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2;
            if (articlesListMustStayVisible()) {
                // Centres the hint in the area right of the docked list; with a width of 1280, a
                // list of 600 and a hint of 330, the left edge is (1280 - 600 - 330) / 2 + 600 =
                // 775.
                iconLeft = (getMeasuredWidth() - listContainerLayout.getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2 + listContainerLayout.getMeasuredWidth();
            }
            iconTop = (getMeasuredHeight() - tutorialSwipeIndicationView.getMeasuredHeight()) / 2;
            iconRight = iconLeft + tutorialSwipeIndicationView.getMeasuredWidth();
            iconBottom = iconTop + tutorialSwipeIndicationView.getMeasuredHeight();

            tutorialSwipeIndicationView.layout(iconLeft, iconTop, iconRight, iconBottom);
        }

        // The pager is right-aligned, which leaves the space to its left for the docked list.
        childLeft = right - viewPager.getMeasuredWidth();
        childTop = menuBackground.getBottom();
        childBottom = childTop + viewPager.getMeasuredHeight();
        viewPager.layout(childLeft, childTop, right, childBottom);

        // The overlay is placed only while visible; making it visible requests a new layout, which
        // places it then.
        if (greyView.getVisibility() == VISIBLE) {
            greyView.layout(childLeft, childTop, right, childBottom);
        }

        if (listContainerLayout.getVisibility() == VISIBLE) {
            // The list is pinned to the left edge just below the bar.
            top = menuBackground.getBottom();
            right = left + listContainerLayout.getMeasuredWidth();
            listBottom = top + listContainerLayout.getMeasuredHeight();
            listContainerLayout.layout(left, top, right, listBottom);
        }
    }

    /**
     * The zoom out page transformer listener to manage the swipe between the article pages.
     */
    private static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            // Here position is the page's offset from the centre in page widths: 0 is centred, and
            // -1 or 1 is one full page away.
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For a 1080x1920 page at position 0.5, scaleFactor is max(0.85, 0.5) = 0.85,
                // vertMargin is 144 and horzMargin is 81.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages on either side are nudged toward the centre by horzMargin minus half of
                // vertMargin; in the example above that gives -81 + 72 = -9px on the right side.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Alpha falls linearly with distance but never below 0.5 inside [-1,1]; beyond
                // that range the page is fully transparent.
                view.setScaleY(scaleFactor);

                // Fade the page as it moves away from the center.
                view.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Nothing happens without a callback, and clicks from ids outside the five listed are ignored.
     */
    private final OnClickListener onButtonsClickListener = view -> {
        if (reflowViewCallbackWeakReference.get() == null) {
            return;
        }
        if (view.getId() == R.id.close_reflow_image_view) {
            reflowViewCallbackWeakReference.get().onClose();
        } else if (view.getId() == R.id.zoom_in_image_view) {
            reflowViewCallbackWeakReference.get().onZoomInClicked();
        } else if (view.getId() == R.id.zoom_out_image_view) {
            reflowViewCallbackWeakReference.get().onZoomOutClicked();
        } else if (view.getId() == R.id.tutorial_to_left_image_view) {
            reflowViewCallbackWeakReference.get().onArrowLeftClicked();
        } else if (view.getId() == R.id.tutorial_to_right_image_view) {
            reflowViewCallbackWeakReference.get().onArrowRightClicked();
        }
    };

    /**
     * Toggles on the list's current visibility, so any state other than GONE or VISIBLE does
     * nothing. The callback is notified after either direction, including taps on the overlay.
     */
    private final OnClickListener onArticleListButtonClickListener = view -> {
        if (ReflowView.this.listContainerLayout.getVisibility() == View.GONE) {
            showArticlesListContainerView();
        } else if (ReflowView.this.listContainerLayout.getVisibility() == View.VISIBLE) {
            hideArticlesListContainerView();
        }
        if (reflowViewCallbackWeakReference.get() != null) {
            reflowViewCallbackWeakReference.get().onListButtonClicked();
        }
    };

    /**
     * The view keeps its implementation only weakly, so the caller must keep it reachable
     * elsewhere or the events stop arriving.
     */
    public interface ReflowViewCallback {
        void onClose();

        void onZoomInClicked();

        void onZoomOutClicked();

        void onListButtonClicked();

        void onArrowLeftClicked();

        void onArrowRightClicked();

        void onArticlePageChanged(int position);
    }

    /**
     * Reports the newly selected index both for user swipes and for showHtmlPageAtIndex when it
     * moves the pager to a different page.
     */
    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (reflowViewCallbackWeakReference.get() != null) {
                reflowViewCallbackWeakReference.get().onArticlePageChanged(position);
            }
        }
    };

}
