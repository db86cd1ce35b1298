package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melvarex.fcframework.helpers.FCWebserviceProxy;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.BuildConfig;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form-encoded parameters, with the app's standard parameters added, to a kiosk web service
 * and returns the JSON reply, with the task code of the call, through the application's Volley
 * queue. Callbacks arrive on the main thread.
 * <p>
 * A call built with saveToInternalStorage keeps its last reply in an encrypted internal file. That
 * copy is handed back, flagged as not refreshed, when applyDelayBetweenCalls(true) finds the last
 * reply from this URL younger than AppParameters.REFRESH_DATA_FREQ_IN_SECONDS. A delayed call with
 * no stored copy is not sent at all.
 */
public class WebserviceProxy extends ContextWrapper {

    /**
     * NETWORK_ERROR covers timeouts and connection failures, SYSTEM_ERROR an HTTP 500, and
     * DEFAULT_ERROR_CODE anything else, which is reported as a service error.
     */
    public static final int NETWORK_ERROR = -11;
    public static final int SYSTEM_ERROR = -1;
    public static final int DEFAULT_ERROR_CODE = 99;
    private static final int REQUEST_TIMEOUT_MS = 15000;
    private static final String STORED_RESPONSE_FILE_FORMAT = "ws_response_%s";
    /**
     * Time of the last fresh reply per URL, for the minimum delay between calls. Kept for the
     * process only: a new process always calls the server first.
     */
    private static final Map<String, Long> lastResponseTimestamps = new ConcurrentHashMap<>();

    private final String urlString;
    private final Map<String, String> parameters;
    /**
     * Held strongly: callers often pass a callback that nothing else references.
     */
    private final WebserviceProxyCallback webserviceProxyCallback;
    private final int taskCode;
    private final boolean isResponseSavedToInternalStorage;
    private final boolean isDelayBetweenCallsApplied;
    private volatile JsonObjectRequest objectRequest;
    private volatile boolean isCallCancelled;

    private WebserviceProxy(@NonNull WebserviceProxyBuilder webserviceProxyBuilder) {
        super(webserviceProxyBuilder.context);

        this.urlString = webserviceProxyBuilder.urlString;
        this.parameters = new HashMap<>();
        addStandardPropertiesToMap(webserviceProxyBuilder.context, this.parameters);
        if (webserviceProxyBuilder.parameters != null) {
            this.parameters.putAll(webserviceProxyBuilder.parameters);
        }
        this.webserviceProxyCallback = webserviceProxyBuilder.webserviceProxyCallback;
        this.taskCode = webserviceProxyBuilder.taskCode;
        this.isResponseSavedToInternalStorage = webserviceProxyBuilder.isResponseSavedToInternalStorage;
        this.isDelayBetweenCallsApplied = webserviceProxyBuilder.isDelayBetweenCallsApplied;
    }

    public static class WebserviceProxyBuilder {

        private final String urlString;
        private final Context context;
        private Map<String, String> parameters;
        private WebserviceProxyCallback webserviceProxyCallback;
        private int taskCode;
        private boolean isResponseSavedToInternalStorage;
        private boolean isDelayBetweenCallsApplied;

        public WebserviceProxyBuilder(@NonNull Context context, @NonNull String urlString) {
            // The application context is kept, so a pending request never holds an activity.
            this.context = context.getApplicationContext();
            this.urlString = urlString;
        }

        public WebserviceProxyBuilder withParameters(@NonNull Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public WebserviceProxyBuilder responseCallback(@NonNull WebserviceProxyCallback webserviceProxyCallback) {
            this.webserviceProxyCallback = webserviceProxyCallback;
            return this;
        }

        public WebserviceProxyBuilder saveToInternalStorage() {
            this.isResponseSavedToInternalStorage = true;
            return this;
        }

        public WebserviceProxyBuilder applyDelayBetweenCalls(boolean isDelayBetweenCallsApplied) {
            this.isDelayBetweenCallsApplied = isDelayBetweenCallsApplied;
            return this;
        }

        public WebserviceProxyBuilder withTaskCode(int taskCode) {
            this.taskCode = taskCode;
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }

    public interface WebserviceProxyCallback {

        void onJSONObjectReturned(int taskCode, boolean isRefreshedData, JSONObject responseJsonObject);

        void onServiceError(int taskCode, JSONObject errorJsonObject);

        void onNetworkError(int taskCode, int errorCode);
    }

    /**
     * Adds the parameters every kiosk web service receives: application id, OS, software version,
     * locale, device id, screen resolution in pixels and device type, plus the compilation type in
     * debug builds. Values that are not known (no AppID asset, no device id) are left out.
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> parameters) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        putIfNotNull(parameters, GenericConst.APP_ID_PARAM, AppParameters.APP_ID);
        parameters.put(GenericConst.OS, GenericConst.ANDROID);
        parameters.put(GenericConst.VERSION, GenericConst.SOFTWARE_VERSION_NUMBER);
        parameters.put(GenericConst.LOCALE, Locale.getDefault().toString());
        putIfNotNull(parameters, GenericConst.UUID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        parameters.put(GenericConst.SCREEN_RESOLUTION, displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        parameters.put(GenericConst.DEVICE_TYPE, context.getResources().getBoolean(R.bool.deviceIsATablet) ? "tablet" : "phone");
        if (BuildConfig.DEBUG) {
            parameters.put(GenericConst.COMPILATION_TYPE, GenericConst.DEBUG_ENVIRONMENT);
        }
    }

    private static void putIfNotNull(Map<String, String> parameters, String key, String value) {
        if (value != null) {
            parameters.put(key, value);
        }
    }

    public void callWebservice() {
        if (isDelayBetweenCallsApplied && isLastResponseTooRecent()) {
            // Within the delay only a stored reply is handed back; the server is asked only when
            // nothing was stored yet.
            if (isResponseSavedToInternalStorage) {
                returnStoredResponseOr(this::sendRequest);
            }
            return;
        }

        sendRequest();
    }

    /**
     * No callback follows a cancelled call. May be called from any thread.
     */
    public void cancelWebserviceCall() {
        isCallCancelled = true;
        if (objectRequest != null) {
            objectRequest.cancel();
        }
    }

    private boolean isLastResponseTooRecent() {
        Long lastResponseTimestamp = lastResponseTimestamps.get(urlString);
        return lastResponseTimestamp != null
                && System.currentTimeMillis() - lastResponseTimestamp < AppParameters.REFRESH_DATA_FREQ_IN_SECONDS * 1000L;
    }

    private void sendRequest() {
        if (isCallCancelled) {
            return;
        }

        objectRequest = new JsonObjectRequest(Request.Method.POST, urlString, null,
                response -> {
                    if (isCallCancelled) {
                        return;
                    }

                    // A status of 1 marks a service error even on HTTP success. A missing status
                    // counts as 0, which means success.
                    if (response.optInt("status", 0) == 1) {
                        if (webserviceProxyCallback != null) {
                            webserviceProxyCallback.onServiceError(taskCode, response);
                        }
                        return;
                    }

                    lastResponseTimestamps.put(urlString, System.currentTimeMillis());
                    if (isResponseSavedToInternalStorage) {
                        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(this, getStoredResponseFileName(), response.toString(), null);
                    }

                    if (webserviceProxyCallback != null) {
                        webserviceProxyCallback.onJSONObjectReturned(taskCode, true, response);
                    }
                }, error -> {
            if (isCallCancelled) {
                return;
            }

            int errorCode = DEFAULT_ERROR_CODE;
            if (error instanceof TimeoutError || error instanceof NetworkError) {
                errorCode = NETWORK_ERROR;
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
                errorCode = SYSTEM_ERROR;
            }

            // Only timeouts, network failures and HTTP 500 reach onNetworkError. Any other failure
            // goes to onServiceError with an empty object.
            if (errorCode == DEFAULT_ERROR_CODE) {
                if (webserviceProxyCallback != null) {
                    webserviceProxyCallback.onServiceError(taskCode, new JSONObject());
                }
            } else {
                reportNetworkError(errorCode);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // The declared charset matches the one getBody encodes with.
                return String.format("application/x-www-form-urlencoded; charset=%s", getParamsEncoding());
            }

            @Override
            public byte[] getBody() {
                // The standard parameters are always there, so the body is never empty.
                try {
                    return FCWebserviceProxy.encodeParameters(parameters, getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };

        // A failed request is not retried and is reported once.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, 1f));
        objectRequest.setTag(urlString);

        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(objectRequest);
    }

    private void reportNetworkError(int errorCode) {
        if (webserviceProxyCallback != null) {
            webserviceProxyCallback.onNetworkError(taskCode, errorCode);
        }
    }

    /**
     * Hands the stored reply to the callback, on the main thread, flagged as not refreshed; runs
     * onNoStoredResponse instead when nothing usable is stored.
     */
    private void returnStoredResponseOr(Runnable onNoStoredResponse) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(this, getStoredResponseFileName(), storedResponse -> {
            if (isCallCancelled) {
                return;
            }

            JSONObject storedJsonObject = null;
            if (!Utils.isEmptyString(storedResponse)) {
                try {
                    storedJsonObject = new JSONObject(storedResponse);
                } catch (JSONException e) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                }
            }

            if (storedJsonObject == null) {
                onNoStoredResponse.run();
            } else if (webserviceProxyCallback != null) {
                webserviceProxyCallback.onJSONObjectReturned(taskCode, false, storedJsonObject);
            }
        });
    }

    /**
     * One file per web service URL, e.g. ws_response_&lt;md5 of the URL&gt;.
     */
    private String getStoredResponseFileName() {
        return String.format(STORED_RESPONSE_FILE_FORMAT, Utils.md5(urlString));
    }
}
