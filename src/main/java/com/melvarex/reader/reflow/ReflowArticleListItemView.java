/*
 * Renders one article row in the reflow article list. fillViewWithData copies an
 * ArticleListItemViewAdapter's strings and selection flag into the child views and queues the
 * thumbnail load. onMeasure and onLayout then size and place those children by hand. The children
 * are looked up once in onFinishInflate, so the view must be inflated from a layout that holds
 * those ids before any measure, layout or fill call. The nested holder wraps the row for a
 * RecyclerView, and the nested data class carries one row's values.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class ReflowArticleListItemView extends ViewGroup {

    private TextView title;
    private TextView description;
    private TextView pages;
    private ImageView thumbnail;

    private View separatorView;

    public ReflowArticleListItemView(Context context) {
        super(context);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Each lookup returns null if the inflated layout lacks that id, and every later measure,
     * layout and fill call dereferences these fields.
     */
    private void initView() {
        this.title = findViewById(R.id.article_title_text_view);
        this.description = findViewById(R.id.article_description_text_view);
        this.pages = findViewById(R.id.pages_numbers_text_view);
        this.thumbnail = findViewById(R.id.thumb_image_view);
        this.separatorView = findViewById(R.id.separator_view);
    }

    public void fillViewWithData(ArticleListItemViewAdapter articleListItemViewAdapter) {
        // Both branches set the background because rows are recycled; without the transparent
        // case, a reused row would keep the previous row's highlight.
        if (articleListItemViewAdapter.isSelected)
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        else
            this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        title.setText(articleListItemViewAdapter.title);
        description.setText(articleListItemViewAdapter.description);
        pages.setText(articleListItemViewAdapter.pages);

        // Glide's memory and disk caches are both turned off, so each bind reads and decodes the
        // file again and Glide keeps no decoded copy. The placeholder drawable shows until the
        // load completes, and posting starts the request after the current call returns.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(
                        new File(articleListItemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(thumbnail));

        // Set on the row itself so accessibility services announce one combined description for
        // the whole row.
        setContentDescription(articleListItemViewAdapter.accessibilityDescription);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row is half as tall as it is wide: a 1000 px width gives a 500 px row, a 250 px wide
        // thumbnail and an 800 px separator.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width / 2;
        // Thumbnail height follows the golden ratio of its width
        thumbnail.measure(
                MeasureSpec.makeMeasureSpec((width * 25) / 100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) ((width * 25 / 100) * GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        // The text columns get whatever remains after the thumbnail and 30 dp of margins: with
        // 1000 px and 3 px per dp, 1000 - (250 + 90) = 660 px at most.
        int textViewsWidthMaxValue = width - (thumbnail.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 30));
        title.measure(
                MeasureSpec.makeMeasureSpec(textViewsWidthMaxValue, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        description.measure(
                MeasureSpec.makeMeasureSpec(textViewsWidthMaxValue, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The page label is measured without constraints, so it never wraps; onLayout right-aligns
        // it instead.
        pages.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        separatorView.measure(
                MeasureSpec.makeMeasureSpec((width * 8) / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        setMeasuredDimension(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same 10 dp margin sits left of the thumbnail, between the thumbnail and the text,
        // and right of and below the page label.
        int cellMargin = Utils.convertDpToPx(getContext(), 10);

        int thumbLeft = cellMargin;
        // Centres the thumbnail vertically in the row.
        int thumbTop = (getMeasuredHeight() - thumbnail.getMeasuredHeight()) / 2;
        int thumbRight = thumbLeft + thumbnail.getMeasuredWidth();
        int thumbBottom = thumbTop + thumbnail.getMeasuredHeight();
        thumbnail.layout(
                thumbLeft,
                thumbTop,
                thumbRight,
                thumbBottom);

        int titleLeft = thumbnail.getRight() + cellMargin;
        // The title starts 5 dp above the thumbnail's top and the description 5 dp below the
        // title; neither is clipped to the row height here.
        int titleTop = thumbnail.getTop() - Utils.convertDpToPx(getContext(), 5);
        int titleRight = titleLeft + title.getMeasuredWidth();
        int titleBottom = titleTop + title.getMeasuredHeight();
        title.layout(titleLeft, titleTop, titleRight, titleBottom);

        int descriptionLeft = title.getLeft();
        int descriptionTop = title.getBottom() + Utils.convertDpToPx(getContext(), 5);
        int descriptionRight = descriptionLeft + description.getMeasuredWidth();
        int descriptionBottom = descriptionTop + description.getMeasuredHeight();
        description.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);

        int pagesBottom = getMeasuredHeight() - cellMargin;
        int pagesTop = pagesBottom - pages.getMeasuredHeight();
        // r - l is this view's own width, because child coordinates are relative to this view;
        // this pins the label to the bottom-right corner.
        int pagesRight = (r - l) - cellMargin;
        int pagesLeft = pagesRight - pages.getMeasuredWidth();
        pages.layout(pagesLeft, pagesTop, pagesRight, pagesBottom);

        // The bounds run from the thumbnail's left edge to the page label's right edge along the
        // bottom, so the laid-out width can differ from the 80% measured width.
        int separatorRight = pages.getRight();
        int separatorBottom = getMeasuredHeight();
        int separatorTop = separatorBottom - separatorView.getMeasuredHeight();
        int separatorLeft = thumbnail.getLeft();

        separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);
    }

    public static class ArticleListItemViewHolder extends RecyclerView.ViewHolder {


        public ArticleListItemViewHolder(ReflowArticleListItemView articleListItemView) {
            super(articleListItemView);
        }

        public ReflowArticleListItemView getReflowArticleListItemView() {
            // The cast holds because the only constructor accepts a ReflowArticleListItemView.
            return ((ReflowArticleListItemView) this.itemView);
        }
    }

    /**
     * Plain per-row value holder filled by the fragment, not a RecyclerView adapter; the list view
     * flips isSelected in place when the selection moves.
     */
    public static class ArticleListItemViewAdapter {
        public String title;
        public String description;
        public String pages;
        public String thumbFilePath;
        public boolean isSelected;
        public String accessibilityDescription;
    }

}
