/*
 * Reports errors and user feedback to the monitoring webservice. Each message type selects a pair
 * of string resources: a fixed "context" text and a "message" template formatted with the caller's
 * value. Both are sent as request parameters to AppParameters.MONITORING_URL. The call is
 * fire-and-forget; nothing here reads the response or retries.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;

public class MonitoringManager {

    /**
     * Types of possible messages.
     */
    public enum MonitoringActionType {
        /**
         * Download-related types share one context string and differ only in their message
         * template.
         */
        DATA_PARSING_ERROR,
        BILLING_ERROR,
        IMAGE_UNREACHABLE_ERROR,
        FILE_UNREACHABLE_ERROR,
        USER_FEEDBACK
    }

    /**
     * Sends a message to the monitoring webservice.
     * If the message is empty, return.
     * If no network available, return.
     *
     * @param context           An Android Context
     * @param monitoringError   Type of the monitoring message.
     * @param errorMessageValue Content of the message.
     */
    public static void sendMonitoringMessage(Context context, MonitoringActionType monitoringError, String errorMessageValue) {
        // All three guards return silently, so a report made while offline is dropped rather than
        // queued.
        if (context == null || Utils.isEmptyString(errorMessageValue) || !Utils.isNetworkReachable(context.getApplicationContext())) return;
        String contextValue = "";
        String errorMessage = "";
        // errorMessageValue fills the placeholder of the chosen template; for example,
        // DATA_PARSING_ERROR with "issues.json" formats monitoring_webservice_message with that
        // text.
        switch (monitoringError) {
            case DATA_PARSING_ERROR:
                contextValue = context.getString(R.string.monitoring_webservice_context);
                errorMessage = context.getString(R.string.monitoring_webservice_message, errorMessageValue);
                break;
            case BILLING_ERROR:
                contextValue = context.getString(R.string.monitoring_billing_context);
                errorMessage = context.getString(R.string.monitoring_billing_message, errorMessageValue);
                break;
            case IMAGE_UNREACHABLE_ERROR:
                contextValue = context.getString(R.string.monitoring_download_context);
                errorMessage = context.getString(R.string.monitoring_download_cover_message, errorMessageValue);
                break;
            case FILE_UNREACHABLE_ERROR:
                contextValue = context.getString(R.string.monitoring_download_context);
                errorMessage = context.getString(R.string.monitoring_download_file_message, errorMessageValue);
                break;
            case USER_FEEDBACK:
                contextValue = context.getString(R.string.monitoring_user_feedback_context);
                errorMessage = context.getString(R.string.monitoring_user_feedback_message, errorMessageValue);
                break;
            // If a type without a case is added to the enum, both parameters stay empty strings
            // and are still sent.
            default:
                break;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("context", contextValue);
        parameters.put("message", errorMessage);
        // Request parameters go out under the keys "context" and "message".
        new WebserviceProxy.WebserviceProxyBuilder(context.getApplicationContext(), AppParameters.MONITORING_URL)
                .withParameters(parameters)
                .build()
                .callWebservice();
    }
}
