/*
 * Draws a layer over a cover image that shows, all centered, a pending icon, a circular download
 * progress with either a percentage or a play/pause button, and a selection check. Its state lives
 * in a CoverLayerViewAdapter that fillViewWithData adopts and that the setters write back into.
 * That adapter must therefore be supplied before setChecked, isChecked, setWaitingForDownload,
 * setProgress or setPaused run. The play/pause button forwards taps to a weakly held callback.
 * onMeasure sizes all indicators as fractions of the view width, and CoverSize and a tablet flag
 * shrink them.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CoverLayerView extends ViewGroup {
    private View layerOverCoverView;
    private CircularProgressIndicator circularProgressBar;
    private ImageView checkImageView;
    private ImageView pauseImageView;
    private ImageView pendingImageView;
    private TextView percentageTextView;
    private CoverSize coverSize;
    private CoverLayerViewAdapter coverLayerViewAdapter;
    private AnimatedVectorDrawableCompat avd;
    /**
     * Held weakly so the layer does not keep its owner alive; the owner must hold the callback
     * elsewhere, or taps are dropped once it is collected.
     */
    private WeakReference<CoverLayerViewCallback> coverLayerViewCallbackWeakReference;

    /**
     * Picks the action from the adapter's isPaused: when paused it animates toward pause and asks
     * for a restart, otherwise it animates toward play and asks for a stop. A non-null callback
     * means fillViewWithData has run, so the adapter is set here. The listener never flips
     * isPaused itself; only setPaused does.
     */
    private final OnClickListener onClickListener = view -> {
        if(coverLayerViewCallbackWeakReference.get() == null) return;
        if (coverLayerViewAdapter.isPaused) {
            animatePlayPauseButtonWithAvd(R.drawable.avd_play_to_pause);
            coverLayerViewCallbackWeakReference.get().onRestartDownloadButtonClicked();
        } else {
            animatePlayPauseButtonWithAvd(R.drawable.avd_pause_to_play);
            coverLayerViewCallbackWeakReference.get().onStopDownloadButtonClicked();
        }
    };

    public CoverLayerView(Context context) {
        super(context);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    //**** Build view ****//
    private void initView(){
        // Inflates the children into this view and looks each one up once. All three constructors
        // run this, so the fields are set before any other call. The callback reference starts
        // empty, so taps do nothing until fillViewWithData supplies one.
        inflate(getContext(), R.layout.cover_layer_layout, this);

        layerOverCoverView = this.findViewById(R.id.layer_over_cover_view);
        circularProgressBar = this.findViewById(R.id.circular_progress_bar);
        pauseImageView = this.findViewById(R.id.pause_image_view);
        pauseImageView.setOnClickListener(onClickListener);
        pendingImageView = this.findViewById(R.id.pending_image_view);
        percentageTextView = this.findViewById(R.id.percentage_text_view);
        checkImageView = this.findViewById(R.id.check_image_view);
        coverSize = CoverSize.NORMAL;
        coverLayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Adopts the adapter as the live state and replays it onto the children, and the order
     * matters. setWaitingForDownload resets the indicators and may force coverLayerVisible to
     * true. Progress and pause are applied only when not waiting. setCheckVisible runs after them
     * so it can dim whatever became visible, and when the check is hidden it sets the final
     * visibility from coverLayerVisible.
     */
    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter){
        resetLayerView();
        this.coverLayerViewAdapter = coverLayerViewAdapter;

        checkImageView.setVisibility(GONE);
        setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        //Check if we have to display the pending image
        setWaitingForDownload(coverLayerViewAdapter.isWaitingForDownload);
        //Update the visible progress if we have to display it
        if(coverLayerViewAdapter.isProgressVisible && !coverLayerViewAdapter.isWaitingForDownload) {
            setProgress(coverLayerViewAdapter.progress);
            setPaused(coverLayerViewAdapter.isPaused);
        }
        //Check if we have to display the check help
        setCheckVisible(coverLayerViewAdapter.checkVisible);
        //Display the check in selected/unselected state
        setChecked(coverLayerViewAdapter.isChecked);
        //Update the listener of the cover layer
        coverLayerViewCallbackWeakReference = new WeakReference<>(coverLayerViewAdapter.coverLayerViewCallback);
    }

    /**
     * Hides every indicator except the check, whose visibility setCheckVisible handles separately.
     */
    private void resetLayerView() {
        //Reset all the states of this view
        circularProgressBar.hide();
        percentageTextView.setVisibility(GONE);
        pauseImageView.setVisibility(GONE);

        pendingImageView.setVisibility(GONE);
    }

    /**
     * A new drawable is created on each tap and kept in avd, so setPaused can tell whether an
     * animation is still running and avoid swapping the icon in the middle of it.
     */
    private void animatePlayPauseButtonWithAvd(int avdResourceName) {
        avd = AnimatedVectorDrawableCompat.create(getContext(), avdResourceName);
        pauseImageView.setImageDrawable(avd);
        if (avd != null) {
            avd.start();
        }
    }

    public void setCoverSize(CoverSize coverSize) {
        this.coverSize = coverSize;
    }

    /**
     * Changes something only when the layer is not visible, and records the change in the adapter
     * if one is set.
     */
    public void showLayer() {
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if(coverLayerViewAdapter != null) {
                coverLayerViewAdapter.coverLayerVisible = true;
            }
        }
    }

    /**
     * Hides the indicators and, unless the check is shown, the whole layer. It clears the adapter
     * flags so that a later fillViewWithData with the same adapter does not bring the progress
     * back. Without an adapter, only the indicators are hidden.
     */
    public void hideLayer() {
        resetLayerView();
        if(coverLayerViewAdapter == null) return;
        if(!coverLayerViewAdapter.checkVisible) {
            setVisibility(GONE);
        }
        coverLayerViewAdapter.isProgressVisible = false;
        coverLayerViewAdapter.coverLayerVisible = false;
    }

    /**
     * Needs an adapter from fillViewWithData; the check's selected state is what shows checked
     * versus unchecked.
     */
    public void setChecked(boolean isChecked) {
        coverLayerViewAdapter.isChecked = isChecked;
        checkImageView.setSelected(isChecked);
    }

    public boolean isChecked() {
        return coverLayerViewAdapter.isChecked;
    }

    /**
     * Showing the check makes the layer visible, dims any visible progress, pause or pending
     * indicator to 38% opacity and disables the pause button. Hiding the check restores full
     * opacity and re-enables the button, then sets the layer visibility from coverLayerVisible.
     * Only indicators that are already visible are touched, so the call order with setProgress
     * matters.
     */
    protected void setCheckVisible(boolean checkVisible) {
        if(checkVisible) {
            if(getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            checkImageView.setVisibility(VISIBLE);
            if(circularProgressBar.getVisibility() == VISIBLE) {
                circularProgressBar.setAlpha(0.38f);
            }
            if(pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(0.38f);
                pauseImageView.setEnabled(false);
            }
            if(pendingImageView.getVisibility() == VISIBLE) {
                pendingImageView.setAlpha(0.38f);
            }
        } else {
            checkImageView.setVisibility(GONE);

            if(circularProgressBar.getVisibility() == VISIBLE) {
                circularProgressBar.setAlpha(1f);
            }
            if(pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(1f);
                pauseImageView.setEnabled(true);
            }
            if(pendingImageView.getVisibility() == VISIBLE) {
                pendingImageView.setAlpha(1f);
            }

            setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Always clears the indicators first. When waiting, the adapter is marked visible without
     * progress and only the pending icon is shown; the view's own visibility is not changed here.
     */
    public void setWaitingForDownload(boolean waitingForDownload){
        resetLayerView();
        coverLayerViewAdapter.isWaitingForDownload = waitingForDownload;
        if(waitingForDownload){
            coverLayerViewAdapter.isProgressVisible = false;
            coverLayerViewAdapter.coverLayerVisible = true;

            pendingImageView.setVisibility(VISIBLE);
        } else if(pendingImageView.getVisibility() == VISIBLE) {
            pendingImageView.setVisibility(GONE);
        }
    }

    /**
     * Stores the value, shows the ring animating to it and formats the percentage text in the
     * default locale, such as "42%". The control that appears depends on the adapter's callback
     * field, not the weak reference. Without a callback the percentage is shown and the pause
     * button hidden; with one the pause button is shown.
     */
    public void setProgress(int progress){
        coverLayerViewAdapter.progress = progress;
        coverLayerViewAdapter.isProgressVisible = true;

        if(circularProgressBar.getVisibility() != VISIBLE){
            circularProgressBar.show();
        }
        circularProgressBar.setProgressCompat(progress, true);
        percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", progress));

        if(coverLayerViewAdapter.coverLayerViewCallback == null) {
            if(percentageTextView.getVisibility() != VISIBLE) {
                percentageTextView.setVisibility(VISIBLE);
            }
            if(pauseImageView.getVisibility() == VISIBLE)
                pauseImageView.setVisibility(GONE);
        } else {
            if(pauseImageView.getVisibility() != VISIBLE) {
                pauseImageView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Ignored while the percentage text is visible, so isPaused is not stored in that case. The
     * icon is swapped only when no play/pause animation is running, so the animation started by a
     * tap is not cut off.
     */
    public void setPaused(boolean isPaused) {
        if(percentageTextView.getVisibility() == VISIBLE) return;

        coverLayerViewAdapter.isPaused = isPaused;
        if (avd == null || !avd.isRunning()) {
            pauseImageView.setImageResource(coverLayerViewAdapter.isPaused ? R.drawable.ic_play : R.drawable.ic_pause);
        }

        if(percentageTextView.getVisibility() == GONE && pauseImageView.getVisibility() != VISIBLE) {
            pauseImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * Clicks on the layer go to the full-size background child instead of this ViewGroup, so a
     * listener set here never replaces the pause button's listener.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        layerOverCoverView.setOnClickListener(onClickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int usableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int usableHeight = MeasureSpec.getSize(heightMeasureSpec);

        layerOverCoverView.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.EXACTLY));

        // The ring takes a fixed fraction of the width, divided again by GOLDEN_RATIO for LARGE
        // covers. For example, a width of 300 gives (int) 114.59 = 114, a track of 114 / 12 = 9
        // and a corner radius of 4.
        int circleSize = (int) (usableWidth * 0.381966011231047);
        if(coverSize == CoverSize.LARGE) {
            circleSize = (int) (circleSize / GenericConst.GOLDEN_RATIO);
        }
        // elementSize and the track thickness are taken before the tablet reduction. On a tablet
        // only the ring shrinks, from 114 to 114 * 9 / 10 = 102, while the check and pending icons
        // stay at 114.
        int elementSize = circleSize;
        int trackThickness = circleSize/12;

        //if large screen -> reduce 10% size of the progress circle
        if(getResources().getBoolean(R.bool.deviceIsATablet)) {
            circleSize = circleSize*9/10;
        }

        circularProgressBar.setIndicatorSize(circleSize);
        circularProgressBar.setTrackThickness(trackThickness);
        circularProgressBar.setTrackCornerRadius(trackThickness/2);
        circularProgressBar.measure(MeasureSpec.makeMeasureSpec(circleSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(circleSize, MeasureSpec.EXACTLY));

        checkImageView.measure(MeasureSpec.makeMeasureSpec(elementSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(elementSize, MeasureSpec.EXACTLY));

        // The pause icon is smaller than the other icons by the GOLDEN_RATIO constant.
        int pauseSize = (int) (elementSize / GenericConst.GOLDEN_RATIO);
        pauseImageView.measure(MeasureSpec.makeMeasureSpec(pauseSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pauseSize, MeasureSpec.EXACTLY));

        pendingImageView.measure(MeasureSpec.makeMeasureSpec(elementSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(elementSize, MeasureSpec.EXACTLY));

        // The percentage text box is 70% as wide and 38% as high as the measured ring, so a 114
        // ring gives 79 by 43.
        percentageTextView.measure(MeasureSpec.makeMeasureSpec(circularProgressBar.getMeasuredWidth() * 70/100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(circularProgressBar.getMeasuredHeight() * 38/100, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All indicators are stacked at the center; which one shows depends only on the visibility
        // the setters give them.
        int width = r - l;
        int height = b - t;

        //layer over cover, same size as the layout
        layerOverCoverView.layout(0, 0, width, height);
        centerViewInParent(circularProgressBar, width, height);
        centerViewInParent(pauseImageView, width, height);
        centerViewInParent(pendingImageView, width, height);
        centerViewInParent(percentageTextView, width, height);
        centerViewInParent(checkImageView, width, height);
    }

    /**
     * Integer halving rounds down, so an odd leftover pixel goes to the right and bottom. A 114
     * ring in a view 301 wide starts at 93 and leaves 94 on the right.
     */
    private void centerViewInParent(View view, int parentWidth, int parentHeight) {
        int viewLeft = (parentWidth - view.getMeasuredWidth())/2;
        int viewTop = (parentHeight - view.getMeasuredHeight())/2;
        view.layout(viewLeft, viewTop,viewLeft + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
    }

    /**
     * Interface to inform if the button has been clicked
     */
    public interface CoverLayerViewCallback {
        /**
         * Called from the pause button's listener while the adapter's isPaused is false.
         */
        void onStopDownloadButtonClicked();
        void onRestartDownloadButtonClicked();
    }

    /**
     * Mutable state shared between the caller and the view. The setters write into it, so the
     * caller's object follows the layer's current state, and passing it to fillViewWithData again
     * restores that state.
     */
    public static class CoverLayerViewAdapter {
        public int progress;
        public boolean coverLayerVisible;
        public boolean isProgressVisible;
        public boolean isPaused;
        public boolean isWaitingForDownload;
        public boolean checkVisible;
        public boolean isChecked;
        public CoverLayerView.CoverLayerViewCallback coverLayerViewCallback;
    }
}
