/*
 * A white card row that shows either a period or a rubric name with an issue count, chosen by the
 * view type on a plain data holder. Every constructor inflates the row content into the card and
 * keeps the three text views for filling, measuring and layout. fillViewWithData only makes the
 * selected views visible and sets their text. Measuring takes the full width and the view's
 * minimum height, and layout centers each text view vertically, with the period and rubric name at
 * a 10 dp left inset and the count at a 10 dp right inset.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

public class EditorSubscriptionItemView extends MaterialCardView {
    public enum ViewType {
        PERIOD,
        ISSUE_COUNT
    }

    /**
     * viewType decides which fields fillViewWithData reads: period for PERIOD, rubricName and
     * issueCount for ISSUE_COUNT.
     */
    public static class EditorSubscriptionItemViewAdapter {
        public ViewType viewType;

        public String period;

        public String rubricName;
        public String issueCount;
    }

    private TextView periodTextView;
    private TextView rubricNameTextView;
    private TextView issueCountTextView;

    public EditorSubscriptionItemView(Context context) {
        super(context);
        initView();
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.editor_subscription_item_layout, this, true);

        periodTextView = findViewById(R.id.period_text_view);
        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        issueCountTextView = findViewById(R.id.issue_count_text_view);

        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));
    }

    public void fillViewWithData(EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter) {
        // A null viewType matches neither branch and leaves the views untouched; a null holder
        // throws NullPointerException.
        if (editorSubscriptionItemViewAdapter.viewType == ViewType.PERIOD) {
            periodTextView.setVisibility(VISIBLE);
            periodTextView.setText(editorSubscriptionItemViewAdapter.period);
        } else if (editorSubscriptionItemViewAdapter.viewType == ViewType.ISSUE_COUNT) {
            rubricNameTextView.setVisibility(VISIBLE);
            rubricNameTextView.setText(editorSubscriptionItemViewAdapter.rubricName);

            issueCountTextView.setVisibility(VISIBLE);
            issueCountTextView.setText(editorSubscriptionItemViewAdapter.issueCount);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, so the row is exactly as tall as its minimum height.
        int height = getMinimumHeight();

        periodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        issueCountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The count is measured first so the rubric name can be capped at the width minus twice
        // the count width; for example a 1000 px row and an 80 px count cap the name at 840 px.
        rubricNameTextView.measure(
                MeasureSpec.makeMeasureSpec(
                        width - 2*issueCountTextView.getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = Utils.convertDpToPx(getContext(), 10);
        // Centers vertically, for example a 120 px row and a 40 px text give top 40. The period
        // and the rubric name share the same left position, since a type fills only one of them.
        int top = (b-t - periodTextView.getMeasuredHeight())/2;
        int right = left + periodTextView.getMeasuredWidth();
        int bottom = top + periodTextView.getMeasuredHeight();
        periodTextView.layout(left, top, right, bottom);

        left = Utils.convertDpToPx(getContext(), 10);
        top = (b-t - rubricNameTextView.getMeasuredHeight())/2;
        right = left + rubricNameTextView.getMeasuredWidth();
        bottom = top + rubricNameTextView.getMeasuredHeight();
        rubricNameTextView.layout(left, top, right, bottom);

        // Right-aligns the count 10 dp in from the row's right edge.
        right = (r-l) - Utils.convertDpToPx(getContext(), 10);
        left = right - issueCountTextView.getMeasuredWidth();
        top = (b-t - issueCountTextView.getMeasuredHeight())/2;
        bottom = top + issueCountTextView.getMeasuredHeight();
        issueCountTextView.layout(left, top, right, bottom);
    }
}
