/*
 * Shows an image loaded from a file inside a ShapedImageView child that initView creates, so
 * setZoneShape and setImagePath rely on initView having run first. For any zone shape other than
 * RECTANGLE, activate hands the adapter's background color to the shaped child and clears the
 * view's own background.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.io.File;

public class MaskView extends BaseEnrichmentView {

    private PlacementZone.ZoneShape zoneShape;
    private ShapedImageView shapedImageView;

    public MaskView(Context context) {
        super(context);
    }

    @Override
    void initView() {
        super.initView();
        setEnabled(false);
        shapedImageView = new ShapedImageView(getContext());
        addView(shapedImageView);
    }

    @Override
    public void activate() {
        super.activate();
        // A null zoneShape also takes this branch, because only RECTANGLE is excluded.
        if(zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            shapedImageView.drawShapeWithBackgroundColor(enrichmentViewAdapter.backgroundColor);
            setBackgroundColor(Color.TRANSPARENT);
        }

    }

    public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }
    @Override
    public boolean isLayoutMaskable() {
        return false;
    }

    public void setImagePath(final String imagePath) {
        // The load is posted so it starts from the view's message queue. Both caches are skipped,
        // so each call reads the file again, even when the path is the same.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(new File(imagePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(shapedImageView));
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        // Throws NullPointerException if called before initView has created the child.
        this.zoneShape = zoneShape;
        shapedImageView.setZoneShape(this.zoneShape);
    }
}
