/*
 * Shows a background image loaded with Glide under an overlay view, optionally zooming the image
 * once it has loaded. The layout inflated by initView supplies both children, and onMeasure and
 * onLayout size and place them by hand. In portrait the image view is made 20% larger than the
 * container and centred horizontally, so it extends past both sides. The overlay always fills the
 * container exactly. displayBackgroundImageWithUrl reads the image view's measured size, so it
 * requests the image at the size the last measure pass produced.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

public class AnimatedBackgroundView extends ViewGroup {
    private ImageView animatedImageView;
    private View whiteAlphaView;

    public AnimatedBackgroundView(Context context) {
        super(context);
        initView();
    }

    public AnimatedBackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnimatedBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating with attachToRoot true adds the layout's views straight into this ViewGroup, which
     * is why findViewById finds them here and why onMeasure and onLayout handle them directly.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.animated_background_layout, this, true);
        animatedImageView = findViewById(R.id.animated_image_view);
        whiteAlphaView = findViewById(R.id.white_alpha_view);
    }

    /**
     * The signature object built from editionTimestampMilliseconds becomes part of Glide's cache
     * key, so the same URL with a new timestamp is loaded again rather than taken from the cache.
     * The override uses the image view's size as currently measured, so the view should have been
     * measured before this is called.
     */
    public void displayBackgroundImageWithUrl(final String imageUrl, final long editionTimestampMilliseconds, final boolean animate) {
        Glide.with(getContext().getApplicationContext())
                .load(imageUrl)
                .listener(new ImageRequestListener(getContext())
                        .withOnSuccessAction(() -> {
                            // The zoom starts only after a successful load: the image view grows
                            // to twice its size over 60 seconds at constant speed.
                            if (animate) {
                                animatedImageView.animate()
                                        .scaleX(2f)
                                        .scaleY(2f)
                                        .setDuration(60000)
                                        .setInterpolator(new LinearInterpolator())
                                        .withEndAction(() -> {
                                            // A single return pass shrinks it back to scale 1 over
                                            // another 60 seconds; nothing restarts the zoom
                                            // afterwards.
                                            animatedImageView.animate()
                                                    .scaleX(1f)
                                                    .scaleY(1f)
                                                    .setInterpolator(new LinearInterpolator())
                                                    .setDuration(60000);
                                        });
                            }
                        }))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(animatedImageView.getMeasuredWidth(), animatedImageView.getMeasuredHeight())
                        .signature(new TimestampGlideSignature(editionTimestampMilliseconds))
                )
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(animatedImageView);
    }

    /**
     * The spec sizes are used as the container size whatever their modes. The image view gets an
     * exact width and an unspecified height hinted from the container height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int animatedImageWidth;
        final int animatedImageHeight;

        final int orientation = getResources().getConfiguration().orientation;

        // For a 1080 by 1920 portrait container the image view gets 12 × 1080 / 10 = 1296 by 2304
        // using integer division; in landscape it matches the container.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            animatedImageWidth = 12*width/10;
            animatedImageHeight = 12*height/10;
        } else {
            animatedImageWidth = width;
            animatedImageHeight = height;
        }

        //Animated image view
        animatedImageView.measure(MeasureSpec.makeMeasureSpec(animatedImageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(animatedImageHeight, MeasureSpec.UNSPECIFIED));

        //White alpha view
        whiteAlphaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        //Container
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The left edge is (container width − image width) / 2, so the portrait example gives (1080 −
     * 1296) / 2 = −108 and 108 px overflow on each side. The top stays at 0, so any extra height
     * overflows only at the bottom.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //Animated image view
        final int animatedImageViewLeft = (right-left-animatedImageView.getMeasuredWidth())/2;
        final int animatedImageViewTop = 0;
        final int animatedImageViewRight = animatedImageViewLeft+animatedImageView.getMeasuredWidth();
        final int animatedImageViewBottom = animatedImageViewTop+animatedImageView.getMeasuredHeight();
        animatedImageView.layout(animatedImageViewLeft, animatedImageViewTop, animatedImageViewRight, animatedImageViewBottom);

        //White alpha view
        final int whiteAlphaViewLeft = 0;
        final int whiteAlphaViewTop = 0;
        final int whiteAlphaViewRight = whiteAlphaViewLeft+whiteAlphaView.getMeasuredWidth();
        final int whiteAlphaViewBottom = whiteAlphaViewTop+whiteAlphaView.getMeasuredHeight();
        // Drawing order follows the child order from inflation, not the order of these layout
        // calls.
        whiteAlphaView.layout(whiteAlphaViewLeft, whiteAlphaViewTop, whiteAlphaViewRight, whiteAlphaViewBottom);
    }
}
