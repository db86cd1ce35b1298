/*
 * Models store subscription products: a list of rubric ids plus a list of offers, each offer read
 * from and written to JSON. Each offer maps short periodicity codes to Periodicity values in both
 * directions. Two offers are equal when product id, periodicity and rubric lists all agree.
 * isRubricIncluded checks membership by list lookup.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents store subscriptions products data model
 */
public class StoreSubscription {

    /**
     * Both lists are final and public; callers fill them directly, since nothing in this class
     * adds to them.
     */
    public final List<String> associatedRubricIds;
    public final List<StoreSubscriptionOffer> storeSubscriptionOfferList;

    public StoreSubscription() {
        associatedRubricIds = new ArrayList<>();
        storeSubscriptionOfferList = new ArrayList<>();
    }

    public boolean isRubricIncluded(String rubricId) {
        // List.contains uses String.equals, so matching is exact and case-sensitive, and a null id
        // matches only a stored null.
        return associatedRubricIds.contains(rubricId);
    }

    /**
     * Represents periodicity options available in subscriptions products
     */
    public enum Periodicity {
        WEEKLY, MONTHLY, QUARTERLY, SEMI_ANNUALLY, ANNUALLY;
    }

    /**
     * Represents one store subscriptions product with its corresponding datas
     */
    public static class StoreSubscriptionOffer implements JSONParcelable, NullObject {

        public final List<String> associatedRubricIds;

        public String productId;

        public boolean visible;

        public Periodicity periodicity;

        public StoreSubscriptionOffer() {
            associatedRubricIds = new ArrayList<>();
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonContent) throws JSONException {
            // productId and rubrics are required: getString and getJSONArray pass a JSONException
            // to the caller when either is missing.
            productId = jsonContent.getString("productId");
            visible = jsonContent.optInt("visible") == 1;
            // Codes map as d7 to WEEKLY, m1 to MONTHLY, m3 to QUARTERLY, m6 to SEMI_ANNUALLY and
            // y1 to ANNUALLY. An unknown code leaves periodicity as it was, which is null on a new
            // offer.
            if (jsonContent.has("periodicity")) {
                if (TextUtils.equals(jsonContent.getString("periodicity"), "d7")) {
                    periodicity = Periodicity.WEEKLY;
                } else if (TextUtils.equals(jsonContent.getString("periodicity"), "m1")) {
                    periodicity = Periodicity.MONTHLY;
                } else if (TextUtils.equals(jsonContent.getString("periodicity"), "m3")) {
                    periodicity = Periodicity.QUARTERLY;
                } else if (TextUtils.equals(jsonContent.getString("periodicity"), "m6")) {
                    periodicity = Periodicity.SEMI_ANNUALLY;
                } else if (TextUtils.equals(jsonContent.getString("periodicity"), "y1")) {
                    periodicity = Periodicity.ANNUALLY;
                }
            }
            // Ids are added to the list as it stands; the list is not cleared first.
            JSONArray rubricsJSONArray = jsonContent.getJSONArray("rubrics");
            for (int i = 0; i < rubricsJSONArray.length(); i++) {
                associatedRubricIds.add(rubricsJSONArray.getString(i));
            }
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("productId", productId);
                jsonObject.put("visible", visible ? 1 : 0);
                // Mirrors the codes read in fillObjectFromJSON; a null periodicity writes no
                // "periodicity" key.
                if (periodicity == Periodicity.WEEKLY) {
                    jsonObject.put("periodicity", "d7");
                } else if (periodicity == Periodicity.MONTHLY) {
                    jsonObject.put("periodicity", "m1");
                } else if (periodicity == Periodicity.QUARTERLY) {
                    jsonObject.put("periodicity", "m3");
                } else if (periodicity == Periodicity.SEMI_ANNUALLY) {
                    jsonObject.put("periodicity", "m6");
                } else if (periodicity == Periodicity.ANNUALLY) {
                    jsonObject.put("periodicity", "y1");
                }
                JSONArray rubricsJSONArray = new JSONArray(associatedRubricIds);
                jsonObject.put("rubrics", rubricsJSONArray);
            } catch (JSONException e) {
                // A failure here still returns the partly filled object rather than null, unlike
                // the other models in this package.
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public boolean equals(Object storeSubscriptionOfferObject) {
            StoreSubscriptionOffer storeSubscriptionOffer = (StoreSubscriptionOffer) storeSubscriptionOfferObject;
            // visible is not compared, so two offers that differ only in visibility are equal.
            return this.getClass() == storeSubscriptionOfferObject.getClass()
                    && TextUtils.equals(storeSubscriptionOffer.productId, this.productId) && storeSubscriptionOffer.periodicity == this.periodicity
                    && Utils.compareTwoStringLists(storeSubscriptionOffer.associatedRubricIds, this.associatedRubricIds);
        }

        @Override
        public boolean isNil() {
            // An offer without a product id counts as nil.
            return Utils.isEmptyString(productId);
        }

    }

}
