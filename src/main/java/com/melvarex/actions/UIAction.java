package com.melvarex.actions;

import com.melvarex.model.JSONParcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a UI action type with string parameters and converts to and from JSON.
 */
public class UIAction implements JSONParcelable {

    private UIActionType actionType;
    public final Map<String, String> parameters;

    /**
     * actionType stays null until fillObjectFromJSON sets it, and parseToJSON needs it to be set.
     */
    public UIAction() {
        parameters = new HashMap<>();
    }

    public UIAction(UIActionType actionType) {
        this.actionType = actionType;
        this.parameters = new HashMap<>();
    }

    public UIActionType getActionType() {
        return actionType;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getParameterValue(String key) {
        return parameters.get(key);
    }

    @Override
    public void fillObjectFromJSON(JSONObject contentJSON) throws JSONException {
        // A missing or unrecognised actionType makes valueOf throw IllegalArgumentException rather
        // than JSONException.
        actionType = UIActionType.valueOf(contentJSON.optString("actionType"));
        if (contentJSON.has("parameters") && !contentJSON.isNull("parameters")) {
            JSONObject parameters = contentJSON.getJSONObject("parameters");
            // An empty parameters object has no names
            if (parameters.names() == null) return;
            for (int i = 0; i < parameters.names().length(); i++) {
                String key = parameters.names().getString(i);
                // Entries are merged into the existing map, so a repeated key replaces the earlier
                // value.
                this.parameters.put(key, parameters.getString(key));
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject representation = new JSONObject();
        try {
            representation.putOpt("actionType", actionType.toString());
            // An empty map leaves out the "parameters" key, which fillObjectFromJSON treats as no
            // parameters.
            if (!parameters.isEmpty()) {
                JSONObject parameters = new JSONObject();
                for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
                    parameters.put(entry.getKey(), entry.getValue());
                }
                representation.putOpt("parameters", parameters);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error gives null instead of a partial object, so callers must handle null.
            return null;
        }
        return representation;
    }

    /**
     * The type of actions that can be performed.
     */
    public enum UIActionType {
        OPEN_STORE_SUBSCRIPTION, //Open store on subscriptions
        OPEN_EDITOR_SUBSCRIPTION, //Open editor's subscription page
        OPEN_CORPORATE_SIGN_IN, //Open corporate signin
        OPEN_SEARCH_VIEW, //Open the search view
        OPEN_WEB_PAGE_EXTERNALLY, //Open a web page outside of the app
        OPEN_WEB_PAGE_INTERNALLY, //Open a web page inside the app
        OPEN_SETTINGS_VIEW, //Open the settings page
        CONTACT_SUPPORT, //Contact the support
        OPEN_CREDITS_VIEW, //Open the Credits page
        OPEN_ISSUE_VIEW, //Open an issue of a given contentId
        OPEN_RUBRIC_VIEW, //Open the rubric view of a given contentId
        OPEN_WEB_ARTICLE, //Open a web article
        OPEN_LIBRARY_VIEW, //Open the library (downloaded magazines)
        OPEN_BOOKMARKS_VIEW, //Go to the bookmarks view
        OPEN_APPLICATION, //Open another application on the Device
        RESTORE_PURCHASES, //Restore the users previous purchases
        SEND_MAIL, //Send a simple mail
        RESET_DATA, //Reset the local data
        PURCHASE_ARTICLE, //Start the purchase for an article
        OPEN_AUDIO_PLAYER, //Open the audio player
        /**
         * NONE and any type without a case in getName map to "none".
         */
        NONE;

        /**
         * Get the String name for a given uiActionType enum.
         *
         * @param uiActionType a UIActionType element.
         * @return The String name for a given uiActionType enum.
         */
        public static String getName(UIActionType uiActionType) {
            // The returned names differ from the constant names, so valueOf cannot turn them back
            // into types.
            switch (uiActionType) {
                case OPEN_STORE_SUBSCRIPTION:
                    return "open_store_subscriptions_view";
                case OPEN_EDITOR_SUBSCRIPTION:
                    return "open_editor_subscription_view";
                case OPEN_SEARCH_VIEW:
                    return "open_search_view";
                case OPEN_WEB_PAGE_EXTERNALLY:
                    return "open_webview_outside?";
                case OPEN_WEB_PAGE_INTERNALLY:
                    return "open_webview_inside?";
                case OPEN_SETTINGS_VIEW:
                    return "open_settings_view";
                case CONTACT_SUPPORT:
                    return "support_contact";
                case OPEN_CREDITS_VIEW:
                    return "open_credits_view";
                case OPEN_ISSUE_VIEW:
                    return "open_issue_details_view?";
                case OPEN_RUBRIC_VIEW:
                    return "open_rubric_view?";
                case OPEN_WEB_ARTICLE:
                    return "open_web_article?";
                case OPEN_LIBRARY_VIEW:
                    return "open_downloads_view";
                case OPEN_BOOKMARKS_VIEW:
                    return "open_bookmarks_view";
                case OPEN_APPLICATION:
                    return "open_store_app?";
                // OPEN_CORPORATE_SIGN_IN is listed third in the enum but handled here, and the
                // case order does not affect the result.
                case OPEN_CORPORATE_SIGN_IN:
                    return "open_corporate_sign_in_view?";
                case SEND_MAIL:
                    return "send_mail?";
                case RESTORE_PURCHASES:
                    return "restore_purchases";
                case RESET_DATA:
                    return "clean_fetch_content";
                case PURCHASE_ARTICLE:
                    return "buy_article?";
                case OPEN_AUDIO_PLAYER:
                    return "open_audio_player?";
                default:
                    return "none";
            }
        }

    }
}
