/*
 * Hosts a full-size reading view with a search bar over its top edge, a twin view anchored
 * bottom-left, a reflow button bottom-right, a menu button centred at the bottom and a
 * previous-page button to the right of the menu. After inflation it finds each child by id and
 * routes clicks on the three buttons through one listener to a weakly held callback. onMeasure and
 * onLayout size and place exactly these six children from the parent's size and fixed dp insets.
 * The public methods toggle visibility, run the reflow button's slide animation and pass data
 * through to the twin and search views.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Parent container of the reading view. This layout holds the View containing the reading view of the publication,
 * the search view, the twin view, the button that shows the Reflow, the previous page button and the menu button of the edition.
 * <p>
 * It's also responsible to compute the size and position of the twin view and of the buttons contained by this layout.
 */
public class ReaderParentLayout extends ViewGroup {

    /**
     * Implemented by the host. Each method fires once per click on the matching button, and only
     * while the host is still referenced.
     */
    public interface ReaderParentLayoutCallback {
        void onOpenReflowButtonClicked();

        void onOpenMenuButtonClicked();

        void onPreviousPageButtonClicked();
    }

    /**
     * Duration in milliseconds for both the show and the hide animation of the reflow button.
     */
    static final int ANIMATION_DURATION = 150;

    /**
     * Held weakly so this layout does not keep the callback's owner alive.
     */
    private WeakReference<ReaderParentLayoutCallback> readerParentLayoutCallbackWeakReference;
    private View readerFragmentView;
    private ImageView openMenuImageView;
    private ImageView previousImageView;
    private ImageView openReflowImageView;
    private TwinView twinView;
    private ReaderSearchView readerSearchView;

    /**
     * Only stored and read here. Disabling hides the twin view, but enabling does not show it.
     */
    private boolean isTwinViewEnabled;

    /**
     * One listener serves all three buttons and picks the callback by view id. Clicks are dropped
     * while no callback is set or after it has been collected.
     */
    private final View.OnClickListener onButtonClickListener = v -> {
        if (readerParentLayoutCallbackWeakReference.get() == null) {
            return;
        }
        if (v.getId() == R.id.open_reflow_image_view) {
            readerParentLayoutCallbackWeakReference.get().onOpenReflowButtonClicked();
        } else if (v.getId() == R.id.previous_image_view) {
            readerParentLayoutCallbackWeakReference.get().onPreviousPageButtonClicked();
        } else if (v.getId() == R.id.open_menu_image_view) {
            readerParentLayoutCallbackWeakReference.get().onOpenMenuButtonClicked();
        }
    };

    public ReaderParentLayout(Context context) {
        super(context);
    }

    public ReaderParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated children must include every id looked up here, or the calls on the button
        // fields fail with a NullPointerException.
        readerFragmentView = findViewById(R.id.reader_fragment_layout);
        openReflowImageView = findViewById(R.id.open_reflow_image_view);
        openReflowImageView.setOnClickListener(onButtonClickListener);
        previousImageView = findViewById(R.id.previous_image_view);
        previousImageView.setOnClickListener(onButtonClickListener);
        openMenuImageView = findViewById(R.id.open_menu_image_view);
        openMenuImageView.setOnClickListener(onButtonClickListener);
        twinView = findViewById(R.id.page_twin_view);
        twinView.setVisibility(GONE);
        readerSearchView = findViewById(R.id.reader_search_view);

        // Wrapping null keeps the reference non-null, so button clicks before
        // setReaderParentLayoutCallback are ignored instead of failing.
        readerParentLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    public void setPreviousPageImageViewShown(boolean showPreviousImageButton) {
        previousImageView.setVisibility(showPreviousImageButton ? View.VISIBLE : View.GONE);
    }

    public void setReaderParentLayoutCallback(ReaderParentLayoutCallback readerParentLayoutCallback) {
        this.readerParentLayoutCallbackWeakReference = new WeakReference<>(readerParentLayoutCallback);
    }

    public ReaderSearchView getReaderSearchView() {
        return readerSearchView;
    }

    /**
     * When requestFocus is true, focus is requested on the search text after the view's show
     * animation has been started.
     */
    public void openReaderSearchViewAnimated(boolean requestFocus) {
        readerSearchView.showViewAnimated();
        if (requestFocus) {
            readerSearchView.requestFocusForSearchText();
        }
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    /**
     * Hiding here also covers a twin view made visible elsewhere. Re-enabling leaves visibility
     * unchanged.
     */
    public void setTwinViewEnabled(boolean twinViewEnabled) {
        isTwinViewEnabled = twinViewEnabled;
        if (!twinViewEnabled) {
            twinView.setVisibility(GONE);
        }
    }

    public void setTwinViewShown(boolean isShown) {
        twinView.setTwinIsShown(isShown);
    }

    public void setTwinViewBitmap(Bitmap bitmap) {
        twinView.setThumbBitmap(bitmap);
    }

    public void drawVisibleRectangleOnJoystickView(RectF visibleRectangle) {
        twinView.drawVisibleRectangleOnJoystick(visibleRectangle);
    }

    public void setReflowButtonShownAnimated(boolean showReflowButton) {
        if (showReflowButton) {
            showReflowButton();
        } else {
            hideReflowButton();
        }
    }

    /**
     * A hidden button is first placed 200 px to the right and made transparent, so it slides in
     * and fades in. If it is already visible, for example during a hide, it animates back from
     * wherever it is.
     */
    public void showReflowButton() {
        if (openReflowImageView.getVisibility() != View.VISIBLE) {
            openReflowImageView.setVisibility(View.VISIBLE);
            openReflowImageView.setTranslationX(200);
            openReflowImageView.setAlpha(0f);
        }
        openReflowImageView.animate().setDuration(ANIMATION_DURATION)
                .translationX(0).alpha(1f).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Runs only while visible. The end action sets GONE so the faded-out button is removed from
     * layout.
     */
    public void hideReflowButton() {
        if (openReflowImageView.getVisibility() == View.VISIBLE) {
            openReflowImageView.animate().setDuration(ANIMATION_DURATION)
                    .translationX(200).alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> openReflowImageView.setVisibility(View.GONE));
        }
    }

    /**
     * Child sizes come from the spec sizes alone; the spec modes are ignored. The twin base is the
     * parent height in landscape or the width in portrait, divided by twin_view_factor. The twin
     * view's height is base × PAGE_RATIO. Its width is base × 1.5 on tablets and base × 1.25
     * otherwise. For example, a portrait width of 1080 with factor 4 gives base 270 and a phone
     * width of 337 (337.5 truncated).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        float widthTwinViewRatio = 1.5f;
        double heightTwinViewRatio = GenericConst.PAGE_RATIO;
        final float factorTwinView = ResourcesCompat.getFloat(getResources(), R.dimen.twin_view_factor);
        int sizeTwinView;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sizeTwinView = (int) (parentHeight / factorTwinView);
        } else {
            sizeTwinView = (int) (parentWidth / factorTwinView);
        }
        final int heightTwinView = (int) (sizeTwinView * heightTwinViewRatio);
        final int widthTwinView = (int) (sizeTwinView * (getResources().getBoolean(R.bool.deviceIsATablet) ? widthTwinViewRatio : 1.25));
        twinView.measure(MeasureSpec.makeMeasureSpec(widthTwinView, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightTwinView, MeasureSpec.EXACTLY));
        readerFragmentView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        // Button sizes are fixed in dp and converted to pixels: 56 for reflow, 35 for previous and
        // 45 for the menu.
        openReflowImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY));
        previousImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));
        openMenuImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY));
        // The search view spans the full width at the toolbar height.
        readerSearchView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.toolbar_height), MeasureSpec.EXACTLY));
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        // The reading view and the search view both start at the top-left corner, so the search
        // bar overlays the top of the page.
        readerFragmentView.layout(0, 0, width, readerFragmentView.getMeasuredHeight());

        readerSearchView.layout(0, 0, width, readerSearchView.getMeasuredHeight());

        // The twin view is inset 10 dp from the left and bottom edges.
        int leftTwinView = Utils.convertDpToPx(getContext(), 10);
        int rightTwinView = leftTwinView + twinView.getMeasuredWidth();
        int bottomTwinView = height - Utils.convertDpToPx(getContext(), 10);
        int topTwinView = bottomTwinView - twinView.getMeasuredHeight();
        twinView.layout(leftTwinView, topTwinView, rightTwinView, bottomTwinView);

        // The reflow button is inset 15 dp from the right and bottom. Its show and hide
        // translation of 200 px moves it toward the right edge.
        int rightReflow = width - Utils.convertDpToPx(getContext(), 15);
        int leftReflow = rightReflow - openReflowImageView.getMeasuredWidth();
        int bottomReflow = height - Utils.convertDpToPx(getContext(), 15);
        int topReflow = bottomReflow - openReflowImageView.getMeasuredHeight();
        openReflowImageView.layout(leftReflow, topReflow, rightReflow, bottomReflow);

        // The menu button is centred horizontally. For example, a width of 1080 with a 90 px
        // button gives left = 495 and right = 585.
        int leftOpenMenu = (width - openMenuImageView.getMeasuredWidth()) / 2;
        int rightOpenMenu = leftOpenMenu + openMenuImageView.getMeasuredWidth();
        int bottomOpenMenu = height - Utils.convertDpToPx(getContext(), 15);
        int topOpenMenu = bottomOpenMenu - openMenuImageView.getMeasuredHeight();
        openMenuImageView.layout(leftOpenMenu, topOpenMenu, rightOpenMenu, bottomOpenMenu);

        // The menu button is laid out just above, so its getRight and getTop hold the new bounds.
        // The previous button sits 20 dp to its right and is centred vertically on it. For
        // example, a 90 px menu and a 70 px previous button give a top offset of 10 px.
        int leftPreviousImageView = openMenuImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
        int topPreviousImageView = openMenuImageView.getTop() + (openMenuImageView.getMeasuredHeight() - previousImageView.getMeasuredHeight()) / 2;
        int rightPreviousImageView = leftPreviousImageView + previousImageView.getMeasuredWidth();
        int bottomPreviousImageView = topPreviousImageView + previousImageView.getMeasuredHeight();
        previousImageView.layout(leftPreviousImageView, topPreviousImageView, rightPreviousImageView, bottomPreviousImageView);
    }
}
