/*
 * Acts as a retained, headless fragment that owns the app's background work: on creation it wires
 * a billing manager to four callback objects, loads secure purchase data, then starts billing
 * setup and an init sequence that fills the issue list from the encrypted local cache before
 * launching the web service chain. The first time overview data arrives, one-off startup work
 * runs: a cached purchase check, an interstitial load and push token registration. Billing results
 * flow from the inventory, price, purchase and restore callbacks into the secure data handler,
 * which is saved and announced over EventBus with unlock, price and billing events. EventBus
 * subscribers react to corporate login, push, purchase and download events, and background tasks
 * report completion by posting a WorkerEvent carrying their name.
 */
package com.melvarex.helpers;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.billing.RestorePurchaseCallback;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Kept as a retained fragment, so its fields and billing manager survive activity recreation;
 * onCreate stores itself in the static field so getWorkerFragment hands out the attached instance.
 */
public class WorkerFragment extends Fragment {

    /**
     * Holds the instance last created by getWorkerFragment or last passed through onCreate;
     * onCreate overwrites it, so after attachment it points to the fragment whose fields are
     * initialised.
     */
    private static WorkerFragment workerFragment;
    private GenericMagDataHolder genericMagDataHolder;
    private BillingManager billingManager;
    private LocalStorageManager localStorageManager;
    private DataWebServicesHelper dataWebServicesHelper;
    private FCAdManager fcAdManager;
    private SecureDataHandler secureDataHandler;
    /**
     * Set true at the start of the transferAppFiles background task and back to false once the
     * move and refresh are done.
     */
    private boolean isTransferringAppFiles;
    /**
     * True from restorePurchasesHistory until the restore callback reports success or failure;
     * both callback paths reset it before posting their BillingEvent.
     */
    private boolean isBillingRestoring;

    /**
     * Receives results of the web service chain: overview loading drives the one-time startup
     * work, and update checks trigger a background refresh of downloaded issues.
     */
    private final DataWebServicesHelper.DataWebServicesHelperCallback dataWebServicesHelperCallback = new DataWebServicesHelper.DataWebServicesHelperCallback() {
        @Override
        public void onOverviewDataLoaded() {
            // Posted on every overview load, before the startup guard, so listeners are notified
            // even after the one-time work has already run.
            EventBus.getDefault().post(new OverviewLoadedEvent());

            if (genericMagDataHolder.isAppStartupCompleted()) {
                return;
            }

            //exec only once
            executeOneTimeAfterStartup();
            // Marked after the work, so any later overview load in the same holder state returns
            // at the guard above.
            genericMagDataHolder.setAppStartupCompleted();
        }

        private void executeOneTimeAfterStartup() {
            // Paid apps with a ready billing client re-check owned managed items; the result
            // arrives in billingInventoryCallback, which then chains the subscription query.
            if (!AppParameters.IS_APPLICATION_FREE && billingManager.isBillingReady()) {
                billingManager.queryManagedPurchasesFromCache();
            }

            //load ad for app interstitial part
            queryForInterstitial();

            // Passing false lets the fetched token be sent to the server when push is enabled.
            updateFirebaseTokenState(false);

            //free and corporate applications end the first run here
            if ((AppParameters.IS_APPLICATION_FREE || AppParameters.IS_APPLICATION_A_CORPORATE) && genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                // Free and corporate apps reach no purchase restore, so the version is saved here;
                // other apps save it in onRestorePurchasesFinished instead.
                genericMagDataHolder.saveCurrentVersionNumberToPref();
            }
        }

        @Override
        public void applyUpdatesToIssuesOnStorage() {
            // One manager is created per callback and shared by every iteration of the loop in the
            // background task.
            CheckContentUpdateManager contentUpdateManager = new CheckContentUpdateManager(genericMagDataHolder);
            // Runs off the calling thread; launchBackgroundTask posts a WorkerEvent named
            // refresh_library_task after the loop whether or not anything changed.
            launchBackgroundTask("refresh_library_task", () -> {
                boolean isUpdateDataChanged = false;

                for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
                    if (contentUpdateManager.refreshLocalIssueData(issue)) {
                        isUpdateDataChanged = true;
                    }
                }

                // The stored issues map is rebuilt at most once per pass: two of five issues
                // refreshed gives one rebuild, none gives no rebuild.
                if (isUpdateDataChanged) {
                    localStorageManager.refreshStoredIssuesMap();
                }
            });
        }
    };


    /*
     **************** Inventory query & Purchase data fetch
     */

    final private BillingInventoryCallback billingInventoryCallback = new BillingInventoryCallback() {
        // Carried from the managed-items query to the subscription query and cleared after a
        // restore is triggered; the managed handler starts the subscription query itself, so the
        // flag is set before it is read.
        boolean restorePurchasesNeeded = false;

        @Override
        public void onQueryInventoryForManagedItemsFinished(List<String> purchasedManagedProductIds) {
            // On the first run of a new version of a non-corporate app, a restore is requested
            // without comparing lists.
            if (!AppParameters.IS_APPLICATION_A_CORPORATE && genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                restorePurchasesNeeded = true;
            }

            // Otherwise a restore is requested when the stored managed items differ from the
            // store's list, as judged by Utils.compareTwoStringLists.
            if (!restorePurchasesNeeded && !Utils.compareTwoStringLists(secureDataHandler.getAllManagedItems(), purchasedManagedProductIds)) {
                restorePurchasesNeeded = true;
            }

            // Chains the subscription query so onQueryInventoryForSubscriptionsFinished sees the
            // flag set here.
            billingManager.querySubPurchasesFromCache();
        }

        @Override
        public void onQueryInventoryForSubscriptionsFinished(List<String> purchasedSubsProductIds) {
            //verify subscriptions state
            for (String productId : purchasedSubsProductIds) {
                // Once a restore is already needed, the loop stops checking; the empty-list
                // cleanup and the restore step below still run.
                if (restorePurchasesNeeded) {
                    break;
                }

                //check if secureDataHandler has this subscription
                if (!isSubscriptionRestored(productId)) {
                    restorePurchasesNeeded = true;
                    break;
                }

                //check if subscription hasn't been renewed while the app was off
                PurchasedSubscriptionOffer storedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(productId);

                // A stored offer whose validity has passed but which is still marked auto-renewing
                // is treated as renewed while the app was off, so a restore fetches its new
                // period; a nil offer is skipped by this test.
                boolean isAnExpiredButStillAutoRenewing = !storedSubscriptionOffer.isNil() && !storedSubscriptionOffer.isSubscriptionStillValid() && storedSubscriptionOffer.isAutoRenewing();
                if (isAnExpiredButStillAutoRenewing) {
                    restorePurchasesNeeded = true;
                    break;
                }
            }

            //no subscription purchased anymore
            if (purchasedSubsProductIds.isEmpty()) {
                // An empty store list clears the stored subscription history, even when a restore
                // is also triggered just below.
                secureDataHandler.clearPurchasedSubscriptionsHistory();
            }

            if (restorePurchasesNeeded) {
                restorePurchasesHistory();
                // Reset after requesting the restore so the next inventory pass starts from false.
                restorePurchasesNeeded = false;
            }
        }

        //check if subscription purchased are available in the secure data handler
        private boolean isSubscriptionRestored(String purchasedSubProductId) {
            // Linear match on product id; the first stored subscription with an equal id counts as
            // restored.
            for (PurchasedSubscriptionOffer purchasedSub : secureDataHandler.getAllPurchasedSubscriptions()) {
                if (TextUtils.equals(purchasedSub.getProductId(), purchasedSubProductId)) {
                    return true;
                }
            }

            return false;
        }
    };

    final private QueryDetailsCallback queryDetailsCallback = new QueryDetailsCallback() {
        @Override
        public void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableForPurchaseItemList) {
            // Stays false for an empty list, so subscribers still receive a QueryPriceResultEvent,
            // reporting no change.
            boolean hasPriceInfoChanged = false;
            if (!availableForPurchaseItemList.isEmpty()) {
                Map<String, String> pricesMap = new HashMap<>();
                Map<String, Integer> trialPeriodsMap = new HashMap<>();
                for (AvailableForPurchaseItem availableForPurchaseItem : availableForPurchaseItemList) {
                    pricesMap.put(availableForPurchaseItem.getProductId(), availableForPurchaseItem.getPrice());
                    if (availableForPurchaseItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
                        // Only subscriptions contribute trial periods; in-app items add a price
                        // alone.
                        trialPeriodsMap.put(availableForPurchaseItem.getProductId(), availableForPurchaseItem.getTrialPeriodInDays());
                    }
                }

                hasPriceInfoChanged = secureDataHandler.addPricesToMap(pricesMap);
                // Both add calls always run, so trial periods are stored even when prices already
                // changed; the flag ends true if either map changed.
                if (secureDataHandler.addTrialPeriodsToMap(trialPeriodsMap)) {
                    hasPriceInfoChanged = true;
                }
            }

            EventBus.getDefault().post(new QueryPriceResultEvent(hasPriceInfoChanged));
        }
    };

    final private BillingPurchaseCallback billingPurchaseCallback = new BillingPurchaseCallback() {
        @Override
        public void onItemPurchaseSuccess(String contentId, String productId) {
            // Managed purchase: the product id is recorded, content unlocked, data persisted, then
            // the analytics tag sent.
            secureDataHandler.addManagedItem(productId);

            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            sendIssuePurchasedTag(contentId);
        }

        @Override
        public void onVerificationStarted() {
            // The handler is bound to the calling thread's looper, and the VERIFICATION_STARTED
            // event goes out 300 ms later on that thread.
            HandlerCompat.createAsync(Looper.myLooper()).postDelayed(() -> EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED)), 300);
        }

        @Override
        public void onConsumptionFinished(String contentId) {
            // Consumable purchase: the content id, not the product id, is recorded as owned.
            secureDataHandler.addOwnedItemId(contentId);

            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            sendIssuePurchasedTag(contentId);
        }

        private void sendIssuePurchasedTag(String contentId) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            // A content id with no loaded issue sends no tag.
            if (issue.isNil()) {
                return;
            }

            // The tag carries the purchased issue's product id, content id, publisher code and
            // name.
            AnalyticTag analyticTag = AnalyticTag.newInstance("\u00e9dition_achet\u00e9e");
            analyticTag.addParameter("productId", issue.productId);
            analyticTag.addParameter("contentId", issue.contentId);
            analyticTag.addParameter("code", issue.idForPublisher);
            analyticTag.addParameter("nom", issue.issueName);

            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer) {
            // The store offer is recorded before the unlock event and the save, matching the order
            // used for other purchases.
            secureDataHandler.addStorePurchasedSubscription(purchasedSubscriptionOffer);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            AnalyticTag analyticTag = AnalyticTag.newInstance("abonnement_souscrit");
            analyticTag.addParameter("productId", purchasedSubscriptionOffer.getProductId());

            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onPurchaseFailure(int errorCode) {
            // The store error code travels on the event for subscribers to interpret; the 400 ms
            // delay runs on the calling thread's looper.
            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.PURCHASE_FAILED);
            billingEvent.setErrorCode(errorCode);

            //post the failure event with a short delay
            HandlerCompat.createAsync(Looper.myLooper()).postDelayed(() -> EventBus.getDefault().post(billingEvent), 400);
        }
    };

    final private RestorePurchaseCallback restorePurchaseCallback = new RestorePurchaseCallback() {
        @Override
        public void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOfferList, List<String> purchasedProductIdList) {
            // Both lists are merged into stored data; each add call reports whether anything
            // changed, and both run before the flags are combined.
            boolean managedItemsHaveChanged = secureDataHandler.addManagedItemsList(purchasedProductIdList);
            boolean subscriptionsHaveChanged = secureDataHandler.addStorePurchasedSubscriptionList(purchasedSubscriptionOfferList);

            boolean mustReloadLibraryData = managedItemsHaveChanged || subscriptionsHaveChanged;

            //analytics code
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonn\u00e9_store", purchasedSubscriptionOfferList.isEmpty() ? "non_abonn\u00e9" : "abonn\u00e9");

            // Unlock and save happen only on change: a restore returning exactly the items already
            // stored posts no UnlockContentEvent.
            if (mustReloadLibraryData) {
                EventBus.getDefault().post(new UnlockContentEvent());
                secureDataHandler.saveData();
            }

            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS);
            // Counts go to subscribers, e.g. two restored products and one subscription give
            // setRestoreData(2, 1).
            billingEvent.setRestoreData(purchasedProductIdList.size(), purchasedSubscriptionOfferList.size());
            // Cleared before posting so handlers calling isBillingRestoring see false.
            isBillingRestoring = false;
            EventBus.getDefault().post(billingEvent);

            //the first run for this app version ends once purchases are restored
            if (genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                // For paid non-corporate apps the first run for this version closes here, so the
                // next managed inventory pass no longer forces a restore.
                genericMagDataHolder.saveCurrentVersionNumberToPref();
            }
        }

        @Override
        public void onRestorePurchasesFailed(int errorCode) {
            // Failure also clears the restoring flag before posting, so the first-run version is
            // not saved and a later inventory pass asks again.
            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_FAILED);
            billingEvent.setErrorCode(errorCode);
            isBillingRestoring = false;
            EventBus.getDefault().post(billingEvent);
        }
    };

    /**
     * Returns the stored instance or creates an unattached one; fields such as billingManager stay
     * null until onCreate runs, which the purchase methods check.
     */
    public static WorkerFragment getWorkerFragment() {
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
        }
        return workerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerFragment = this;
        EventBus.getDefault().register(this);
        // Retained so the fragment survives configuration changes with its billing connection and
        // callbacks.
        setRetainInstance(true);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        billingManager = new BillingManager(requireActivity());
        billingManager.setBillingInventoryCallback(billingInventoryCallback);
        billingManager.setQueryPricesCallback(queryDetailsCallback);
        billingManager.setBillingCallback(billingPurchaseCallback);
        billingManager.setRestorePurchaseCallback(restorePurchaseCallback);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Billing setup and init wait for loaded secure data, because the inventory and restore
        // callbacks compare against it and write to it.
        secureDataHandler.loadData(() -> {
            // As soon as secureDataHandler is loaded, we can safely start the billing flow
            billingManager.startBillingSetup();

            performInitOperations();
        });

        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

        dataWebServicesHelper = new DataWebServicesHelper(requireActivity());
        dataWebServicesHelper.setDataWebServicesHelperCallback(dataWebServicesHelperCallback);
    }


    public void resolveIssueFilePath() {
        CorporateData corporateData = secureDataHandler.getCorporateData();
        // Uses the base path unless session protection is on and an account is signed in; then a
        // subfolder named by the MD5 of the lowercased login is appended, so logins differing only
        // in case share one folder.
        if (!corporateData.isSessionProtectionEnabled() || corporateData.getSignedInCorporateAccount().isNil()) {
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath();
        } else {
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath() + File.separator + Utils.md5(corporateData.getSignedInCorporateAccount().getCorporateLogin().toLowerCase());
        }
    }

    /**
     * Runs on a background task, then posts to the main looper to start the web service chain with
     * no minimum delay.
     */
    private void performInitOperations() {
        Utils.executeTask(() -> {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            //skip this check if the corporate auto connect is enabled
            if (!corporateData.isAutoConnectEnabled()) {
                //cancel download tasks when the user logs out of all his accounts
                if (corporateData.signOutAllCorporateAccounts()) {
                    // Downloads are cancelled only when the sign-out call returns true.
                    DownloadManager.getDownloadManager().cancelAllDownloads();
                }
            }

            // Resolved after the sign-out step so the path reflects the account state it leaves,
            // and before the stored issues map is rebuilt.
            resolveIssueFilePath();
            localStorageManager.refreshStoredIssuesMap();

            // reset cached app data
            if (genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                // On the first run of a new version the helper's cached app data is reset before
                // any network call.
                dataWebServicesHelper.resetAppCachedData();
            }

            // Before starting the network calls, fill MagDataHolder with local data
            fillIssueListWithLocalData();

            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> launchDataWebServicesCalls(false));
        });
    }

    private void fillIssueListWithLocalData() {
        String encryptedFileContent = GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder, "content_list");
        // A null or empty read skips local filling, leaving the issue list to the network calls.
        if (!Utils.isEmptyString(encryptedFileContent)) {
            try {
                JSONArray issueListJSONArray = new JSONArray(encryptedFileContent);
                List<Issue> onStorageIssueList = localStorageManager.getOnStorageIssuesList();
                for (int i = 0; i < issueListJSONArray.length(); i++) {
                    Issue issue = new Issue();
                    issue.fillObjectFromJSON(issueListJSONArray.getJSONObject(i));
                    // Matching uses Issue equality; for an issue already on storage, its liberated
                    // flag overrides the value read from JSON.
                    if (onStorageIssueList.contains(issue)) {
                        issue.isLiberated = onStorageIssueList.get(onStorageIssueList.indexOf(issue)).isLiberated;
                    }

                    genericMagDataHolder.addIssue(issue);
                }
            } catch (JSONException e) {
                // A parse error stops the loop; issues added before the bad entry stay in the
                // holder and the exception is reported.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
    }

    public void launchDataWebServicesCalls(boolean minDelayApplied) {
        // minDelayApplied is passed through unchanged to the helper's chain call.
        dataWebServicesHelper.launchDataWebServicesChainCall(minDelayApplied);
    }

    public void fetchIssueJSONForContentIds(List<String> issueContentIdList) {
        dataWebServicesHelper.fetchIssueJSONForContentIds(issueContentIdList);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCorporateLoginEventReceived(CorporateLoginEvent corporateLoginEvent) {
        // The helper is told of the login change before the chain is relaunched.
        dataWebServicesHelper.notifyCorporateLoginStateChanged();

        launchDataWebServicesCalls(false);

        //refresh local cache after updating account state
        resolveIssueFilePath();
        // The path is resolved again for the new account state before the library map is rebuilt
        // in the background.
        launchBackgroundTask("refresh_library_task", () -> localStorageManager.refreshStoredIssuesMap());
    }

    /**
     * With push disabled the token is deleted whatever deleteToken says; otherwise it is fetched
     * and sent only when deleteToken is false and the fetch succeeded.
     */
    private void updateFirebaseTokenState(boolean deleteToken) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        if (AppParameters.PUSH_DISABLED) {
            firebaseMessaging.deleteToken();
        } else {
            firebaseMessaging.getToken().addOnCompleteListener(task -> {
                if (deleteToken || !task.isSuccessful()) {
                    return;
                }

                dataWebServicesHelper.sendRegistrationToServer(task.getResult());
            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent pushActivationEvent) {
        // Called with true, so a push activation change fetches the token without sending it.
        updateFirebaseTokenState(true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPushTokenRefreshed(PushTokenRefreshedEvent pushTokenRefreshedEvent) {
        // Runs on a background thread, so the helper's network send does not block the poster.
        dataWebServicesHelper.sendRegistrationToServer(pushTokenRefreshedEvent.getToken());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPurchaseIssueEventReceived(PurchaseIssueEvent purchaseIssueEvent) {
        // The purchase uses whatever issue the holder returns for the event's content id.
        Issue issue = genericMagDataHolder.getIssueByContentId(purchaseIssueEvent.getContentId());
        purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        // Only successful downloads of a loaded issue produce an analytics tag.
        if (issueDownloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            Issue issue = genericMagDataHolder.getIssueByContentId(issueDownloadEvent.getIssueContentId());

            if (issue.isNil()) {
                return;
            }

            //analytics code
            AnalyticTag analyticTag = AnalyticTag.newInstance("édition_téléchargée");
            analyticTag.addParameter("code", issue.idForPublisher);
            analyticTag.addParameter("contentId", issue.contentId);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }
    }

    public void resetAllCachedIssuesTimestamps() {
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            // Zeroing every loaded issue's timestamp makes the following update check compare each
            // issue against zero.
            issue.issueTimestamp = 0;
        }

        dataWebServicesHelper.checkUpdateForCachedIssuesWithMinDelayApplied(false);
        // requireContext throws when the fragment is not attached, so this method must be called
        // while it is.
        Toast.makeText(requireContext(), getString(R.string.data_reset), Toast.LENGTH_LONG).show();
    }

    /*
     * ****************************************************************
     * **************** Interstitials management (FCAD) ***************
     * ****************************************************************
     */

    private void queryForInterstitial() {
        //skip interstitial ads queries if no flatInterstitialId is set
        String flatInterstitialId = AppParameters.FCAD_INTERSTITIAL_ID;
        // A null or empty interstitial id skips the ad query and leaves fcAdManager null.
        if (TextUtils.isEmpty(flatInterstitialId)) {
            return;
        }

        //get instance of ad manager
        fcAdManager = FCAdManager.getInstance(requireContext());

        Map<String, String> requestProperties = new HashMap<>();
        // Requests carry the same standard properties as other web service calls.
        WebserviceProxy.addStandardPropertiesToMap(GenericMagDataHolder.getSharedInstance(), requestProperties);

        // Each loaded ad is forwarded as a DisplayInterstitialEvent; the fragment does not display
        // it itself.
        FCAdParams fcAdParams = new FCAdParams.Builder(flatInterstitialId, AppParameters.FCAD_SERVER_URL, AppParameters.CACHE_FILES_PATH)
                .withParameters(requestProperties)
                .listener(((adType, ad) -> EventBus.getDefault().post(new DisplayInterstitialEvent(adType, ad))))
                .build();

        //fetch a flat interstitial
        fcAdManager.loadInterstitial(fcAdParams);
    }

    /*
     * ****************************************************************
     * ***************************** Billing **************************
     * ****************************************************************
     */

    public void launchBackgroundTask(String taskName, Runnable task) {
        // The WorkerEvent is posted only after the task returns; if the task throws, no event is
        // posted.
        Utils.executeTask(() -> {
            task.run();
            EventBus.getDefault().post(new WorkerEvent(taskName));
        });
    }

    public void queryDetailsForSubscriptions(List<String> subsProductIds) {
        billingManager.querySubscriptionsDetails(subsProductIds);
    }


    public void queryPriceForIssues(String tagetProductId) {
        // An empty product id is ignored; otherwise a one-element list is queried and prices
        // arrive in queryDetailsCallback.
        if (Utils.isEmptyString(tagetProductId)) {
            return;
        }
        List<String> productIds = new ArrayList<>();
        productIds.add(tagetProductId);
        billingManager.queryInAppItemsDetails(productIds);
    }

    public void purchaseItem(String contentId, String productId, PurchaseItemType purchaseItemType) {
        // billingManager is null until onCreate runs, so calls made before then are dropped
        // silently.
        if (billingManager == null) {
            return;
        }
        billingManager.purchaseItem(contentId, productId, purchaseItemType);
    }

    public void purchaseSubscription(String productId) {
        if (billingManager == null) {
            return;
        }
        billingManager.purchaseSubscription(productId);
    }

    public void updateSubscription(String newSku, String oldSku) {
        if (billingManager == null) {
            return;
        }

        // The stored offer supplies the old product id and purchase token for the replacement.
        PurchasedSubscriptionOffer oldSubscription = secureDataHandler.getPurchasedSubscriptionOfferByProductId(oldSku);
        billingManager.updateSubscription(newSku, oldSubscription.getProductId(), oldSubscription.getPurchaseToken());
    }

    public boolean isBillingRestoring() {
        return isBillingRestoring;
    }

    public void restorePurchasesHistory() {
        // Set before the query so isBillingRestoring reports true while the history is fetched.
        isBillingRestoring = true;
        billingManager.queryPurchaseHistory();
    }

    public void transferAppFiles() {
        Utils.executeTask(() -> {
            isTransferringAppFiles = true;

            EventBus.getDefault().post(new WorkerEvent("transfer_started_task"));

            List<File> rootDirectories = genericMagDataHolder.getAllRootDirectories();
            // With two or more root directories the active one is removed from the list and the
            // first remaining one is moved into it; one directory moves per call.
            if (rootDirectories.size() >= 2) {
                File tmpActiveDirectory = genericMagDataHolder.getActiveRootDirectory();
                rootDirectories.remove(tmpActiveDirectory);

                File outdatedRootDirectory = rootDirectories.get(0);
                GenericFileUtils.moveDirectory(outdatedRootDirectory, tmpActiveDirectory);

                // The map is rebuilt only after a move, since only then can stored issue locations
                // change.
                localStorageManager.refreshStoredIssuesMap();
            }

            isTransferringAppFiles = false;

            // The completion event is posted even when nothing was moved.
            EventBus.getDefault().post(new WorkerEvent("transfer_completed_task"));
        });
    }

    public boolean isTransferringAppFiles() {
        return isTransferringAppFiles;
    }

    @Override
    public void onPause() {
        // Secure data is saved on every pause so purchase state written by the callbacks is
        // persisted.
        secureDataHandler.saveData();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // fcAdManager is set only when an interstitial id was configured, hence the null check.
        if (fcAdManager != null) {
            fcAdManager.cleanup();
        }

        // The billing manager is released and the subscriber unregistered before the fragment is
        // destroyed.
        billingManager.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
