/*
 * Draws one row of a menu list in one of two forms. A header row has a top separator line and an
 * optional uppercase title; an option row has an optional remote icon and a title.
 * fillViewWithData sets the children's visibility from a PlusOptionViewAdapter record, and
 * onMeasure and onLayout then branch on those visibilities, so the row's shape follows from that
 * call. The nested holder wraps the row for a RecyclerView, and the nested record carries the data
 * for one row.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class PlusOptionView extends ViewGroup {

    private View separatorView;
    private TextView headerTitleTextView;
    private ImageView iconImageView;
    private TextView optionTitleTextView;

    public PlusOptionView(Context context) {
        super(context);
    }

    public PlusOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Finds the children by id; this must run before fillViewWithData or any measure pass touches
     * them.
     */
    private void initView() {
        separatorView = findViewById(R.id.separator_line_view);
        headerTitleTextView = findViewById(R.id.header_title_text_view);
        iconImageView = findViewById(R.id.icon_image_view);
        optionTitleTextView = findViewById(R.id.option_title_text_view);
    }

    public void fillViewWithData(PlusOptionViewAdapter plusOptionViewAdapter) {
        if (plusOptionViewAdapter.isHeader) {
            // Rows are recycled across both kinds, so the separator an option hid is shown again.
            separatorView.setVisibility(VISIBLE);
            // An empty title hides the text. onMeasure then takes the option branch, so such a
            // header row is sized like an option row, 2 × 26dp tall.
            if (Utils.isEmptyString(plusOptionViewAdapter.headerTitle)) {
                headerTitleTextView.setVisibility(GONE);
            } else {
                headerTitleTextView.setVisibility(VISIBLE);
                headerTitleTextView.setText(plusOptionViewAdapter.headerTitle.toUpperCase());
            }
            iconImageView.setVisibility(GONE);
            optionTitleTextView.setVisibility(GONE);
        } else {
            separatorView.setVisibility(GONE);
            headerTitleTextView.setVisibility(GONE);

            optionTitleTextView.setVisibility(VISIBLE);
            optionTitleTextView.setText(plusOptionViewAdapter.optionTitle);

            // With no icon URL the icon is hidden, and onLayout places the title 17dp from the
            // left instead of beside the icon.
            if (Utils.isEmptyString(plusOptionViewAdapter.iconURL)) {
                iconImageView.setVisibility(GONE);
            } else {
                iconImageView.setVisibility(VISIBLE);
                // The load is queued with post, so the override size is the icon's measured size
                // when the runnable runs. The placeholder drawable shows until the image arrives.
                post(() -> Glide.with(getContext().getApplicationContext())
                        .load(plusOptionViewAdapter.iconURL)
                        .listener(new ImageRequestListener(getContext()))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_icon_placeholder)
                                .override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                        .into(iconImageView));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (headerTitleTextView.getVisibility() == VISIBLE) {
            separatorView.measure(MeasureSpec.makeMeasureSpec(measuredWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

            headerTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // A header row is three title heights tall, e.g. 3 × 40 = 120px, and onLayout centres
            // the title vertically in it.
            measuredHeight = 3 * headerTitleTextView.getMeasuredHeight();
        } else {
            // An option row is twice the 26dp icon size tall, which leaves 13dp above and below
            // the centred icon.
            int childWidthAndHeight = Utils.convertDpToPx(getContext(), 26);

            if (iconImageView.getVisibility() == VISIBLE) {
                iconImageView.measure(MeasureSpec.makeMeasureSpec(childWidthAndHeight, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childWidthAndHeight, MeasureSpec.EXACTLY));
            }

            // The title is measured with no width limit, so its width is its full text width
            // whatever the row width.
            optionTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            measuredHeight = 2 * childWidthAndHeight;
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;

        // In header rows the separator runs the full width at the top edge, 1dp high.
        if (separatorView.getVisibility() == VISIBLE) {
            left = 0;
            top = 0;
            right = left + separatorView.getMeasuredWidth();
            bottom = top + separatorView.getMeasuredHeight();

            separatorView.layout(left, top, right, bottom);
        }

        if (headerTitleTextView.getVisibility() == VISIBLE) {
            left = Utils.convertDpToPx(getContext(), 20);
            top = (height - headerTitleTextView.getMeasuredHeight()) / 2;
            right = left + headerTitleTextView.getMeasuredWidth();
            bottom = top + headerTitleTextView.getMeasuredHeight();

            headerTitleTextView.layout(left, top, right, bottom);
        } else {
            if (iconImageView.getVisibility() == VISIBLE) {
                left = Utils.convertDpToPx(getContext(), 15);
                top = (height - iconImageView.getMeasuredHeight()) / 2;
                right = left + iconImageView.getMeasuredWidth();
                bottom = top + iconImageView.getMeasuredHeight();

                iconImageView.layout(left, top, right, bottom);
            }

            // The title starts 15dp after the icon's right edge: 15 + 26 + 15 = 56dp from the
            // left. When the icon is hidden, the next line replaces this with 17dp.
            left = iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
            if (iconImageView.getVisibility() != VISIBLE) {
                left = Utils.convertDpToPx(getContext(), 17);
            }
            top = (height - optionTitleTextView.getMeasuredHeight()) / 2;
            right = left + optionTitleTextView.getMeasuredWidth();
            bottom = top + optionTitleTextView.getMeasuredHeight();

            optionTitleTextView.layout(left, top, right, bottom);
        }
    }

    /**
     * Holder for a PlusOptionView; the cast in getPlusOptionView holds because the constructor
     * only accepts that type.
     */
    public static class PlusOptionViewHolder extends RecyclerView.ViewHolder {

        public PlusOptionViewHolder(PlusOptionView plusOptionView) {
            super(plusOptionView);
        }

        public PlusOptionView getPlusOptionView() {
            return (PlusOptionView) itemView;
        }
    }

    /**
     * Plain record for one row. isHeader decides whether fillViewWithData uses headerTitle, or
     * iconURL and optionTitle; an empty headerTitle or iconURL hides the matching view.
     */
    public static class PlusOptionViewAdapter {

        public boolean isHeader;
        public String headerTitle;

        public String iconURL;
        public String optionTitle;
    }
}
