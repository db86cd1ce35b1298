/*
 * Draws a shortcut tile: a coloured block with a "see more" label and an icon stacked and centred
 * on it, and emptyTextView centred along the bottom edge. onMeasure sizes every child from
 * getMinimumWidth and getMinimumHeight rather than from the parent's specs. onLayout places the
 * children bottom-up, since each child's position reads the bounds of one laid out before it.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

public class ShortcutCoverView extends ViewGroup {
    private View coloredView;
    private TextView seeMoreTextView;
    private ImageView iconImageView;
    private TextView emptyTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coloredView = findViewById(R.id.colored_view);
        seeMoreTextView = findViewById(R.id.see_more_text_view);
        iconImageView = findViewById(R.id.icon_view);

        emptyTextView = findViewById(R.id.empty_text_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored, and the tile takes exactly its minimum width and
        // height; with zero minimums, the block and label get zero width.
        int wSize = getMinimumWidth();
        int hSize = getMinimumHeight();

        // The block is 92% of the width, multiplied before dividing to keep integer precision,
        // e.g. wSize 200 gives 184px. Its height is that width times GenericConst.PAGE_RATIO,
        // truncated to an int.
        coloredView.measure(MeasureSpec.makeMeasureSpec(92 * wSize / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (92 * wSize / 100 * GenericConst.PAGE_RATIO), MeasureSpec.EXACTLY));
        // The label may wrap within 95% of the block width, e.g. 184*95/100 = 174px.
        seeMoreTextView.measure(MeasureSpec.makeMeasureSpec(92 * wSize / 100 * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The icon width is the block width divided by GenericConst.GOLDEN_RATIO, and its height
        // equals the block height.
        iconImageView.measure(MeasureSpec.makeMeasureSpec((int) (coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coloredView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // emptyTextView keeps its natural size with no limits.
        emptyTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int wSize = r - l;
        int hSize = b - t;

        // emptyTextView is placed first, centred horizontally and flush with the bottom, because
        // the block's bottom is computed from its top.
        int left = (wSize - emptyTextView.getMeasuredWidth()) / 2;
        int right = left + emptyTextView.getMeasuredWidth();
        int top = hSize - emptyTextView.getMeasuredHeight();

        int bottom = hSize;

        emptyTextView.layout(left, top, right, bottom);

        left = 0;
        right = left + coloredView.getMeasuredWidth();
        // The block sits at the left edge, with its bottom 9dp above emptyTextView.
        bottom = emptyTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        top = bottom - (coloredView.getMeasuredHeight());
        coloredView.layout(left, top, right, bottom);

        // The label, an 8dp gap and the icon form one stack, whose height centres the pair
        // vertically within the block; a stack taller than the block gives a negative offset and
        // starts above the block's top.
        int stackHeight = seeMoreTextView.getMeasuredHeight();
        stackHeight += iconImageView.getMeasuredHeight();
        stackHeight += Utils.convertDpToPx(getContext(), 8);

        left = coloredView.getLeft() + ((coloredView.getMeasuredWidth() - seeMoreTextView.getMeasuredWidth()) / 2);
        top = coloredView.getTop() + ((coloredView.getMeasuredHeight() - stackHeight) / 2);
        right = left + seeMoreTextView.getMeasuredWidth();
        bottom = top + seeMoreTextView.getMeasuredHeight();

        seeMoreTextView.layout(left, top, right, bottom);

        left = coloredView.getLeft() + ((coloredView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2);
        // The icon is placed after the label because its top reads seeMoreTextView.getBottom(),
        // 8dp below it, as counted in stackHeight.
        top = seeMoreTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);
        right = left + iconImageView.getMeasuredWidth();
        bottom = top + iconImageView.getMeasuredHeight();
        iconImageView.layout(left, top, right, bottom);
    }

    /**
     * Holder type for this tile, adding nothing to IssueCoverView.IssueViewHolder.
     */
    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {
        public ShortcutCoverViewHolder(View itemView) {
            super(itemView);
        }
    }
}
