/*
 * Builds an FCAdData from the ad server's JSON reply. The reader looks at three optional top-level
 * objects, "ad", "campaign" and "media", each on its own. Any that is absent or JSON null leaves
 * its fields at the FCAdData defaults. FCAdManager calls it on every successful reply.
 */
package com.melvarex.fcframework.helpers;

import androidx.annotation.NonNull;

import com.melvarex.fcframework.model.AdOrientation;
import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class FetchAdJSONParser {

	// the keys read from the ad response
	private static final String PARAM_NAME_AD = "ad";
	private static final String PARAM_NAME_AD_TYPE = "type";
	private static final String PARAM_NAME_CAMPAIGN = "campaign";
	private static final String PARAM_NAME_CAMPAIGN_NAME = "name";
	private static final String PARAM_NAME_DELIVER_CONTENT = "deliverContent";
	private static final String PARAM_NAME_MEDIA = "media";
	private static final String PARAM_NAME_MEDIA_ENABLE = "enable";
	private static final String PARAM_NAME_MEDIA_DURATION = "duration";
	private static final String PARAM_NAME_MODIFICATION_DATE = "modificationDate";
	private static final String PARAM_NAME_ORIENTATION = "orientation";
	private static final String PARAM_NAME_PORTRAIT_IMAGE_URL = "portraitImageURL";
	private static final String PARAM_NAME_LANDSCAPE_IMAGE_URL = "landscapeImageURL";
	private static final String PARAM_NAME_WEB_LINK = "webLink";

	public static FCAdData parseResponse(@NonNull JSONObject jsonObject) {
		FCAdData fcAdData = new FCAdData();

		// An empty reply yields a fresh FCAdData with only default values.
		if (jsonObject.length() == 0) {
			return fcAdData;
		}

		// get Ad type
		if (jsonObject.has(PARAM_NAME_AD) && !jsonObject.isNull(PARAM_NAME_AD)) {
			JSONObject adJsonObject = jsonObject.optJSONObject(PARAM_NAME_AD);
			// The type text is mapped by FCAdType.fromString, which becomes the type sent with
			// onAdReady.
			fcAdData.adType = FCAdType.fromString(adJsonObject.optString(PARAM_NAME_AD_TYPE));
		}

		// get campaign data
		if (jsonObject.has(PARAM_NAME_CAMPAIGN) && !jsonObject.isNull(PARAM_NAME_CAMPAIGN)) {
			JSONObject campaignJsonObject = jsonObject.optJSONObject(PARAM_NAME_CAMPAIGN);
			fcAdData.campaignName = campaignJsonObject.optString(PARAM_NAME_CAMPAIGN_NAME);
			// Only the value 1 means delivered; a missing key reads as 0 and gives false.
			fcAdData.isContentDelivered = campaignJsonObject.optInt(PARAM_NAME_DELIVER_CONTENT) == 1;
		}

		// get media data
		if (jsonObject.has(PARAM_NAME_MEDIA) && !jsonObject.isNull(PARAM_NAME_MEDIA)) {
			JSONObject mediaJsonObject = jsonObject.optJSONObject(PARAM_NAME_MEDIA);
			fcAdData.isMediaEnabled = mediaJsonObject.optInt(PARAM_NAME_MEDIA_ENABLE) == 1;
			// A missing duration reads as 0, which turns off the interstitial's auto-close
			// countdown.
			fcAdData.durationInSeconds = mediaJsonObject.optInt(PARAM_NAME_MEDIA_DURATION);

			final String dateAsString = mediaJsonObject.optString(PARAM_NAME_MODIFICATION_DATE);
			// Minute precision in the device's default time zone. A missing date reads as "" and
			// throws ParseException, leaving the timestamp at its default.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			try {
				fcAdData.modificationTimestamp = simpleDateFormat.parse(dateAsString).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			fcAdData.adOrientation = AdOrientation.fromString(mediaJsonObject.optString(PARAM_NAME_ORIENTATION));

			// optString returns "" for missing keys, and FCAdManager treats two empty image URLs
			// as no ad to download.
			fcAdData.portraitImageURL = mediaJsonObject.optString(PARAM_NAME_PORTRAIT_IMAGE_URL);
			fcAdData.landscapeImageURL = mediaJsonObject.optString(PARAM_NAME_LANDSCAPE_IMAGE_URL);
			fcAdData.redirectionURL = mediaJsonObject.optString(PARAM_NAME_WEB_LINK);
		}

		return fcAdData;
	}
}
