/*
 * Signs the user in to a corporate account, either with a login and password or with a profile, by
 * calling a webservice. The response callback stores the returned token in the SecureDataHandler
 * corporate data and posts CorporateLoginEvent when the sign-in state changes. When the network
 * fails, it falls back to an account stored with the same credentials. The login, password and
 * profile fields hold the last request for these callbacks. Results reach the caller through a
 * weakly held callback as a display message.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateLoginManager extends ContextWrapper {
    /**
     * Only a weak reference is kept, so the caller must hold its own reference to the callback, or
     * results may be dropped.
     */
    private WeakReference<CorporateLoginManagerCallback> corporateLoginManagerCallbackWeakReference;
    private final SecureDataHandler secureDataHandler;
    /**
     * These fields record the last request and are read by the response callbacks. A profile
     * request clears login and password, but a credentials request leaves profile as it was.
     */
    private String login;
    private String password;
    private String profile;

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(int taskCode, boolean hasMoreBatches, JSONObject responseJsonObject) {
            try {
                parseWebServiceResponse(responseJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void parseWebServiceResponse(JSONObject responseJsonObject) throws JSONException {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            CorporateData.CorporateAccount corporateAccount = corporateData.getSignedInCorporateAccount();
            // optString gives an empty string when the key is absent. An empty token ends the call
            // without notifying the callback.
            String kioskUserToken = responseJsonObject.optString("kioskUserToken");
            if (Utils.isEmptyString(kioskUserToken))
                return;

            // Account data is changed and the event posted only when the token differs from the
            // stored one. With the same token, only the success message is sent.
            if (!TextUtils.equals(kioskUserToken, corporateAccount.getCorporateToken())) {
                    // Credentials take precedence over a profile, because login and password are
                    // non-empty only after connectToCorporate.
                    if (!Utils.isEmptyString(login) && !Utils.isEmptyString(password)) {
                        corporateAccount.setCorporateCredentials(login, password);
                } else if (!Utils.isEmptyString(profile)) {
                    corporateAccount.setCorporateProfile(profile);
                }
                corporateAccount.setCorporateToken(responseJsonObject.getString("kioskUserToken"));
                corporateData.signInCorporateAccount(corporateAccount);
                corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);

                EventBus.getDefault().post(new CorporateLoginEvent());
            }

            // The server's message is preferred, and the default success text is used when it is
            // empty.
            String message = responseJsonObject.optString("message");
            if (Utils.isEmptyString(message))
                message = getString(R.string.corporate_sign_in_successful);

            if (corporateLoginManagerCallbackWeakReference.get() != null)
                corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(message);
        }

        @Override
        public void onServiceError(int taskCode, JSONObject errorJsonObject) {
            // A missing errorCode becomes 99. Code 1 signs out every account, but only if the
            // current account is signed in, and only then is the event posted.
            int errorCode = errorJsonObject.optInt("errorCode", 99);

            if (errorCode == 1) {
                if (secureDataHandler.getCorporateData().getSignedInCorporateAccount().isAccountSignedIn()) {
                    secureDataHandler.getCorporateData().signOutAllCorporateAccounts();
                    EventBus.getDefault().post(new CorporateLoginEvent());
                }
            }
            // A non-empty server errorMessage replaces the generic support text.
            String message = getString(R.string.error_contact_support);
            String errorMessageFromServer = errorJsonObject.optString("errorMessage");
            if (!Utils.isEmptyString(errorMessageFromServer))
                message = errorMessageFromServer;

            if (corporateLoginManagerCallbackWeakReference.get() != null)
                corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(message);
        }

        @Override
        public void onNetworkError(int taskCode, int errorCode) {
            CorporateData corporateData = secureDataHandler.getCorporateData();

            // Offline fallback: sign in with matching stored credentials
            if (login != null) {
                // Logins match case-insensitively and passwords exactly, so "User" matches a
                // stored "user" only with the same password. An account that is already signed in
                // returns without any callback.
                for (CorporateData.CorporateAccount corporateAccount : corporateData.getCorporateAccountsList()) {
                    if ((TextUtils.equals(corporateAccount.getCorporateLogin().toLowerCase(), login.toLowerCase()))
                            && TextUtils.equals(corporateAccount.getCorporatePassword(), password)) {
                        if (corporateAccount.isAccountSignedIn()) {
                            return;
                        }

                        corporateData.signInCorporateAccount(corporateAccount);
                        corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);
                        EventBus.getDefault().post(new CorporateLoginEvent());
                        if (corporateLoginManagerCallbackWeakReference.get() != null)
                            corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(getString(R.string.corporate_sign_in_successful));
                        return;
                    }
                }
            }

            // The message says there is no network only when the network is unreachable. Otherwise
            // it is the generic support text.
            String message = getString(R.string.error_contact_support);
            if (!Utils.isNetworkReachable(getBaseContext()))
                message = getString(R.string.error_no_network);

            if (corporateLoginManagerCallbackWeakReference.get() != null)
                corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(message);
        }
    };

    public CorporateLoginManager(Context context) {
        super(context);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setCorporateLoginManagerCallback(CorporateLoginManagerCallback corporateLoginManagerCallback) {
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(corporateLoginManagerCallback);
    }

    /**
     * Empty input returns without a request or callback. The stored fields keep their previous
     * values.
     */
    public void connectToCorporate(String login, String password) {
        if (Utils.isEmptyString(login) || Utils.isEmptyString(password)) {
            return;
        }

        this.login = login;
        this.password = password;

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("login", login);
        paramsMap.put("password", password);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_CORPORATE_URL).
                withParameters(paramsMap).
                responseCallback(webserviceProxyCallback).build();

        webserviceProxy.callWebservice();
    }

    /**
     * Clearing login and password skips the offline fallback for this request and makes the
     * success path store the profile.
     */
    public void connectToCorporateByProfile(String profile) {
        if (Utils.isEmptyString(profile)) {
            return;
        }

        this.profile = profile;
        this.login = null;
        this.password = null;

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("profile", profile);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL).
                withParameters(paramsMap).
                responseCallback(webserviceProxyCallback).build();

        webserviceProxy.callWebservice();
    }

    public interface CorporateLoginManagerCallback {

        void connectedToCorporateWithMessage(String message);

        void failedToConnectWithMessage(String errorMessage);
    }
}
