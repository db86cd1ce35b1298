/*
 * Keeps the corporate accounts together with the last signed-in login and the auto-connect and
 * session-protection flags, and persists them through JSON. fillObjectFromJSON rebuilds the
 * account list from "corporateAccountList" and parseToJSON writes it back. signInCorporateAccount
 * clears every account's isSignedIn flag before setting it on one account, and
 * signOutAllCorporateAccounts clears them all. Accounts are matched with CorporateAccount.equals,
 * which compares only login and password.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateData implements JSONParcelable {

    private final List<CorporateAccount> corporateAccountList = new ArrayList<CorporateAccount>();

    private String lastSignedInCorporateLogin;
    private boolean autoConnectEnabled;
    private boolean sessionProtectionEnabled;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {

        // The list is replaced only when the key is present and not null; otherwise the accounts
        // already in memory stay.
        if (jsonObject.has("corporateAccountList") && !jsonObject.isNull("corporateAccountList")) {
            JSONArray corporateAccountsArray = jsonObject.getJSONArray("corporateAccountList");

            if (!corporateAccountList.isEmpty()) {
                corporateAccountList.clear();
            }

            CorporateAccount corporateAccount;
            for (int i = 0; i < corporateAccountsArray.length(); i++) {
                corporateAccount = new CorporateAccount();
                corporateAccount.fillObjectFromJSON(corporateAccountsArray.getJSONObject(i));
                corporateAccountList.add(corporateAccount);
            }
        }

        // optString gives "" when the key is missing.
        lastSignedInCorporateLogin = jsonObject.optString("lastSignedInCorporateLogin");
        // auto-connect defaults to true when the key is missing, while session protection defaults
        // to false.
        autoConnectEnabled = jsonObject.optBoolean("autoConnectEnabled", true);
        sessionProtectionEnabled = jsonObject.optBoolean("sessionProtectionEnabled");
    }

    @Override
    public JSONObject parseToJSON() {

        JSONObject object = new JSONObject();
        try {

            // An empty list writes no "corporateAccountList" key, and fillObjectFromJSON then
            // treats the key as missing and leaves its own list untouched.
            if (!corporateAccountList.isEmpty()) {
                JSONArray corporateAccountsArray = new JSONArray();

                for (CorporateAccount corporateAccount : corporateAccountList) {
                    corporateAccountsArray.put(corporateAccount.parseToJSON());
                }

                object.put("corporateAccountList", corporateAccountsArray);
            }

            object.put("lastSignedInCorporateLogin", lastSignedInCorporateLogin);
            object.put("autoConnectEnabled", autoConnectEnabled);
            object.put("sessionProtectionEnabled", sessionProtectionEnabled);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

    public List<CorporateAccount> getCorporateAccountsList() {
        return corporateAccountList;
    }

    /**
     * Returns the first account flagged as signed in. When none is flagged it returns a new empty
     * account instead of null; that account's isNil() is true because its login is "" and its
     * profile is null.
     */
    public CorporateAccount getSignedInCorporateAccount() {
        for (CorporateAccount corporateAccount : corporateAccountList) {
            if (corporateAccount.isSignedIn) {
                return corporateAccount;
            }
        }

        return new CorporateAccount();
    }

    /**
     * Clears every flag first. An equal stored account (same login and password) is then used in
     * place of the argument, or else the argument is appended. Finally that account is flagged and
     * its login recorded. Example: with stored A ("x"/"p"), passing a new "x"/"p" object flags A
     * and the list stays at one entry.
     */
    public void signInCorporateAccount(CorporateAccount account) {

        for (CorporateAccount corporateAccount : corporateAccountList) {
            corporateAccount.isSignedIn = false;
        }

        if (corporateAccountList.contains(account)) {
            account = corporateAccountList.get(corporateAccountList.indexOf(account));
        } else {
            corporateAccountList.add(account);
        }

        account.isSignedIn = true;

        lastSignedInCorporateLogin = account.corporateLogin;
    }

    public String getLastSignedInCorporateLogin() {
        return lastSignedInCorporateLogin;
    }

    /**
     * Returns true only if at least one account was flagged, so it is false for an empty list.
     * lastSignedInCorporateLogin is left unchanged.
     */
    public boolean signOutAllCorporateAccounts() {

        boolean correctlySignedOut = false;
        for (CorporateAccount corporateAccount : corporateAccountList) {
            if (corporateAccount.isSignedIn) {
                corporateAccount.isSignedIn = false;
                correctlySignedOut = true;
            }
        }

        return correctlySignedOut;
    }

    public boolean isAutoConnectEnabled() {
        return autoConnectEnabled;
    }

    public void setAutoConnectEnabled(boolean autoConnectEnabled) {
        this.autoConnectEnabled = autoConnectEnabled;
    }

    public boolean isSessionProtectionEnabled() {
        return sessionProtectionEnabled;
    }

    public void setSessionProtectionEnabled(boolean sessionProtectionEnabled) {
        this.sessionProtectionEnabled = sessionProtectionEnabled;
    }

    /**
     * One corporate account: credentials, profile, token and a signed-in flag. Equality ignores
     * profile, token and the flag.
     */
    public static class CorporateAccount implements JSONParcelable, NullObject {

        private String corporateLogin = "";
        private String corporatePassword = "";
        private String corporateProfile;
        private String corporateToken = "";
        private boolean isSignedIn;

        /**
         * Missing keys become "", so after a JSON load corporateProfile is "" instead of null.
         */
        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {

            corporateLogin = jsonObject.optString("corporateLogin");
            corporatePassword = jsonObject.optString("corporatePassword");
            corporateProfile = jsonObject.optString("corporateProfile");
            corporateToken = jsonObject.optString("corporateToken");
            isSignedIn = jsonObject.optBoolean("isSignedIn");
        }

        @Override
        public JSONObject parseToJSON() {

            JSONObject object = new JSONObject();
            try {
                object.put("corporateLogin", corporateLogin);
                object.put("corporatePassword", corporatePassword);
                object.put("corporateProfile", corporateProfile);
                object.put("corporateToken", corporateToken);
                object.put("isSignedIn", isSignedIn);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return object;
        }

        @Override
        public boolean equals(Object corporateAccountObject) {

            if (getClass() != corporateAccountObject.getClass()) {
                return false;
            }

            CorporateAccount corporateAccount = (CorporateAccount) corporateAccountObject;

            return TextUtils.equals(corporateAccount.corporateLogin, corporateLogin)
                    && TextUtils.equals(corporateAccount.corporatePassword, corporatePassword);
        }

        /**
         * Returns "" whenever Utils.isEmptyString holds for the stored login.
         */
        public String getCorporateLogin() {
            return Utils.isEmptyString(corporateLogin) ? "" : corporateLogin;
        }

        public String getCorporatePassword() {
            return Utils.isEmptyString(corporatePassword) ? "" : corporatePassword;
        }

        /**
         * An empty argument keeps the current value, yet the account is still marked signed in.
         * For example, ("", "p") keeps the login, sets the password and flags the account. Other
         * accounts in CorporateData are not unflagged here.
         */
        public void setCorporateCredentials(String login, String password) {

            if (!Utils.isEmptyString(login)) {
                corporateLogin = login;
            }

            if (!Utils.isEmptyString(password)) {
                corporatePassword = password;
            }

            isSignedIn = true;
        }

        /**
         * An empty profile keeps the old one, but the account is flagged signed in in either case.
         */
        public void setCorporateProfile(String profile) {

            if (!Utils.isEmptyString(profile)) {
                corporateProfile = profile;
            }

            isSignedIn = true;
        }

        public String getCorporateToken() {
            return corporateToken;
        }

        public void setCorporateToken(String token) {
            this.corporateToken = token;
        }

        public boolean isAccountSignedIn() {
            return isSignedIn;
        }

        /**
         * True only when both login and profile are empty, so a profile alone makes the account
         * non-nil.
         */
        @Override
        public boolean isNil() {
            return Utils.isEmptyString(corporateLogin) && Utils.isEmptyString(corporateProfile);
        }
    }
}
