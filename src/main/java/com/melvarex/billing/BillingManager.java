/*
 * Sells in-app items and subscriptions through the Play Billing client, has a web service verify
 * each purchase, then consumes or acknowledges it and reports the outcome to weakly held
 * callbacks. Most client work is queued through startServiceConnectionIfNeeded, which connects on
 * demand and then runs the queued action. A purchase starts in purchaseItem, purchaseSubscription
 * or updateSubscription, which fill the shared activeBillingItem. onPurchasesUpdated picks up the
 * matching purchase and passes it to requestTransactionVerification. Unfinished purchases sit in
 * fallbackItemsInventory; non-subscription ones also go to storedBillingItemList, which is written
 * to an encrypted private file and reloaded after each successful connection.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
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
 * Wraps the Activity given to the constructor, so getBaseContext() returns that Activity;
 * launchBillingFlow relies on this when it casts the base context back to Activity.
 */
public class BillingManager extends ContextWrapper implements PurchasesUpdatedListener {

    /**
     * Name of the private encrypted file that holds storedBillingItemList as a JSON array.
     */
    private static final String PURCHASES_DUMP_FILE_NAME = "purchases_data_dump";
    private static final String TAG = "BillingManager";

    /**
     * Listeners are held weakly, so a listener that nothing else references can be collected and
     * then silently stops receiving calls. Each reference starts as a WeakReference to null, so
     * get() returns null instead of the field itself being null.
     */
    private WeakReference<BillingPurchaseCallback> billingCallbackWeakReference;
    private WeakReference<BillingInventoryCallback> billingInventoryCallbackWeakReference;
    private WeakReference<QueryDetailsCallback> queryPricesCallbackWeakReference;
    /**
     * One instance is reused for every purchase and cleared with reset() at each start, so only
     * one purchase can be tracked at a time. A later start overwrites the item that
     * onPurchasesUpdated matches against.
     */
    private final BillingItem activeBillingItem;
    private BillingClient billingClient;
    private final PurchaseRestoreHelper purchaseRestoreHelper;
    /**
     * Purchases that still need verification, consumption or acknowledgment, including
     * subscriptions; entries leave only through removeBillingItemFromList.
     */
    private final List<BillingItem> fallbackItemsInventory;
    /**
     * Non-subscription purchases mirrored to the encrypted file; it is replaced with the file
     * contents after each successful setup.
     */
    private final List<BillingItem> storedBillingItemList;

    public BillingManager(Activity activity) {
        super(activity);
        // The client reports purchase results to onPurchasesUpdated; pending purchases must be
        // enabled before build() succeeds.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build();
        purchaseRestoreHelper = new PurchaseRestoreHelper(activity);
        billingInventoryCallbackWeakReference = new WeakReference<>(null);
        queryPricesCallbackWeakReference = new WeakReference<>(null);
        billingCallbackWeakReference = new WeakReference<>(null);
        activeBillingItem = BillingItem.create();
        storedBillingItemList = new ArrayList<>();
        fallbackItemsInventory = new ArrayList<>();
    }

    public void setBillingInventoryCallback(BillingInventoryCallback billingInventoryCallback) {
        billingInventoryCallbackWeakReference =
                new WeakReference<>(billingInventoryCallback);
    }

    public void setQueryPricesCallback(QueryDetailsCallback queryDetailsCallback) {
        queryPricesCallbackWeakReference =
                new WeakReference<>(queryDetailsCallback);
    }

    public void setBillingCallback(BillingPurchaseCallback billingPurchaseCallback) {
        billingCallbackWeakReference = new WeakReference<>(billingPurchaseCallback);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
        purchaseRestoreHelper.setRestorePurchaseCallback(restorePurchaseCallback);
    }

    public void startBillingSetup() {
        startServiceConnectionIfNeeded(null);
    }

    /**
     * Returns false instead of throwing when no client exists.
     */
    public boolean isBillingReady() {
        if(billingClient == null) {
            return false;
        }
        return billingClient.isReady();
    }

    /**
     * Runs executeOnSuccess at once when already connected; otherwise it connects first and runs
     * it only if setup returns OK. On a failed setup or a disconnect the action is dropped: it is
     * never retried and no callback fires.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
        if(billingClient == null) {
            billingClient = BillingClient.newBuilder(getBaseContext())
                    .enablePendingPurchases()
                    .setListener(this::onPurchasesUpdated)
                    .build();
        }
        if (billingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Reloads the persisted purchase list on every successful connection,
                            // before the queued action runs.
                            loadStoredBillingItemList();
                            if (executeOnSuccess != null) {
                                executeOnSuccess.run();
                            }
                        } else {
                            Log.d(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconnected()");
                    }
                }
            );
        }
    }

    public void queryInAppItemsDetails(final List<String> productIds) {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds);
    }

    public void querySubscriptionsDetails(final List<String> subscriptionProductIds) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, subscriptionProductIds);
    }

    /**
     * Shared by the in-app and subscription detail queries; itemType selects which catalog Play
     * searches.
     */
    private void querySkuDetailsAsync(final @BillingClient.SkuType String itemType,
                                      final List<String> skuList) {
        startServiceConnectionIfNeeded(
                () -> {
                    SkuDetailsParams getSkuDetailsParams = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(itemType)
                            .build();
                    billingClient.querySkuDetailsAsync(
                            getSkuDetailsParams,
                            (billingResult, skuDetailsList1) -> {
                                List<SkuDetails> skuDetailsList = skuDetailsList1;
                                List<AvailableForPurchaseItem> availableForPurchaseItems = new ArrayList<>();
                                // A null list from Play becomes an empty one, so the prices
                                // callback still fires, with an empty list; the response code is
                                // not checked.
                                if (skuDetailsList == null) {
                                    skuDetailsList = new ArrayList<>();
                                }
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    // Only subscription details carry the free trial period;
                                    // in-app items use the three-argument constructor.
                                    availableForPurchaseItems.add(
                                            itemType.equals(BillingClient.SkuType.SUBS)
                                                    ? new AvailableForPurchaseItem(skuDetails.getSku(),
                                                    skuDetails.getPrice(), skuDetails.getType(), skuDetails.getFreeTrialPeriod())
                                                    : new AvailableForPurchaseItem(skuDetails.getSku(),
                                                    skuDetails.getPrice(), skuDetails.getType()));
                                }
                                if (queryPricesCallbackWeakReference.get() != null) {
                                    queryPricesCallbackWeakReference.get().onQueryProductIdDetailsResponse(
                                            availableForPurchaseItems);
                                }
                            });
                }
        );
    }

    /**
     * Clears earlier results first, because onQueryManagedPurchasesFinished appends to the list.
     * The subscription query never clears it, so its entries survive only if it runs after this
     * clear.
     */
    public void queryManagedPurchasesFromCache() {
        if (!fallbackItemsInventory.isEmpty()) {
            fallbackItemsInventory.clear();
        }
        startServiceConnectionIfNeeded(() -> billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, purchasesList1) -> onQueryManagedPurchasesFinished(purchasesList1)));
    }

    /**
     * Acknowledged purchases are reported as owned product ids. Unacknowledged ones go into
     * fallbackItemsInventory so continueBillingIfPossible can finish them later. Pending and
     * unspecified states are skipped, and only the first SKU of each purchase is used.
     */
    private void onQueryManagedPurchasesFinished(final List<Purchase> purchasesList) {
        boolean isPurchaseIn;
        List<String> purchasedProductIds = new ArrayList<>();
        for (Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.isAcknowledged()) {
                purchasedProductIds.add(purchase.getSkus().get(0));
            } else {
                isPurchaseIn = false;
                // Reuses a stored item, which carries the item id and type saved at purchase time.
                // If two stored items share the product id, both are attached and both are added.
                for (BillingItem billingItem : storedBillingItemList) {
                    if (TextUtils.equals(billingItem.getProductId(), purchase.getSkus().get(0))) {
                        billingItem.setPurchase(purchase);
                        fallbackItemsInventory.add(billingItem);
                        isPurchaseIn = true;
                    }
                }
                // With no stored match the item has only a product id and a null type;
                // continueBillingIfPossible fills in the type later.
                if (!isPurchaseIn) {
                    BillingItem billingItem = BillingItem.create()
                            .setProductId(purchase.getSkus().get(0))
                            .setPurchase(purchase);
                    fallbackItemsInventory.add(billingItem);
                }
            }
        }
        if (billingInventoryCallbackWeakReference.get() != null) {
            billingInventoryCallbackWeakReference.get()
                    .onQueryInventoryForManagedItemsFinished(purchasedProductIds);
        }
    }

    /**
     * Returns silently with no callback when the device does not support subscriptions.
     */
    public void querySubPurchasesFromCache() {
        startServiceConnectionIfNeeded(
                () -> {
                    if (!areSubscriptionsSupported()) {
                        return;
                    }
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            (billingResult, purchasesList1) -> onQuerySubsPurchasesFinished(purchasesList1));
                });
    }

    /**
     * Like the managed handler, but an unacknowledged subscription is always built fresh and typed
     * SUBSCRIPTION, because subscriptions are never in storedBillingItemList.
     */
    private void onQuerySubsPurchasesFinished(final List<Purchase> purchasesList) {
        List<String> purchasedProductIds = new ArrayList<>();
        for (Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.isAcknowledged()) {
                purchasedProductIds.add(purchase.getSkus().get(0));
            } else {
                BillingItem billingItem = BillingItem.create()
                        .setProductId(purchase.getSkus().get(0))
                        .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION)
                        .setPurchase(purchase);
                fallbackItemsInventory.add(billingItem);
            }
        }
        if (billingInventoryCallbackWeakReference.get() != null) {
            billingInventoryCallbackWeakReference.get()
                    .onQueryInventoryForSubscriptionsFinished(purchasedProductIds);
        }
    }

    /**
     * bookId becomes the item id sent for verification. The SKU type is always INAPP, whether
     * purchaseItemType is consumable or managed.
     */
    public void purchaseItem(String bookId, String productId, PurchaseItemType purchaseItemType) {
        activeBillingItem
                .reset()
                .setItemId(bookId)
                .setProductId(productId)
                .setPurchaseItemType(purchaseItemType);

        initiatePurchaseFlowFor(BillingClient.SkuType.INAPP);
    }

    /**
     * Asks the client directly, without going through startServiceConnectionIfNeeded.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * An unsupported device returns before activeBillingItem is touched, and no callback fires.
     */
    public void purchaseSubscription(String productId) {
        if (!areSubscriptionsSupported()) {
            return;
        }
        activeBillingItem
                .reset()
                .setProductId(productId)
                .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);

        initiatePurchaseFlowFor(BillingClient.SkuType.SUBS);
    }

    public void updateSubscription(String productId, String formerPurchaseProductId, String formerPurchaseToken) {
        if (!areSubscriptionsSupported()) {
            return;
        }
        activeBillingItem
                .reset()
                .setProductId(productId)
                .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);

        // Former data is recorded only when both the product id and the token are non-empty;
        // otherwise this behaves like purchaseSubscription.
        if(!Utils.isEmptyString(formerPurchaseProductId)
            && !Utils.isEmptyString(formerPurchaseToken)) {
            activeBillingItem.setFormerProductData(formerPurchaseProductId, formerPurchaseToken);
        }

        initiatePurchaseFlowFor(BillingClient.SkuType.SUBS);
    }

    /**
     * Looks up the SkuDetails for the single active product id, because launchBillingFlow needs
     * them. An empty or null result ends the flow with no callback.
     */
    private void initiatePurchaseFlowFor(final @BillingClient.SkuType String itemType) {
        startServiceConnectionIfNeeded(
                () -> {
                    final List<String> itemSkuList = new ArrayList<>();
                    itemSkuList.add(activeBillingItem.getProductId());
                    SkuDetailsParams getSkuDetailsParams = SkuDetailsParams.newBuilder()
                            .setSkusList(itemSkuList)
                            .setType(itemType)
                            .build();
                    billingClient.querySkuDetailsAsync(getSkuDetailsParams,
                            (billingResult, skuDetailsList) -> {
                                if(skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                                    flowParamsBuilder.setSkuDetails(skuDetailsList.get(0));

                                    // A non-empty former token, set only by updateSubscription
                                    // after the reset, turns the flow into a change of an existing
                                    // subscription.
                                    if (!Utils.isEmptyString(activeBillingItem.getFormerPurchaseToken())) {
                                        flowParamsBuilder.setSubscriptionUpdateParams(
                                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                        .setOldSkuPurchaseToken(activeBillingItem.getFormerPurchaseToken())
                                                        .build()
                                        );
                                    }

                                    BillingFlowParams purchaseParams = flowParamsBuilder.build();

                                    billingClient.launchBillingFlow((Activity) getBaseContext(), purchaseParams);
                                }
                            });
                }
        );
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                if(!TextUtils.equals(activeBillingItem.getProductId(), purchase.getSkus().get(0))) {
                    continue;
                }
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    activeBillingItem.setPurchase(purchase);
                    // The purchase is stored before verification starts, so a failed network call
                    // still leaves it in the lists for continueBillingIfPossible.
                    addPurchaseToList();
                    requestTransactionVerification(activeBillingItem);
                }
                break;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Tries to resume verification of an owned item left in fallbackItemsInventory.
            // Consumables return quietly either way; other types get failure code 7 only when
            // nothing was resumed.
            boolean isBillingInProgress = continueBillingIfPossible();
            if (activeBillingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE) {
                return;
            }
            if (!isBillingInProgress && billingCallbackWeakReference.get() != null) {
                billingCallbackWeakReference.get()
                        .onPurchaseFailure(7);
            }
        }
    }

    /**
     * Builds a separate BillingItem from activeBillingItem's JSON form plus its purchase, so the
     * reset at the next purchase start does not change the stored entry. Duplicate checks rely on
     * BillingItem's equals.
     */
    private void addPurchaseToList() {
        BillingItem billingItem = BillingItem.create();
        billingItem.fillObjectFromJSON(activeBillingItem.parseToJSON());
        billingItem.setPurchase(activeBillingItem.getPurchase());

        if (!fallbackItemsInventory.contains(billingItem)) {
            fallbackItemsInventory.add(billingItem);
        }

        // Subscriptions stay out of storedBillingItemList, so they are never written to the file.
        if (activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
            return;
        }
        if (!storedBillingItemList.contains(billingItem)) {
            storedBillingItemList.add(billingItem);
            savePurchasedItemsToLocalStorage();
        }
    }

    /**
     * Returns true once the first matching entry is sent for verification. Subscriptions match on
     * product id; other types match on item id, which is why the type and item id are copied first
     * into entries that only have a product id.
     */
    private boolean continueBillingIfPossible() {
        // Look for a BillingItem matching the active one in the fallback list
        for (BillingItem billingItem : fallbackItemsInventory) {
            // Fill missing data
            if (billingItem.getPurchaseItemType() == null &&
                    TextUtils.equals(billingItem.getProductId(), activeBillingItem.getProductId())) {
                billingItem.setPurchaseItemType(activeBillingItem.getPurchaseItemType())
                        .setItemId(activeBillingItem.getItemId());
            }
            boolean isSubscriptionMatching = activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION
                    && TextUtils.equals(activeBillingItem.getProductId(), billingItem.getProductId());
            boolean isConsumableMatching = activeBillingItem.getPurchaseItemType() != PurchaseItemType.SUBSCRIPTION
                    && TextUtils.equals(activeBillingItem.getItemId(), billingItem.getItemId());
            if (isSubscriptionMatching || isConsumableMatching) {
                requestTransactionVerification(billingItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies the listener before the async web call. Subscriptions are sent to the dates
     * endpoint; everything else, including a null type, goes to purchase verification.
     */
    private void requestTransactionVerification(final BillingItem billingItem) {
        if (billingCallbackWeakReference.get() != null) {
            billingCallbackWeakReference.get().onVerificationStarted();
        }
        if (billingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
            requestDatesForSubscription(billingItem);
        } else {
            requestPurchaseVerification(billingItem);
        }
    }

    /**
     * Sends the order, token, first SKU and content id with productType 1; the subscription
     * request sends 2 and omits the content id.
     */
    private void requestPurchaseVerification(final BillingItem billingItem) {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("orderId", billingItem.getPurchase().getOrderId());
        parameters.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        parameters.put("productId", billingItem.getPurchase().getSkus().get(0));
        parameters.put("productType", String.valueOf(1));
        parameters.put("contentId", billingItem.getItemId());

        WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onServiceError(int taskCode, JSONObject result) {
                // A service error drops the item from both lists and rewrites the file, so it will
                // not be retried. A network error keeps it, which lets continueBillingIfPossible
                // try again later.
                removeBillingItemFromList(billingItem);

                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(int taskCode, int error) {
                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }

            @Override
            public void onJSONObjectReturned(int taskCode, boolean isServerDataRefresh, JSONObject result) {
                // On success a consumable is consumed and a managed item is acknowledged. Any
                // other type, including null, gets no further action and no callback.
                if (billingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE) {
                    consumeAsync(billingItem, () -> {
                        if (billingCallbackWeakReference.get() != null) {
                            billingCallbackWeakReference.get().onConsumptionFinished(billingItem.getItemId());
                        }
                    });
                } else if (billingItem.getPurchaseItemType() == PurchaseItemType.MANAGED) {
                    acknowledgePurchase(billingItem, () -> {
                        if (billingCallbackWeakReference.get() != null
                                && !TextUtils.isEmpty(billingItem.getProductId())) {
                            billingCallbackWeakReference.get().onItemPurchaseSuccess(billingItem.getItemId(), billingItem.getProductId());
                        }
                    });
                }

            }

            // Goes through startServiceConnectionIfNeeded because the client may have disconnected
            // during the web call. A null purchase ends the call without a callback.
            void consumeAsync(BillingItem billingItem, final Runnable executeOnSuccess) {
                Runnable runnable = () -> {
                        if (billingItem.getPurchase() == null) {
                            return;
                        }
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(billingItem.getPurchase().getPurchaseToken())
                                        .build();

                        ConsumeResponseListener listener = ((billingResult, purchaseToken1) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The item leaves the lists only after Play confirms the
                                // consumption, so a failed consume keeps it for a retry.
                                removeBillingItemFromList(billingItem);
                                executeOnSuccess.run();
                            } else {
                                reportRequestFailed();
                            }
                        });

                    billingClient.consumeAsync(consumeParams, listener);
                };
                startServiceConnectionIfNeeded(runnable);
            }
        };

        WebserviceProxy wsProxyClientVerify = new WebserviceProxy.WebserviceProxyBuilder(
                this.getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build();
        wsProxyClientVerify.callWebservice();
    }

    /**
     * Removes one equal entry from each list and always rewrites the file, even when nothing was
     * removed.
     */
    private void removeBillingItemFromList(BillingItem billingItem) {
        int billingItemIndex = fallbackItemsInventory.indexOf(billingItem);
        if (billingItemIndex >= 0) {
            fallbackItemsInventory.remove(billingItemIndex);
        }
        billingItemIndex = storedBillingItemList.indexOf(billingItem);
        if (billingItemIndex >= 0) {
            storedBillingItemList.remove(billingItemIndex);
        }
        savePurchasedItemsToLocalStorage();
    }

    /**
     * The server returns the subscription period, and the purchase is acknowledged only after
     * that. Failures are handled as in requestPurchaseVerification.
     */
    public void requestDatesForSubscription(final BillingItem billingItem) {
        Map<String,String> map = new HashMap<>();
        map.put("orderId", billingItem.getPurchase().getOrderId());
        map.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        map.put("productId", billingItem.getPurchase().getSkus().get(0));
        map.put("productType", String.valueOf(2));

        WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onServiceError(int taskCode, JSONObject result) {
                removeBillingItemFromList(billingItem);

                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(int taskCode, int error) {
                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }

            @Override
            public void onJSONObjectReturned(int taskCode, boolean isServerDataRefresh, JSONObject result) {
                acknowledgePurchase(billingItem, () -> {
                    // The offer takes its token and dates from the server response, not from the
                    // Purchase. optString gives an empty string and optBoolean gives false when a
                    // key is missing.
                    PurchasedSubscriptionOffer.Builder builder = new PurchasedSubscriptionOffer.Builder(billingItem.getPurchase().getSkus().get(0));
                    if(!Utils.isEmptyString(billingItem.getFormerProductId())) {
                        builder.withFormerProductId(billingItem.getFormerProductId());
                    }
                    builder.withPurchaseToken(result.optString("purchaseToken"));
                    builder.withStartDate(result.optString("startDate"));
                    builder.withEndDate(result.optString("endDate"));
                    builder.isAutoRenewing(result.optBoolean("autoRenewing"));
                    PurchasedSubscriptionOffer purchasedSubscriptionOffer = builder.build();
                    if (billingCallbackWeakReference.get() != null) {
                        billingCallbackWeakReference.get().onSubscribedForAPeriod(purchasedSubscriptionOffer);
                    }
                });
            }
        };

        WebserviceProxy wsProxyClientVerify = new WebserviceProxy.WebserviceProxyBuilder(
                this.getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(map)
                .responseCallback(webserviceProxyCallback)
                .build();
        wsProxyClientVerify.callWebservice();
    }

    /**
     * A null purchase returns without calling either callback. An already acknowledged purchase
     * skips the Play call but is still removed from the lists before executeOnSuccess runs.
     */
    private void acknowledgePurchase(final BillingItem financialOperation, final Runnable executeOnSuccess) {
        Purchase purchase = financialOperation.getPurchase();
        if (purchase == null) {
            return;
        }
        if(purchase.isAcknowledged()) {
            removeBillingItemFromList(financialOperation);
            executeOnSuccess.run();
        } else {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            removeBillingItemFromList(financialOperation);
                            executeOnSuccess.run();
                        } else {
                            reportRequestFailed();
                        }
                    });
        }
    }

    /**
     * Uses the same codes as the web service callbacks: 11 when the network is unreachable,
     * otherwise 1.
     */
    private void reportRequestFailed() {
        boolean isNetworkReachable = Utils.isNetworkReachable(getBaseContext());
        int errorCode = isNetworkReachable
                ? 1
                : 11;

        if (billingCallbackWeakReference.get() != null) {
            billingCallbackWeakReference.get().onPurchaseFailure(errorCode);
        }
    }

    public void queryPurchaseHistory() {
        // Hands over the client that exists now; the helper's runnable runs after the connection
        // check.
        startServiceConnectionIfNeeded(purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient));
    }

    /**
     * Always writes the whole list, replacing the previous file; the null argument means no
     * completion callback is passed.
     */
    private void savePurchasedItemsToLocalStorage() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(),
                                                                        PURCHASES_DUMP_FILE_NAME,
                                                                        convertStoredBillingItemListToJSON().toString(),
                                                                        null);
    }

    private JSONArray convertStoredBillingItemListToJSON() {
        JSONArray jsonArray = new JSONArray();
        for (BillingItem billingItem : storedBillingItemList) {
            // Nil items are left out of the saved JSON.
            if (!billingItem.isNil()) {
                jsonArray.put(billingItem.parseToJSON());
            }
        }
        return jsonArray;
    }

    private void loadStoredBillingItemList() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(),
                PURCHASES_DUMP_FILE_NAME,
                storedJson -> {
                    // Clears the list first, so a missing or empty file leaves it empty rather
                    // than stale. Malformed JSON is reported and also leaves it empty.
                    if (!storedBillingItemList.isEmpty()) {
                        storedBillingItemList.clear();
                    }
                    if (Utils.isEmptyString(storedJson)) {
                        return;
                    }
                    try {
                        List<BillingItem> storedBillingNotEquivalentInventory =
                                fillStoredBillingItemListFromJSON(new JSONArray(storedJson));
                        storedBillingItemList.addAll(storedBillingNotEquivalentInventory);
                    } catch (JSONException e) {
                        AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                    }
                });
    }

    /**
     * A bad element stops the loop, so the result keeps only the items parsed before it; for
     * example, if element 2 of 5 fails, only element 0 and element 1 are returned.
     */
    private List<BillingItem> fillStoredBillingItemListFromJSON(JSONArray storedBillingItemsJsonArray) {
        List<BillingItem> list = new ArrayList<>();
        BillingItem billingItem;
        try {
            for (int i = 0; i < storedBillingItemsJsonArray.length(); i++) {
                JSONObject jsonObject = storedBillingItemsJsonArray.getJSONObject(i);
                billingItem = BillingItem.create();
                billingItem.fillObjectFromJSON(jsonObject);
                list.add(billingItem);
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        return list;
    }

    /**
     * Ends the connection only when it is ready; the client field keeps its value.
     */
    public void destroy() {
        if(billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}
