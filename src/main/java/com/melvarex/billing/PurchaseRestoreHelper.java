/*
 * Restores a user's earlier Google Play purchases by checking them with a webservice. The Runnable
 * from getPurchaseHistoryQuery first reads the in-app purchase history and then, from inside that
 * listener, the subscription history. Each record becomes a productId/purchaseToken JSON object,
 * and the objects are split into chunks of five. The chunks go to the restore URL one request at a
 * time, all in-app chunks before any subscription chunk, and each response callback sends the next
 * request. Product ids and subscription offers collect in shared fields and go to the weakly held
 * RestorePurchaseCallback after the last chunk, while any error ends the chain with a failure
 * code.
 */
package com.melvarex.billing;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so that getBaseContext and getApplicationContext can be used for the
 * network check and for building the webservice proxy.
 */
public class PurchaseRestoreHelper extends ContextWrapper {
    /**
     * Handles the response to one in-app chunk: it appends the returned product ids, then requests
     * the next chunk, switches to the subscription phase, or finishes.
     */
    private final WebserviceProxy.WebserviceProxyCallback inAppRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskId, boolean shouldComeFromCache, JSONObject response) {
            // When the response has no "products" key, processing stops here: no further chunk is
            // requested and the callback is not notified.
            if (!response.has("products"))
                return;
            try {
                JSONArray productsJson = response.getJSONArray("products");
                for(int i=0; i < productsJson.length(); i++){
                    productIds.add(productsJson.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For 12 in-app records there are 3 chunks: after responses 1 and 2 the counter is 1
            // and then 2, so chunks 1 and 2 are requested; at 3 the in-app phase ends.
            inAppChunkCounter++;
            if (inAppChunkCounter < inAppChunkJsonLists.size()){
                requestInAppVerificationAtChunkIndex(inAppChunkCounter);
            } else {
                if (!subscriptionsChunkJsonLists.isEmpty()){
                    requestSubscriptionVerificationAtChunkIndex(0);
                } else {
                    if (restorePurchaseCallbackWeakReference.get() != null) {
                        // The subscription list is still empty on this path because no
                        // subscription chunk was built.
                        restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptionOffers, productIds);
                    }
                }
            }
        }

        @Override
        public void onServiceError(int taskId, JSONObject jsonErrorObject) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(1);
            }
        }

        @Override
        public void onNetworkError(int taskId, int code) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(11);
            }
        }
    };
    /**
     * Handles the response to one subscription chunk, turning each returned entry into a
     * PurchasedSubscriptionOffer and then requesting the next chunk or finishing.
     */
    private final WebserviceProxy.WebserviceProxyCallback subscriptionRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskId, boolean shouldComeFromCache, JSONObject response) {
            if (!response.has("subscriptions"))
                return;
            JSONArray subscriptionsArray = response.optJSONArray("subscriptions");
            for (int i=0; i < subscriptionsArray.length(); i++){
                JSONObject jsonObject = subscriptionsArray.optJSONObject(i);
                // optString gives an empty string and optBoolean gives false when a key is
                // missing, so incomplete entries still build.
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = new PurchasedSubscriptionOffer.Builder(jsonObject.optString("productId"))
                        .withPurchaseToken(jsonObject.optString("purchaseToken"))
                        .withStartDate(jsonObject.optString("startDate"))
                        .withEndDate(jsonObject.optString("endDate"))
                        .isAutoRenewing(jsonObject.optBoolean("autoRenewing"))
                        .build();
                // Entries whose productId is empty count as nil and are dropped.
                if (!purchasedSubscriptionOffer.isNil()){
                    purchasedSubscriptionOffers.add(purchasedSubscriptionOffer);
                }
            }
            subscriptionChunkCounter++;
            if (subscriptionChunkCounter < subscriptionsChunkJsonLists.size()){
                requestSubscriptionVerificationAtChunkIndex(subscriptionChunkCounter);
            } else {
                // The subscription phase always runs after the in-app phase, so productIds already
                // holds every in-app result when both lists are delivered here.
                if (restorePurchaseCallbackWeakReference.get() != null) {
                    restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptionOffers, productIds);
                }
            }
        }

        @Override
        public void onServiceError(int taskId, JSONObject jsonErrorObject) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(1);
            }
        }

        @Override
        public void onNetworkError(int taskId, int code) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(11);
            }
        }
    };

    /**
     * Starts as an empty reference, so each get() returns null and every notification is skipped
     * until setRestorePurchaseCallback is called. Being weak, it does not keep the listener alive.
     */
    private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference = new WeakReference<>(null);
    /**
     * Each list is replaced inside the history listener, and only when records were found;
     * otherwise the list cleared in getPurchaseHistoryQuery stays empty.
     */
    private List<List<JSONObject>> inAppChunkJsonLists = new ArrayList<>();
    private List<List<JSONObject>> subscriptionsChunkJsonLists = new ArrayList<>();
    /**
     * Index of the chunk whose response is being awaited; each counter starts again at 0 on every
     * getPurchaseHistoryQuery call.
     */
    private int inAppChunkCounter;
    private int subscriptionChunkCounter;
    /**
     * These list objects are the ones passed to onRestorePurchasesFinished, so a later restore
     * clears the same lists the listener received.
     */
    private final List<String> productIds = new ArrayList<>();
    private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers = new ArrayList<>();

    public PurchaseRestoreHelper(Context context) {
        super(context);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
        this.restorePurchaseCallbackWeakReference = new WeakReference<>(restorePurchaseCallback);
    }

    /**
     * The reset runs when this method is called, not when the Runnable runs, so call it again for
     * each restore. A SERVICE_UNAVAILABLE or ERROR result for in-app history aborts with a
     * failure. Any other non-OK code continues with an empty in-app list.
     */
    public Runnable getPurchaseHistoryQuery(BillingClient billingClient){
        subscriptionChunkCounter = inAppChunkCounter = 0;
        if (!inAppChunkJsonLists.isEmpty())
            inAppChunkJsonLists.clear();
        if (!subscriptionsChunkJsonLists.isEmpty())
            subscriptionsChunkJsonLists.clear();
        if (!productIds.isEmpty())
            productIds.clear();
        if (!purchasedSubscriptionOffers.isEmpty())
            purchasedSubscriptionOffers.clear();

        return () -> billingClient.queryPurchaseHistoryAsync("inapp", (billingResult, purchaseHistoryRecordsList) -> {
            int errorCode = billingResult.getResponseCode();
            if (errorCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || errorCode == BillingClient.BillingResponseCode.ERROR){
                reportRestorePurchaseFailed();
                return;
            }

            List<JSONObject> jsonObjectList = new ArrayList<>();
            if (errorCode == BillingClient.BillingResponseCode.OK
                    && purchaseHistoryRecordsList != null) {
                for (PurchaseHistoryRecord purchaseRecord : purchaseHistoryRecordsList) {
                    try {
                        jsonObjectList.add(getPurchaseDataJsonObject(purchaseRecord));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Nested inside the in-app listener so that jsonObjectList is complete before the two
            // lists are chunked together. Any non-OK subscription result is treated as an empty
            // history.
            billingClient.queryPurchaseHistoryAsync("subs", (billingResult1, purchaseHistoryRecordList) -> {
                List<JSONObject> subscriptionsJsonObjectList = new ArrayList<>();
                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchaseHistoryRecordList != null) {
                    for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                        try {
                            subscriptionsJsonObjectList.add(getPurchaseDataJsonObject(purchaseHistoryRecord));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                boolean shouldRequestServer = false;
                if (!jsonObjectList.isEmpty()) {
                    inAppChunkJsonLists = fillSmallJsonArraysFromOrigin(jsonObjectList);
                    shouldRequestServer = true;
                }
                if (!subscriptionsJsonObjectList.isEmpty()) {
                    subscriptionsChunkJsonLists = fillSmallJsonArraysFromOrigin(subscriptionsJsonObjectList);
                    shouldRequestServer = true;
                }
                // Nothing to verify on either side finishes at once with two new empty lists and
                // makes no request.
                if (shouldRequestServer){
                    requestPurchaseHistoryVerification();
                } else {
                    if (restorePurchaseCallbackWeakReference.get() != null){
                        restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(new ArrayList<>(), new ArrayList<>());
                    }
                }
            });
        });
    }

    /**
     * Only the first SKU of a record is sent, so a record listing several SKUs is reported under
     * its first one.
     */
    private JSONObject getPurchaseDataJsonObject(PurchaseHistoryRecord inAppHistory) throws JSONException {
        JSONObject localJsonForServer = new JSONObject();
        localJsonForServer.put("productId", inAppHistory.getSkus().get(0));
        localJsonForServer.put("purchaseToken", inAppHistory.getPurchaseToken());

        return localJsonForServer;
    }

    // Splits the list into consecutive chunks of at most 5 items
    private List<List<JSONObject>> fillSmallJsonArraysFromOrigin(List<JSONObject> originJsonObjectList) {
        // Worked example: 12 items give 12 % 5 = 2 > 0, so 12 / 5 + 1 = 3 chunks covering [0,5),
        // [5,10) and [10,12).
        int originJsonObjectListLength = originJsonObjectList.size();
        int chunkCount = (originJsonObjectListLength % 5 > 0) ? originJsonObjectListLength / 5 + 1 : originJsonObjectListLength / 5;

        List<List<JSONObject>> targetListOfLists = new ArrayList<>();
        for(int i=0; i < chunkCount; i++){
            int fromIndex = i * 5;
            int toIndex = fromIndex + Math.min(originJsonObjectListLength - fromIndex, 5);
            // subList returns views into the source list, which is a local list that is not
            // changed after chunking.
            targetListOfLists.add(originJsonObjectList.subList(fromIndex, toIndex));
        }
        return targetListOfLists;
    }

    /**
     * Code 11 is reported when Utils finds no reachable network at the moment of failure, and code
     * 1 otherwise.
     */
    private void reportRestorePurchaseFailed() {
        int result = 1;
        if (!Utils.isNetworkReachable(getBaseContext())){
            result = 11;
        }
        if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(result);
        }
    }

    /**
     * Clears earlier results before the first request, then starts at in-app chunk 0, or at
     * subscription chunk 0 when there are no in-app records.
     */
    private void requestPurchaseHistoryVerification(){
        if (!productIds.isEmpty())
            productIds.clear();
        if (!purchasedSubscriptionOffers.isEmpty())
            purchasedSubscriptionOffers.clear();
        if (!inAppChunkJsonLists.isEmpty()){
            requestInAppVerificationAtChunkIndex(0);
        } else if (!subscriptionsChunkJsonLists.isEmpty()){
            requestSubscriptionVerificationAtChunkIndex(0);
        }
    }

    private void requestInAppVerificationAtChunkIndex(int chunkIndex){
        Map<String, String> params = new HashMap<>();
        // Sends the chunk as a JSON array string under "inAppsHistory", and the response comes
        // back to inAppRequestCallback.
        params.put("inAppsHistory", getJSONArrayFromList(inAppChunkJsonLists.get(chunkIndex)).toString());
        callWebserviceWithParams(params, inAppRequestCallback);
    }

    private void requestSubscriptionVerificationAtChunkIndex(int chunkIndex){
        Map<String, String> params = new HashMap<>();
        // The same as the in-app request, but under "subsHistory" with
        // subscriptionRequestCallback.
        params.put("subsHistory", getJSONArrayFromList(subscriptionsChunkJsonLists.get(chunkIndex)).toString());
        callWebserviceWithParams(params, subscriptionRequestCallback);
    }

    private JSONArray getJSONArrayFromList(List<JSONObject> jsonObjectList){
        JSONArray jsonArray = new JSONArray();
        for (JSONObject jsonObject : jsonObjectList){
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    private void callWebserviceWithParams(Map<String, String> parameters, WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback) {
        // Each request builds a new proxy for GOOGLE_PURCHASE_RESTORE_URL, so chunks are sent only
        // as each callback asks for the next one.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_PURCHASE_RESTORE_URL)
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();
    }
}
