package com.melvarex.billing;

/**
 * Kinds of store products: MANAGED is bought once and kept, CONSUMABLE is consumed after its
 * verification so it can be bought again, SUBSCRIPTION renews over periods. The names are stored
 * in the purchases dump and read back with valueOf, so they must not change.
 */
public enum PurchaseItemType {
    MANAGED,
    CONSUMABLE,
    SUBSCRIPTION
}
