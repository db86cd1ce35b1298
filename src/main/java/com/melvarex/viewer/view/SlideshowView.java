/*
 * Shows a swipeable strip of image slides with a translucent bottom bar that holds a caption and
 * page dots. initSlideshowView supplies the slide list, and in repeated mode pads it with a copy
 * of the last slide in front and of the first slide at the end so the strip can wrap around.
 * setShowPageIndicator builds the indicator and registers the page callback, which keeps the
 * caption, the selected dot and the wrap-around jumps in step. A posted runnable advances the
 * strip, and scroll-state changes cancel or repost it. Each page is a fragment that receives its
 * slide as JSON and loads the image file with Glide. Call initSlideshowView before
 * setShowPageIndicator, and call both before the first measure, because measuring and layout use
 * the indicator.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.viewer.model.JSONParcelable;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.SpecificProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.PageIndicatorView;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowView extends BaseEnrichmentView {
    /**
     * Shared with the pager adapter. In repeated mode it holds the padded list; for example,
     * slides A,B,C become C,A,B,C,A, so real slide i sits at index i+1.
     */
    private List<SlideshowPageAdapter> slideshowPageAdaptersList;
    private View bottomBar;
    private ViewPager2 viewPager;
    private PageIndicatorView pageIndicatorView;
    private MaterialTextView textView;
    private boolean isAutoPlayActivated;
    private int slidePeriod;
    private boolean repeated;
    /**
     * The smallest size seen so far, in pixels; onSizeChanged divides by it to scale the indicator
     * and the caption text.
     */
    private float pageIndicatorInitialWidth;
    private float pageIndicatorInitialHeight;
    private OnSlideshowViewEventListener onSlideshowViewEventListener;
    /**
     * Moves one page forward with a smooth scroll and wraps from the last index to 0. It does not
     * repost itself; the next advance comes from the SETTLING branch of the page callback.
     */
    private final Runnable slideRunnable = () -> {
        int nextItem = viewPager.getCurrentItem() + 1;
        if(nextItem >= slideshowPageAdaptersList.size()){
            nextItem = 0;
        }
        viewPager.setCurrentItem(nextItem, true);
    };
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // In repeated mode the caption shown for a padding copy matches the real slide it
            // copies.
            SlideshowPageAdapter currentItem = slideshowPageAdaptersList.get(position);
            textView.setText(currentItem.legend);
            // Maps a padded index to a dot index. With 3 slides padded to 5 entries, indexes 1..3
            // give dots 0..2, index 0 (the copy of C) gives 5-3=2, and index 4 (the copy of A)
            // gives dot 0.
            if (repeated) {
                if(position > 0 && position < slideshowPageAdaptersList.size()-1){
                    pageIndicatorView.setSelectedPosition(position - 1);
                } else if(position == 0){
                    pageIndicatorView.setSelectedPosition(slideshowPageAdaptersList.size() - 3);
                } else if(position == slideshowPageAdaptersList.size()-1){
                    pageIndicatorView.setSelectedPosition(0);
                }
            } else {
                pageIndicatorView.setSelectedPosition(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            if (repeated) {
                // When a scroll comes to rest exactly on a padding copy, the pager jumps without
                // animation to the real page with the same image: index 0 goes to size-2, the real
                // last slide, and the last index goes to 1, the real first slide. This makes the
                // strip look endless.
                if (position == 0 && positionOffset == 0) {
                    viewPager.setCurrentItem(slideshowPageAdaptersList.size()-2, false);
                } else if (position == slideshowPageAdaptersList.size()-1 && positionOffset == 0) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            // A user drag cancels the pending advance and clears isAutoPlayActivated, so the later
            // settle does not repost. Auto-play then stays off until startAutomaticAnimation or
            // activate runs again. A settle caused by the runnable's own scroll reposts it, which
            // keeps advancing one page per period.
            if(state == ViewPager2.SCROLL_STATE_DRAGGING){
                stopAutomaticAnimation();
            } else if(state == ViewPager2.SCROLL_STATE_SETTLING && isAutoPlayActivated){
                startAutomaticAnimation();
            }
        }
    };

    /**
     * A plain record for one slide, round-tripped through JSON so it can travel in a fragment's
     * argument Bundle.
     */
    public static class SlideshowPageAdapter implements JSONParcelable {
        public SlideshowProperties.ChildType childType;
        public String resourcePath;
        public SpecificProperties.ScaleType scaleType;
        public String legend;

        @Override
        public void fillObjectFromJSON(JSONObject object) {
            // Enum valueOf throws IllegalArgumentException when the stored string is not a
            // constant name of that enum.
            childType = SlideshowProperties.ChildType.valueOf(object.optString("childType"));
            resourcePath = object.optString("resourcePath");
            scaleType = SpecificProperties.ScaleType.valueOf(object.optString("scaleType"));
            legend = object.optString("legend");
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject object = new JSONObject();
            try {
                // childType and scaleType must be non-null here, because toString is called on
                // them directly.
                object.putOpt("childType", childType.toString());
                object.putOpt("resourcePath", resourcePath);
                object.putOpt("scaleType", scaleType.toString());
                object.putOpt("legend", legend);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    public SlideshowView(@NonNull Context context) {
        super(context);
    }

    @Override
    void initView() {
        super.initView();

        // Children draw in the order they are added: the pager first, then the bar and caption
        // over it. setShowPageIndicator adds the indicator last, on top.
        viewPager = new ViewPager2(getContext());
        viewPager.setBackgroundColor(Color.TRANSPARENT);
        addView(viewPager);

        bottomBar = new View(getContext());
        // Black with alpha 70 out of 255, a translucent scrim behind the caption and dots.
        int black = Color.argb(70, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK));
        bottomBar.setBackgroundColor(black);
        addView(bottomBar);

        textView = new MaterialTextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children always get the event. With exactly one slide and no looping, the return value
        // reports the touch as not consumed.
        super.dispatchTouchEvent(event);
        return slideshowPageAdaptersList.size() != 1 || repeated;
    }

    public void startAutomaticAnimation() {
        // With the default period of 0 nothing is posted, but auto-play is still marked active.
        if (slidePeriod > 0) {
            postDelayed(slideRunnable, slidePeriod);
        }
        isAutoPlayActivated = true;
    }

    public void stopAutomaticAnimation() {
        removeCallbacks(slideRunnable);
        isAutoPlayActivated = false;
    }

    @Override
    public void activate() {
        super.activate();
        startAutomaticAnimation();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        stopAutomaticAnimation();
    }

    public void initSlideshowView(List<SlideshowPageAdapter> list, boolean isRepeated) {
        // The caller's list is stored and, in repeated mode, grown in place by two entries. It
        // must be mutable and, when repeated, non-empty.
        slideshowPageAdaptersList = list;
        repeated = isRepeated;

        if (repeated) {
            SlideshowPageAdapter head = slideshowPageAdaptersList.get(0);
            SlideshowPageAdapter tail = slideshowPageAdaptersList.get(slideshowPageAdaptersList.size() - 1);
            slideshowPageAdaptersList.add(0, tail);
            slideshowPageAdaptersList.add(head);
        }

        AppCompatActivity activity = (AppCompatActivity) getContext();
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle());
        adapter.setSlideshowPageAdaptersList(list);
        viewPager.setAdapter(adapter);

        // Start on index 1, the first real slide, rather than on its padding copy.
        if (isRepeated) {
            viewPager.setCurrentItem(1, false);
        }
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item, false);
    }

    public void setupForFullscreen() {
        textView.setTextSize(16);
    }

    public void setAutoSlideWithPeriod(int period) {
        // Converts seconds to milliseconds, e.g. 3 becomes 3000 for postDelayed.
        slidePeriod = period*1000;
    }

    public void setShowPageIndicator(boolean show) {
        // An indicator is created even when hidden, because measuring, layout and the tap handlers
        // use it. The dot count leaves out the two padding copies, e.g. 5 entries in repeated mode
        // give 3 dots.
        pageIndicatorView = new PageIndicatorView(getContext());
        if (show) {
            int count = repeated ? slideshowPageAdaptersList.size() - 2 : slideshowPageAdaptersList.size();
            pageIndicatorView.setVisibility(View.VISIBLE);
            pageIndicatorView.initIndicatorWithPageCount(count);
            pageIndicatorView.setSelectedPosition(0);
            addView(pageIndicatorView);
        } else {
            pageIndicatorView.setVisibility(View.GONE);
        }
        SlideshowPageAdapter currentItem = null;
        // The initial caption matches the start page, which is index 1 in repeated mode, before
        // any page callback fires.
        if(repeated && slideshowPageAdaptersList.size() > 1){
            currentItem = slideshowPageAdaptersList.get(1);
        } else if(!slideshowPageAdaptersList.isEmpty()){
            currentItem = slideshowPageAdaptersList.get(0);
        }
        if(currentItem != null) {
            textView.setText(currentItem.legend);
        }
        // Until this runs, page changes do not update the caption or the dots and do not trigger
        // the wrap-around jumps.
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
    }

    public void setOnSlideshowViewEventListener(OnSlideshowViewEventListener onSlideshowViewEventListener) {
        this.onSlideshowViewEventListener = onSlideshowViewEventListener;
    }

    private void hideBottomBar(){
        // The three views share one animation instance so they fade together. Visibility is set to
        // GONE only after the 300 ms fade ends, because an AlphaAnimation alone leaves visibility
        // unchanged.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.GONE);
                pageIndicatorView.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        textView.startAnimation(alphaAnimation);
        pageIndicatorView.startAnimation(alphaAnimation);
        bottomBar.startAnimation(alphaAnimation);
    }

    private void showBottomBar(){
        // The views are made visible when the fade starts so the fade-in can be seen.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                textView.setVisibility(View.VISIBLE);
                pageIndicatorView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        textView.startAnimation(alphaAnimation);
        pageIndicatorView.startAnimation(alphaAnimation);
        bottomBar.startAnimation(alphaAnimation);
    }

    @Override
    void onSingleTapOccurred() {
        // Works as a toggle. The bar hides when the caption (only if it has text) or the indicator
        // is visible, and otherwise shows when either of them is hidden.
        if((!ReaderUtils.isEmptyString(textView.getText().toString())
                && textView.getVisibility() == VISIBLE)
                || (pageIndicatorView != null && pageIndicatorView.getVisibility() == VISIBLE)){
            hideBottomBar();
        } else if((!ReaderUtils.isEmptyString(textView.getText().toString())
                && textView.getVisibility() != VISIBLE)
                || (pageIndicatorView != null && pageIndicatorView.getVisibility() != VISIBLE)){
            showBottomBar();
        }
    }

    @Override
    boolean onDoubleTapOccurred() {
        // The index passed on is the raw pager index, so in repeated mode the first real slide
        // reports 1. The view must have a tag set.
        if(super.onDoubleTapOccurred()){
            if(onSlideshowViewEventListener != null){
                onSlideshowViewEventListener.onDoubleTapOccurredAtIndex(getTag().toString(), viewPager.getCurrentItem());
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The bar and caption take the parent's full width and their natural height; the indicator
        // takes its natural size.
        bottomBar.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pageIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the smallest size seen as the baseline. The first call, when the baseline is still
        // 0, records the current size.
        if (pageIndicatorInitialWidth == 0 || w < pageIndicatorInitialWidth
                || pageIndicatorInitialHeight == 0 || h < pageIndicatorInitialHeight) {
            pageIndicatorInitialWidth = w;
            pageIndicatorInitialHeight = h;
        }

        // Scaling skips the first sizing, where the old size is 0. Example: baseline width 400 and
        // new width 800 give scaleX 2, doubling the indicator and setting the caption to 26 sp.
        if ((w != oldw && oldw > 0) || (h != oldh && oldh > 0)) {
            float scaleX = w / pageIndicatorInitialWidth;
            pageIndicatorView.setScaleX(scaleX);
            float scaleY = h / pageIndicatorInitialHeight;
            pageIndicatorView.setScaleY(scaleY);
            textView.setTextSize(13 * scaleX);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;

        int pageIndicatorLeft = (width - pageIndicatorView.getMeasuredWidth()) / 2;
        int pageIndicatorRight = pageIndicatorLeft + pageIndicatorView.getMeasuredWidth();
        // The indicator band is twice the indicator's measured height times its horizontal scale,
        // measured up from the bottom. For example, height 20, scale 1 and a 600 px view give a
        // top of 560.
        int pageIndicatorTop = height - (int)(pageIndicatorView.getMeasuredHeight() * pageIndicatorView.getScaleX()) * 2;
        // An INVISIBLE indicator collapses its band to zero height at the bottom edge.
        if (pageIndicatorView.getVisibility() == INVISIBLE) {
            pageIndicatorTop = height;
        }

        pageIndicatorView.layout(pageIndicatorLeft, pageIndicatorTop, pageIndicatorRight, height);

        // The caption sits directly above the indicator band, and an empty caption gets zero
        // height. The scrim runs from the caption's top to the bottom, behind both.
        int textViewTop = pageIndicatorTop - textView.getMeasuredHeight();
        if (TextUtils.isEmpty(textView.getText())) {
            textViewTop = pageIndicatorTop;
        }

        textView.layout(0, textViewTop, width, pageIndicatorTop);
        bottomBar.layout(0, textViewTop, width, height);
    }

    /*
     *              CLASS ADAPTER
     * */

    private static class GalleryPagerAdapter extends FragmentStateAdapter {
        private List<SlideshowPageAdapter> slideshowPageAdaptersList;

        /**
         * Fragments are owned by the activity's FragmentManager and follow the activity's
         * lifecycle, which is why the view's context must be an AppCompatActivity.
         */
        public GalleryPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        public void setSlideshowPageAdaptersList(List<SlideshowPageAdapter> list) {
            slideshowPageAdaptersList = list;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each page gets its own serialized copy of the slide, so a fragment that is recreated
            // can rebuild it from its arguments alone.
            return SlideFragment.newInstance(slideshowPageAdaptersList.get(position));
        }

        @Override
        public int getItemCount() {
            return slideshowPageAdaptersList.size();
        }
    }

    public static class SlideFragment extends Fragment {
        private static final String SLIDE_DATA = "slideData";
        private AppCompatImageView imageView;

        public static SlideFragment newInstance(SlideshowPageAdapter data) {
            SlideFragment slideFragment = new SlideFragment();

            Bundle bundle = new Bundle();
            // Stored as a JSON string so the slide survives the Bundle being saved and restored.
            bundle.putString(SLIDE_DATA, data.parseToJSON().toString());

            slideFragment.setArguments(bundle);

            return slideFragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            imageView = new AppCompatImageView(requireContext());

            return imageView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            Bundle bundle = requireArguments();
            String data = bundle.getString(SLIDE_DATA);
            SlideshowPageAdapter slideData = new SlideshowPageAdapter();
            try {
                // If parsing fails, the exception is printed and the slide keeps its default null
                // fields.
                slideData.fillObjectFromJSON(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setAdjustViewBounds(true);
            // ASPECT_FIT shows the whole image letterboxed; every other scale type fills the page
            // and crops the overflow.
            if(slideData.scaleType == SpecificProperties.ScaleType.ASPECT_FIT){
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // The load runs after the view is posted, with the application context and both memory
            // and disk caching off, so the file is decoded fresh each time.
            imageView.post(() -> {
                Glide.with(requireContext().getApplicationContext())
                        .load(new File(slideData.resourcePath))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(imageView);
            });
        }
    }

    public interface OnSlideshowViewEventListener {
        void onDoubleTapOccurredAtIndex(String viewTag, int index);
    }
}
