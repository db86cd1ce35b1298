/*
 * A white card with a 1dp elevation that shows a rubric name on the left and a document count on
 * the right, each centred vertically. Each constructor inflates the item layout into the card and
 * looks up the two text views. fillViewWithData then copies the adapter's two strings into them.
 * onMeasure sizes the count first so that the name's width can be capped against it, and onLayout
 * places both with a 10dp inset from the card edges.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

public class CorporateAccountItemView extends MaterialCardView {
	/**
	 * Plain holder of the two strings that fillViewWithData shows; both are passed to setText as
	 * they are.
	 */
	public static class CorporateAccountItemViewAdapter {
		public String rubricName;
		public String documentCount;
	}

	private TextView rubricNameTextView;
	private TextView documentCountTextView;

	public CorporateAccountItemView(Context context) {
		super(context);
		initView();
	}

	public CorporateAccountItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CorporateAccountItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		// Attaches the inflated children directly to this card, so the findViewById calls below
		// can resolve them.
		LayoutInflater.from(getContext()).inflate(R.layout.corporate_account_item_layout, this, true);

		rubricNameTextView = findViewById(R.id.rubric_name_text_view);
		documentCountTextView = findViewById(R.id.document_count_text_view);

		setCardBackgroundColor(Color.WHITE);
		setCardElevation(Utils.convertDpToPx(getContext(), 1));
	}

	public void fillViewWithData(CorporateAccountItemViewAdapter corporateAccountItemViewAdapter) {
		rubricNameTextView.setText(corporateAccountItemViewAdapter.rubricName);
		documentCountTextView.setText(corporateAccountItemViewAdapter.documentCount);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The card's height comes from its minimum height, not from the height spec or the
		// children.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = getMinimumHeight();
		// The count is measured first at its natural size, because the width left for the name
		// depends on it.
		documentCountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The name may use the card width minus twice the count width, e.g. 1000px with an 80px
		// count gives at most 840px.
		rubricNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredWidth - 2 * documentCountTextView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight,MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both children are centred in this height, e.g. height 100 and a child 40 high gives top
		// 30.
		int height = b - t;

		final int padding = Utils.convertDpToPx(getContext(), 10);

		int rubricNameTextViewTop = (height - rubricNameTextView.getMeasuredHeight()) / 2;
		int rubricNameTextViewRight = padding + rubricNameTextView.getMeasuredWidth();
		int rubricNameTextViewBottom = rubricNameTextViewTop + rubricNameTextView.getMeasuredHeight();
		rubricNameTextView.layout(padding, rubricNameTextViewTop, rubricNameTextViewRight, rubricNameTextViewBottom);

		// The count's right edge sits 10dp in from the card's right edge, mirroring the name's
		// left padding.
		int documentCountTextViewRight = r - l - Utils.convertDpToPx(getContext(), 10);
		int documentCountTextViewLeft = documentCountTextViewRight - documentCountTextView.getMeasuredWidth();
		int documentCountTextViewTop = (height - documentCountTextView.getMeasuredHeight()) / 2;
		int documentCountTextViewBottom = documentCountTextViewTop + documentCountTextView.getMeasuredHeight();
		documentCountTextView.layout(documentCountTextViewLeft, documentCountTextViewTop, documentCountTextViewRight, documentCountTextViewBottom);
	}
}
