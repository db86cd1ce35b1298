/*
 * Draws one issue tile for a list: a cover image with an optional corner triangle, a footer band
 * with text, an overlay layer, a title, and a storage icon. fillViewWithData copies a plain
 * adapter object into these children and sets their visibility. It then posts the Glide cover load
 * so that the cover's measured width already exists when the load starts. onMeasure and onLayout
 * place every child by hand from the view's minimum size, and they skip any child whose visibility
 * is not VISIBLE. Child references come from onFinishInflate, so binding, measuring and layout all
 * depend on inflation having finished first.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;

/**
 * View that will be set into the issue list.
 */

public class IssueCoverView extends ViewGroup {
    /**
     * Holds the most recently bound data. The next bind compares against it to decide whether to
     * reload the cover. onLayout reads its triangle direction, so a bind must happen before layout
     * whenever the triangle is visible.
     */
    private IssueCoverViewAdapter issueCoverViewAdapter;
    /**
     * When true, onLayout centres the cover and title stack vertically instead of anchoring the
     * title to the bottom edge.
     */
    private boolean isContentCentered;
    
    // Views
    private ImageView coverImageView;
    private TriangleView triangleView;
    private View coverFootBackground;
    private TextView coverFootTextView;
    private CoverLayerView coverLayerView;
    private TextView titleTextView;
    private ImageView onStorageIconImageView;

    public IssueCoverView(Context context) {
        super(context);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverFootBackground = findViewById(R.id.cover_foot_background);
        coverFootTextView = findViewById(R.id.cover_foot_text_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        titleTextView = findViewById(R.id.title_text_view);
        onStorageIconImageView = findViewById(R.id.on_storage_icon_image_view);
    }
    
    public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
        // The first bind always loads the cover. Later binds reload it only when the URL, spare
        // URL or timestamp differ, so a recycled tile showing the same cover keeps its image.
        boolean refreshCoverView = this.issueCoverViewAdapter == null
                || this.issueCoverViewAdapter.shouldRefreshCover(issueCoverViewAdapter);
        
        this.issueCoverViewAdapter = issueCoverViewAdapter;
        
        // Load capture after layout because we need cover image view width beforehand
        post(() -> {
            // This runs after the current layout pass, and the refresh decision was captured
            // before the new adapter replaced the old one.
            if (!refreshCoverView) {
                return;
            }
            
            // The requested size is the cover's measured width, with a height 1.65 times that
            // width; a 200px width asks for 200x330. The timestamp signature separates cache
            // entries for the same URL whenever the timestamp changes.
            Glide.with(getContext().getApplicationContext())
                    .load(this.issueCoverViewAdapter.coverURL)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(this.issueCoverViewAdapter.coverSpareURL)
                            .withImageTimestamp(this.issueCoverViewAdapter.coverTimestamp))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            // Cover height is 1.65 times its width
                            .override(coverImageView.getMeasuredWidth(), (int) (coverImageView.getMeasuredWidth() * 1.65))
                            .signature(new TimestampGlideSignature(this.issueCoverViewAdapter.coverTimestamp)))
                    .transition(GenericTransitionOptions.with(R.anim.fade_in))
                    .into(coverImageView);
        });
    
        // Visibility is set here, before measure and layout, because both passes only place
        // children that are VISIBLE.
        triangleView.setVisibility(this.issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled ? VISIBLE : GONE);
        
        if (this.issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled) {
            triangleView.fillViewWithData(this.issueCoverViewAdapter.triangleViewAdapter);
        }
        
        // The background and the text are always shown or hidden together; onLayout checks only
        // the text's visibility before placing both.
        if (!Utils.isEmptyString(this.issueCoverViewAdapter.coverFootText)) {
            coverFootBackground.setVisibility(View.VISIBLE);
            coverFootTextView.setVisibility(View.VISIBLE);
            coverFootTextView.setText(this.issueCoverViewAdapter.coverFootText);
        } else {
            coverFootBackground.setVisibility(View.GONE);
            coverFootTextView.setVisibility(View.GONE);
        }
        
        // With a null layer adapter the overlay keeps whatever it showed before.
        if (this.issueCoverViewAdapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(this.issueCoverViewAdapter.coverLayerViewAdapter);
        }
        
        titleTextView.setText(this.issueCoverViewAdapter.title);
        
        // The icon image is updated only when the icon is visible.
        setOnStorageIconVisible(this.issueCoverViewAdapter.onStorageIconVisible);
        if (this.issueCoverViewAdapter.onStorageIconVisible) {
            setIssueReadableIcon(this.issueCoverViewAdapter.isIssueReadable);
        }
        
        setContentDescription(this.issueCoverViewAdapter.accessibilityDescription);
    }
    
    public void setContentCentered(boolean isContentCentered) {
        this.isContentCentered = isContentCentered;
    }
    
    public void setCoverLayerViewTag(String layerViewAdapterTag) {
        coverLayerView.setTag(R.string.view_tag_key, layerViewAdapterTag);
    }
    
    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }
    
    private void setOnStorageIconVisible(boolean isOnStorageIconVisible) {
        onStorageIconImageView.setVisibility(isOnStorageIconVisible ? VISIBLE : GONE);
    }
    
    /**
     * This reads the bound adapter, so it must be called after fillViewWithData. Passing true also
     * records readability on the adapter; passing false only swaps the icon.
     */
    public void setIssueReadableIcon(boolean isIssueReadable) {
        if (isIssueReadable) {
            issueCoverViewAdapter.isIssueReadable = true;
            onStorageIconImageView.setImageResource(R.drawable.ic_view);
        } else {
            onStorageIconImageView.setImageResource(R.drawable.ic_file_download);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come from the view's minimum width and height rather than from the parent's
        // measure specs, so whoever uses the view must set those minimums.
        int maxWidth = getMinimumWidth();
        int maxHeight = getMinimumHeight();
        
        // The icon is capped at 16dp on each side. It must be measured before measureCoverAndText,
        // which subtracts its width from the title's width.
        int storageIconSize = Utils.convertDpToPx(getContext(), 16);
        // Measured before the cover and title because the title width subtracts this icon's
        // measured width. When the icon is gone it is not remeasured and its width is not
        // subtracted.
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            onStorageIconImageView.measure(MeasureSpec.makeMeasureSpec(storageIconSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(storageIconSize, MeasureSpec.AT_MOST));
        }
        
        measureCoverAndText(maxWidth, maxHeight);
        
        int titleTextViewSpacer = Utils.convertDpToPx(getContext(), 9);
        // If the cover plus the title plus a 9dp spacer would not fit, the cover is measured again
        // with that much height removed. For example, a maxHeight of 400, a 40px title and a 9px
        // spacer give a second cover height of 351.
        if (coverImageView.getMeasuredHeight() + (titleTextView.getMeasuredHeight() + titleTextViewSpacer) > maxHeight) {
            measureCoverAndText(maxWidth, maxHeight - (titleTextView.getMeasuredHeight() + titleTextViewSpacer));
        }
        
        if (triangleView.getVisibility() == VISIBLE) {
            // The triangle is a square whose side is this fraction of the width; a width of 300
            // gives 114 after truncation.
            int triangleViewSize = (int) (maxWidth * 0.381966011231047);
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY));
        }
        
        if (coverFootTextView.getVisibility() == VISIBLE) {
            // The footer text is measured at its natural size, with no limits.
            coverFootTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        
        if (coverFootBackground.getVisibility() == VISIBLE) {
            // The footer band is as wide as the cover and twice the footer text's height, so a
            // 20px text gives a 40px band. It therefore needs the text and the cover measured
            // first.
            coverFootBackground.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverFootTextView.getMeasuredHeight() * 2, MeasureSpec.EXACTLY));
        }
        
        if (coverLayerView.getVisibility() == VISIBLE) {
            // The overlay takes exactly the cover's measured size.
            coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }
    
    /**
     * The cover is measured first so that the title width can be derived from it. The title may be
     * at most the cover width minus the storage icon's width when the icon is visible; for
     * example, 200 - 16 gives an AT_MOST of 184.
     */
    private void measureCoverAndText(int maxWidth, int maxHeight) {
        // @warning don't change order
        // 1) Measure coverImageView to know with and height of this view
        coverImageView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        
        // 2) Measure titleTextView
        int titleTextViewWidth = coverImageView.getMeasuredWidth()
                - (onStorageIconImageView.getVisibility() == VISIBLE ? onStorageIconImageView.getMeasuredWidth() : 0);
        titleTextView.measure(MeasureSpec.makeMeasureSpec(titleTextViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left;
        int top;
        int right;
        int bottom;
        
        // By default the title sits 1dp above the bottom edge and the cover ends 8dp above the
        // title. At density 1, with a height of 500 and a 40px title, titleTop is 459.
        int width = r - l;
        int height = b - t;
        
        // Title text view sits at the bottom of the view
        int titleTop = height
                - (titleTextView.getMeasuredHeight()
                // spacer between title text view and bottom of the view
                + Utils.convertDpToPx(getContext(), 1));
        
        // Cover image view sits above title text view
        top = titleTop
                - (
                // spacer between cover image view and title text view
                Utils.convertDpToPx(getContext(), 8)
                // height of cover image view
                + coverImageView.getMeasuredHeight());
        
        // Centring recomputes both positions from the combined stack height. A 500px view with a
        // 300px cover, a 40px title and an 8px gap gives top 76 and titleTop 384.
        if (isContentCentered) {
            top = (height - (
                    coverImageView.getMeasuredHeight()
                            + titleTextView.getMeasuredHeight()
                            + Utils.convertDpToPx(getContext(), 8)
            )) / 2;
            titleTop = top
                    + coverImageView.getMeasuredHeight()
                    + Utils.convertDpToPx(getContext(), 8);
        }
        
        // Center cover image view horizontally
        left = (width - coverImageView.getMeasuredWidth()) / 2;
        // left was set just above so that the cover sits in the middle of the view's width.
        right = left + coverImageView.getMeasuredWidth();
        bottom = top + coverImageView.getMeasuredHeight();
    
        coverImageView.layout(left, top, right, bottom);
        
        if (triangleView.getVisibility() == VISIBLE) {
            // Triangle view right aligned to the right border of coverImageView
            right = coverImageView.getRight();
            // By default the triangle sits in the cover's top-right corner.
            left = right
                    - triangleView.getMeasuredWidth();
            top = coverImageView.getTop();
            bottom = top
                    + triangleView.getMeasuredHeight();
            
            // A left rotation overrides the right-aligned values and moves the triangle to the
            // top-left corner.
            if (issueCoverViewAdapter.triangleViewAdapter.rotatedToLeft) {
                // Triangle view left aligned to the left border of coverImageView
                left = coverImageView.getLeft();
                right = left
                        + triangleView.getMeasuredWidth();
                top = coverImageView.getTop();
                bottom = top
                        + triangleView.getMeasuredHeight();
            }
            
            triangleView.layout(left, top, right, bottom);
        }
        
        if (coverFootTextView.getVisibility() == VISIBLE) {
            // The footer band is pinned to the cover's bottom-left corner and spans the band's
            // measured width.
            left = coverImageView.getLeft();
            right = left
                    + coverFootBackground.getMeasuredWidth();
            bottom = coverImageView.getBottom();
            top = bottom
                    - coverFootBackground.getMeasuredHeight();
            
            coverFootBackground.layout(left, top, right, bottom);
            
            // The footer text is centred inside the band, both horizontally and vertically.
            left = coverFootBackground.getLeft()
                    // center coverFootTextView in coverFootBackground
                    + (coverFootBackground.getMeasuredWidth() - coverFootTextView.getMeasuredWidth()) / 2;
            top = coverFootBackground.getTop()
                    + (coverFootBackground.getMeasuredHeight() - coverFootTextView.getMeasuredHeight()) / 2;
            right = left
                    + coverFootTextView.getMeasuredWidth();
            bottom = top
                    + coverFootTextView.getMeasuredHeight();
            
            coverFootTextView.layout(left, top, right, bottom);
        }
        
        if (coverLayerView.getVisibility() == VISIBLE) {
            // The overlay covers the cover image's bounds exactly.
            coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(),
                    coverImageView.getRight(), coverImageView.getBottom());
        }
        
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            // The icon lines up with the cover's left edge, 2dp below the top of the title.
            left = coverImageView.getLeft();
            top = titleTop
                    + Utils.convertDpToPx(getContext(), 2);
            right = left
                    + onStorageIconImageView.getMeasuredWidth();
            bottom = top
                    + onStorageIconImageView.getMeasuredHeight();
            onStorageIconImageView.layout(left, top, right, bottom);
        }
        
        // Center title text view horizontally
        left = (width - titleTextView.getMeasuredWidth()) / 2;
        // With the icon showing, the title is centred in the space to the icon's right. With a
        // 200px cover, a 16px icon and a 150px title, left is the icon's right edge plus 17.
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            left = onStorageIconImageView.getRight()
                    + ((coverImageView.getMeasuredWidth() - onStorageIconImageView.getMeasuredWidth()) - titleTextView.getMeasuredWidth()) / 2;
        }
        right = left
                + titleTextView.getMeasuredWidth();
        bottom = titleTop
                + titleTextView.getMeasuredHeight();
    
        titleTextView.layout(left, titleTop, right, bottom);
    }

    /**
     * getIssueCoverView casts itemView, so the holder must be built around an IssueCoverView.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {
        public IssueViewHolder(View itemView) {
            super(itemView);
        }
        
        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) itemView;
        }
    }
    
    /**
     * A plain data holder read by fillViewWithData. The constructor creates the triangle adapter
     * so that its enabled flag can be read without a null check, while coverLayerViewAdapter may
     * be left null.
     */
    public static class IssueCoverViewAdapter {
        public String accessibilityDescription;
        public boolean onStorageIconVisible;
        public boolean isIssueReadable;
        public String coverURL;
        public String coverSpareURL;
        public long coverTimestamp;
        public String coverFootText;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public String title;
    
        public IssueCoverViewAdapter() {
            triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        }
    
        /**
         * Cover should be refreshed if coverURL, coverSpareURL or coverTimestamp changes.
         */
        private boolean shouldRefreshCover(IssueCoverViewAdapter issueCoverViewAdapter) {
            // TextUtils.equals treats two nulls as equal, so a missing URL compared with another
            // missing URL does not trigger a reload.
            return !TextUtils.equals(this.coverURL, issueCoverViewAdapter.coverURL)
                    || !TextUtils.equals(this.coverSpareURL, issueCoverViewAdapter.coverSpareURL)
                    || coverTimestamp != issueCoverViewAdapter.coverTimestamp;
        }
    
        @Override
        public boolean equals(Object object) {
            // Two adapters are equal when they have the same class and the same coverURL, whatever
            // their other fields hold.
            return getClass() == object.getClass()
                    && TextUtils.equals(((IssueCoverViewAdapter) object).coverURL, this.coverURL);
        }
    }
}
