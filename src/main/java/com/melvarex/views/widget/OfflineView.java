/*
 * Shows an offline notice, an icon above a message, in a custom ViewGroup that inflates its own
 * children and then measures and places them by hand. onMeasure must run before onLayout, because
 * onLayout reads the children's measured sizes to center both horizontally and to stack icon, gap
 * and message around the vertical golden-ratio point.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

public class OfflineView extends ViewGroup {

    private ImageView iconImageView;
    private TextView offlineMessageTextView;

    public OfflineView(Context context) {
        super(context);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflating with attachToRoot true makes the layout's views children of this group, which
        // is why the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.offline_view_layout, this, true);
        iconImageView = findViewById(R.id.icon_image_view);
        offlineMessageTextView = findViewById(R.id.offline_message);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int iconImageSize = Utils.convertDpToPx(getContext(), 100);
        // The icon's width is forced to exactly the value converted from 100, while its height is
        // left unconstrained.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(iconImageSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The message gets no width limit, so it takes its own desired size instead of being bound
        // to this view's width.
        offlineMessageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The view always takes the full width and height sizes the parent passed, whatever their
        // modes.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = r - l;

        int linesHeight = iconImageView.getMeasuredHeight() + 2 * offlineMessageTextView.getMeasuredHeight(); // height of all the lines set to this view

        // centered horizontally, placed around the golden ratio point vertically
        int leftIconImageView = (width - iconImageView.getMeasuredWidth()) / 2;
        // Example: measured height 1000, icon 300 tall and text 50 tall give linesHeight 400 and
        // top 381 - 200 = 181, so icon, gap and message occupy 181 to 581.
        int topIconImageView = (int) (getMeasuredHeight() * 0.381966011231047) - linesHeight/2;
        int rightIconImageView = leftIconImageView + iconImageView.getMeasuredWidth();
        int bottomIconImageView = topIconImageView + iconImageView.getMeasuredHeight();

        iconImageView.layout(leftIconImageView, topIconImageView, rightIconImageView, bottomIconImageView);

        int leftTextView = (width - offlineMessageTextView.getMeasuredWidth()) / 2;
        // Starting one text height below the icon leaves a gap as tall as the message; it reads
        // the icon's bottom, so the icon must be laid out first.
        int topTextView = iconImageView.getBottom() + offlineMessageTextView.getMeasuredHeight();
        int rightTextView = leftTextView + offlineMessageTextView.getMeasuredWidth();
        int bottomTextView = topTextView + offlineMessageTextView.getMeasuredHeight();

        offlineMessageTextView.layout(leftTextView, topTextView, rightTextView, bottomTextView);
    }
}
