/*
 * Carries one interstitial's display settings from a Builder into an object whose fields are all
 * final. Each builder setter stores one value and returns the builder for chaining. build copies
 * the builder's current values into a new object, and the getters hand them back unchanged. A
 * builder change made after build does not reach an object already built.
 */
package com.melvarex.fcframework.model;

import androidx.annotation.Nullable;

/**
 * What the interstitial dialog shows: the images for each orientation, the allowed orientation,
 * how long it stays (0 = until closed), where a click leads and who is told of the click.
 */
public class FCInterstitialParams {

	private final AdOrientation adOrientation;
	private final int durationInSeconds;
	private final String portraitImagePath;
	private final String landscapeImagePath;
	private final String redirectionURL;
	/**
	 * The only field documented as nullable, so callers must check getFcInterstitialListener
	 * before notifying a click.
	 */
	@Nullable private final FCInterstitialListener fcInterstitialListener;

	private FCInterstitialParams(Builder builder) {
		this.adOrientation = builder.adOrientation;
		this.durationInSeconds = builder.durationInSeconds;
		this.portraitImagePath = builder.portraitImagePath;
		this.landscapeImagePath = builder.landscapeImagePath;
		this.redirectionURL = builder.redirectionURL;
		this.fcInterstitialListener = builder.fcInterstitialListener;
	}

	public AdOrientation getAdOrientation() {
		return adOrientation;
	}

	public int getDurationInSeconds() {
		return durationInSeconds;
	}

	public String getPortraitImagePath() {
		return portraitImagePath;
	}

	public String getLandscapeImagePath() {
		return landscapeImagePath;
	}

	public String getRedirectionURL() {
		return redirectionURL;
	}

	@Nullable
	public FCInterstitialListener getFcInterstitialListener() {
		return fcInterstitialListener;
	}

	public static class Builder {

		/**
		 * There is no default here, unlike FCAdData: if withAdOrientation is never called, the
		 * built object's orientation is null, not ANY.
		 */
		private AdOrientation adOrientation;
		/**
		 * If withDurationInSeconds is never called, this stays 0, the value the class comment
		 * treats as staying until closed.
		 */
		private int durationInSeconds;
		private String portraitImagePath;
		private String landscapeImagePath;
		private String redirectionURL;
		private FCInterstitialListener fcInterstitialListener;

		public Builder withAdOrientation(AdOrientation adOrientation) {
			this.adOrientation = adOrientation;
			return this;
		}

		public Builder withDurationInSeconds(int durationInSeconds) {
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		public Builder withPortraitImagePath(String portraitImagePath) {
			this.portraitImagePath = portraitImagePath;
			return this;
		}

		public Builder withLandscapeImagePath(String landscapeImagePath) {
			this.landscapeImagePath = landscapeImagePath;
			return this;
		}

		public Builder withRedirectionURL(String redirectionURL) {
			this.redirectionURL = redirectionURL;
			return this;
		}

		/**
		 * Null is accepted and kept as is, which is why the getter is marked Nullable.
		 */
		public Builder withListener(@Nullable FCInterstitialListener fcInterstitialListener) {
			this.fcInterstitialListener = fcInterstitialListener;
			return this;
		}

		/**
		 * Each call creates a new object from the builder's values at that moment, so one builder
		 * can produce several params.
		 */
		public FCInterstitialParams build() {
			return new FCInterstitialParams(this);
		}
	}
}
