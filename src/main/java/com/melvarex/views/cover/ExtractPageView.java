/*
 * Shows one cover image centred inside a hand-laid-out container and loads it through Glide,
 * showing a low-resolution thumbnail until the high-resolution image arrives. The child image view
 * is looked up once inflation finishes, and loadCover, onMeasure and onLayout all use that
 * reference, so none of them can run before inflation.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class ExtractPageView extends ViewGroup {
    private ImageView imageView;

    public ExtractPageView(Context context) {
        super(context);
    }

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every other method here reads this reference, so it must be found before measuring or
        // loading.
        imageView = findViewById(R.id.image_view);
    }
    
    public void loadCover(String lowResolutionCoverURL, String highResolutionCoverURL) {
        // Width and height come from the same smallest-screen-width value, so the decoded image is
        // square and stays the same size whether the device is in portrait or landscape.
        int imageWidth = Utils.convertDpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp);
        int imageHeight = Utils.convertDpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp);
        
        // Using the application context ties the request to the application's lifecycle rather
        // than to an activity's. The thumbnail request for the low-resolution URL is shown until
        // the full image replaces it with a fade-in.
        Glide.with(getContext().getApplicationContext())
                .load(highResolutionCoverURL)
                .listener(new ImageRequestListener(getContext()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(imageWidth, imageHeight))
                .thumbnail(Glide.with(getContext().getApplicationContext())
                        .load(lowResolutionCoverURL))
                .into(imageView);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The image view is forced to exactly the size given by the parent.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is centred by splitting the leftover space evenly. For example, a 400px wide
        // container with a 300px child gives left 50 and right 350.
        int left = (r - l - imageView.getMeasuredWidth()) / 2;
        int top = (b - t - imageView.getMeasuredHeight()) / 2;
        int right = left + imageView.getMeasuredWidth();
        int bottom = top + imageView.getMeasuredHeight();
        
        imageView.layout(left, top, right, bottom);
    }
}
