/*
 * Displays one gallery page: an image loaded from a file path and an optional caption. The child
 * views are looked up once inflation finishes, so fillViewWithData only works on a view inflated
 * from its layout.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;

import java.io.File;

public class ReflowGalleryItemView extends RelativeLayout {

    private ImageView imageView;
    private TextView captionTextView;

    public ReflowGalleryItemView(Context context) {
        super(context);
    }

    public ReflowGalleryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowGalleryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        imageView = findViewById(R.id.image_view);
        captionTextView = findViewById(R.id.caption_text_view);
    }

    /**
     * A null or empty caption hides the caption view with GONE so it takes no space. The image
     * load is posted to the view's queue and uses the application context, skipping both memory
     * and disk caches so the file is read afresh on every load.
     */
    public void fillViewWithData(ReflowGalleryItemViewAdapter reflowGalleryItemViewAdapter) {
        if (TextUtils.isEmpty(reflowGalleryItemViewAdapter.caption)){
            captionTextView.setVisibility(GONE);
        }else{
            captionTextView.setVisibility(VISIBLE);
            captionTextView.setText(reflowGalleryItemViewAdapter.caption);
        }
        this.post(() -> Glide.with(getContext().getApplicationContext())
                .load(new File(reflowGalleryItemViewAdapter.imageFilePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(imageView));
    }

    /**
     * Plain holder for the two values fillViewWithData reads.
     */
    public static class ReflowGalleryItemViewAdapter {

        public String imageFilePath;
        public String caption;

    }

}
