/*
 * Stores an editor subscription and round-trips it through JSON. Its parts are login credentials,
 * a connected flag, a profile, subscription periods each tied to rubric ids, and the content ids
 * the subscription delivered. addSubscriptionPeriod and isDateWithinEditorSubscriptionPeriod work
 * on the period list; addDeliveredContentIds and isContentDeliveredByEditorSubscription work on
 * the id list. Setting the connected flag to false empties both lists and the credentials through
 * clearData.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription implements JSONParcelable {

    private final List<SubscriptionPeriod> subscriptionPeriodList = new ArrayList<SubscriptionPeriod>();
    private final List<String> deliveredContentIds = new ArrayList<String>();

    private String editorSubscriptionLogin = "";
    private String editorSubscriptionPassword = "";
    private boolean isConnectedToEditor;
    private String profile;

    /**
     * The first three keys are required. A missing one raises JSONException, which is only printed
     * and ends the load there, so profile, periods and issues keep their earlier values.
     */
    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {

        try {
            editorSubscriptionLogin = jsonObject.getString("editorSubscriptionLogin");
            editorSubscriptionPassword = jsonObject.getString("editorSubscriptionPassword");
            isConnectedToEditor = jsonObject.getBoolean("isConnectedToEditor");
            profile = jsonObject.optString("profile");

            // Each list is replaced only when its key is present and not null. A bad element stops
            // the loop and leaves the list partly rebuilt.
            if (jsonObject.has("periods") && !jsonObject.isNull("periods")) {
                JSONArray availablePeriodsArray = jsonObject.getJSONArray("periods");

                if (!subscriptionPeriodList.isEmpty()) {
                    subscriptionPeriodList.clear();
                }

                SubscriptionPeriod subscriptionPeriod;
                for (int i = 0; i < availablePeriodsArray.length(); i++) {
                    subscriptionPeriod = new SubscriptionPeriod();
                    subscriptionPeriod.fillObjectFromJSON(availablePeriodsArray.getJSONObject(i));
                    subscriptionPeriodList.add(subscriptionPeriod);
                }
            }

            if (jsonObject.has("issues") && !jsonObject.isNull("issues")) {
                JSONArray deliveredContentIdsArray = jsonObject.getJSONArray("issues");

                if (!deliveredContentIds.isEmpty()) {
                    deliveredContentIds.clear();
                }

                for (int i = 0; i < deliveredContentIdsArray.length(); i++) {
                    deliveredContentIds.add(deliveredContentIdsArray.getString(i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON() {

        JSONObject object = new JSONObject();
        try {
            object.put("editorSubscriptionLogin", editorSubscriptionLogin);
            object.put("editorSubscriptionPassword", editorSubscriptionPassword);
            object.put("isConnectedToEditor", isConnectedToEditor);

            // Profile is written only when non-empty; on reload optString turns a missing key into
            // "".
            if (!Utils.isEmptyString(profile)) {
                object.put("profile", profile);
            }

            if (!subscriptionPeriodList.isEmpty()) {
                JSONArray availablePeriodsArray = new JSONArray();

                for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
                    availablePeriodsArray.put(subscriptionPeriod.parseToJSON());
                }

                object.put("periods", availablePeriodsArray);
            }

            // An empty id list writes no "issues" key, so a later load keeps whatever ids were
            // already in memory.
            if (!deliveredContentIds.isEmpty()) {
                JSONArray deliveredContentIdsArray = new JSONArray(deliveredContentIds);
                object.put("issues", deliveredContentIdsArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

    public String getEditorSubscriptionLogin() {
        return Utils.isEmptyString(editorSubscriptionLogin) ? "" : editorSubscriptionLogin;
    }

    public String getEditorSubscriptionPassword() {
        return Utils.isEmptyString(editorSubscriptionPassword) ? "" : editorSubscriptionPassword;
    }

    public void setEditorSubscriptionCredentials(String login, String password) {

        if (!Utils.isEmptyString(login)) {
            editorSubscriptionLogin = login;
        }

        if (!Utils.isEmptyString(password)) {
            editorSubscriptionPassword = password;
        }
    }

    public boolean isConnectedToEditor() {
        return isConnectedToEditor;
    }

    public void setConnectedToEditor(boolean isConnectedToEditor) {
        this.isConnectedToEditor = isConnectedToEditor;

        // clearData keeps profile, and it keeps the flag just set to false.
        if (!isConnectedToEditor) {
            clearData();
        }
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * A period is identified by start and end date, so an existing equal period is reused. Adding
     * the same dates with rubric "r1" and then "r2" gives one period holding both. Returns true
     * only when the rubric was new to that period, so repeating the same three values returns
     * false.
     */
    public boolean addSubscriptionPeriod(String startDate, String endDate, String rubricId) {

        boolean elementAddedToList = false;

        SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();

        subscriptionPeriod.startDate = startDate;
        subscriptionPeriod.endDate = endDate;

        if (subscriptionPeriodList.contains(subscriptionPeriod)) {
            int index = subscriptionPeriodList.indexOf(subscriptionPeriod);
            subscriptionPeriod = subscriptionPeriodList.get(index);

        } else {
            subscriptionPeriodList.add(subscriptionPeriod);
        }

        if (!subscriptionPeriod.relatedRubricsList.contains(rubricId)) {
            subscriptionPeriod.relatedRubricsList.add(rubricId);
            elementAddedToList = true;
        }

        return elementAddedToList;
    }

    public List<SubscriptionPeriod> getAvailablePeriodsList() {
        return subscriptionPeriodList;
    }

    public List<String> getAvailableContentIdList() {
        return deliveredContentIds;
    }

    /**
     * Dates are compared as strings with compareTo, and both bounds are inclusive, so a date equal
     * to startDate or endDate counts. The string order matches calendar order only when all dates
     * use one fixed-width format with the largest unit first.
     */
    public boolean isDateWithinEditorSubscriptionPeriod(String rubricId, String date) {
        for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
            if (subscriptionPeriod.relatedRubricsList.contains(rubricId)
                    && date.compareTo(subscriptionPeriod.startDate) >= 0
                    && date.compareTo(subscriptionPeriod.endDate) <= 0) {
                return true;
            }
        }

        return false;
    }

    public boolean isContentDeliveredByEditorSubscription(String contentId) {
        return deliveredContentIds.contains(contentId);
    }

    /**
     * Replaces the stored ids with the given ones rather than appending; an empty argument leaves
     * no ids.
     */
    public void addDeliveredContentIds(List<String> contentIds) {

        if (!deliveredContentIds.isEmpty()) {
            deliveredContentIds.clear();
        }

        deliveredContentIds.addAll(contentIds);
    }

    /**
     * Leaves profile and the connected flag as they are.
     */
    private void clearData() {
        subscriptionPeriodList.clear();
        deliveredContentIds.clear();
        editorSubscriptionLogin = "";
        editorSubscriptionPassword = "";
    }

    /**
     * One subscription date range with the rubric ids it covers; equality uses the start and end
     * dates only.
     */
    public static class SubscriptionPeriod implements JSONParcelable {

        private final List<String> relatedRubricsList = new ArrayList<String>();

        private String startDate;
        private String endDate;

        /**
         * Rubrics are appended to the list's current contents. EditorSubscription calls this only
         * on a newly created period, whose list starts empty.
         */
        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {

            startDate = jsonObject.getString("startDate");
            endDate = jsonObject.getString("endDate");

            if (jsonObject.has("rubrics") && !jsonObject.isNull("rubrics")) {
                JSONArray relatedRubricsArray = jsonObject.getJSONArray("rubrics");

                for (int i = 0; i < relatedRubricsArray.length(); i++) {
                    relatedRubricsList.add(relatedRubricsArray.getString(i));
                }
            }
        }

        @Override
        public JSONObject parseToJSON() {

            JSONObject object = new JSONObject();
            try {
                object.put("startDate", startDate);
                object.put("endDate", endDate);

                if (!relatedRubricsList.isEmpty()) {
                    JSONArray relatedRubricsArray = new JSONArray();

                    for (String rubricId : relatedRubricsList) {
                        relatedRubricsArray.put(rubricId);
                    }

                    object.put("rubrics", relatedRubricsArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return object;
        }

        @Override
        public boolean equals(Object subscriptionPeriodObject) {

            if (getClass() != subscriptionPeriodObject.getClass()) {
                return false;
            }

            SubscriptionPeriod subscriptionPeriod = (SubscriptionPeriod) subscriptionPeriodObject;

            return TextUtils.equals(subscriptionPeriod.startDate, startDate)
                    && TextUtils.equals(subscriptionPeriod.endDate, endDate);
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        /**
         * Returns the live list; addSubscriptionPeriod adds rubrics to it directly.
         */
        public List<String> getRelatedRubricsList() {
            return relatedRubricsList;
        }
    }
}
