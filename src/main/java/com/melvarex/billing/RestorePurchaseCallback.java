package com.melvarex.billing;

import java.util.List;

/**
 * Receives the outcome of a purchase restore: the restored subscriptions and managed product ids,
 * or a failure with its error code.
 */
public interface RestorePurchaseCallback {

    void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOfferList, List<String> purchasedProductIdList);

    void onRestorePurchasesFailed(int errorCode);
}
