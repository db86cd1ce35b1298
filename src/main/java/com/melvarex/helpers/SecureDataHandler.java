/*
 * Keeps the device's purchase state in one SecureData object and uses it to decide whether an
 * issue or an article may be read. That state holds managed product ids, purchased store
 * subscription offers, an editor subscription, corporate data, owned item ids, and cached prices
 * and trial periods. loadData fills the object from an encrypted internal file, and saveData
 * writes the whole object back as JSON. The add and clear methods only change memory, so nothing
 * persists until saveData runs. The bulk add methods return true only when stored data changed,
 * which tells the caller whether a save is worth doing.
 */
package com.melvarex.helpers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureDataHandler extends ContextWrapper {

    /**
     * Single shared instance, created on the first call to getSecureDataHandler and reused
     * afterwards.
     */
    private static SecureDataHandler secureDataHandler;

    public static SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }

        return secureDataHandler;
    }

    private final SecureData secureData;

    private final GenericMagDataHolder genericMagDataHolder;

    /**
     * The base context and genericMagDataHolder are the same shared holder. secureData starts
     * empty and stays empty until loadData's callback fills it.
     */
    private SecureDataHandler() {
        super(GenericMagDataHolder.getSharedInstance());

        this.secureData = new SecureData();
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    /**
     * Reads the encrypted file asynchronously, then merges its JSON into secureData. Lists are
     * appended to and maps are overwritten key by key, so the current state is merged rather than
     * replaced.
     */
    public void loadData(final Runnable onCompletionRunnable) {

        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, (dataContent) -> {
            try {
                if (!Utils.isEmptyString(dataContent)) {
                    secureData.fillObjectFromJSON(new JSONObject(dataContent));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after a successful parse, after an empty file and after a JSONException, so the
            // caller is notified in each of those cases.
            onCompletionRunnable.run();
        });
    }

    public boolean isIssueOwned(final Issue issue) {
        // Checks run in a fixed order: free app, free device, free issue or offered content, then
        // a supplement's parent, managed product ids, the editor subscription, the store
        // subscription period, a liberated issue that is already stored, and finally the owned id
        // list. The first check that passes wins.
        if (AppParameters.IS_APPLICATION_FREE
                || AppParameters.IS_FREE_DEVICE
                || issue.isFree
                || genericMagDataHolder.isContentIdOffered(issue.contentId)) {
            return true;

        } else if (issue.isSupplement) {
            // A supplement is owned when its parent issue is owned.
            return isIssueOwned(genericMagDataHolder.getIssueByContentId(issue.parentContentId));
        }

        // Check if product Id is managed
        final boolean isProductManaged =
                issue.purchaseItemType == PurchaseItemType.MANAGED && areProductIdsPurchased(issue.getAllProductIds());
        // Needs both the MANAGED item type and at least one of the issue's product ids in
        // managedItemList; areProductIdsPurchased returns false for an empty id list.
        if (isProductManaged) {
            return true;
        }

        // Check if content is delivered by the editor subscription.
        final IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);
        // Both editor checks are computed before the connection test: one checks the publication
        // date against the period of the issue's rubric, the other checks the content id directly.
        final boolean isInEditorSubscriptionPeriod = getActiveEditorSubscription().isDateWithinEditorSubscriptionPeriod(issueRubric.getRubricId(), issue.publicationDate);
        final boolean isLiberatedByEditor = getActiveEditorSubscription().isContentDeliveredByEditorSubscription(issue.contentId);

        // Neither editor check counts unless the editor subscription is connected.
        if (getActiveEditorSubscription().isConnectedToEditor()
                && (isInEditorSubscriptionPeriod || isLiberatedByEditor)) {

            // Sets the flag on the passed issue in place; the local storage branch below reads the
            // same flag on later calls.
            issue.isLiberated = true;
            return true;

            // Check if publication date is during an active store subscription.
        } else if (isPublicationDateDuringStoreSubscription(issueRubric.getRubricId(), issue.publicationDate)) {
            // Reached only when the editor branch fails and a purchased offer of a store
            // subscription that includes this rubric covers the publication date.
            issue.isLiberated = true;

            // The content id is recorded in ownedItemsIdsList only in memory here; it persists
            // only when saveData is later called.
            if (!AppParameters.IGNORE_REGISTERED_PURCHASES) {
                addOwnedItemId(issue.contentId);
            }

            return true;

            // Check if issue is already liberated in local storage
        } else if (issue.isLiberated && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
            // The isLiberated flag alone is not enough; the issue's content must also be found on
            // local storage.
            return true;

            // Check if content id is liberated.
        } else {
            // Last resort: ownership comes from ownedItemsIdsList, which is filled by
            // addOwnedItemId, by the store subscription branch above and by loadData.
            return isItemIdOwned(issue.contentId);
        }
    }

    /**
     * Looser than isIssueOwned: an editor connection alone grants access, and any purchased offer
     * counts whatever the rubric. publishedOn goes through new Date, so it is read as epoch
     * milliseconds and formatted as "yyyy-MM-dd" in the device's default time zone; 0 gives
     * "1970-01-01" in UTC.
     */
    public boolean isArticleOwned(final RssFeedItem rssFeedItem) {
        // Check if app is free.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }

        // Check if connected to editor.
        if (getActiveEditorSubscription().isConnectedToEditor()) {
            return true;
        }

        // Check if publication date is during an active user store subscription.
        final String publicationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(rssFeedItem.publishedOn));

        // Every stored offer is checked, not just offers of store subscriptions configured in
        // genericMagDataHolder.
        for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : secureData.purchasedSubscriptionOfferList) {
            if (purchasedSubscriptionOffer.isPublicationDateDuringSubscription(publicationDate)) {
                return true;
            }
        }

        // Check if rss item is liberated.
        return isItemIdOwned(rssFeedItem.getRssItemId());
    }

    /**
     * Returns the live object held in secureData, so changes to it are written by the next
     * saveData.
     */
    public EditorSubscription getActiveEditorSubscription() {
        return secureData.editorSubscription;
    }

    public CorporateData getCorporateData() {
        return secureData.corporateData;
    }

    /**
     * For each configured store subscription and each of its offers, looks up the purchased offer
     * by product id. Returns true on the first offer whose subscription includes the rubric, whose
     * purchased offer is real and whose period covers the date.
     */
    private boolean isPublicationDateDuringStoreSubscription(final String rubricId, final String publicationDate) {
        final List<StoreSubscription> storeSubscriptions = genericMagDataHolder.getStoreSubscriptions();

        for (StoreSubscription storeSubscription : storeSubscriptions) {
            for (StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer : storeSubscription.storeSubscriptionOfferList) {
                // When nothing matches, the lookup returns an empty placeholder offer rather than
                // null, which is why isNil is tested below.
                final PurchasedSubscriptionOffer purchasedSubscriptionOffer = getPurchasedSubscriptionOfferByProductId(storeSubscriptionOffer.productId);

                if (storeSubscription.isRubricIncluded(rubricId)
                        && !purchasedSubscriptionOffer.isNil()
                        && purchasedSubscriptionOffer.isPublicationDateDuringSubscription(publicationDate)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Merges without ever removing keys, under a lock on this handler. For example, with stored
     * {a:"1€"} and input {a:"1€", b:"2€"}, only b is added and the result is true; the same input
     * again returns false.
     */
    public boolean addPricesToMap(Map<String, String> pricesMap) {
        synchronized (this) {
            // Only save if previous data is different !
            boolean isDataChanged = false;

            for (Map.Entry<String, String> priceKeyValue : pricesMap.entrySet()) {
                if (secureData.pricesMap.containsKey(priceKeyValue.getKey())) {
                    if (!TextUtils.equals(secureData.pricesMap.get(priceKeyValue.getKey()), priceKeyValue.getValue())) {
                        secureData.pricesMap.put(priceKeyValue.getKey(), priceKeyValue.getValue());
                        isDataChanged = true;
                    }
                } else {
                    secureData.pricesMap.put(priceKeyValue.getKey(), priceKeyValue.getValue());
                    isDataChanged = true;
                }
            }

            return isDataChanged;
        }
    }

    /**
     * Returns an empty string for unknown product ids; a key that is mapped to null returns null.
     */
    public String getPriceForProductId(String productId) {
        if (secureData.pricesMap.containsKey(productId)) {
            return secureData.pricesMap.get(productId);
        }

        return "";
    }

    /**
     * Same merge rule as addPricesToMap, using Integer.equals on the stored value. For example,
     * stored {p:7} with input {p:14} replaces 7 by 14 and returns true.
     */
    public boolean addTrialPeriodsToMap(Map<String, Integer> trialPeriodsMap) {
        synchronized (this) {
            // Only save if previous data is different !
            boolean isDataChanged = false;

            for (Map.Entry<String, Integer> trialPeriodKeyValue : trialPeriodsMap.entrySet()) {
                if (secureData.trialPeriodsMap.containsKey(trialPeriodKeyValue.getKey())) {
                    if (!secureData.trialPeriodsMap.get(trialPeriodKeyValue.getKey()).equals(trialPeriodKeyValue.getValue())) {
                        secureData.trialPeriodsMap.put(trialPeriodKeyValue.getKey(), trialPeriodKeyValue.getValue());
                        isDataChanged = true;
                    }
                } else {
                    secureData.trialPeriodsMap.put(trialPeriodKeyValue.getKey(), trialPeriodKeyValue.getValue());
                    isDataChanged = true;
                }
            }

            return isDataChanged;
        }
    }

    /**
     * Returns 0 for product ids that have no stored trial period.
     */
    public int getTrialPeriodForProductId(String productId) {
        if (secureData.trialPeriodsMap.containsKey(productId)) {
            return secureData.trialPeriodsMap.get(productId);
        }

        return 0;
    }

    /**
     * Replaces the whole list only when Utils.compareTwoStringLists reports a difference;
     * otherwise the stored list is left untouched and the result is false.
     */
    public boolean addManagedItemsList(final List<String> managedItemsList) {
        // Only save if previous data is different !
        if (!Utils.compareTwoStringLists(secureData.managedItemList, managedItemsList)) {
            clearAllManagedItems();
            secureData.managedItemList.addAll(managedItemsList);

            return true;
        }

        return false;
    }

    /**
     * Appends only ids not already present, so the list holds no duplicates.
     */
    public void addManagedItem(final String managedItem) {
        if (secureData.managedItemList.contains(managedItem)) {
            return;
        }

        secureData.managedItemList.add(managedItem);
    }

    /**
     * Returns the live list rather than a copy, so caller changes alter the stored state.
     */
    public List<String> getAllManagedItems() {
        return secureData.managedItemList;
    }

    /**
     * True when the two lists share at least one id.
     */
    private boolean areProductIdsPurchased(final List<String> productIds) {
        return !Collections.disjoint(secureData.managedItemList, productIds);
    }

    public void clearAllManagedItems() {
        if (!secureData.managedItemList.isEmpty()) {
            secureData.managedItemList.clear();
        }
    }


    /**
     * On an upgrade, the offer stored under the former product id is removed first. If an offer
     * with the same product id is already stored, the new one is inserted just before it, so
     * getPurchasedSubscriptionOfferByProductId, which returns the first match, finds the new offer
     * while the old one stays in the list.
     */
    public void addStorePurchasedSubscription(final PurchasedSubscriptionOffer purchasedSubscriptionOffer) {
        // If there is an upgrade, the corresponding former subscription should be removed from the list.
        if (!Utils.isEmptyString(purchasedSubscriptionOffer.getFormerProductId())) {
            final PurchasedSubscriptionOffer formerPurchasedSubscriptionOffer = getPurchasedSubscriptionOfferByProductId(purchasedSubscriptionOffer.getFormerProductId());

            secureData.purchasedSubscriptionOfferList.remove(formerPurchasedSubscriptionOffer);
        }

        final PurchasedSubscriptionOffer existingPurchasedSubscriptionOffer = getPurchasedSubscriptionOfferByProductId(purchasedSubscriptionOffer.getProductId());

        if (existingPurchasedSubscriptionOffer.isNil()) {
            secureData.purchasedSubscriptionOfferList.add(purchasedSubscriptionOffer);

        } else {
            // Insert the new subscription before the existing one with the same product id.
            int indexOfPurchasedSubscriptions = secureData.purchasedSubscriptionOfferList.indexOf(existingPurchasedSubscriptionOffer);

            secureData.purchasedSubscriptionOfferList.add(indexOfPurchasedSubscriptions, purchasedSubscriptionOffer);
        }
    }

    /**
     * Sorts both the caller's list and the stored list in place. Equal lists are then compared
     * pair by pair with hasSameDataAs, and any change replaces the stored list completely. For
     * example, stored [A] and input [A'], where the two are equal but hold different data, returns
     * true and stores [A'].
     */
    public boolean addStorePurchasedSubscriptionList(final List<PurchasedSubscriptionOffer> purchasedSubscriptionOfferList) {

        Collections.sort(purchasedSubscriptionOfferList);
        Collections.sort(secureData.purchasedSubscriptionOfferList);

        boolean isSubscriptionsChanged = !secureData.purchasedSubscriptionOfferList.equals(purchasedSubscriptionOfferList);

        if (!isSubscriptionsChanged) {
            // List.equals held, so both lists have the same size and indexing by i is in range.
            for (int i = 0; i < purchasedSubscriptionOfferList.size(); i++) {
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = purchasedSubscriptionOfferList.get(i);
                PurchasedSubscriptionOffer subscriptionOffer = secureData.purchasedSubscriptionOfferList.get(i);

                // Verify if existing subscription has different data.
                if (!purchasedSubscriptionOffer.hasSameDataAs(subscriptionOffer)) {
                    isSubscriptionsChanged = true;
                }
            }
        }


        if (isSubscriptionsChanged) {
            clearPurchasedSubscriptionsHistory();

            secureData.purchasedSubscriptionOfferList.addAll(purchasedSubscriptionOfferList);
        }

        return isSubscriptionsChanged;
    }

    /**
     * True when any stored offer reports that it is still valid, even one outside the configured
     * store subscriptions.
     */
    public boolean hasActiveStoreSubscription() {
        for (PurchasedSubscriptionOffer subscriptionOffer : secureData.purchasedSubscriptionOfferList) {
            if (subscriptionOffer.isSubscriptionStillValid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first offer whose product id matches, using a null-tolerant comparison. When
     * nothing matches it returns a new empty offer, which callers detect with isNil.
     */
    public PurchasedSubscriptionOffer getPurchasedSubscriptionOfferByProductId(final String productId) {
        for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : secureData.purchasedSubscriptionOfferList) {
            if (TextUtils.equals(purchasedSubscriptionOffer.getProductId(), productId)) {
                return purchasedSubscriptionOffer;
            }
        }

        // This value is not null !
        return new PurchasedSubscriptionOffer();
    }

    /**
     * The copy keeps callers from adding or removing stored offers, though the offer objects
     * themselves are shared.
     */
    public List<PurchasedSubscriptionOffer> getAllPurchasedSubscriptions() {
        // Return duplicate of list.
        return new ArrayList<>(secureData.purchasedSubscriptionOfferList);
    }

    public void clearPurchasedSubscriptionsHistory() {
        if (!secureData.purchasedSubscriptionOfferList.isEmpty()) {
            secureData.purchasedSubscriptionOfferList.clear();
        }
    }

    private boolean isItemIdOwned(final String itemId) {
        return secureData.ownedItemsIdsList.contains(itemId);
    }

    /**
     * Skips ids that Utils.isEmptyString rejects and ids already present.
     */
    public void addOwnedItemId(final String itemId) {
        if (!Utils.isEmptyString(itemId) && !isItemIdOwned(itemId)) {
            secureData.ownedItemsIdsList.add(itemId);
        }
    }

    /**
     * Serializes the full state and writes it asynchronously to the same file that loadData reads,
     * with no completion callback.
     */
    public void saveData() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, secureData.parseToJSON().toString(), null);
    }

    /**
     * The persisted state. Its collections are final and are changed in place, so references
     * handed out by the handler stay valid.
     */
    private static class SecureData implements JSONParcelable {

        private final List<String> managedItemList = new ArrayList<>();

        private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOfferList = new ArrayList<>();

        private final EditorSubscription editorSubscription = new EditorSubscription();

        private final CorporateData corporateData = new CorporateData();

        private final List<String> ownedItemsIdsList = new ArrayList<>();

        private final Map<String, String> pricesMap = new HashMap<>();

        private final Map<String, Integer> trialPeriodsMap = new HashMap<>();

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            try {
                if (jsonObject.has("editorSubscription")) {
                    editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));
                }

                if (jsonObject.has("corporateData")) {
                    corporateData.fillObjectFromJSON(jsonObject.getJSONObject("corporateData"));
                }

                if (jsonObject.has("purchasedSubscriptionList") && !jsonObject.isNull("purchasedSubscriptionList")) {
                    JSONArray purchasedSubscriptionArray = jsonObject.getJSONArray("purchasedSubscriptionList");

                    for (int j = 0; j < purchasedSubscriptionArray.length(); j++) {
                        PurchasedSubscriptionOffer purchasedSubscriptionOffer = new PurchasedSubscriptionOffer();
                        purchasedSubscriptionOffer.fillObjectFromJSON(purchasedSubscriptionArray.getJSONObject(j));
                        // Offers are appended without a duplicate check, unlike the id lists
                        // below.
                        purchasedSubscriptionOfferList.add(purchasedSubscriptionOffer);
                    }
                }

                // Iterate over managed item list (ie : managed Items).
                if (jsonObject.has("managedItemList") && !jsonObject.isNull("managedItemList")) {
                    JSONArray managedItemsArray = jsonObject.getJSONArray("managedItemList");

                    for (int j = 0; j < managedItemsArray.length(); j++) {
                        String managedItem = managedItemsArray.getString(j);

                        if (!managedItemList.contains(managedItem)) {
                            managedItemList.add(managedItem);
                        }
                    }
                }

                // Iterate over old format consumable item list (ie : consumable Issue).
                if (jsonObject.has("consumableIssuesList") && !jsonObject.isNull("consumableIssuesList")) {
                    // The legacy "consumableIssuesList" key is merged into ownedItemsIdsList, and
                    // parseToJSON never writes that key, so after one save only
                    // "ownedItemsIdsList" remains.
                    JSONArray consumableItemsArray = jsonObject.getJSONArray("consumableIssuesList");

                    for (int j = 0; j < consumableItemsArray.length(); j++) {
                        String purchasedItem = consumableItemsArray.getString(j);

                        if (!ownedItemsIdsList.contains(purchasedItem)) {
                            ownedItemsIdsList.add(purchasedItem);
                        }
                    }
                }

                // Iterate over purchased item list (ie : liberated item).
                if (jsonObject.has("ownedItemsIdsList") && !jsonObject.isNull("ownedItemsIdsList")) {
                    JSONArray ownedItemsArray = jsonObject.getJSONArray("ownedItemsIdsList");

                    for (int j = 0; j < ownedItemsArray.length(); j++) {
                        String purchasedItem = ownedItemsArray.getString(j);

                        if (!ownedItemsIdsList.contains(purchasedItem)) {
                            ownedItemsIdsList.add(purchasedItem);
                        }
                    }
                }

                if (jsonObject.has("pricesList") && !jsonObject.isNull("pricesList")) {
                    JSONArray pricesArray = jsonObject.getJSONArray("pricesList");

                    for (int j = 0; j < pricesArray.length(); j++) {
                        final JSONObject priceObject = pricesArray.getJSONObject(j);

                        // When a product id appears more than once, the later entry overwrites the
                        // earlier one.
                        pricesMap.put(priceObject.getString("productId"), priceObject.getString("price"));
                    }
                }

                if (jsonObject.has("trialPeriodsList") && !jsonObject.isNull("trialPeriodsList")) {
                    JSONArray trialPeriodsArray = jsonObject.getJSONArray("trialPeriodsList");

                    for (int j = 0; j < trialPeriodsArray.length(); j++) {
                        final JSONObject trialObject = trialPeriodsArray.getJSONObject(j);

                        trialPeriodsMap.put(trialObject.getString("productId"), trialObject.getInt("period"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject parseToJSON() {
            final JSONObject jsonObject = new JSONObject();

            try {
                // The editor subscription is written only while it is connected, so a disconnected
                // one reloads as a fresh default object.
                if (editorSubscription.isConnectedToEditor()) {
                    jsonObject.put("editorSubscription", editorSubscription.parseToJSON());
                }

                jsonObject.put("corporateData", corporateData.parseToJSON());

                if (!purchasedSubscriptionOfferList.isEmpty()) {
                    JSONArray storeSubscriptionsArray = new JSONArray();

                    for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : purchasedSubscriptionOfferList) {
                        storeSubscriptionsArray.put(purchasedSubscriptionOffer.parseToJSON());
                    }

                    jsonObject.put("purchasedSubscriptionList", storeSubscriptionsArray);
                }

                if (!managedItemList.isEmpty()) {
                    jsonObject.put("managedItemList", new JSONArray(managedItemList));
                }

                if (!ownedItemsIdsList.isEmpty()) {
                    jsonObject.put("ownedItemsIdsList", new JSONArray(ownedItemsIdsList));
                }

                if (!pricesMap.isEmpty()) {
                    JSONArray pricesArray = new JSONArray();

                    for (Map.Entry<String, String> priceKeyValue : pricesMap.entrySet()) {
                        final JSONObject priceObject = new JSONObject();
                        priceObject.put("productId", priceKeyValue.getKey());
                        priceObject.put("price", priceKeyValue.getValue());

                        pricesArray.put(priceObject);
                    }

                    jsonObject.put("pricesList", pricesArray);
                }

                if (!trialPeriodsMap.isEmpty()) {
                    JSONArray trialPeriodsArray = new JSONArray();

                    for (Map.Entry<String, Integer> trialPeriodKeyValue : trialPeriodsMap.entrySet()) {
                        final JSONObject trialObject = new JSONObject();
                        trialObject.put("productId", trialPeriodKeyValue.getKey());
                        trialObject.put("period", trialPeriodKeyValue.getValue());

                        trialPeriodsArray.put(trialObject);
                    }

                    jsonObject.put("trialPeriodsList", trialPeriodsArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();

                return null;
            }

            return jsonObject;
        }
    }

    /**
     * The same file name is used by both loadData and saveData.
     */
    private static final String SECURE_FILE_NAME = "app_data";

}
