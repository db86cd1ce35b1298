/*
 * Shows one of two images in a shaped image view and turns clicks into listener calls. Each click
 * goes through pushButton: a checkable button flips its state through setChecked, which redraws
 * and reports the change, while a plain button reports a click. refreshImage picks the clicked
 * image while the switch is checked or the push button is pressed, and falls back to the default
 * image while the clicked one is absent. Both images load asynchronously with Glide, each filling
 * its own field and redrawing when ready or cleared.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.io.File;

/**
 * A push button (clicked image while pressed) or a switch (clicked image while checked). Its tag
 * is the enrichment id reported to the listener.
 */
public class ButtonView extends BaseEnrichmentView {

    private ShapedImageView shapedImageView;
    private Bitmap defaultStateBitmap;
    private Bitmap clickedStateBitmap;
    private boolean isCheckable;
    private boolean isChecked;
    private OnButtonViewEventListener onButtonViewEventListener;

    public ButtonView(Context context) {
        super(context);
    }

    /**
     * Runs from the base constructor. Being clickable lets the view receive presses, which drive
     * drawableStateChanged, and clicks, which push the button.
     */
    @Override
    void initView() {
        super.initView();
        shapedImageView = new ShapedImageView(getContext());
        shapedImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(shapedImageView);
        setClickable(true);
        setOnClickListener(v -> pushButton());
    }

    public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        shapedImageView.setZoneShape(zoneShape);
    }

    public void setDefaultStateImagePath(String imagePath) {
        loadStateImage(imagePath, false);
    }

    public void setClickedStateImagePath(String imagePath) {
        loadStateImage(imagePath, true);
    }

    public void setCheckable(boolean checkable) {
        isCheckable = checkable;
        refreshImage();
    }

    public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
        this.onButtonViewEventListener = onButtonViewEventListener;
    }

    /**
     * A switch reports only real changes of its state.
     */
    public void setChecked(boolean checked) {
        // The same state returns early, so a repeated value neither redraws nor notifies.
        if (checked == isChecked) {
            return;
        }
        isChecked = checked;
        refreshImage();
        if (onButtonViewEventListener != null) {
            // The tag must be set before the first change, as its string is the id reported.
            onButtonViewEventListener.onButtonChecked(getTag().toString(), isChecked);
        }
    }

    /**
     * Another button works this one: it is shown if hidden, then pushed.
     */
    public void activateAsSlave() {
        // Only a view that is not activated is activated here, since activate restarts the entry
        // animation and the deactivation timer.
        if (!isViewActivated()) {
            activate();
        }
        pushButton();
    }

    private void pushButton() {
        // For a switch that is off, a click turns it on, shows the clicked image and reports
        // onButtonChecked(id, true).
        if (isCheckable) {
            setChecked(!isChecked);
        } else if (onButtonViewEventListener != null) {
            onButtonViewEventListener.onButtonClicked(getTag().toString());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Follows the pressed state of a push button.
        refreshImage();
    }

    private void refreshImage() {
        // Called from the super constructor before initView has run.
        if (shapedImageView == null) {
            return;
        }
        // A pressed switch that is off still shows its default image; only a push button follows
        // the pressed state.
        boolean showClickedState = isCheckable ? isChecked : isPressed();
        // A missing clicked image falls back to the default one; with neither loaded, null is set.
        Bitmap bitmap = showClickedState && clickedStateBitmap != null ? clickedStateBitmap : defaultStateBitmap;
        shapedImageView.setImageBitmap(bitmap);
    }

    /**
     * Each call fills the field chosen by clickedState, so the two images load independently and
     * in any order.
     */
    private void loadStateImage(String imagePath, final boolean clickedState) {
        // Caching is turned off, as for the other enrichment images.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(new File(imagePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (clickedState) {
                            clickedStateBitmap = resource;
                        } else {
                            defaultStateBitmap = resource;
                        }
                        refreshImage();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Glide may reuse the bitmap once the load is cleared, so the reference is
                        // dropped and the image is redrawn without it.
                        if (clickedState) {
                            clickedStateBitmap = null;
                        } else {
                            defaultStateBitmap = null;
                        }
                        refreshImage();
                    }
                });
    }

    /**
     * Push buttons report clicks; switches report each change with their new state.
     */
    public interface OnButtonViewEventListener {
        void onButtonClicked(String enrichmentId);

        void onButtonChecked(String enrichmentId, boolean isChecked);
    }
}
