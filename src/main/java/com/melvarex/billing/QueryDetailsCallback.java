package com.melvarex.billing;

import java.util.List;

/**
 * Receives the store details (price, type, trial length) of the queried product ids.
 */
public interface QueryDetailsCallback {

    void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableForPurchaseItemList);
}
