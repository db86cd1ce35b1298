/*
 * Builds a button enrichment's settings from JSON: its push or switch type, the off and on image
 * names, a non-negative angle and an ordered list of actions, each parsed by its own ButtonAction.
 * A JSONException from a malformed key is caught and printed. Fields set before that key keep
 * their values, and later ones keep their defaults.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonProperties implements SpecificProperties {

	/**
	 * One action run by the button, read from a single entry of the Actions array.
	 */
	public static class ButtonAction {

		public Action buttonAction;
		public int destinationPageNumber;
		public String destinationURL;
		public String slaveId;

		public void fillObjectFromJSON(JSONObject jsonData) {
			buttonAction = getButtonActionFromJson(jsonData.optString("Type"));
			// JSON pages count from 1, so Page 3 becomes index 2; a missing Page reads as 0 and
			// gives -1.
			destinationPageNumber = jsonData.optInt("Page") - 1;
			destinationURL = jsonData.optString("Url");
			slaveId = jsonData.optString("SlaveId");
		}

		private Action getButtonActionFromJson(final String actionJsonName) {
			if (TextUtils.equals(actionJsonName, "Activation")) {
				return Action.ACTIVATION;
			}
			if (TextUtils.equals(actionJsonName, "GoToPage")) {
				return Action.GO_TO_PAGE;
			}
			if (TextUtils.equals(actionJsonName, "URL")) {
				return Action.OPEN_URL;
			}
			// Any Type not matched above, including an absent one, falls through to OPEN_EMAIL.
			return Action.OPEN_EMAIL;
		}
	}

	public enum ButtonType {
		PUSH, SWITCH
	}

	public enum Action {
		ACTIVATION, GO_TO_PAGE, OPEN_URL, OPEN_EMAIL
	}

	public ButtonType buttonType;
	public String imageOffName;
	public String imageOnName;

	public float angle;

	public List<ButtonAction> buttonActionsList;

	@Override
	public void fillObjectFromJSON(JSONObject jsonData) {
		try {
			// Without a Type key buttonType stays null; any name other than exactly "Push" gives
			// SWITCH.
			if (jsonData.has("Type")) {
				buttonType = getButtonTypeFromJson(jsonData.getString("Type"));
			}
			imageOffName = jsonData.optString("ImageOff");
			imageOnName = jsonData.optString("ImageOn");
			if (jsonData.has("Angle")) {
				angle = (float) jsonData.getDouble("Angle");
				// Negative angles are clamped, so -45 is stored as 0; without an Angle key the
				// field keeps 0.
				if (angle < 0) {
					angle = 0.0f;
				}
			}
			if (jsonData.has("Actions") && !jsonData.isNull("Actions")) {
				final JSONArray rawActionsList = jsonData
						.getJSONArray("Actions");
				// The list stays null when Actions is absent or JSON null, and is replaced, not
				// appended to, on each call.
				buttonActionsList = new ArrayList<ButtonProperties.ButtonAction>();
				for (int actionIndex = 0; actionIndex < rawActionsList.length(); actionIndex++) {
					final ButtonAction currentAction = new ButtonAction();
					currentAction.fillObjectFromJSON(rawActionsList
							.getJSONObject(actionIndex));
					buttonActionsList.add(currentAction);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ButtonType getButtonTypeFromJson(final String buttonTypeJsonName) {
		if (TextUtils.equals(buttonTypeJsonName, "Push")) {
			return ButtonType.PUSH;
		}
		return ButtonType.SWITCH;
	}
}
