/*
 * Lays out an about screen as one centered column: app icon, a thin separator, an optional
 * description, a "developed by" line and a label icon, from top to bottom. onFinishInflate binds
 * the five children by id, so the setters and the measure and layout passes all need inflation to
 * have finished. onMeasure sizes each child from the available width and the screen orientation,
 * then sums their heights and gaps into contentHeight. onLayout reads that field to push the
 * column down when the view is taller than its content. The two image setters load remote images
 * with Glide, sized to the image views' measured dimensions.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class AboutView extends ViewGroup {

    /**
     * Total height of the children plus the fixed gaps; it is written in onMeasure and read in
     * onLayout, so it is only current after a measure pass.
     */
    private int contentHeight;
    private ImageView appIconImageView;
    private View separatorView;
    private TextView descriptionTextView;
    private TextView developedByTextView;
    private ImageView labelIconImageView;

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        appIconImageView = findViewById(R.id.app_icon_image_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        developedByTextView = findViewById(R.id.developed_by_text_view);
        labelIconImageView = findViewById(R.id.label_icon_image_view);
    }

    /**
     * The request runs later through post, so the override size is the icon's measured width and
     * height when the runnable runs, not when this method is called.
     */
    public void setLogoUrl(String logoUrl) {
        post(() -> Glide.with(getContext().getApplicationContext()).load(logoUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions().override(appIconImageView.getMeasuredWidth(), appIconImageView.getMeasuredHeight()))
                .into(appIconImageView));
    }

    /**
     * The description is the only child whose visibility onMeasure and onLayout check, so showing
     * it here adds its height plus a 20dp gap to contentHeight on the next measure.
     */
    public void setEditorText(String editorText) {
        descriptionTextView.setVisibility(VISIBLE);
        descriptionTextView.setText(editorText);
    }

    public void hideDevelopedByTextView() {
        developedByTextView.setVisibility(GONE);
    }

    /**
     * Same deferred Glide load as setLogoUrl, but it targets the label icon and takes that view's
     * measured size.
     */
    public void setLabelIconUrl(String logoUrl) {
        post(() -> Glide.with(getContext().getApplicationContext()).load(logoUrl)
                .apply(new RequestOptions().override(labelIconImageView.getMeasuredWidth(), labelIconImageView.getMeasuredHeight()))
                .listener(new ImageRequestListener(getContext()))
                .into(labelIconImageView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The icon width is the full width divided by GOLDEN_RATIO. In landscape it is divided
        // again by the square of GOLDEN_RATIO.
        int childWidth = (int) ((measuredWidth / GenericConst.GOLDEN_RATIO));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            childWidth = (int) (childWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2.0));
        }

        // The width is fixed and the height unspecified, so the image view works out its own
        // height from its content and scale settings.
        appIconImageView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator is the icon width divided by GOLDEN_RATIO, and exactly 1dp high.
        int separatorLineViewWidth = (int) (childWidth / GenericConst.GOLDEN_RATIO);

        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorLineViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (descriptionTextView.getVisibility() == VISIBLE) {
            // The description may use at most nine tenths of the width and wraps within it.
            // Integer division rounds down: 1000px gives 900, and 1005px gives 904.
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(9 * measuredWidth / 10, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Measured with no limits, so this line takes its natural single-line size.
        developedByTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The label icon gets 0.381966011231047 of the width, e.g. 381px of 1000px after
        // truncation, with the same landscape reduction as the app icon.
        int labelIconViewWidth = (int) (measuredWidth * 0.381966011231047);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            labelIconViewWidth = (int) (labelIconViewWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2.0));
        }
        labelIconImageView.measure(MeasureSpec.makeMeasureSpec(labelIconViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The fixed 40dp covers the two 20dp gaps that onLayout puts under the app icon and under
        // the separator. The "developed by" height counts twice because onLayout leaves a gap of
        // one text height between that line and the label icon.
        contentHeight = appIconImageView.getMeasuredHeight()
                + separatorView.getMeasuredHeight()
                + (2 * developedByTextView.getMeasuredHeight())
                + labelIconImageView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 40);
        // The extra 20dp matches the gap onLayout places between the description and the
        // "developed by" line.
        if (descriptionTextView.getVisibility() == VISIBLE) {
            contentHeight += descriptionTextView.getMeasuredHeight()
                    + Utils.convertDpToPx(getContext(), 20);
        }

        // The view never reports less than its content height; when the content needs more than
        // the offered height, the offered height is raised to match.
        if (contentHeight > measuredHeight) {
            measuredHeight = contentHeight;
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int marginTop = 0;
        // Spare vertical space is split unevenly, with 0.381966011231047 of it above the column
        // and the rest below. For height 2000px and contentHeight 1200px, marginTop is (int)(800 ×
        // 0.381966...) = 305.
        if (height > contentHeight) {
            marginTop = (int) ((height - contentHeight) * 0.381966011231047);
        }

        int left = (width - appIconImageView.getMeasuredWidth()) / 2;
        int top = marginTop;
        int right = left + appIconImageView.getMeasuredWidth();
        int bottom = top + appIconImageView.getMeasuredHeight();

        appIconImageView.layout(left, top, right, bottom);

        left = (width - separatorView.getMeasuredWidth()) / 2;
        top = appIconImageView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = left + separatorView.getMeasuredWidth();
        bottom = top + separatorView.getMeasuredHeight();

        separatorView.layout(left, top, right, bottom);

        // The description is laid out even when hidden; the branch below decides whether the next
        // line follows the description or the separator.
        left = (width - descriptionTextView.getMeasuredWidth()) / 2;
        top = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = left + descriptionTextView.getMeasuredWidth();
        bottom = top + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(left, top, right, bottom);

        left = (width - developedByTextView.getMeasuredWidth()) / 2;
        if (descriptionTextView.getVisibility() == VISIBLE) {
            // With a description, the "developed by" text sits 20dp under it.
            top = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        } else {
            top = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        }
        right = left + developedByTextView.getMeasuredWidth();
        bottom = top + developedByTextView.getMeasuredHeight();

        developedByTextView.layout(left, top, right, bottom);

        left = (width - labelIconImageView.getMeasuredWidth()) / 2;
        // Starting one text height below "developed by" leaves a gap equal to that line's height,
        // which matches the doubled term in contentHeight.
        top = developedByTextView.getBottom() + developedByTextView.getMeasuredHeight();
        right = left + labelIconImageView.getMeasuredWidth();
        bottom = top + labelIconImageView.getMeasuredHeight();

        labelIconImageView.layout(left, top, right, bottom);
    }
}
