/*
 * Describes a store product offered for sale, with its id, price text, whether it is a
 * subscription, and an optional trial length in days. The four-argument constructor reuses the
 * three-argument one and then turns an ISO-8601 style period such as "P1W" into a day count.
 */
package com.melvarex.billing;

import android.text.TextUtils;

public class AvailableForPurchaseItem {
    private final String productId;
    private final String price;
    private final PurchaseItemType purchaseItemType;
    private int trialPeriodInDays;

    public AvailableForPurchaseItem(String productId, String price, String purchaseItemType) {
        this.productId = productId;
        this.price = price;
        // Only the exact type string "subs" gives SUBSCRIPTION; any other value, null included,
        // falls back to MANAGED.
        this.purchaseItemType = TextUtils.equals(purchaseItemType, "subs")
                ? PurchaseItemType.SUBSCRIPTION : PurchaseItemType.MANAGED;
    }

    public AvailableForPurchaseItem(String productId, String price, String purchaseItemType, String introductoryPricePeriod) {

        this(productId, price, purchaseItemType);
        // Left at 0 when the three-argument constructor is used.
        trialPeriodInDays = convertTrialPeriodToNumberOfDays(introductoryPricePeriod);
    }

    /**
     * Digits collect in the builder until a unit letter closes the number, which is then scaled to
     * days: "P2W3D" becomes "2W3D", giving 2*7 + 3 = 17. An empty period returns 0.
     */
    private int convertTrialPeriodToNumberOfDays(String trialPeriod) {

        String period = trialPeriod.replace("P", "");
        int numberOfSecondsPerDay = 0;
        StringBuilder strb = new StringBuilder();
        for (int i = 0; i < period.length(); i++) {
            char currentChar = period.charAt(i);
            int factor = getFactorForLetter(currentChar);
            if (factor > 0) {
                numberOfSecondsPerDay = numberOfSecondsPerDay + (Integer.parseInt(strb.toString()) * factor);
                strb.setLength(0);
            } else {
                strb.append(currentChar);
            }
        }
        return numberOfSecondsPerDay;
    }

    /**
     * Months count as 30 days and years as 365, so "P1Y" yields 365 and "P1M" yields 30.
     */
    private int getFactorForLetter(char letter) {
        if (Character.isDigit(letter)) {
            return 0;
        } else if (letter == 'D') {
            return 1;
        } else if (letter == 'W') {
            return 1 * 7;
        } else if (letter == 'M') {
            return 1 * 30;
        } else if (letter == 'Y') {
            return 1 * 365;
        }
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public int getTrialPeriodInDays() {
        return trialPeriodInDays;
    }
}
