/*
 * Displays a banner with a background image, a colored overlay, an optional icon, a title and an
 * action button, and places every child by hand. The constructors inflate the layout and keep the
 * children in fields. fillViewWithData then applies text and colors at once and posts the image
 * loads. onMeasure sets the banner height from its width by dividing by powers of
 * GenericConst.GOLDEN_RATIO, and onLayout centres the title, icon and button in that box. A tap on
 * the button goes to a weakly held callback, which receives the view's tag as a string.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class BannerWidget extends ViewGroup {

    private TextView titleTextView;
    private TextView actionButtonTextView;
    private ImageView iconImageView;
    private ImageView backgroundImageView;
    private View coloredView;

    /**
     * Held weakly, so the widget does not keep its listener alive. initView replaces it with an
     * empty reference, so calling get() on the reference itself never throws.
     */
    private WeakReference<BannerWidgetCallback> bannerWidgetCallbackWeakReference;



    /**
     * Does nothing when no callback is set or it has been collected. An absent tag is sent as an
     * empty string, so callers can tell banners apart only by the tag they set under view_tag_key.
     */
    private final View.OnClickListener onClickListener = v -> {
        if(bannerWidgetCallbackWeakReference.get() == null)
            return;

        String tag = getTag(R.string.view_tag_key) == null ? "" :
                getTag(R.string.view_tag_key).toString();
        bannerWidgetCallbackWeakReference.get().onButtonClicked(tag);
    };

    public BannerWidget(Context context) {
        super(context);
        initView();
    }

    /**
     * initView must run first because it assigns the text views that the XML attributes are
     * written into. The TypedArray is recycled even if a setText call throws.
     */
    public BannerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerWidget, 0, 0);
        try {
            titleTextView.setText(a.getString(R.styleable.BannerWidget_bannerTitle));
            actionButtonTextView.setText(a.getString(R.styleable.BannerWidget_buttonTitle));
        } finally {
            a.recycle();
        }
    }

    /**
     * Unlike the two-argument constructor, this one does not read the bannerTitle and buttonTitle
     * attributes.
     */
    public BannerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * The layout is inflated into this ViewGroup, so its views become direct children, which
     * onMeasure and onLayout size and place. onClickListener is a field initializer, so it is
     * already assigned when this runs from a constructor body.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.banner_widget_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        actionButtonTextView = findViewById(R.id.action_button);
        iconImageView = findViewById(R.id.icon_image_view);
        actionButtonTextView.setOnClickListener(onClickListener);
        backgroundImageView = findViewById(R.id.background_image_view);
        coloredView = findViewById(R.id.colored_view);

        bannerWidgetCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBannerWidgetCallback(BannerWidgetCallback bannerWidgetCallback) {
        this.bannerWidgetCallbackWeakReference = new WeakReference<>(bannerWidgetCallback);
    }


    /**
     * Applies each field only when Utils.isEmptyString says it has content. Anything left empty
     * keeps its current value, such as a title read from XML.
     */
    public void fillViewWithData(BannerWidgetAdapter bannerWidgetAdapter) {
        if(!Utils.isEmptyString(bannerWidgetAdapter.text)) {
            titleTextView.setText(bannerWidgetAdapter.text);
        }
        if(!Utils.isEmptyString(bannerWidgetAdapter.textColor)) {
            titleTextView.setTextColor(Color.parseColor(bannerWidgetAdapter.textColor));
        }
        if(!Utils.isEmptyString(bannerWidgetAdapter.buttonTitle)) {
            actionButtonTextView.setText(bannerWidgetAdapter.buttonTitle);
        }

        if(!Utils.isEmptyString(bannerWidgetAdapter.backgroundColor)) {
            // Starts from colorPrimary, so a malformed value still paints the overlay. For
            // example, "#12" makes parseColor throw, the stack trace is printed, and the finally
            // block applies colorPrimary.
            int foreColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
            try {
                foreColor = Color.parseColor(bannerWidgetAdapter.backgroundColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                coloredView.setBackgroundColor(foreColor);
            }

        }

        // Posting moves the image requests out of this call. The override sizes are read from the
        // image views' measured sizes when the runnable runs, and those are zero until the views
        // have been measured.
        post(() -> {
            if(!Utils.isEmptyString(bannerWidgetAdapter.iconURL)) {
                // The icon is made visible before loading, and the failure action hides it again.
                // Because onMeasure and onLayout branch on the icon's visibility, a failed load
                // removes its space from the title layout.
                iconImageView.setVisibility(View.VISIBLE);
                Glide.with(getContext().getApplicationContext()).
                        load(bannerWidgetAdapter.iconURL).
                        listener(new ImageRequestListener(getContext())
                            .withOnFailureAction(() -> iconImageView.setVisibility(View.GONE))).
                        transition(GenericTransitionOptions.with(R.anim.fade_in)).
                        apply(new RequestOptions().override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight())).
                        into(iconImageView);
            }

            // Background failures have no extra action, so the background image view keeps
            // whatever it showed before.
            if(!Utils.isEmptyString(bannerWidgetAdapter.backgroundURL)) {
                Glide.with(getContext().getApplicationContext()).
                        load(bannerWidgetAdapter.backgroundURL).
                        listener(new ImageRequestListener(getContext())).
                        transition(GenericTransitionOptions.with(R.anim.fade_in)).
                        apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight())).
                        into(backgroundImageView);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As an example, with a ratio of about 1.618, a width of 1080 px gives 1080 / 4.236, about
        // 254 px. On a tablet in landscape, two more divisions give about 97 px. Each compound
        // division truncates back to an int.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height is derived from the width through the golden ratio
        int measuredHeight = (int) (maxWidth / Math.pow(GenericConst.GOLDEN_RATIO, 3));

        if(getResources().getBoolean(R.bool.deviceIsATablet))
            measuredHeight /= GenericConst.GOLDEN_RATIO;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            measuredHeight /= GenericConst.GOLDEN_RATIO;

        // Full width, with the height left unspecified, so the image keeps its own aspect ratio
        // and may be taller than the banner. onLayout then shifts it upward.
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED));
        // The colored overlay exactly fills the banner box.
        coloredView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        // The icon is bounded by the full width and by the banner height divided once more by the
        // ratio. A hidden icon is not measured, so its width is left out at 155.
        if(iconImageView.getVisibility() == View.VISIBLE) {
            iconImageView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec((int) (measuredHeight / GenericConst.GOLDEN_RATIO), MeasureSpec.AT_MOST));
        }

        // Twice the icon width is reserved: once for the icon and once as an equal gap on the
        // other side. onLayout adds the same doubled width to centre the title and icon as one
        // block.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(maxWidth - (iconImageView.getVisibility() == View.VISIBLE ? iconImageView.getMeasuredWidth() * 2 : 0),
                                                          MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        actionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        int backgroundLeft, backgroundRight, backgroundTop, backgroundBottom;
        backgroundLeft = 0;
        // The background is moved up by 0.381966 of its own height plus half the banner height.
        // For example, with an image 800 px tall and a banner 254 px tall, top = -305 - 127 = -432
        // and bottom = 368, so only a middle band of the image lies inside the banner.
        backgroundTop = -(int) (backgroundImageView.getMeasuredHeight() * 0.381966011231047) - height/2;
        backgroundRight = backgroundImageView.getMeasuredWidth();
        backgroundBottom = backgroundTop + backgroundImageView.getMeasuredHeight();

        backgroundImageView.layout(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom);
        int mainContainerOuterWidth = coloredView.getMeasuredWidth();
        int mainContainerOuterHeight = coloredView.getMeasuredHeight();
        coloredView.layout(0, 0, mainContainerOuterWidth, mainContainerOuterHeight);

        int titleTextViewMeasuredWidth = titleTextView.getMeasuredWidth();
        // The title and the doubled icon width are centred together. For example, with width 1000,
        // title 400 and icon 50, the block is 500 px, so the title spans 250–650 and the icon
        // spans 700–750.
        if(iconImageView.getVisibility() == View.VISIBLE) {
            titleTextViewMeasuredWidth = titleTextView.getMeasuredWidth() + iconImageView.getMeasuredWidth()*2;
            int iconRight = width - (width - titleTextViewMeasuredWidth)/2;
            int iconLeft = iconRight - iconImageView.getMeasuredWidth();
            int iconTop = (height - iconImageView.getMeasuredHeight()) / 2;
            int iconBottom = iconTop + iconImageView.getMeasuredHeight();
            iconImageView.layout(iconLeft, iconTop, iconRight, iconBottom);
        }

        int titleTextViewLeft = (width - titleTextViewMeasuredWidth) / 2;
        // Centres a stack that is one and a half title heights plus the button height tall. For
        // example, with height 254, title 40 and button 60: (254 - 60 - 60) / 2 = 67.
        int titleTextViewTop = (height - titleTextView.getMeasuredHeight()*3/2 -
                                actionButtonTextView.getMeasuredHeight()) / 2;
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        // Reads the title's left and bottom from the layout call just made, so this must follow
        // titleTextView.layout. The button is centred under the title and sits 7dp below it.
        int actionButtonTextViewLeft = titleTextView.getLeft() +
                (titleTextView.getMeasuredWidth() - actionButtonTextView.getMeasuredWidth())/2;
        int actionButtonTextViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 7);
        int actionButtonTextViewRight = actionButtonTextViewLeft + actionButtonTextView.getMeasuredWidth();
        int actionButtonTextViewBottom = actionButtonTextViewTop + actionButtonTextView.getMeasuredHeight();
        actionButtonTextView.layout(actionButtonTextViewLeft, actionButtonTextViewTop, actionButtonTextViewRight,
                actionButtonTextViewBottom);


    }


    /**
     * Plain data for fillViewWithData. Colors are strings that Color.parseColor can read, and
     * empty fields are left unapplied.
     */
    public static class BannerWidgetAdapter {
        public String iconURL;
        public String backgroundURL;
        public String text;
        public String textColor;
        public String backgroundColor;
        public String buttonTitle;
    }

    /**
     * Receives the tag that the banner holds under view_tag_key, or an empty string when there is
     * none.
     */
    public interface BannerWidgetCallback {
        void onButtonClicked(String tag);
    }
}
