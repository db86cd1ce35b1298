/*
 * A TextureView that sizes itself to fit a video's height-to-width ratio inside the available
 * space, or fills that space when no ratio is set. Setting the ratio requests a new layout so the
 * new size takes effect.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {

    private float videoSideRatio;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public void setVideoSideRatio(float videoSideRatio) {
        this.videoSideRatio = videoSideRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;

        if (videoSideRatio > 0) {
            // Both ratios are height divided by width.
            float viewSideRatio = (float)MeasureSpec.getSize(heightMeasureSpec) / MeasureSpec.getSize(widthMeasureSpec);

            // Example: for a 1000x500 (w x h) space, viewSideRatio is 0.5. A ratio of 0.5625 gives
            // height 500 and width 888. In a 1000x1000 space the same ratio gives width 1000 and
            // height 562.
            if (videoSideRatio >= viewSideRatio) {
                // Limited by height; derive width from it
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = (int)(height / videoSideRatio);
            } else {
                // Limited by width; derive height from it
                width = MeasureSpec.getSize(widthMeasureSpec);
                height = (int)(width * videoSideRatio);
            }
        } else {
            // Video side ratio not set; use the full measured size
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
