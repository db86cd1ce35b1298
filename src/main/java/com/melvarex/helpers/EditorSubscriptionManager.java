/*
 * Logs into an editor subscription through a webservice and merges the reply into the active
 * EditorSubscription held by SecureDataHandler. A login stores the credentials, posts them, and
 * the proxy callback routes the reply either to parsing or to error handling. Parsing adds
 * subscription periods and delivered content ids, marks the subscription connected, saves it and
 * posts UnlockContentEvent when access changed. Results reach the UI through a weakly held
 * callback, and logout clears the connected flag, saves and posts the same event.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager extends ContextWrapper {
    private final SecureDataHandler secureDataHandler;
    /**
     * Weak, so this manager does not keep the UI alive; once the listener is collected, results
     * are silently dropped.
     */
    private WeakReference<EditorSubscriptionManagerCallback> editorSubscriptionManagerCallbackWeakReference;
    private String login;
    /**
     * Kept from the latest login call and written into the subscription only after a successful
     * reply.
     */
    private String password;

    public interface EditorSubscriptionManagerCallback {
        void connectedToEditorSubscriptionWithMessage(String message);
        void failedToConnectWithMessage(String message);
    }

    public EditorSubscriptionManager(Context base) {
        super(base);
        editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(null);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback callback) {
        this.editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Asynchronous: the outcome arrives later through webserviceProxyCallback, not as a return
     * value.
     */
    public void loginToEditorSubscription(String login, String password) {
        Map<String, String> params = new HashMap<>();

        this.login = login;
        this.password = password;

        params.put("login", login);
        params.put("password", password);

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(),
                AppParameters.LOGIN_TO_EDITOR_URL)
                .withParameters(params)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();
    }

    /**
     * Posts UnlockContentEvent so listeners re-evaluate which content is available, then persists
     * the disconnected state.
     */
    public void logoutEditorSubscription() {
        secureDataHandler.getActiveEditorSubscription().setConnectedToEditor(false);
        EventBus.getDefault().post(new UnlockContentEvent());
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "déconnecté");
        secureDataHandler.saveData();
    }

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback =
            new WebserviceProxy.WebserviceProxyCallback() {
                @Override
                public void onJSONObjectReturned(int taskCode, boolean introDataChanged, JSONObject returnedJSONObject) {
                    try {
                        // If the reply is malformed, the trace is printed and the listener gets
                        // neither success nor failure.
                        parseWebServiceResponse(returnedJSONObject);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onServiceError(int taskCode, JSONObject errorObject) {
                    // A missing errorCode reads as 99, so only an explicit code 1 while connected
                    // forces a logout.
                    if (errorObject.optInt("errorCode", 99) == 1 &&
                            secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
                        logoutEditorSubscription();
                    }

                    String errorMessage = getString(R.string.error_contact_support);
                    String receivedErrorMessage = errorObject.optString("errorMessage");

                    // Server text replaces the generic support message only when it is non-empty.
                    if (!Utils.isEmptyString(receivedErrorMessage)) {
                        errorMessage = receivedErrorMessage;
                    }

                    if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                        editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
                    }
                }

                @Override
                public void onNetworkError(int taskCode, int error) {
                    String errorMessage = getString(R.string.error_contact_support);

                    // Failures with no reachable network get the no-network message instead of the
                    // generic one.
                    if (!Utils.isNetworkReachable(getBaseContext())) {
                        errorMessage = getString(R.string.error_no_network);
                    }

                    if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                        editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
                    }
                }
            };


    /**
     * Any JSONException stops parsing at that point, before credentials, the connected flag or
     * saveData are applied.
     */
    private void parseWebServiceResponse(JSONObject returnedJSONObject) throws JSONException {
        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();

        boolean shouldTriggerContentUnlocked = false;

        // Expects an object mapping each rubric id to an array of periods with startDate and
        // endDate strings.
        if (returnedJSONObject.has("rubrics")) {
            JSONObject rubricsObject = returnedJSONObject.getJSONObject("rubrics");
            JSONArray rubricKeysArray = rubricsObject.names();
            // names() is null when the rubrics object is empty
            for (int i = 0; rubricKeysArray != null && i < rubricKeysArray.length(); i++) {
                String rubricId = rubricKeysArray.getString(i);
                JSONArray rubricPeriods = rubricsObject.getJSONArray(rubricId);

                for (int j = 0; j < rubricPeriods.length(); j++) {
                    JSONObject rubricPeriod = rubricPeriods.getJSONObject(j);

                    // The unlock event is needed only if at least one period was newly added, as
                    // reported by the boolean result.
                    if (editorSubscription.addSubscriptionPeriod(rubricPeriod.getString("startDate"),
                            rubricPeriod.getString("endDate"), rubricId)) {
                        shouldTriggerContentUnlocked = true;
                    }
                }
            }
        }

        if (returnedJSONObject.has("issues")) {
            JSONArray issuesArray = returnedJSONObject.getJSONArray("issues");
            List<String> contentIdsList = new ArrayList<>();

            for (int i = 0; i < issuesArray.length(); i++) {
                contentIdsList.add(issuesArray.getString(i));
            }

            // When the server list differs from the stored list, the ids are added and an unlock
            // is triggered; an identical list changes nothing.
            if (!Utils.compareTwoStringLists(editorSubscription.getAvailableContentIdList(), contentIdsList)) {
                editorSubscription.addDeliveredContentIds(contentIdsList);
                shouldTriggerContentUnlocked = true;
            }
        }

        String message = returnedJSONObject.optString("message");

        // An absent or empty message falls back to the localized success text.
        if (Utils.isEmptyString(message)) {
            message = getString(R.string.editor_login_successful);
        }

        editorSubscription.setEditorSubscriptionCredentials(login, password);
        editorSubscription.setConnectedToEditor(true);

        String receivedUserProfile = returnedJSONObject.optString("profiles");
        if (!Utils.isEmptyString(receivedUserProfile)) {
            editorSubscription.setProfile(receivedUserProfile);
        }

        // Persists periods, content ids, credentials and profile before any listener is notified.
        secureDataHandler.saveData();

        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "connecté");

        // Fires only when periods or content ids changed, so a repeat login with the same data
        // posts no event.
        if (shouldTriggerContentUnlocked) {
            EventBus.getDefault().post(new UnlockContentEvent());
        }

        if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
            editorSubscriptionManagerCallbackWeakReference.get().connectedToEditorSubscriptionWithMessage(message);
        }
    }
}
