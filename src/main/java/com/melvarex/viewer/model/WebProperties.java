/*
 * Reads a web enrichment's source kind and resource string from JSON.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebProperties implements SpecificProperties {

	public enum SourceType {
		WEB, EMBED, LOCAL
	}

	/**
	 * Null when Type is absent; names other than exactly "Web" or "Embed" give LOCAL.
	 */
	public SourceType sourceType;
	public String source;

	@Override
	public void fillObjectFromJSON(JSONObject jsonData) {
		try {
			if (jsonData.has("Type")) {
				sourceType = getTypeFromName(jsonData.getString("Type"));
			}
			// Read whatever the Type is, with an empty string when Resource is missing.
			source = jsonData.optString("Resource");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private SourceType getTypeFromName(final String typeName) {
		if (TextUtils.equals(typeName, "Web")) {
			return SourceType.WEB;
		}
		if (TextUtils.equals(typeName, "Embed")) {
			return SourceType.EMBED;
		}
		return SourceType.LOCAL;
	}
}
