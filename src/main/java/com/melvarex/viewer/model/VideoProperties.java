/*
 * Reads a video enrichment's source and player flags from JSON with opt lookups, which give
 * defaults for missing keys instead of throwing.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class VideoProperties implements SpecificProperties {

	public enum SourceType {
		ONLINE, LOCAL
	}

	public SourceType sourceType;

	public String source;

	public boolean playerVisible;
	public boolean loop;

	@Override
	public void fillObjectFromJSON(JSONObject jsonData) {
		// Only "Stream" gives ONLINE; an absent Type or any other value gives LOCAL.
		sourceType = TextUtils.equals(jsonData.optString("Type"), "Stream") ? SourceType.ONLINE
				: SourceType.LOCAL;
		source = jsonData.optString("VideoSource");
		playerVisible = jsonData.optInt("ShowPlayer") == 1;
		loop = jsonData.optInt("Loop") == 1;
	}
}
