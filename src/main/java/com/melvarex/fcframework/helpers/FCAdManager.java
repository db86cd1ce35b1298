/*
 * Loads and shows an interstitial ad through one shared instance bound to the application context.
 * loadInterstitial posts the ad parameters with FCWebserviceProxy, and FetchAdJSONParser turns the
 * reply into FCAdData. ImageFetcher then saves the portrait image and then the landscape image
 * into a folder keyed by ad id and modification time, and the weakly held listener gets onAdReady
 * on the main thread. displayInterstitial builds FCInterstitialParams from the stored ad data and
 * shows FCInterstitialFragment, so it belongs after onAdReady.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.melvarex.fcframework.controllers.FCInterstitialFragment;
import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FCAdManager extends ContextWrapper {

	private static FCAdManager fcAdManager;
	/**
	 * Weak, so the manager never keeps the listener, such as an activity, alive; it starts out
	 * empty.
	 */
	private WeakReference<FCAdListener> listenerWeakReference = new WeakReference<>(null);
	private FCAdParams fcAdParams;
	private FCAdData fcAdData;
	/**
	 * Passed to every ImageFetcher, which writes the downloaded bitmaps to disk on it.
	 */
	private final ExecutorService executorService;

	/**
	 * Only the application context of the first context passed is kept; later calls return the
	 * existing instance.
	 */
	public static FCAdManager getInstance(@NonNull Context context) {
		if (fcAdManager == null) {
			fcAdManager = new FCAdManager(context.getApplicationContext());
		}

		return fcAdManager;
	}

	private FCAdManager(@NonNull Context context) {
		super(context);

		// newWorkStealingPool is a Java 8 API available from API 24 onward; older devices get a
		// cached pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			executorService = Executors.newWorkStealingPool();
		} else {
			executorService = Executors.newCachedThreadPool();
		}
	}

	/**
	 * Prefetches the ad parameters for displaying an ad.
	 *
	 * @param fcAdParams holds the ad parameters.
	 */
	public void loadInterstitial(@NonNull FCAdParams fcAdParams) {
		// Each call replaces the params and the listener, so the latest load is the one the
		// callbacks read.
		this.fcAdParams = fcAdParams;
		this.listenerWeakReference = new WeakReference<>(fcAdParams.getListener());

		final Map<String, String> parameters = fcAdParams.getParameters();
		// The ad id is added to the map from getParameters under "fcadId" before it is posted.
		parameters.put("fcadId", fcAdParams.getAdId());

		new FCWebserviceProxy.FCWebserviceProxyBuilder(getBaseContext(), fcAdParams.getServerUrl())
				.withParameters(parameters)
				.responseCallback(fcWebserviceProxyCallback).build().callWebservice();
	}

	/**
	 * The proxy keeps only a weak reference to its callback, so this field is what keeps the
	 * callback alive until the reply arrives.
	 */
	private final FCWebserviceProxy.FCWebserviceProxyCallback fcWebserviceProxyCallback = new FCWebserviceProxy.FCWebserviceProxyCallback() {
		@Override
		public void onJSONObjectReturned(@NonNull JSONObject responseJsonObject) {
			final FCAdData adData = FetchAdJSONParser.parseResponse(responseJsonObject);
			// Stored before any image is fetched; displayInterstitial and the identity check below
			// both read this field.
			fcAdData = adData;

			// With no image URL at all the load stops here, and onAdReady is never sent.
			if (Utils.isEmptyString(adData.portraitImageURL) && Utils.isEmptyString(adData.landscapeImageURL)) {
				return;
			}

			// For example, file path "/d", ad id "7" and timestamp 1000 give "/d/fcad/7_1000". A
			// new modification time gives a new folder, so images cached by ImageFetcher are
			// reused only for an unchanged ad.
			final String filePath = String.format(Locale.US, "%s/fcad/%s_%d", fcAdParams.getFilePath(), fcAdParams.getAdId(), adData.modificationTimestamp);
			final ImageFetcher imageFetcher = new ImageFetcher(getBaseContext(), executorService);
			// The landscape load starts only after the portrait one succeeds. A failure in either
			// leaves the listener uninformed.
			imageFetcher.loadImage(adData.portraitImageURL, filePath, "background_portrait_image", new ImageFetcher.ImageFetcherCallback() {
				@Override
				public void onImageLoadedAtFilePath(String portraitImagePath) {
					adData.portraitImagePath = portraitImagePath;

					imageFetcher.loadImage(adData.landscapeImageURL, filePath, "background_landscape_image", new ImageFetcher.ImageFetcherCallback() {
						@Override
						public void onImageLoadedAtFilePath(String landscapeImagePath) {
							adData.landscapeImagePath = landscapeImagePath;

							//notify the listener
							HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
								final FCAdListener listener = listenerWeakReference.get();
								// The identity check drops the result if a newer response has
								// replaced fcAdData in the meantime.
								if (listener != null && adData == fcAdData) {
									listener.onAdReady(adData.adType, adData.campaignName);
								}
							});
						}

						@Override
						public void onImageLoadFailed() {

						}
					});
				}

				@Override
				public void onImageLoadFailed() {

				}
			});
		}

		// Service and network errors leave fcAdData as it was and send nothing to the listener.
		@Override
		public void onServiceError(@NonNull JSONObject errorJsonObject) {
		}

		@Override
		public void onNetworkError(int errorCode) {
		}
	};

	/**
	 * Displays an Interstitial ad.
	 *
	 * @param activity                activity from which it is called.
	 * @param fcInterstitialListener  if not null, it will get notified when the user clicks on the ad
	 */
	public void displayInterstitial(@NonNull AppCompatActivity activity, @Nullable FCInterstitialListener fcInterstitialListener) {
		// Reads fcAdData from the last parsed reply, so a load must have completed first.
		FCInterstitialFragment.newInstance(
				new FCInterstitialParams.Builder()
						.withAdOrientation(fcAdData.adOrientation)
						.withDurationInSeconds(fcAdData.durationInSeconds)
						.withPortraitImagePath(fcAdData.portraitImagePath)
						.withLandscapeImagePath(fcAdData.landscapeImagePath)
						.withRedirectionURL(fcAdData.redirectionURL)
						.withListener(fcInterstitialListener)
						.build()
		).show(activity.getSupportFragmentManager(), "interstitial_fragment");
	}

	/**
	 * Interstitial ad listener.
	 */
	public interface FCAdListener {

		/**
		 * Interstitial ad loaded and ready to be displayed.
		 */
		void onAdReady(FCAdType fcAdType, String campaignName);
	}

	/**
	 * shutdownNow interrupts running writes and drops queued ones; the isShutdown check makes
	 * repeat calls no-ops.
	 */
	public void cleanup() {
		if (!executorService.isShutdown()) {
			executorService.shutdownNow();
		}
	}
}
