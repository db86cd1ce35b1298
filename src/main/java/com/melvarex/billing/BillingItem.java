/*
 * Holds the state of one billing operation: the product being bought, its type, the purchase
 * result, and the product and token being replaced. It round-trips through JSON and is built with
 * chained setters. reset() clears it back to the nil state that isNil() reports.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingItem implements JSONParcelable, NullObject {
  private String itemId, productId, formerProductId, formerPurchaseToken;
  private Purchase purchase;
  private PurchaseItemType purchaseItemType;

  /**
   * The constructor is private, so new items come from here and are then filled with the chained
   * setters.
   */
  public static BillingItem create() {
    return new BillingItem();
  }

  private BillingItem() {}

  @Override
  public void fillObjectFromJSON(JSONObject JSONObj) {
    itemId = JSONObj.optString("itemId");
    productId = JSONObj.optString("productId");
    formerProductId = JSONObj.optString("formerProductId");
    formerPurchaseToken = JSONObj.optString("formerPurchaseToken");
    // The productType key must hold a PurchaseItemType constant name, which is what parseToJSON
    // writes through toString(). Missing string keys read as "" through optString.
    purchaseItemType = PurchaseItemType.valueOf(JSONObj.optString("productType"));
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject json = new JSONObject();

    try {
      json.put("itemId", itemId);
      json.put("productId", productId);
      // The former product fields are written only when non-empty. On read they come back as "",
      // so empty and absent values look the same.
      if (!Utils.isEmptyString(formerProductId)) {
        json.put("formerProductId", formerProductId);
      }
      if (!Utils.isEmptyString(formerPurchaseToken)) {
        json.put("formerPurchaseToken", formerPurchaseToken);
      }
      json.put("productType", purchaseItemType.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  public String getItemId() {
    return itemId;
  }

  public BillingItem setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  public String getProductId() {
    return productId;
  }

  public BillingItem setProductId(String productId) {
    this.productId = productId;
    return this;
  }

  public String getFormerProductId() {
    return formerProductId;
  }

  public String getFormerPurchaseToken() {
    return formerPurchaseToken;
  }

  /**
   * Both values are set together because they describe the same earlier purchase.
   */
  public BillingItem setFormerProductData(String productId, String purchaseToken) {
    this.formerProductId = productId;
    this.formerPurchaseToken = purchaseToken;
    return this;
  }

  public PurchaseItemType getPurchaseItemType() {
    return purchaseItemType;
  }

  public BillingItem setPurchaseItemType(PurchaseItemType purchaseItemType) {
    this.purchaseItemType = purchaseItemType;
    return this;
  }

  public BillingItem setPurchase(Purchase purchase) {
    this.purchase = purchase;
    return this;
  }

  public Purchase getPurchase() {
    return purchase;
  }

  /**
   * Strings are set to "" rather than null, so isNil() returns true after a reset.
   */
  public BillingItem reset() {
    purchaseItemType = null;
    itemId = "";
    productId = "";
    formerProductId = "";
    formerPurchaseToken = "";
    purchase = null;

    return this;
  }

  @Override
  public boolean equals(Object billingItemObject) {
    if (billingItemObject == null || getClass() != billingItemObject.getClass()) return false;
    if (TextUtils.equals(((BillingItem) billingItemObject).productId, productId)) return true;
    return false;
  }

  @Override
  public boolean isNil() {
    return Utils.isEmptyString(productId);
  }
}
