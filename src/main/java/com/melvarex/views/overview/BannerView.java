/*
 * A banner that stacks a background image and a front image at the same size, both loaded from
 * URLs with Glide. onMeasure uses the full offered width and derives the height by dividing it by
 * GOLDEN_RATIO cubed, with further reductions on tablets and in landscape. fillViewWithData posts
 * the loads, so they run after the current message and can use the measured image sizes as Glide's
 * target size. A click anywhere on the banner passes the view's tag, or an empty string, to a
 * weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;

import java.lang.ref.WeakReference;

/**
 * Custom view that shows a banner made of a front and a background image
 */
public class BannerView extends ViewGroup {

    private ImageView frontImageView;
    private ImageView backgroundImageView;

    /**
     * Held weakly, so the banner does not keep the callback reachable; clicks are ignored once it
     * is gone.
     */
    private WeakReference<BannerViewCallback> bannerViewCallbackWeakReference;

    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Shared by all three constructors. The click listener field is an instance initializer that
     * has already run, so it is non-null when registered here.
     */
    private void initView() {
        // Inflate layout from XML and add it to BannerView layout
        LayoutInflater.from(getContext()).inflate(R.layout.banner_layout, this, true);

        this.backgroundImageView = findViewById(R.id.background_image_view);
        this.frontImageView = findViewById(R.id.front_image_view);

        // The whole banner is clickable
        this.setOnClickListener(this.onClickListener);

        // An empty reference instead of null lets the click listener call get() directly.
        bannerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBannerViewCallback(BannerViewCallback bannerViewCallback) {
        bannerViewCallbackWeakReference = new WeakReference<>(bannerViewCallback);
    }

    /**
     * Fills {@link BannerView} with data
     */
    public void fillViewWithData(BannerViewAdapter bannerViewAdapter) {
        // Deferred with post because loadImageAtUrl reads each ImageView's measured size, which is
        // zero until a measure pass has run.
        this.post(() -> {
            loadImageAtUrl(frontImageView, bannerViewAdapter.frontUrl);
            loadImageAtUrl(backgroundImageView, bannerViewAdapter.backgroundURL);
        });
    }

    /**
     * This method will called for loading image at a specific url and set it into ImageView
     * having resizing option
     *
     * @param imageView : ImageView where we load image to set it
     * @param imageUrl  : the url of image to load
     */
    private void loadImageAtUrl(ImageView imageView, String imageUrl) {
        // Uses the application context, so the request is not bound to the hosting activity's
        // lifecycle. The image is resized to the view's measured width and height and fades in
        // using R.anim.fade_in.
        Glide.with(getContext().getApplicationContext())
                .load(imageUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                .apply(new RequestOptions().override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in)).into(imageView);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is derived from the width alone, and the parent's height spec is ignored.
        int height = (int) (width / Math.pow(GenericConst.GOLDEN_RATIO, 3));

        // Check if device is Tablet or not
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            // Applied on tablets. Combined with the landscape step below, a landscape tablet
            // divides the height by GOLDEN_RATIO twice more.
            height = (int) (height / GenericConst.GOLDEN_RATIO);
        }

        // Check if device orientation is portrait or landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (height / GenericConst.GOLDEN_RATIO);
        }

        // Both images get exactly the banner's size, so they fully overlap.
        frontImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The background fills the banner starting at its top-left corner.
        int backgroundLeft = 0;
        int backgroundTop = 0;
        int backgroundRight = backgroundImageView.getMeasuredWidth();
        int backgroundBottom = backgroundImageView.getMeasuredHeight();

        backgroundImageView.layout(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom);

        // The front image is centred. Because it is measured to the banner's own size, the offsets
        // come out as zero unless the parent lays the banner out at a different size than
        // measured.
        int bannerLeft = (r - l - frontImageView.getMeasuredWidth()) / 2;
        int bannerTop = (b - t - frontImageView.getMeasuredHeight()) / 2;
        int bannerRight = bannerLeft + frontImageView.getMeasuredWidth();
        int bannerBottom = bannerTop + frontImageView.getMeasuredHeight();

        frontImageView.layout(bannerLeft, bannerTop, bannerRight, bannerBottom);
    }


    /**
     * BannerView data
     */
    public static class BannerViewAdapter {
        public String frontUrl;
        public String backgroundURL;
    }

    /**
     * Callback of {@link BannerView}
     */
    public interface BannerViewCallback {

        /**
         * Receives the banner's tag string, which is empty when no tag is set.
         */
        void onBannerClicked(String clientUrl);
    }

    /**
     * The click listener of Banner layout
     */
    private final OnClickListener onClickListener = view -> {
        // Nothing happens if no callback is set or it has been collected.
        if (this.bannerViewCallbackWeakReference.get() == null) {
            return;
        }

        // A missing tag is passed on as an empty string instead of failing.
        String viewTag = this.getTag(R.string.view_tag_key) == null ? "" : this.getTag(R.string.view_tag_key).toString();
        this.bannerViewCallbackWeakReference.get().onBannerClicked(viewTag);
    };
}
