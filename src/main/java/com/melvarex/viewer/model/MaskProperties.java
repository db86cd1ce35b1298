/*
 * Reads a mask enrichment's settings: how its image is scaled, the image name and where its
 * content comes from.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskProperties implements SpecificProperties {

	public enum MaskContent {
		FROM_MAG, FROM_PICTURE, EMPTY
	}

	/**
	 * Null when ScaleType is absent; any value other than "AspectFit" gives ASPECT_FILL.
	 */
	public ScaleType scaleType;
	public String imageName;
	/**
	 * Null when Type is absent; unmatched names give EMPTY.
	 */
	public MaskContent maskContent;

	@Override
	public void fillObjectFromJSON(JSONObject jsonData) {
		try {
			if (jsonData.has("ScaleType")) {
				scaleType = getScaleTypeFromJson(jsonData.getString("ScaleType"));
			}
			// optString returns an empty string when Image is missing.
			imageName = jsonData.optString("Image");
			if (jsonData.has("Type")) {
				maskContent = getMaskContentFromName(jsonData
						.getString("Type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ScaleType getScaleTypeFromJson(final String scaleTypeJsonName) {
		if (TextUtils.equals(scaleTypeJsonName, "AspectFit")) {
			return ScaleType.ASPECT_FIT;
		}
		return ScaleType.ASPECT_FILL;
	}

	private MaskContent getMaskContentFromName(final String maskContentName) {
		if (TextUtils.equals(maskContentName, "FromMag")) {
			return MaskContent.FROM_MAG;
		}
		if (TextUtils.equals(maskContentName, "FromPicture")) {
			return MaskContent.FROM_PICTURE;
		}
		return MaskContent.EMPTY;
	}
}
