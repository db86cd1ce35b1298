package com.melvarex.fcframework.model;

import androidx.annotation.NonNull;

import com.melvarex.fcframework.helpers.FCAdManager;

import java.util.Map;

/**
 * What an ad request needs: the ad id, the ad server URL, the folder where the ad images are
 * saved, the request parameters and the listener told when the ad is ready.
 */
public class FCAdParams {

	private final String adId;
	private final String serverUrl;
	private final String filePath;
	private final Map<String, String> parameters;
	private final FCAdManager.FCAdListener listener;

	private FCAdParams(@NonNull Builder builder) {
		this.adId = builder.adId;
		this.serverUrl = builder.serverUrl;
		this.filePath = builder.filePath;
		this.parameters = builder.parameters;
		this.listener = builder.listener;
	}

	public String getAdId() {
		return adId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * The live map: FCAdManager adds the ad id to it before the request.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public FCAdManager.FCAdListener getListener() {
		return listener;
	}

	public static class Builder {

		private final String adId;
		private final String serverUrl;
		private final String filePath;
		private Map<String, String> parameters;
		private FCAdManager.FCAdListener listener;

		public Builder(@NonNull String adId, @NonNull String serverUrl, @NonNull String filePath) {
			this.adId = adId;
			this.serverUrl = serverUrl;
			this.filePath = filePath;
		}

		/**
		 * The map is kept, not copied, so it must be modifiable.
		 */
		public Builder withParameters(@NonNull Map<String, String> parameters) {
			this.parameters = parameters;
			return this;
		}

		public Builder listener(FCAdManager.FCAdListener listener) {
			this.listener = listener;
			return this;
		}

		public FCAdParams build() {
			return new FCAdParams(this);
		}
	}
}
