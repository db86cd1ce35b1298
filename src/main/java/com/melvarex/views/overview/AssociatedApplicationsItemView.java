/*
 * Lays out one row with a square icon on the left, centred vertically, and a title and description
 * stacked to its right. Children are looked up in onFinishInflate, so the view must be inflated
 * from XML with those ids before fillViewWithData runs. The icon load is posted so Glide gets the
 * icon's measured size.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class AssociatedApplicationsItemView extends ViewGroup {

	//views
	private ImageView iconImageView;
	private TextView titleTextView;
	private TextView descriptionTextView;

	//Adapter class
	public static class AssociatedApplicationsItemViewAdapter {
		public String iconURL;
		public String title;
		public String description;
		public String accessibilityDescription;
	}

	/**** Constructors ****/
	public AssociatedApplicationsItemView(Context context) {
		super(context);
	}
	public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AssociatedApplicationsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}



	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		//get views
		iconImageView = findViewById(R.id.icon_image_view);
		titleTextView = findViewById(R.id.title_text_view);
		descriptionTextView = findViewById(R.id.description_text_view);

	}



	public void fillViewWithData(final AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter){

		//text fields
		titleTextView.setText(associatedApplicationsItemViewAdapter.title);
		descriptionTextView.setText(associatedApplicationsItemViewAdapter.description);

		//icons
		post(() -> Glide.with(getContext().getApplicationContext())
				.load(associatedApplicationsItemViewAdapter.iconURL)
				.listener(new ImageRequestListener(getContext()))
				.apply(new RequestOptions()
						.placeholder(R.drawable.square_placeholder)
						.override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight())
				)
				.into(iconImageView));

		setContentDescription(associatedApplicationsItemViewAdapter.accessibilityDescription);

	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		//internal padding
		int measuredInternalWidth = 19*MeasureSpec.getSize(widthMeasureSpec)/20;

		//height comes from the parent spec
		int measuredViewHeight = MeasureSpec.getSize(heightMeasureSpec);

		//icon image view
		iconImageView.measure(
				MeasureSpec.makeMeasureSpec(85*measuredViewHeight/100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(85*measuredViewHeight/100, MeasureSpec.EXACTLY)
		);

		//text views
		measuredInternalWidth = measuredInternalWidth - iconImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
		titleTextView.measure(
				MeasureSpec.makeMeasureSpec(measuredInternalWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);
		descriptionTextView.measure(
				MeasureSpec.makeMeasureSpec(measuredInternalWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);



		//width from the parent spec, fixed height
		setMeasuredDimension(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY)
		);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		//icon image view
		int internalLeftEdge = 0;
		// Vertical centring uses the height from the bounds that layout received.
		int internalTopEdge = (bottom-top-iconImageView.getMeasuredHeight())/2;
		int internalRightEdge = internalLeftEdge+iconImageView.getMeasuredWidth();
		int internalBottomEdge = internalTopEdge+iconImageView.getMeasuredHeight();
		iconImageView.layout(internalLeftEdge, internalTopEdge, internalRightEdge, internalBottomEdge);

		//title text view
		internalLeftEdge = iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
		internalTopEdge = iconImageView.getTop();
		internalRightEdge = internalLeftEdge + titleTextView.getMeasuredWidth();
		internalBottomEdge = internalTopEdge + titleTextView.getMeasuredHeight();
		titleTextView.layout(internalLeftEdge, internalTopEdge, internalRightEdge, internalBottomEdge);

		//description text view
		internalLeftEdge = titleTextView.getLeft();
		// The description sits 10 dp below the title and reuses the title's left edge.
		internalTopEdge = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		internalRightEdge = internalLeftEdge + descriptionTextView.getMeasuredWidth();
		internalBottomEdge = internalTopEdge + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout(internalLeftEdge, internalTopEdge, internalRightEdge, internalBottomEdge);

	}


}
