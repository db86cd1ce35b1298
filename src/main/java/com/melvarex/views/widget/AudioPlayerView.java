/*
 * Compact audio player control: a seek slider along the top, a background panel below it, elapsed
 * time and duration labels, and a row of pace, rewind, play, forward and close controls. Host code
 * pushes state in through the setters (time, duration, progress, pace text, play or pause icon,
 * loading spinner). User actions come back through AudioPlayerViewCallback, held only weakly.
 * onMeasure and onLayout place every child by hand. The button row is built outward from the
 * centred play button, so that button is laid out before its neighbours.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.lang.ref.WeakReference;

public class AudioPlayerView extends ViewGroup {
    /**
     * Fade length in milliseconds for showViewAnimated and hideViewAnimated.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Slider values arrive as whole seconds and only for changes the user makes. The button
     * methods carry no arguments, so the view never changes the pace itself; the host reports the
     * new pace back through the setPace methods.
     */
    public interface AudioPlayerViewCallback {
        void onSliderValueChanged(final int progressSeconds);
        void onPaceButtonClicked();
        void onRewindButtonClicked();
        void onPlayButtonClicked();
        void onForwardButtonClicked();
        void onCloseButtonClicked();
    }

    private Slider slider;
    private TextView timeTextView;
    private TextView durationTextView;
    private TextView paceTextView;
    private ImageView rewindImageView;
    private ProgressBar progressBar;
    private ImageView playImageView;
    private ImageView forwardImageView;
    private ImageView closeImageView;
    private View backgroundView;

    /**
     * One interpolator instance shared by both fade animations.
     */
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    /**
     * Starts as a reference to null, so listeners can call get() before any callback is set. Each
     * use checks for null, since the referent can also be collected once nothing else holds it.
     */
    private WeakReference<AudioPlayerViewCallback> audioPlayerViewCallbackWeakReference;

    public AudioPlayerView(Context context) {
        super(context);
        initView();
    }

    public AudioPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AudioPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * onClickListener is a field initializer, so it is already assigned when the constructors call
     * this method after super().
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.audio_player_layout, this, true);

        backgroundView = findViewById(R.id.background_view);

        slider = findViewById(R.id.slider);
        // Only user changes are forwarded, so setProgress and resetPlayerView moving the thumb do
        // not echo back to the callback. Values are rounded to whole seconds, e.g. 12.6 becomes
        // 13.
        slider.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                if (audioPlayerViewCallbackWeakReference.get() != null) {
                    audioPlayerViewCallbackWeakReference.get().onSliderValueChanged(Math.round(value));
                }
            }
        });

        timeTextView = findViewById(R.id.time_text_view);
        paceTextView = findViewById(R.id.pace_text_view);
        paceTextView.setOnClickListener(onClickListener);

        rewindImageView = findViewById(R.id.rewind_image_view);
        rewindImageView.setOnClickListener(onClickListener);

        playImageView = findViewById(R.id.play_image_view);
        playImageView.setOnClickListener(onClickListener);

        progressBar = findViewById(R.id.progress_bar);

        forwardImageView = findViewById(R.id.forward_image_view);
        forwardImageView.setOnClickListener(onClickListener);

        closeImageView = findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(onClickListener);

        durationTextView = findViewById(R.id.duration_text_view);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        audioPlayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Replaces any previous callback; passing null stops all forwarding.
     */
    public void setAudioPlayerViewCallback(final AudioPlayerViewCallback audioPlayerViewCallback) {
        audioPlayerViewCallbackWeakReference = new WeakReference<>(audioPlayerViewCallback);
    }

    public void setTime(final String time) {
        timeTextView.setText(time);
    }

    public void setPaceNormal() {
        paceTextView.setText(R.string.audio_pace_normal);
    }

    public void setPaceMedium() {
        paceTextView.setText(R.string.audio_pace_medium);
    }

    public void setPaceFast() {
        paceTextView.setText(R.string.audio_pace_fast);
    }

    /**
     * Moves the thumb without notifying the callback, because the change listener ignores changes
     * the user did not make.
     */
    public void setProgress(final int progressSeconds) {
        slider.setValue(progressSeconds);
    }

    public void setPlaying() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
    }

    public void setPaused() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_play));
    }

    /**
     * The spinner and the play button take turns in the same centred slot. onLayout still
     * positions the play button while it is GONE, and rewind and forward keep taking their
     * positions from its bounds.
     */
    public void setProgressVisible(final boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            playImageView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            playImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setSliderEnabled(final boolean enabled) {
        slider.setEnabled(enabled);
    }

    public void setDurationText(final String duration) {
        durationTextView.setText(duration);
    }

    /**
     * Defines the seek range in seconds. Call this before setProgress with any nonzero value. The
     * slider needs valueTo above valueFrom, so an unknown duration while loading keeps a range of 1.
     */
    public void setDurationTimestamp(final float durationTimestampSeconds) {
        slider.setValueFrom(0f);
        // For example, 245.5 gives a range of 0 to 245.5, and 0 gives 0 to 1.
        slider.setValueTo(Math.max(1f, durationTimestampSeconds));
    }

    public void setSliderLabelFormatter(LabelFormatter labelFormatter) {
        slider.setLabelFormatter(labelFormatter);
    }

    /**
     * Resets the labels, thumb and pace text and shows the play icon. The slider range set by
     * setDurationTimestamp is left unchanged.
     */
    public void resetPlayerView() {
        setTime(getContext().getString(R.string.empty_time));
        setDurationText(getContext().getString(R.string.empty_time));
        slider.setValue(0f);

        paceTextView.setText(R.string.audio_pace_normal);

        setPaused();
    }

    /**
     * The start action sets alpha to 0 and makes the view visible, so the fade runs from fully
     * transparent even if the view was partly visible.
     */
    public void showViewAnimated() {
        animate().setDuration(ANIMATION_DURATION)
                .alpha(1f)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> {
                    setAlpha(0f);
                    setVisibility(VISIBLE);
                });
    }

    /**
     * The view becomes GONE only after the fade reaches 0, so it then stops taking layout space
     * and touches.
     */
    public void hideViewAnimated() {
        animate().setDuration(ANIMATION_DURATION)
                .alpha(0f)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withEndAction(() -> setVisibility(GONE));
    }

    /**
     * Routes clicks to the matching callback method by view id, and drops them while no callback
     * is reachable. The slider is handled by its own change listener instead.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (audioPlayerViewCallbackWeakReference.get() == null) {
            return;
        }

        if (view.getId() == R.id.pace_text_view) {
            audioPlayerViewCallbackWeakReference.get().onPaceButtonClicked();
        } else if (view.getId() == R.id.rewind_image_view) {
            audioPlayerViewCallbackWeakReference.get().onRewindButtonClicked();
        } else if (view.getId() == R.id.play_image_view) {
            audioPlayerViewCallbackWeakReference.get().onPlayButtonClicked();
        } else if (view.getId() == R.id.forward_image_view) {
            audioPlayerViewCallbackWeakReference.get().onForwardButtonClicked();
        } else if (view.getId() == R.id.close_image_view) {
            audioPlayerViewCallbackWeakReference.get().onCloseButtonClicked();
        }
    };

    /**
     * Every child is measured from the spec sizes alone, whatever their modes. The slider gets 85%
     * of the width with its own height, the buttons get fixed dp squares, and the labels and
     * spinner get their natural size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        //Slider
        slider.measure(MeasureSpec.makeMeasureSpec((85*width)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Background view
        final int backgroundViewHeight = height - slider.getMeasuredHeight()/2 + Utils.convertDpToPx(getContext(), 2);
        // The background's top is half the slider height minus 2 dp (see onLayout), and this
        // height puts its bottom exactly on the container's bottom. With height 300, a 48 px
        // slider and 2 dp = 6 px, the top is 18 and the height 282.
        backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundViewHeight, MeasureSpec.EXACTLY));

        //Time text view
        timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Pace text view
        paceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Rewind image button
        final int buttonSize = Utils.convertDpToPx(getContext(), 45);
        // Rewind, play and forward share one 45 dp square; close uses 35 dp.
        rewindImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        //Play image button
        playImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        //Progress bar
        progressBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Forward image button
        forwardImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));

        //Close image button
        final int closeButtonSize = Utils.convertDpToPx(getContext(), 35);
        closeImageView.measure(MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY));

        //Duration text view
        durationTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Coordinates are relative to this view, so right − left is its width. Children are placed in
     * dependency order: slider, background, then the play button, whose edges anchor rewind, pace,
     * forward and close.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //Slider
        final int sliderLeft = (right-left-slider.getMeasuredWidth())/2;
        final int sliderTop = 0;
        final int sliderRight = sliderLeft+slider.getMeasuredWidth();
        final int sliderBottom = sliderTop+slider.getMeasuredHeight();
        slider.layout(sliderLeft, sliderTop, sliderRight, sliderBottom);

        //Background view
        final int backgroundViewLeft = 0;
        // This makes the slider overlap the top of the background by half its height plus 2 dp.
        final int backgroundViewTop = slider.getMeasuredHeight()/2 - Utils.convertDpToPx(getContext(), 2);
        final int backgroundViewRight = backgroundViewLeft + backgroundView.getMeasuredWidth();
        final int backgroundViewBottom = backgroundViewTop + backgroundView.getMeasuredHeight();
        backgroundView.layout(backgroundViewLeft, backgroundViewTop, backgroundViewRight, backgroundViewBottom);

        //Time text view
        final int timeTextViewLeft = Utils.convertDpToPx(getContext(), 5);
        // Elapsed time sits 5 dp from the left and 10 dp below the background's top; getTop is
        // valid here because the background was laid out just above.
        final int timeTextViewTop = backgroundView.getTop() + Utils.convertDpToPx(getContext(), 10);
        final int timeTextViewRight = timeTextViewLeft+timeTextView.getMeasuredWidth();
        final int timeTextViewBottom = timeTextViewTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);

        //Background view height
        final int backgroundViewHeight = backgroundView.getMeasuredHeight();

        //Play image view
        final int playImageViewLeft = (right-left-playImageView.getMeasuredWidth())/2;
        // Play is centred horizontally in this view and vertically in the panel. For example,
        // panel top 18, panel height 282 and a 135 px button give a top of 18 + (282 − 135) / 2 =
        // 91.
        final int playImageViewTop = backgroundView.getTop() + (backgroundViewHeight-playImageView.getMeasuredHeight())/2;
        final int playImageViewRight = playImageViewLeft+playImageView.getMeasuredWidth();
        final int playImageViewBottom = playImageViewTop+playImageView.getMeasuredHeight();
        playImageView.layout(playImageViewLeft, playImageViewTop, playImageViewRight, playImageViewBottom);

        //Progress bar
        if (progressBar.getVisibility() == VISIBLE) {
            final int progressBarLeft = (right-left-progressBar.getMeasuredWidth())/2;
            final int progressBarTop = backgroundView.getTop() + (backgroundViewHeight-progressBar.getMeasuredHeight())/2;
            final int progressBarRight = progressBarLeft+progressBar.getMeasuredWidth();
            final int progressBarBottom = progressBarTop+progressBar.getMeasuredHeight();
            progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
        }

        //Rewind image view
        final int rewindImageViewRight = playImageView.getLeft() - Utils.convertDpToPx(getContext(), 15);
        // Rewind ends 15 dp left of the play button, and pace ends 20 dp left of rewind. Both are
        // vertically centred in the panel.
        final int rewindImageViewLeft = rewindImageViewRight-rewindImageView.getMeasuredWidth();
        final int rewindImageViewTop = backgroundView.getTop() + (backgroundViewHeight-rewindImageView.getMeasuredHeight())/2;
        final int rewindImageViewBottom = rewindImageViewTop + rewindImageView.getMeasuredHeight();
        rewindImageView.layout(rewindImageViewLeft, rewindImageViewTop, rewindImageViewRight, rewindImageViewBottom);

        //Pace text view
        final int paceTextViewRight = rewindImageView.getLeft() - Utils.convertDpToPx(getContext(), 20);
        final int paceTextViewLeft = paceTextViewRight-paceTextView.getMeasuredWidth();
        final int paceTextViewTop = backgroundView.getTop() + (backgroundViewHeight-paceTextView.getMeasuredHeight())/2;
        final int paceTextViewBottom = paceTextViewTop+paceTextView.getMeasuredHeight();
        paceTextView.layout(paceTextViewLeft, paceTextViewTop, paceTextViewRight, paceTextViewBottom);

        //Forward image view
        final int forwardImageViewLeft = playImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        // Forward starts 15 dp right of the play button, and close starts 20 dp right of forward,
        // mirroring the left side.
        final int forwardImageViewTop = backgroundView.getTop() + (backgroundViewHeight-forwardImageView.getMeasuredHeight())/2;
        final int forwardImageViewRight = forwardImageViewLeft+forwardImageView.getMeasuredWidth();
        final int forwardImageViewBottom = forwardImageViewTop+forwardImageView.getMeasuredHeight();
        forwardImageView.layout(forwardImageViewLeft, forwardImageViewTop, forwardImageViewRight, forwardImageViewBottom);

        //Close image view
        final int closeImageViewLeft = forwardImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
        final int closeImageViewTop = backgroundView.getTop() + (backgroundViewHeight-closeImageView.getMeasuredHeight())/2;
        final int closeImageViewRight = closeImageViewLeft+closeImageView.getMeasuredWidth();
        final int closeImageViewBottom = closeImageViewTop+closeImageView.getMeasuredHeight();
        closeImageView.layout(closeImageViewLeft, closeImageViewTop, closeImageViewRight, closeImageViewBottom);

        //Duration text view
        final int durationTextViewRight = right - left - Utils.convertDpToPx(getContext(), 5);
        // Duration is right-aligned 5 dp inside the right edge, on the same row as the elapsed
        // time.
        final int durationTextViewLeft = durationTextViewRight-durationTextView.getMeasuredWidth();
        final int durationTextViewTop = backgroundView.getTop() + Utils.convertDpToPx(getContext(), 10);
        final int durationTextViewBottom = durationTextViewTop+durationTextView.getMeasuredHeight();
        durationTextView.layout(durationTextViewLeft, durationTextViewTop, durationTextViewRight, durationTextViewBottom);
    }
}
