/*
 * Reads an audio enrichment's settings from JSON with opt lookups only, so missing keys give
 * defaults instead of exceptions and no try block is needed.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AudioProperties implements SpecificProperties {

	public enum SourceType {
		ONLINE, LOCAL
	}

	public SourceType sourceType;

	public String source;

	public boolean playerVisible;
	public boolean loop;

	@Override
	public void fillObjectFromJSON(JSONObject jsonData) {
		// Only a Type of exactly "URL" gives ONLINE; an absent Type or any other value gives
		// LOCAL.
		sourceType = TextUtils.equals(jsonData.optString("Type"), "URL") ? SourceType.ONLINE
				: SourceType.LOCAL;
		source = jsonData.optString("Resource");
		playerVisible = jsonData.optInt("ShowPlayer") == 1;
		loop = jsonData.optInt("Loop") == 1;
	}
}
