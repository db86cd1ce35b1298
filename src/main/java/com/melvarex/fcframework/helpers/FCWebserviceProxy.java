/*
 * Sends form-encoded parameters as a single POST with Volley and routes the JSON reply to a weakly
 * held callback. A reply counts as a success, a service error, or a network error with a code. The
 * builder collects the application context, URL, optional parameters and callback, and build
 * freezes them. Each callWebservice sends one request, with no retries, on its own new request
 * queue.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FCWebserviceProxy extends ContextWrapper {

    /**
     * Used for timeouts and connectivity failures.
     */
    public static final int NETWORK_ERROR = -11;
    /**
     * Used for an HTTP 500 reply.
     */
    public static final int SYSTEM_ERROR = -1;
    /**
     * Used for any other failure, which goes to onServiceError with an empty object instead of
     * onNetworkError.
     */
    public static final int DEFAULT_ERROR_CODE = 99;
    private final String urlString;
    private final Map<String, String> parameters;
    /**
     * Callers must hold a strong reference to the callback, or replies are silently dropped.
     */
    private final WeakReference<FCWebserviceProxyCallback> webserviceProxyCallbackWeakReference;

    private FCWebserviceProxy(@NonNull FCWebserviceProxyBuilder webserviceProxyBuilder) {
        super(webserviceProxyBuilder.context);

        this.urlString = webserviceProxyBuilder.urlString;
        // Null parameters become an empty map, which later produces a POST with no body.
        if (webserviceProxyBuilder.parameters == null) {
            this.parameters = new HashMap<>();
        } else {
            this.parameters = webserviceProxyBuilder.parameters;
        }
        this.webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
    }

    public static class FCWebserviceProxyBuilder {

        private final String urlString;
        private final Context context;
        private Map<String, String> parameters;
        private WeakReference<FCWebserviceProxyCallback> webserviceProxyCallbackWeakReference;

        public FCWebserviceProxyBuilder(@NonNull Context context, @NonNull String urlString) {
            // Storing the application context keeps the proxy from holding an activity.
            this.context = context.getApplicationContext();
            this.urlString = urlString;
            // Starts with an empty reference, so a proxy built without responseCallback discards
            // its results.
            webserviceProxyCallbackWeakReference = new WeakReference<>(null);
        }

        public FCWebserviceProxyBuilder withParameters(@NonNull Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public FCWebserviceProxyBuilder responseCallback(@NonNull FCWebserviceProxyCallback webserviceProxyCallback) {
            this.webserviceProxyCallbackWeakReference = new WeakReference<>(webserviceProxyCallback);
            return this;
        }

        public FCWebserviceProxy build() {
            return new FCWebserviceProxy(this);
        }
    }

    public interface FCWebserviceProxyCallback {

        void onJSONObjectReturned(@NonNull JSONObject responseJsonObject);

        void onServiceError(@NonNull JSONObject errorJsonObject);

        void onNetworkError(int errorCode);
    }

    public void callWebservice() {
        // The JSON body argument is null because the body comes from the getBody override.
        final JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, urlString, null,
                response -> {
                    // A reply with status 1 is a service error even when the HTTP call succeeded.
                    // A missing status reads as 0 and counts as success.
                    if (response.optInt("status", 0) == 1) {
                        if (webserviceProxyCallbackWeakReference.get() != null) {
                            webserviceProxyCallbackWeakReference.get().onServiceError(response);
                        }
                        return;
                    }

                    if (webserviceProxyCallbackWeakReference.get() != null) {
                        webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(response);
                    }
                }, error -> {
            // For example, a TimeoutError maps to -11, a 500 reply maps to -1, and a 404 reply
            // stays 99.
            int errorCode = DEFAULT_ERROR_CODE;
            if (error instanceof TimeoutError || error instanceof NetworkError) {
                errorCode = NETWORK_ERROR;
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
                errorCode = SYSTEM_ERROR;
            }

            // The code is computed first, but nothing is delivered once the callback has been
            // collected.
            if (webserviceProxyCallbackWeakReference.get() == null) {
                return;
            }

            if (errorCode == DEFAULT_ERROR_CODE) {
                webserviceProxyCallbackWeakReference.get().onServiceError(new JSONObject());
            } else {
                webserviceProxyCallbackWeakReference.get().onNetworkError(errorCode);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // The declared type matches the form encoding produced by encodeParameters;
                // Volley's default params encoding is UTF-8.
                return String.format("application/x-www-form-urlencoded; charset=%s", getParamsEncoding());
            }

            @Override
            public byte[] getBody() {
                // An empty map sends a POST with no body.
                if (parameters.size() > 0) {
                    try {
                        return encodeParameters(parameters, getParamsEncoding());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                return null;
            }
        };

        // DefaultRetryPolicy retries while its count, starting at 0, is at most the maximum, so -1
        // allows no retry.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 0.0F));
        objectRequest.setTag(urlString);

        // Volley.newRequestQueue starts the new queue, so the request goes out as soon as it is
        // added.
        final RequestQueue requestQueue = Volley.newRequestQueue(this, new VolleyOkHttp3StackInterceptors());
        requestQueue.add(objectRequest);
    }

    /**
     * Entries are joined in map iteration order; for example, {a=1, b=x y} in UTF-8 gives
     * "a=1&b=x+y", since URLEncoder turns a space into '+'.
     */
    public static byte[] encodeParameters(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
            encodedParams.append('&');
        }

        if (encodedParams.length() > 0) {
            // Removes the trailing '&'. An empty map yields an empty byte array.
            encodedParams.setLength(encodedParams.length() - 1);
        }

        return encodedParams.toString().getBytes(paramsEncoding);
    }

}
