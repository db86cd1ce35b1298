/*
 * Shows a cover block made of a rubric title, a large cover image with an overlay layer and an
 * optional corner triangle, the cover name and a details button, all over an animated background
 * loaded from the cover URL. Callers bind an ALaUneViewAdapter, which sets the texts right away
 * and posts the image loads until after the next layout pass, when the cover's measured width is
 * known. onMeasure and onLayout each branch on orientation, and the layout helpers reuse the sizes
 * that the matching measure helper stored in measuredViewWidth and measuredViewHeight. Taps on the
 * cover, its overlay or the button go through one listener to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.melvarex.views.widget.TriangleView;

import java.lang.ref.WeakReference;

public class ALaUneView extends ViewGroup {


	//callback
	private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference;
	public interface ALaUneViewCallback {
		void onDetailsButtonPressed(String coverId);
	}


	//views
	private AnimatedBackgroundView animatedBackgroundView;
	private TextView titleTextView;
	private TextView detailsButtonTextView;
	private ImageView coverImageView;
	private TriangleView triangleView;
	private CoverLayerView coverLayerView;
	private TextView coverNameTextView;


	//Adapter class
	private ALaUneViewAdapter aLaUneViewAdapter;
	/**
	 * Plain data bag read once by bindAdapterToViewInternal, except
	 * triangleViewAdapter.rotatedToLeft, which layoutTriangleView reads again on every layout;
	 * coverTimestamp feeds both the image signatures and the background call.
	 */
	public static class ALaUneViewAdapter {
		public String rubricName;
		public long coverTimestamp;
		public String coverName;
		public String coverUrl;
		public String coverSpareUrl;
		public String placeHolderUrl;
		public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
		public TriangleView.TriangleViewAdapter triangleViewAdapter;
		public String accessibilityDescription;

		/**
		 * triangleViewAdapter is created up front so binding can read triangleViewEnabled without
		 * a null check; coverLayerViewAdapter has no default and is passed through as the caller
		 * set it.
		 */
		public ALaUneViewAdapter(){
			triangleViewAdapter = new TriangleView.TriangleViewAdapter();
		}
	}


	//aux var for pre-measuring
	private int measuredViewWidth;
	private int measuredViewHeight;


	/**** Constructors ****/
	public ALaUneView(Context context) {
		super(context);
		// Inflates the children and wires their clicks; only this constructor calls it.
		initView();
	}
	public ALaUneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ALaUneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**** Initiate View ****/
	private void initView(){

		//inflate View
		LayoutInflater.from(getContext()).inflate(R.layout.overview_a_la_une_layout, this, true);

		//get views
		animatedBackgroundView = findViewById(R.id.animated_background_view);
		titleTextView = findViewById(R.id.title_text_view);
		coverImageView = findViewById(R.id.cover_image_view);
		// onMainActionListener is already assigned here even though it is declared lower down,
		// because Java runs field initializers before the constructor body; the same listener
		// serves the cover, the overlay and the button.
		coverImageView.setOnClickListener(onMainActionListener);
		triangleView = findViewById(R.id.triangle_view);
		coverNameTextView = findViewById(R.id.cover_text_view);
		detailsButtonTextView = findViewById(R.id.details_button);
		detailsButtonTextView.setOnClickListener(onMainActionListener);
		coverLayerView = findViewById(R.id.cover_layer_view);
		coverLayerView.setCoverSize(CoverSize.LARGE);
		coverLayerView.setOnClickListener(onMainActionListener);

		//set callback to void
		aLaUneViewCallbackWeakReference = new WeakReference<>(null);

	}
	public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback){
		aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
	}



	public CoverLayerView getCoverLayerView() {
		return coverLayerView;
	}



	/**
	 * Public entry point; delegates unchanged to bindAdapterToViewInternal.
	 */
	public void bindAdapterToView(final ALaUneViewAdapter aLaUneViewAdapter) {
		this.bindAdapterToViewInternal(aLaUneViewAdapter);
	}

	/**
	 * The adapter is stored first because layoutTriangleView reads it on later layouts; texts and
	 * the content description are set at once, while image and overlay work waits for the posted
	 * runnable.
	 */
	public void bindAdapterToViewInternal(final ALaUneViewAdapter aLaUneViewAdapter) {

		//save adapter
		this.aLaUneViewAdapter = aLaUneViewAdapter;

		//Triangle view
		triangleView.setVisibility(aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled?View.VISIBLE:View.GONE);
		// Data is pushed only when enabled; a GONE triangle is also skipped by both measure
		// helpers and by layoutTriangleView.
		if(aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled) {
			triangleView.fillViewWithData(aLaUneViewAdapter.triangleViewAdapter);
		}

		//title
		titleTextView.setText(aLaUneViewAdapter.rubricName);

		//cover name
		coverNameTextView.setText(aLaUneViewAdapter.coverName);

		//Cover Image
		final Runnable imageRequestOnSuccess = () -> {
			// Given to the listeners of both the main and the thumbnail requests, so whichever
			// loads successfully switches the outline to the view bounds.
			coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
		};

		// Posted so it runs after the pending layout, when coverImageView has a measured width;
		// before the first measure that width is 0 and the override sizes would be 0.
		post(() -> {

			//loading cover image
			final int coverWidth = coverImageView.getMeasuredWidth();
			// Target height is 1.65 times the width, e.g. width 400 gives 660 px; the same size
			// goes to both the main and the thumbnail request.
			final int coverHeight = (int) (coverWidth*1.65);
			// The application context ties the requests to the app's lifecycle rather than this
			// view's. The listener also gets the spare URL and timestamp, the coverTimestamp
			// signature enters Glide's cache key so a new timestamp forces a fresh load, and
			// placeHolderUrl is loaded as the thumbnail shown until the main image arrives.
			Glide.with(getContext().getApplicationContext())
					.load(aLaUneViewAdapter.coverUrl)
					.listener(new ImageRequestListener(getContext())
							.withImageView(coverImageView).withImageSpareUrl(aLaUneViewAdapter.coverSpareUrl).withImageTimestamp(aLaUneViewAdapter.coverTimestamp).withOnSuccessAction(imageRequestOnSuccess)
					)
					.apply(new RequestOptions()
							.placeholder(R.drawable.cover_placeholder)
							.override(coverWidth, coverHeight)
							.signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))
					)
					.thumbnail(
							Glide.with(getContext().getApplicationContext())
									.load(aLaUneViewAdapter.placeHolderUrl)
									.listener(new ImageRequestListener(getContext()).withOnSuccessAction(imageRequestOnSuccess))
									.apply(new RequestOptions().override(coverWidth, coverHeight).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp)))
					)
					.into(coverImageView);

			//cover layer view
			coverLayerView.fillViewWithData(aLaUneViewAdapter.coverLayerViewAdapter);

			//Background image
			animatedBackgroundView.displayBackgroundImageWithUrl(aLaUneViewAdapter.coverUrl, aLaUneViewAdapter.coverTimestamp, true);

		});


		// Set immediately, outside the posted runnable.
		setContentDescription(aLaUneViewAdapter.accessibilityDescription);

	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		//width comes from the parent, height starts from the screen height
		measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Starting height is the full display height from system resources; in portrait the cover
		// is first measured against it before the helper replaces it.
		measuredViewHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

		//measure views
		if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
			measureViewsForLandscape();
		}
		else {
			measureViewsForPortrait();
		}
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));

	}

	/**
	 * Stacks the children vertically, adding each block's height plus its spacing into
	 * nextPaddingStart, which becomes the view height.
	 */
	private void measureViewsForPortrait() {

		//padding between views
		final int paddingStep = measuredViewHeight/10;

		//titleTextView
		titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The title is counted twice: once for its own height and once for the spacing that layout
		// leaves around it above the cover.
		int nextPaddingStart = paddingStep + 2*titleTextView.getMeasuredHeight();

		//Cover Image View
		int coverWidth = (int) (measuredViewWidth/GenericConst.GOLDEN_RATIO);
		coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
		int coverHeight = (int) (GenericConst.PAGE_RATIO*coverImageView.getMeasuredWidth());
		// Adds whichever is larger, the cover's measured height or PAGE_RATIO times its width.
		nextPaddingStart += Math.max(coverImageView.getMeasuredHeight(), coverHeight);

		//triangle view
		if(triangleView.getVisibility() == View.VISIBLE) {

			//triangle view
			int triangleWidth = (int) (coverImageView.getMeasuredWidth()*0.381966011231047);
			// e.g. a 600 px cover gives a 229 px square triangle; on tablets this is further
			// divided by GOLDEN_RATIO.
			if(getResources().getBoolean(R.bool.deviceIsATablet)) {
				triangleWidth = (int) (triangleWidth / GenericConst.GOLDEN_RATIO);
			}
			triangleView.measure(MeasureSpec.makeMeasureSpec(triangleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleWidth, MeasureSpec.EXACTLY));

		}

		//cover layer view
		coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

		//cover name
		coverNameTextView.measure(MeasureSpec.makeMeasureSpec(9*measuredViewWidth/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Counted twice because layout puts the name half its height below the cover, with the
		// same margin kept beneath it.
		nextPaddingStart += 2*coverNameTextView.getMeasuredHeight();

		//details button
		detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		//set adequate height depending on details button height
		measuredViewHeight = nextPaddingStart + 3*detailsButtonTextView.getMeasuredHeight()/2;

		//animated background view
		int backgroundHeight = measuredViewHeight - detailsButtonTextView.getMeasuredHeight();
		animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundHeight, MeasureSpec.EXACTLY));

	}

	/**
	 * Cover on the left and texts on the right; the view height is derived from the cover height
	 * instead of the content stack.
	 */
	private void measureViewsForLandscape() {

		//titleTextView
		titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth/2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		//Cover Image View
		int coverHeight = 4*getResources().getDisplayMetrics().heightPixels/5;
		if(getResources().getBoolean(R.bool.deviceIsATablet)) {
			coverHeight = 61*getResources().getDisplayMetrics().heightPixels/100;
		}
		// e.g. width 2000 gives 763, then 686 after the 9/10 step; layoutViewsForLandscape
		// recomputes the 763 line and aligns the cover's right edge to it.
		int coverWidth = (int) (measuredViewWidth*0.381966011231047);
		coverWidth = 9*coverWidth/10;
		coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));

		//triangle view
		if(triangleView.getVisibility() == View.VISIBLE) {

			//triangle view
			int triangleWidth = (int) (coverImageView.getMeasuredWidth()*0.381966011231047);
			if(getResources().getBoolean(R.bool.deviceIsATablet)) {
				// e.g. a 686 px cover gives 262, reduced to 209 on tablets.
				triangleWidth = 8*triangleWidth/10;
			}
			triangleView.measure(MeasureSpec.makeMeasureSpec(triangleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleWidth, MeasureSpec.EXACTLY));

		}

		//cover layer view
		coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

		//cover name
		coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth/2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		//details button
		detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		//animated background view
		measuredViewHeight = 12*coverHeight/10;
		animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));

	}




	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		//full background image
		animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

		//foreground views
		if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
			layoutViewsForLandscape();
		}
		else {
			layoutViewsForPortrait();
		}

	}

	private void layoutViewsForPortrait() {


		//cover image
		int leftEdge = (measuredViewWidth-coverImageView.getMeasuredWidth())/2;
		int topEdge = (getMeasuredHeight() - (3*detailsButtonTextView.getMeasuredHeight()/2) - coverImageView.getMeasuredHeight())/2;
		int rightEdge = leftEdge+coverImageView.getMeasuredWidth();
		int bottomEdge = topEdge+coverImageView.getMeasuredHeight();
		coverImageView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		//triangle view
		layoutTriangleView();

		//cover layer image
		coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

		//title text
		leftEdge = (measuredViewWidth-titleTextView.getMeasuredWidth())/2;
		rightEdge = leftEdge+titleTextView.getMeasuredWidth();
		bottomEdge = coverImageView.getTop() - titleTextView.getMeasuredHeight()/2;
		topEdge = bottomEdge-titleTextView.getMeasuredHeight();
		titleTextView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		//cover name
		coverNameTextView.setGravity(Gravity.CENTER);
		leftEdge = (measuredViewWidth-coverNameTextView.getMeasuredWidth())/2;
		topEdge = coverImageView.getBottom()+coverNameTextView.getMeasuredHeight()/2;
		rightEdge = leftEdge+coverNameTextView.getMeasuredWidth();
		bottomEdge = topEdge+coverNameTextView.getMeasuredHeight();
		coverNameTextView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		//details button
		leftEdge = (measuredViewWidth-detailsButtonTextView.getMeasuredWidth())/2;
		// Top is H−1.5b, matching the reserve added in measureViewsForPortrait.
		topEdge = measuredViewHeight - 3*detailsButtonTextView.getMeasuredHeight()/2;
		rightEdge = leftEdge+detailsButtonTextView.getMeasuredWidth();
		bottomEdge = topEdge+detailsButtonTextView.getMeasuredHeight();
		detailsButtonTextView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

	}

	private void layoutViewsForLandscape(){

		// cover image
		int maxCoverWidth = (int) (getMeasuredWidth() * 0.381966011231047);
		// The right edge lands on a line at 0.382 of the width; since the cover is 9/10 of that,
		// the gap on the left is one tenth, e.g. 763−686 = 77 px.
		int leftEdge = maxCoverWidth - coverImageView.getMeasuredWidth();
		int topEdge = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
		int rightEdge = leftEdge + coverImageView.getMeasuredWidth();
		int bottomEdge = topEdge + coverImageView.getMeasuredHeight();
		coverImageView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		//triangle view
		layoutTriangleView();

		//cover layer image
		coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

		//Calculate total height of text block
		final int cumulatedTextHeight = titleTextView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35);

		//text block
		leftEdge = coverImageView.getRight() + getMeasuredWidth()/20;
		topEdge = coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight()*0.381966011231047) - cumulatedTextHeight/2;
		// A block taller than 90% of the cover is centred in the view instead, e.g. a 750 px block
		// in a 960 px view starts at 105.
		if(((float)cumulatedTextHeight/(float)coverImageView.getMeasuredHeight()) > 0.9d) {
			topEdge = (measuredViewHeight - cumulatedTextHeight) / 2;
		}
		rightEdge = leftEdge + titleTextView.getMeasuredWidth();
		bottomEdge = topEdge + titleTextView.getMeasuredHeight();
		titleTextView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		// Vertical-only gravity keeps the name lined up with the title's left edge.
		coverNameTextView.setGravity(Gravity.CENTER_VERTICAL);
		leftEdge = titleTextView.getLeft();
		topEdge = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
		rightEdge = coverNameTextView.getMeasuredWidth() + leftEdge;
		bottomEdge = topEdge + coverNameTextView.getMeasuredHeight();
		coverNameTextView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		leftEdge = titleTextView.getLeft();
		topEdge = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
		rightEdge = detailsButtonTextView.getMeasuredWidth() + leftEdge;
		bottomEdge = topEdge + detailsButtonTextView.getMeasuredHeight();
		detailsButtonTextView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

	}

	/**
	 * Pins the triangle to the cover's top-right corner, or top-left when rotatedToLeft is set; it
	 * reads the saved adapter, so a visible triangle needs an adapter bound before layout.
	 */
	private void layoutTriangleView() {

		if(triangleView.getVisibility() == View.VISIBLE) {

			int rightEdge = coverImageView.getRight();
			int leftEdge = rightEdge - triangleView.getMeasuredWidth();
			int topEdge = coverImageView.getTop();
			int bottomEdge = topEdge + triangleView.getMeasuredHeight();

			if (aLaUneViewAdapter.triangleViewAdapter.rotatedToLeft) {
				leftEdge = coverImageView.getLeft();
				rightEdge = leftEdge + triangleView.getMeasuredWidth();
				topEdge = coverImageView.getTop();
				bottomEdge = topEdge + triangleView.getMeasuredHeight();
			}

			triangleView.layout(leftEdge, topEdge, rightEdge, bottomEdge);

		}

	}








	/******* Actions     *******/

	private final View.OnClickListener onMainActionListener = e -> {

		// With no live callback the tap does nothing.
		if(aLaUneViewCallbackWeakReference.get() == null) return;
		// The cover id is read from a tag under R.string.view_tag_key, which the code that binds
		// this view must set; toString is called on it directly.
		final String coverId = getTag(R.string.view_tag_key).toString();
		aLaUneViewCallbackWeakReference.get().onDetailsButtonPressed(coverId);

	};










}
