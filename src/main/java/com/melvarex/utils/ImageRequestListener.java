/*
 * Glide listener for Drawable loads, set up through chained with* calls before being attached to a
 * request; every setting is optional. A success runs the success action. A failure of the first
 * resource is reported to MonitoringManager as IMAGE_UNREACHABLE_ERROR, with the model, when the
 * network is up and a root cause is FileNotFoundException, and a spare URL, if set, is then loaded
 * into the view. The failure action runs afterwards.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.lemondedumulticoque.R;

import java.io.FileNotFoundException;

public class ImageRequestListener extends ContextWrapper implements RequestListener<Drawable> {

    /**
     * Fallback URL, tried only when the main image is reported missing on the server; an empty or
     * "null" value disables the retry.
     */
    private String imageSpareUrl;
    /**
     * View that receives the spare image; it must be set whenever a spare URL is set.
     */
    private ImageView imageView;
    private long imageTimestamp;
    private Runnable onSuccessAction;
    private Runnable onFailureAction;

    public ImageRequestListener(Context base) {
        super(base);
    }

    public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
        this.imageSpareUrl = imageSpareUrl;
        return this;
    }

    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageRequestListener withImageTimestamp(long imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
        return this;
    }

    public ImageRequestListener withOnSuccessAction(Runnable onSuccessAction) {
        this.onSuccessAction = onSuccessAction;
        return this;
    }

    public ImageRequestListener withOnFailureAction(Runnable onFailureAction) {
        this.onFailureAction = onFailureAction;
        return this;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (onSuccessAction != null) onSuccessAction.run();
        // return false tells Glide to handle display by itself
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // A failure that is not the first resource returns at once, with no report and no failure
        // action.
        if (!isFirstResource) return false;

        // When offline, missing-file causes are not reported, so only failures seen while
        // connected reach monitoring.
        if (e != null && Utils.isNetworkReachable(this.getApplicationContext())) {
            // the image file is not correctly found
            for (Throwable t : e.getRootCauses()) {
                if (t instanceof FileNotFoundException) {

                    // log server failure
                    MonitoringManager.sendMonitoringMessage(getApplicationContext(),
                            MonitoringManager.MonitoringActionType.IMAGE_UNREACHABLE_ERROR, model.toString());

                    // Try with the spare image
                    if (!Utils.isEmptyString(imageSpareUrl)) {
                        loadSpareImage();
                    }
                    // The loop stops at the first match, so one failure gives at most one report
                    // and one spare load.
                    break;
                }
            }
        }

        // Runs for every first-resource failure, even when a spare load has started; since that
        // load is posted, this action runs before it completes.
        if (onFailureAction != null) onFailureAction.run();

        // return false tells Glide to apply error effect
        return false;
    }

    private void loadSpareImage() {
        // into(ImageView) must run on the main thread, so the spare load is posted to the main
        // looper. The same timestamp signature makes a changed timestamp bypass any cached spare
        // image.
        Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
        mainHandler.post(() -> Glide.with(this.getApplicationContext())
                .load(imageSpareUrl)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .signature(new TimestampGlideSignature(imageTimestamp)))
                .into(imageView));
    }
}
