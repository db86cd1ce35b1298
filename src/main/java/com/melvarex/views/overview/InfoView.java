/*
 * A square panel that centres a description and an action button, with an optional background
 * image whose bottom edge sits at the button's vertical middle. The square's side is the offered
 * width in portrait and the offered height in landscape. The description is limited to 80% of that
 * side and the image is half of it, and both are divided by GOLDEN_RATIO on tablets.
 * fillViewWithData sets the texts and posts the image load, showing the image only when its URL is
 * non-empty. Clicking the button passes the view's tag to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Custom view that shows informations data available at specific position in Overview page
 */
public class InfoView extends ViewGroup {

    private TextView descriptionTextView;
    private ImageView backgroundImageView;
    private TextView actionButtonTextView;

    /**
     * Held weakly, so clicks are ignored once the callback has been collected.
     */
    private WeakReference<InfoViewCallback> infoViewCallbackWeakReference;

    public InfoView(Context context) {
        super(context);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Shared by all three constructors. The click listener field is an instance initializer that
     * has already run by this point.
     */
    private void initView() {
        // Inflate layout from XML and add it to InfoView layout
        LayoutInflater.from(getContext()).inflate(R.layout.overview_info_layout, this, true);

        this.descriptionTextView = findViewById(R.id.description_text_view);
        this.backgroundImageView = findViewById(R.id.background_image_view);

        this.actionButtonTextView = findViewById(R.id.action_button);
        this.actionButtonTextView.setOnClickListener(this.onClickListener);

        // An empty reference instead of null lets the click listener call get() directly.
        infoViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setInfoViewCallback(InfoViewCallback infoViewCallback) {
        infoViewCallbackWeakReference = new WeakReference<>(infoViewCallback);
    }

    /**
     * Fills {@link InfoView} with data
     */
    public void fillViewWithData(InfoViewAdapter infoViewAdapter) {

        descriptionTextView.setText(infoViewAdapter.description);

        // An empty button title keeps whatever text the inflated layout gave the button.
        if (!Utils.isEmptyString(infoViewAdapter.buttonTitle)) {
            actionButtonTextView.setText(infoViewAdapter.buttonTitle);
        }

        // Posted so the Glide override reads the image's measured size after a measure pass rather
        // than before one.
        this.post(() -> {

            // Set background image data if background URL is not empty
            if (!Utils.isEmptyString(infoViewAdapter.backgroundURL)) {
                // Becoming VISIBLE is what makes onMeasure and onLayout include the image at all.
                backgroundImageView.setVisibility(VISIBLE);

                Glide
                        .with(getContext().getApplicationContext())
                        .load(infoViewAdapter.backgroundURL)
                        .listener(new ImageRequestListener(getContext()))
                        .apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight()))
                        .into(backgroundImageView);

            }

        });

    }

    /**
     * Callback of {@link InfoView}
     */
    public interface InfoViewCallback {

        /**
         * Called when user click on bottom button
         * @param buttonUrl the view tag
         */
        void onButtonClicked(String buttonUrl);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // For example, a width of 1000 px limits the description to 800 px.
        int finalDescriptionTextViewWidth = width * 8 / 10;

        // Check if device orientation is portrait or landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the height is the square's side. For example, 1920 × 1000 gives 800 px.
            finalDescriptionTextViewWidth = height * 8 / 10;
        }

        // Check if device is Tablet or not
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            // Applied after the orientation choice, so a landscape tablet divides 80% of the
            // height by GOLDEN_RATIO.
            finalDescriptionTextViewWidth = (int) (finalDescriptionTextViewWidth / GenericConst.GOLDEN_RATIO);
        }

        // Measure the description with a bounded width
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(finalDescriptionTextViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The button takes its natural size and is not constrained by the panel width.
        actionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (backgroundImageView.getVisibility() == VISIBLE) {

            // The image is square, half the side of the panel before any tablet reduction.
            int finalBackgroundImageSize = width / 2;

            // Check if device orientation is portrait or landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                finalBackgroundImageSize = height / 2;
            }

            // Check if device is Tablet or not
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                finalBackgroundImageSize = (int) (finalBackgroundImageSize / GenericConst.GOLDEN_RATIO);
            }

            backgroundImageView.measure(MeasureSpec.makeMeasureSpec(finalBackgroundImageSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalBackgroundImageSize, MeasureSpec.EXACTLY));
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Makes the square's side the height in landscape, matching the sizes chosen above.
            width = height;
        }

        // Width and height are both set to the same value, so the panel is always square.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = r - l;

        // The description, the button and 40 dp of spacing form one stack that is centred
        // vertically. Only 20 dp of that spacing is used as the gap between the two.
        int totalHeight = descriptionTextView.getMeasuredHeight() + actionButtonTextView.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 40);

        int descriptionLeft = (width - descriptionTextView.getMeasuredWidth()) / 2;
        // For example, a 1000 px panel with a 200 px description, a 100 px button and 80 px of
        // spacing gives a total of 380 px and a top of 310 px.
        int descriptionTop = (b - t - totalHeight) / 2;
        int descriptionRight = descriptionLeft + descriptionTextView.getMeasuredWidth();
        int descriptionBottom = descriptionTop + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);

        int actionButtonLeft = (width - actionButtonTextView.getMeasuredWidth()) / 2;
        // The button is centred horizontally, 20 dp below the description.
        int actionButtonTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int actionButtonRight = actionButtonLeft + actionButtonTextView.getMeasuredWidth();
        int actionButtonBottom = actionButtonTop + actionButtonTextView.getMeasuredHeight();

        actionButtonTextView.layout(actionButtonLeft, actionButtonTop, actionButtonRight, actionButtonBottom);

        if (backgroundImageView.getVisibility() == VISIBLE) {
            int backgroundImageLeft = (width - backgroundImageView.getMeasuredWidth()) / 2;
            int backgroundImageRight = backgroundImageLeft + backgroundImageView.getMeasuredWidth();
            // The image's bottom edge sits at the button's vertical middle and the image extends
            // upward from there. For example, a button top of 530 and height of 100 give a bottom
            // of 580, and a 500 px image then starts at 80, behind the text.
            int backgroundImageBottom = actionButtonTextView.getTop() + actionButtonTextView.getMeasuredHeight() / 2;
            int backgroundImageTop = backgroundImageBottom - backgroundImageView.getMeasuredHeight();

            backgroundImageView.layout(backgroundImageLeft, backgroundImageTop, backgroundImageRight, backgroundImageBottom);
        }
    }

    /**
     * Info data
     */
    public static class InfoViewAdapter {
        /**
         * Always set as the description text.
         */
        public String description;
        /**
         * An empty value leaves the background image unloaded and its visibility unchanged.
         */
        public String backgroundURL;
        /**
         * An empty value keeps the button text from the layout.
         */
        public String buttonTitle;
    }

    /**
     * The click listener of Info button
     */
    private final OnClickListener onClickListener = view -> {
        // Nothing happens if no callback is set or it has been collected.
        if (this.infoViewCallbackWeakReference.get() == null) {
            return;
        }

        // The view must carry a tag under view_tag_key, because its string form is passed on as
        // the button's target.
        this.infoViewCallbackWeakReference.get().onButtonClicked(this.getTag(R.string.view_tag_key).toString());
    };
}
