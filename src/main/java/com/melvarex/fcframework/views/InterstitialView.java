package com.melvarex.fcframework.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.fcframework.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Custom view class for displaying an interstitial ad
 */
public class InterstitialView extends ViewGroup {
	
	/**
	 * Interface transferring click events from InterstitialView to its callback
	 */
	public interface InterstitialViewCallback {
		void onCloseButtonClicked();
		void onBackgroundClicked();
	}
	
	/**
	 * Object that contains the necessary data for the InterstitialView
	 */
	public static class InterstitialViewAdapter {
		public String portraitFilePath;
		public String landscapeFilePath;
	}
	
	/**
	 * Views composing the UI of the interstitial
	 */
	private ImageView backgroundImageView;
	private ImageView closeButton;
	
	/**
	 * Objects used for handling the callback and onClick events
	 */
	private WeakReference<InterstitialViewCallback> interstitialViewCallbackWeakReference;
	/**
	 * The callback is held weakly, so clicks are ignored until one is set or after it is
	 * collected.
	 */
	private final View.OnClickListener onClickListener = view -> {
		
		if(interstitialViewCallbackWeakReference.get() == null) {
			return;
		}
		
		if(view.getId() == R.id.close_button) {
			interstitialViewCallbackWeakReference.get().onCloseButtonClicked();
		} else if(view.getId() == R.id.background_image_view) {
			interstitialViewCallbackWeakReference.get().onBackgroundClicked();
		}
	};
	
	public InterstitialView(Context context) {
		super(context);
	}
	
	public InterstitialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InterstitialView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Find all views in the layout
		backgroundImageView = findViewById(R.id.background_image_view);
		backgroundImageView.setOnClickListener(onClickListener);
		
		closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(onClickListener);
		
		// Gives the click listener a non-null reference to query before any callback is set.
		interstitialViewCallbackWeakReference = new WeakReference<>(null);
	}
	
	/**
	 * Setter method for the interstitial view callback
	 * @param interstitialViewCallback InterstitialViewCallback object
	 */
	public void setInterstitialViewCallback(com.melvarex.fcframework.views.InterstitialView.InterstitialViewCallback interstitialViewCallback) {
		interstitialViewCallbackWeakReference = new WeakReference<>(interstitialViewCallback);
	}
	
	/**
	 * Loads data into the interstitial
	 * @param interstitialViewAdapter Object that contains interstitial data and necessary parameters
	 */
	public void fillViewWithData(InterstitialViewAdapter interstitialViewAdapter) {
		// Load the correct image depending on device orientation
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadImageFromFilePath(interstitialViewAdapter.portraitFilePath);
		} else {
			loadImageFromFilePath(interstitialViewAdapter.landscapeFilePath);
		}
	}
	
	/**
	 * Loads an image from its path
	 * @param imageFilePath File path of the image
	 */
	private void loadImageFromFilePath(String imageFilePath) {
		// Posted so the load runs after layout, when the background's measured size used for
		// override is known. Both caches are off, so a file rewritten at the same path is read
		// again.
		post(() -> Glide.with(getContext().getApplicationContext())
							  .load(new File(imageFilePath))
							  .apply(RequestOptions.skipMemoryCacheOf(true))
							  .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
							  .apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight()))
							  .into(backgroundImageView));
	}
	
	/**
	 * Sets the size of views in the layout depending on their container
	 * @param widthMeasureSpec width specification to be applied
	 * @param heightMeasureSpec height specification to be applied
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec modes are ignored; the view always takes the full offered size.
		int widthOldSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightOldSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		
		// Unconstrained, so the close button takes its intrinsic size.
		closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		backgroundImageView.measure(MeasureSpec.makeMeasureSpec(widthOldSpecSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightOldSpecSize, MeasureSpec.EXACTLY));
		
		int widthNewSpec = MeasureSpec.makeMeasureSpec(widthOldSpecSize, MeasureSpec.EXACTLY);
		int heightNewSpec = MeasureSpec.makeMeasureSpec(heightOldSpecSize, MeasureSpec.EXACTLY);
		setMeasuredDimension(widthNewSpec, heightNewSpec);
	}
	
	/**
	 * Sets the layout of views contained in the interstitial
	 * @param changed Boolean specifying if the size and position of views has changed, useless
	 * @param l view container left edge
	 * @param t view container top edge
	 * @param r view container right edge
	 * @param b view container bottom edge
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		
		// The background is measured to the full container size, so these offsets are normally 0.
		int leftDistanceToBackgroundImageView = (width - backgroundImageView.getMeasuredWidth()) / 2;
		int topDistanceToBackgroundImageView = (height - backgroundImageView.getMeasuredHeight()) / 2;
		int rightDistanceToBackgroundImageView = backgroundImageView.getMeasuredWidth() + leftDistanceToBackgroundImageView;
		int bottomDistanceToBackgroundImageView = backgroundImageView.getMeasuredHeight() + topDistanceToBackgroundImageView;
		
		backgroundImageView.layout(leftDistanceToBackgroundImageView, topDistanceToBackgroundImageView, rightDistanceToBackgroundImageView, bottomDistanceToBackgroundImageView);
		
		// Top-right corner, inset by half the button size. Example: width 1080 and a 96px button
		// give left 936, right 1032, top 48, bottom 144.
		int rightDistanceToCloseButton = width - closeButton.getMeasuredWidth() / 2;
		int leftDistanceToCloseButton = rightDistanceToCloseButton - closeButton.getMeasuredWidth();
		int topDistanceToCloseButton = closeButton.getMeasuredHeight() / 2;
		int bottomDistanceToCloseButton = topDistanceToCloseButton + closeButton.getMeasuredHeight();
		
		closeButton.layout(leftDistanceToCloseButton, topDistanceToCloseButton, rightDistanceToCloseButton, bottomDistanceToCloseButton);
	}
}
