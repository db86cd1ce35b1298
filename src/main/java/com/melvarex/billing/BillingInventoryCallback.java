package com.melvarex.billing;

import java.util.List;

/**
 * Receives the product ids the store reports as purchased: managed items first, then
 * subscriptions.
 */
public interface BillingInventoryCallback {

    void onQueryInventoryForManagedItemsFinished(List<String> purchasedManagedProductIds);

    void onQueryInventoryForSubscriptionsFinished(List<String> purchasedSubsProductIds);
}
