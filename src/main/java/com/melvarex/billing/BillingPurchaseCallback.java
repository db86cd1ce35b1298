package com.melvarex.billing;

/**
 * Receives the steps and outcome of a purchase: verification start, then a managed item bought,
 * a consumable consumed or a subscription period granted, or a failure with its error code.
 */
public interface BillingPurchaseCallback {

    void onItemPurchaseSuccess(String contentId, String productId);

    void onVerificationStarted();

    void onConsumptionFinished(String contentId);

    void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer);

    void onPurchaseFailure(int errorCode);
}
