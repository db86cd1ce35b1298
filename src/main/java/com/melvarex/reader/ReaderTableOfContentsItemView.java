/*
 * Renders one row of a reader's table of contents as a custom ViewGroup that measures and places
 * its four text children by hand. A row is either a section header showing only a theme, or an
 * article entry showing a title, a description and an optional page label in the bottom-right
 * corner. The nested data class carries the row's values, and the nested holder lets a
 * RecyclerView reuse the view. fillViewWithData must run before measuring and layout, because
 * onMeasure and onLayout both branch on the stored data.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

public class ReaderTableOfContentsItemView extends ViewGroup {

    /**
     * Plain data for one row. When isHeader is true only theme is shown; otherwise title,
     * description and pageNumber are used, and a pageNumber of -1 or below hides the page label.
     */
    public static class ReaderTableOfContentsItemViewAdapter {

        public String theme;
        public String title;
        public String description;
        public int pageNumber;
        public boolean isHeader;

    }

    /**
     * The getter's cast always succeeds because the constructor accepts only this view type.
     */
    public static class ReaderTableOfContentsItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderTableOfContentsItemViewHolder(ReaderTableOfContentsItemView view) {
            super(view);
        }

        public ReaderTableOfContentsItemView getReaderTableOfContentsItemView() {
            return (ReaderTableOfContentsItemView) itemView;
        }

    }

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView pageNumberTextView;

    private ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter;

    public ReaderTableOfContentsItemView(Context context) {
        super(context);
    }

    public ReaderTableOfContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTableOfContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once, after inflation; the ids must exist in the inflated layout
        // or these fields stay null and binding fails.
        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
    }

    /**
     * Every bind sets the visibility of all four children, because a recycled row may last have
     * shown the other row type.
     */
    public void fillViewWithData(ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter) {
        this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapter;

        if (readerTableOfContentsItemViewAdapter.isHeader) {
            themeTextView.setVisibility(VISIBLE);
            titleTextView.setVisibility(GONE);
            descriptionTextView.setVisibility(GONE);
            pageNumberTextView.setVisibility(GONE);

            themeTextView.setText(readerTableOfContentsItemViewAdapter.theme);
            setBackgroundResource(android.R.color.transparent);
        } else {
            themeTextView.setVisibility(GONE);
            titleTextView.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(VISIBLE);
            // Only a negative pageNumber hides the label; pageNumber 0 is still shown, formatted
            // as page 1.
            pageNumberTextView.setVisibility(readerTableOfContentsItemViewAdapter.pageNumber > -1 ? VISIBLE : GONE);

            titleTextView.setText(readerTableOfContentsItemViewAdapter.title);
            descriptionTextView.setText(readerTableOfContentsItemViewAdapter.description);
            // Page numbers are stored zero-based but displayed one-based
            pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), readerTableOfContentsItemViewAdapter.pageNumber + 1));

            // Stores the zero-based page number as a tag on the row, under a string-resource key.
            setTag(R.string.view_tag_key, readerTableOfContentsItemViewAdapter.pageNumber);
            setBackgroundResource(R.color.panels_color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is built up as the sum of each visible child's height plus fixed dp gaps.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        if (readerTableOfContentsItemViewAdapter.isHeader) {
            // The theme is measured without a width limit; the extra 30dp matches the top offset
            // used in onLayout.
            themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            height += themeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        } else {
            if(!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title)) {
                // Text is capped at 95% of the width to match onLayout's margin: a 400px row gives
                // a 380px cap and a 10px left margin, leaving at least 10px on the right. An empty
                // title adds no height.
                titleTextView.measure(MeasureSpec.makeMeasureSpec(width * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.description)) {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                height += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
            if (readerTableOfContentsItemViewAdapter.pageNumber > -1) {
                pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                height += pageNumberTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
        }

        // Final bottom gap. With 15dp equal to 15px, a 40px title, a 60px description and a 20px
        // page label, the height is 40+15+60+15+20+15+15 = 180px.
        height += Utils.convertDpToPx(getContext(), 15);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Horizontal margin: half of 5% of the view width
        int padding = (r - l) * 5 / 100 / 2;

        // The theme sits 30dp down, matching the 30dp that onMeasure counts for headers.
        if (readerTableOfContentsItemViewAdapter.isHeader) {
            int top = Utils.convertDpToPx(getContext(), 30);
            int right = padding + themeTextView.getMeasuredWidth();
            int bottom = top + themeTextView.getMeasuredHeight();
            themeTextView.layout(padding, top, right, bottom);
        } else {
            int top = Utils.convertDpToPx(getContext(), 15);
            int right = padding + titleTextView.getMeasuredWidth();
            int bottom = top + titleTextView.getMeasuredHeight();
            titleTextView.layout(padding, top, right, bottom);

            // The description starts 15dp below the title's bottom, or 15dp from the top when the
            // title is empty, as counted in onMeasure.
            top = (Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title) ? 0 : titleTextView.getBottom()) + Utils.convertDpToPx(getContext(), 15);
            right = padding + descriptionTextView.getMeasuredWidth();
            bottom = top + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(padding, top, right, bottom);

            // Page number sits in the bottom-right corner
            right = (r - l) - padding;
            int left = right - pageNumberTextView.getMeasuredWidth();
            // The label is anchored 15dp above the row's bottom edge, so it stays in the corner
            // whatever height the title and description take; in a 400px row with 10px padding its
            // right edge is at 390.
            bottom = (b - t) - Utils.convertDpToPx(getContext(), 15);
            top = bottom - pageNumberTextView.getMeasuredHeight();
            pageNumberTextView.layout(left, top, right, bottom);
        }
    }

}
