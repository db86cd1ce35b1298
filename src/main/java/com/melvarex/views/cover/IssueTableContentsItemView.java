/*
 * Shows one table-of-contents row, either a section header with a single theme line or an entry
 * with a title and a description, and measures and places those children by hand. fillViewWithData
 * stores the row data and switches which text views are visible. onMeasure and onLayout then read
 * that same stored data to decide which children to size and place, so the data must be set before
 * the first measure pass. Entry text is capped at 95% of the row width, every child starts 2.5% in
 * from the left edge, and fixed dp gaps separate the children. The nested holder and data classes
 * let a RecyclerView adapter bind these rows.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

public class IssueTableContentsItemView extends ViewGroup {

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    /**
     * Row data kept from the last fillViewWithData call; onMeasure and onLayout dereference it, so
     * it must be non-null before the view is first measured.
     */
    private IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;

    public IssueTableContentsItemView(Context context) {
        super(context);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up once after inflation, so the inflated layout must contain
        // these three ids or the later setText and measure calls fail on null.
        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter) {
        this.issueTableContentsItemViewAdapter = issueTableContentsItemViewAdapter;

        // Hidden views are set to GONE, but onMeasure and onLayout here branch on the same
        // isHeader flag rather than on child visibility.
        if (issueTableContentsItemViewAdapter.isHeader) {
            themeTextView.setText(issueTableContentsItemViewAdapter.theme);
            themeTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(issueTableContentsItemViewAdapter.title);
            descriptionTextView.setText(issueTableContentsItemViewAdapter.description);

            themeTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = 0;

        if (issueTableContentsItemViewAdapter.isHeader) {
            // The theme is measured with no width or height limit, so it takes its natural text
            // width and is not capped at 95% like entry text.
            themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A header row's height is a 30dp top gap, plus the theme height, plus the 15dp bottom
            // gap added after the branch.
            heightSize += Utils.convertDpToPx(getContext(), 30);
            heightSize += themeTextView.getMeasuredHeight();
        } else {
            // An empty title or description adds neither its height nor its 15dp gap. With a width
            // of 1000px, each text is capped at 1000*95/100 = 950px and wraps within that.
            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.title)) {
                titleTextView.measure(MeasureSpec.makeMeasureSpec(widthSize * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heightSize += Utils.convertDpToPx(getContext(), 15);
                heightSize += titleTextView.getMeasuredHeight();
            }

            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.description)) {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(widthSize * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heightSize += Utils.convertDpToPx(getContext(), 15);
                heightSize += descriptionTextView.getMeasuredHeight();
            }
        }

        // This bottom gap is shared by both row kinds; the parent's height spec is ignored, and
        // the row takes this summed height at the full given width.
        heightSize += Utils.convertDpToPx(getContext(), 15);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;

        if (issueTableContentsItemViewAdapter.isHeader) {
            // The integer math gives half of 5% of the width, e.g. 1000*5/100/2 = 25px, so text at
            // the full 950px cap leaves 25px on each side.
            int left = parentWidth * 5 / 100 / 2;
            int top = Utils.convertDpToPx(getContext(), 30);
            int right = left + themeTextView.getMeasuredWidth();
            int bottom = top + themeTextView.getMeasuredHeight();
            themeTextView.layout(left, top, right, bottom);
        } else {
            int left = parentWidth * 5 / 100 / 2;
            // The title starts at the same 15dp top gap that onMeasure counted before it.
            int top = Utils.convertDpToPx(getContext(), 15);
            int right = left + titleTextView.getMeasuredWidth();
            int bottom = top + titleTextView.getMeasuredHeight();
            titleTextView.layout(left, top, right, bottom);

            // The description starts 15dp below the title's bottom, or 15dp from the top when the
            // title is empty, as counted in onMeasure.
            top = Utils.isEmptyString(issueTableContentsItemViewAdapter.title) ? 0 : titleTextView.getBottom();
            top += Utils.convertDpToPx(getContext(), 15);
            right = left + descriptionTextView.getMeasuredWidth();
            bottom = top + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(left, top, right, bottom);
        }
    }

    /**
     * Exposes the bound itemView as this row type; the constructor accepts only this class, so the
     * cast in getIssueTableContentsItemView holds.
     */
    public static class IssueTableContentsItemViewHolder extends RecyclerView.ViewHolder {

        public IssueTableContentsItemViewHolder(IssueTableContentsItemView itemView) {
            super(itemView);
        }

        public IssueTableContentsItemView getIssueTableContentsItemView() {
            return (IssueTableContentsItemView) itemView;
        }
    }

    /**
     * Plain data for one row. isHeader decides whether theme or title and description are shown,
     * and the fields of the other kind are ignored.
     */
    public static class IssueTableContentsItemViewAdapter {

        public boolean isHeader;
        public String theme;
        public String title;
        public String description;
    }
}
