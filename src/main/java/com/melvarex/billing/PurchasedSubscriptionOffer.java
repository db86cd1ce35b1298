/*
 * Holds one restored subscription: product id, former product id, purchase token, start and end
 * date strings and an auto-renew flag. It is built with the Builder or filled from JSON, and
 * parseToJSON writes the same keys back, storing autoRenewing as 1 or 0 so that the two
 * round-trip. Dates stay strings and are compared with String.compareTo, which follows date order
 * only for fixed-width forms such as yyyy-MM-dd. equals and compareTo look only at productId, and
 * hasSameDataAs compares the remaining fields.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedSubscriptionOffer implements JSONParcelable, Comparable<PurchasedSubscriptionOffer>, NullObject {

    private String productId;
    private String formerProductId;
    private String purchaseToken;
    private String startDate;
    private String endDate;
    private boolean autoRenewing;

    public PurchasedSubscriptionOffer() {
    }

    /**
     * formerProductId stays null unless withFormerProductId was called on the builder.
     */
    public PurchasedSubscriptionOffer(Builder builder) {
        productId = builder.productId;
        formerProductId = builder.formerProductId;
        purchaseToken = builder.purchaseToken;
        startDate = builder.startDate;
        endDate = builder.endDate;
        autoRenewing = builder.autoRenewing;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        productId = jsonObject.optString("productId");
        formerProductId = jsonObject.optString("formerProductId");
        purchaseToken = jsonObject.optString("purchaseToken");
        startDate = jsonObject.optString("startDate");
        endDate = jsonObject.optString("endDate");
        // Only the integer 1 counts as true, and a missing key or 0 gives false.
        autoRenewing = jsonObject.optInt("autoRenewing") == 1;
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject parcelableAsJSONObject = new JSONObject();
        try {
            parcelableAsJSONObject.put("productId", productId);
            parcelableAsJSONObject.put("formerProductId", formerProductId);
            parcelableAsJSONObject.put("purchaseToken", purchaseToken);
            parcelableAsJSONObject.put("startDate", startDate);
            parcelableAsJSONObject.put("endDate", endDate);
            parcelableAsJSONObject.put("autoRenewing", autoRenewing ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parcelableAsJSONObject;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormerProductId() {
        return formerProductId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * A null or empty start or end is replaced by "" in the object itself before comparing. Both
     * ends are inclusive, so a date equal to startDate or endDate counts as inside, and an empty
     * endDate makes any non-empty date compare greater, giving false.
     */
    public boolean isPublicationDateDuringSubscription(String publicationDate){
        startDate = TextUtils.isEmpty(startDate) ? "" : startDate;
        endDate = !TextUtils.isEmpty(endDate) ? endDate : "";
        return publicationDate.compareTo(startDate) >= 0 && publicationDate.compareTo(endDate) <= 0;
    }

    public boolean isSubscriptionStillValid(){
        // Today's date, formatted as yyyy-MM-dd with the default locale, is compared with endDate
        // as strings, so the subscription counts as valid up to and including its end date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()).compareTo(endDate) <= 0;
    }

    @Override
    public boolean equals(Object purchasedSubscriptionObject) {
        // Two offers are equal when they have the same class and the same productId, and two null
        // ids also match through TextUtils.equals.
        return getClass() == purchasedSubscriptionObject.getClass()
                && TextUtils.equals(((PurchasedSubscriptionOffer)purchasedSubscriptionObject).productId, productId);
    }

    @Override
    public int compareTo(PurchasedSubscriptionOffer anotherOffer) {
        // The operands are reversed, so sorting gives descending productId order: "b" sorts before
        // "a".
        return anotherOffer.productId.compareTo(productId);
    }

    /**
     * Ignores productId and formerProductId, so it is used to tell whether an offer that equals
     * another has changed data.
     */
    public boolean hasSameDataAs(PurchasedSubscriptionOffer anotherPurchasedSubscription){
        return TextUtils.equals(anotherPurchasedSubscription.purchaseToken, purchaseToken)
                && TextUtils.equals(anotherPurchasedSubscription.startDate, startDate)
                && TextUtils.equals(anotherPurchasedSubscription.endDate, endDate)
                && anotherPurchasedSubscription.autoRenewing == autoRenewing;
    }

    @Override
    public boolean isNil() {
        // PurchaseRestoreHelper uses this check to drop server entries that lack a product id.
        return Utils.isEmptyString(productId);
    }

    /**
     * Takes the product id in its constructor, and each optional field has a chained setter that
     * returns the same builder.
     */
    public static class Builder{

        private final String productId;
        private String formerProductId;
        private String purchaseToken;
        private String startDate;
        private String endDate;
        private boolean autoRenewing;

        public Builder(String productId) {
            this.productId = productId;
        }

        public Builder withFormerProductId(String formerProductId) {
            this.formerProductId = formerProductId;
            return this;
        }

        public Builder withPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder withStartDate(String startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withEndDate(String endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder isAutoRenewing(boolean autoRenewing) {
            this.autoRenewing = autoRenewing;
            return this;
        }

        public PurchasedSubscriptionOffer build(){
            return new PurchasedSubscriptionOffer(this);
        }
    }
}
