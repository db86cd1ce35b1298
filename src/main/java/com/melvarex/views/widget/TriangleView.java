/*
 * Draws a corner triangle badge: a left- or right-pointing triangle image with optional diagonal
 * text and an optional supplement count, laid out by hand. The size variant is read from XML and
 * picks text sizes. fillViewWithData sets images, visibility, rotation, texts and sizes from an
 * adapter object and stores the direction that onLayout reads. onMeasure grows the view into a
 * larger square when the diagonal text is too wide, and onLayout offsets both texts so they sit
 * inside the triangle.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverSize;

public class TriangleView extends ViewGroup {

    /**
     * Plain data holder read by fillViewWithData: a supplementCount above 0 shows the count, and
     * an empty rotatedText hides the diagonal text.
     */
    public static class TriangleViewAdapter {
        /**
         * If TriangleView is enabled or not
         */
        public boolean triangleViewEnabled;

        /**
         * If Triangle is rotated to left or to right
         */
        public boolean rotatedToLeft;

        /**
         * Number of supplement included if present
         */
        public int supplementCount;

        /**
         * Text to be shown in rotated textView
         */
        public String rotatedText;
    }

    /**
     * Enum used to customize TriangleView size
     * Either normal or large
     */
    public enum TriangleSize {

        NORMAL,
        LARGE
    }

    // Parameters
    private boolean rotatedToLeft;
    /**
     * Set only by the two-argument constructor; with the other constructors it stays null, so none
     * of the size branches in initView or fillViewWithData apply.
     */
    private TriangleSize triangleSize;

    // Layout items
    private ImageView backgroundView;
    private TextView rotatedTextView, numberTextView;

    public TriangleView(Context context) {
        super(context);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get the property in xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0);

        try {
            // Falls back to LARGE's ordinal when the attribute is absent; the value maps to the
            // enum by position, so the attribute's values must follow the order NORMAL, LARGE.
            int triangleSizeIndex = a.getInt(R.styleable.TriangleView_triangleSize, TriangleSize.LARGE.ordinal());

            if (triangleSizeIndex >= 0 && triangleSizeIndex < CoverSize.values().length) {
                triangleSize = TriangleSize.values()[triangleSizeIndex];
            }
        } finally {
            a.recycle();
        }

        // Runs after triangleSize is read, so initView can size the number text for it.
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.triangle_view_layout, this, true);

        backgroundView = findViewById(R.id.background_view);
        numberTextView = findViewById(R.id.number_text_view);
        rotatedTextView = findViewById(R.id.rotated_text_view);

        if (triangleSize == TriangleSize.LARGE) {
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
        } else if (triangleSize == TriangleSize.NORMAL) {
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
        }
    }

    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {

        rotatedToLeft = triangleViewAdapter.rotatedToLeft;

        numberTextView.setVisibility((triangleViewAdapter.supplementCount > 0) ? VISIBLE : GONE);
        rotatedTextView.setVisibility((!Utils.isEmptyString(triangleViewAdapter.rotatedText)) ? VISIBLE : GONE);

        if (triangleViewAdapter.rotatedToLeft) {
            backgroundView.setImageResource(R.drawable.triangle_left);
            rotatedTextView.setRotation(-45f);
        } else {
            backgroundView.setImageResource(R.drawable.triangle_right);
            rotatedTextView.setRotation(45f);
        }

        // An empty text leaves the previous text in place, but the view is already GONE, so it is
        // not shown.
        if (!Utils.isEmptyString(triangleViewAdapter.rotatedText)) {
            rotatedTextView.setText(triangleViewAdapter.rotatedText);
        }

        // When a count is shown, the diagonal text is one size smaller: medium instead of large
        // for LARGE, extra_tiny instead of small for NORMAL.
        if (triangleViewAdapter.supplementCount > 0) {
            numberTextView.setText(getContext().getString(R.string.supplement_count, triangleViewAdapter.supplementCount));

            if (triangleSize == TriangleSize.LARGE) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
            } else if (triangleSize == TriangleSize.NORMAL) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_tiny_text_size));
            }
        } else {

            if (triangleSize == TriangleSize.LARGE) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
            } else if (triangleSize == TriangleSize.NORMAL) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredSide;
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (rotatedTextView.getVisibility() == VISIBLE) {
            rotatedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (numberTextView.getVisibility() == VISIBLE) {
            numberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // A GONE rotated text is not measured above, so this reads its last measured width, or 0
        // if it was never measured.
        int desiredWidth = rotatedTextView.getMeasuredWidth();

        // Only for NORMAL with no count is the text width padded by 20 percent, and only while it
        // is below 1.2 times the parent width; for example, a parent of 100 and a text of 90 give
        // 108.
        if (triangleSize == TriangleSize.NORMAL && numberTextView.getVisibility() == GONE && desiredWidth < parentWidth * 12 / 10) {
            desiredWidth = desiredWidth * 12 / 10;
        }

        // Continuing the example, 108 exceeds 100, so width and height both become 108, a square;
        // a text of 80 gives 96, and the parent's own width and height are kept even if they
        // differ.
        desiredSide = desiredWidth > parentWidth ? desiredWidth : parentWidth;

        if (desiredSide > parentWidth) {
            parentWidth = desiredSide;
            parentHeight = desiredSide;
        }

        backgroundView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = r - l;
        int height = b - t;

        // The triangle image fills the whole measured area from the top-left corner.
        backgroundView.layout(0, 0, backgroundView.getMeasuredWidth(), backgroundView.getMeasuredHeight());

        if (rotatedTextView.getVisibility() == VISIBLE) {
            // offset for the text to be fit into the triangle
            int verticalMargin, horizontalMarginA, horizontalMarginB;
            // Right-pointing case for a 200 by 200 view and a 120 by 30 text: the margin is 12,
            // and the centered text's edges at 40 and 160 both shift right to 52 and 172. The top
            // is lifted 12 above center, giving 73 to 103.
            verticalMargin = 40 * rotatedTextView.getMeasuredHeight() / 100;
            horizontalMarginA = width - (width - rotatedTextView.getMeasuredWidth()) / 2;
            horizontalMarginB = horizontalMarginA - rotatedTextView.getMeasuredWidth();
            int rotatedTextViewLeft = horizontalMarginB + verticalMargin;
            int rotatedTextViewRight = horizontalMarginA + verticalMargin;
            int rotatedTextViewTop = (height - rotatedTextView.getMeasuredHeight()) / 2 - verticalMargin;
            int rotatedTextViewBottom = rotatedTextViewTop + rotatedTextView.getMeasuredHeight();

            // Left-pointing case for the same sizes: the margin is 15, the centered left edge 40
            // moves left to 25 so the text spans 25 to 145, and the top sits at 40 percent of the
            // free height, 68 to 98.
            if (rotatedToLeft) {
                // offset for the text to be fit into the triangle
                verticalMargin = 50 * rotatedTextView.getMeasuredHeight() / 100;
                horizontalMarginA = (width - rotatedTextView.getMeasuredWidth()) / 2;
                horizontalMarginB = horizontalMarginA - verticalMargin;
                rotatedTextViewLeft = horizontalMarginB;
                rotatedTextViewRight = rotatedTextViewLeft + rotatedTextView.getMeasuredWidth();
                rotatedTextViewTop = (height - rotatedTextView.getMeasuredHeight()) * 40 / 100;
                rotatedTextViewBottom = rotatedTextViewTop + rotatedTextView.getMeasuredHeight();
            }

            rotatedTextView.layout(rotatedTextViewLeft, rotatedTextViewTop, rotatedTextViewRight, rotatedTextViewBottom);
        }

        if (numberTextView.getVisibility() == VISIBLE) {

            // For a right-pointing triangle the count sits 10 percent in from the right and 10
            // percent down; a width of 200 puts its right edge at 180.
            int horizontalMargin = 10 * width / 100;
            int numberTextViewRight = width - horizontalMargin;
            int numberTextViewLeft = numberTextViewRight - numberTextView.getMeasuredWidth();
            int numberTextViewTop = 10 * height / 100;
            int numberTextViewBottom = numberTextViewTop + numberTextView.getMeasuredHeight();

            // For a left-pointing triangle it moves to 10 percent in from the left and only 5
            // percent down.
            if (rotatedToLeft) {

                numberTextViewLeft = horizontalMargin;
                numberTextViewRight = numberTextViewLeft + numberTextView.getMeasuredWidth();
                numberTextViewTop = 5 * height / 100;
                numberTextViewBottom = numberTextViewTop + numberTextView.getMeasuredHeight();
            }

            numberTextView.layout(numberTextViewLeft, numberTextViewTop, numberTextViewRight, numberTextViewBottom);
        }
    }
}
