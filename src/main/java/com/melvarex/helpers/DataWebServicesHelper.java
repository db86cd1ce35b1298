/*
 * Drives the chain of web service calls that loads application data and Issues, and routes each
 * JSON response by its task code. launchDataWebServicesChainCall requests application data. When
 * that response arrives, onJSONObjectReturned parses it, starts the editor subscription and
 * corporate logins, and requests rubric content ids. It then either fetches the Issues missing
 * from the overview or asks the server which cached Issues changed. Parsed Issues go into the
 * shared GenericMagDataHolder, are saved encrypted to the "content_list" file, and the registered
 * callback is told to refresh the overview and the on-storage Issues. isFetchDataRefreshed is set
 * by the application data response and read when the overview response arrives.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.JSONParsers.FetchContentIdsJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper class handles the content of the web service JSON responses.
 * <p>
 * This class is part of the package <b>com.melvarex.helpers</b>.
 */
class DataWebServicesHelper extends ContextWrapper implements WebserviceProxy.WebserviceProxyCallback {
    // Webservice TASK constants, used as tokens to identify web service calls
    private static final int APPLICATION_DATA_TASK_CODE = 129;
    /**
     * Each code selects one branch in onJSONObjectReturned. FETCH_CONTENT and CHECK_CONTENT_UPDATE
     * share a branch, while the overview code also notifies onOverviewDataLoaded.
     */
    private static final int OVERVIEW_CONTENT_LIST_TASK_CODE = 139;
    private static final int CONTENT_IDS_LIST_TASK_CODE = 920;
    private static final int CHECK_CONTENT_UPDATE_TASK_CODE = 251;
    private static final int FETCH_CONTENT_TASK_CODE = 231;

    /**
     * Shared holder used as the context for every web service call and as the store of overview
     * entries and loaded Issues.
     */
    private final GenericMagDataHolder genericMagDataHolder;
    private final SharedPreferences systemPrefs;
    private final SecureDataHandler secureDataHandler;
    private final LocalStorageManager localStorageManager;
    /**
     * Every use checks get() for null first, so responses that arrive before a callback is set, or
     * after it is collected, skip the notifications.
     */
    private WeakReference<DataWebServicesHelperCallback> dataWebServicesHelperCallbackWeakReference;
    // Constants used to identify local files objects
    protected static final String LOADED_ISSUES_LIST_FILE_NAME = "content_list";
    /**
     * Keeps references to the splash image fetchers started by the latest application data
     * response; the list is cleared on each new response.
     */
    private final List<ImageFetcher> imageFetcherList;
    // Class specific managers
    private EditorSubscriptionManager editorSubscriptionManager;
    /**
     * Managers are held in fields so their login calls can complete after the requesting method
     * returns; each application data response may replace them.
     */
    private CorporateLoginManager corporateLoginManager;

    /**
     * True between a refreshed application data response and the overview response, so the
     * overview branch notifies even if parsing fails. It is reset to false as soon as
     * onOverviewDataLoaded has been sent.
     */
    private boolean isFetchDataRefreshed;
    /**
     * Set from outside and cleared at the end of each application data response; while true,
     * requestCorporateData does nothing and the non-refreshed path notifies the overview without
     * delay.
     */
    private boolean corporateLoginStateChanged;


    /**
     * onNetworkError casts the base context to MainActivity, so the base must be a MainActivity
     * when that path runs.
     */
    protected DataWebServicesHelper(Context base) {
        super(base);
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // These preferences hold the splash image URLs and the last app status flags;
        // resetAppCachedData clears all of them.
        this.systemPrefs = genericMagDataHolder.getSharedPreferences("system_prefs", MODE_PRIVATE);
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(null);
        imageFetcherList = new ArrayList<>();
    }

    /**
     * Replaces any previous callback; only one callback is notified at a time.
     */
    protected void setDataWebServicesHelperCallback(DataWebServicesHelperCallback dataWebServicesHelperCallback) {
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(dataWebServicesHelperCallback);
    }

    /**
     * Notifies the corporate status changing.
     * <p>
     * This prevents requesting corporate data when the next application data response is handled.
     */
    protected void notifyCorporateLoginStateChanged() {
        this.corporateLoginStateChanged = true;
    }

    /**
     * Only the application data request is made here; every other call is started from its
     * response.
     */
    protected void launchDataWebServicesChainCall(boolean isCallDelayAllowed) {
        requestAppDataParameters(isCallDelayAllowed);
    }

    /**
     * The response returns to onJSONObjectReturned under APPLICATION_DATA_TASK_CODE, and a
     * corporate token is sent only when an account is signed in.
     */
    private void requestAppDataParameters(boolean isCallDelayAllowed) {
        Map<String, String> httpParams = new HashMap<>();
        addCorporateUserToken(httpParams);
        // Requesting application data parameters
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, GenericConst.FETCH_APPLICATION_DATA_URL)
                .withParameters(httpParams)
                .responseCallback(this)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(isCallDelayAllowed)
                .withTaskCode(APPLICATION_DATA_TASK_CODE)
                .build().callWebservice();
    }

    /**
     * Launches a webservice call to fetch the Issues associated to the list of content ids given in parameter.
     * For each content id, if no Issue instance exists in loaded list for the current content id, then the content id is added to the
     * contentIdsToFetch list. If the contentIdsToFetch list is not empty once this operation done, a call to request Issue parameters for this list is launched.
     *
     * @param contentIds the list of contentIds for which Issue objects are needed
     */
    protected void fetchIssueJSONForContentIds(List<String> contentIds) {
        // collecting the content ids which have no loaded Issue yet
        List<String> contentIdsToFetch = new ArrayList<>();
        // Skips ids whose Issue is already loaded and also repeated ids. For example,
        // ["a","a","b"] with "b" already loaded gives ["a"].
        for (String contentId : contentIds) {
            if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && !contentIdsToFetch.contains(contentId)) {
                contentIdsToFetch.add(contentId);
            }
        }
        // An empty list makes no network call.
        getFetchContentJSONForContentIds(contentIdsToFetch, FETCH_CONTENT_TASK_CODE);
    }

    /**
     * The task code lets the same request serve both the overview and on-demand fetches, with
     * different handling of the response.
     */
    private void getFetchContentJSONForContentIds(List<String> contentIdsToFetch, int taskCode) {
        if (contentIdsToFetch.isEmpty()) {
            return;
        }
        // Fetching the issues associated to the content ids
        Map<String, String> httpParams = new HashMap<>();
        // Ids are sent as one JSON array string, for example ["12","15"].
        httpParams.put("contentIds", new JSONArray(contentIdsToFetch).toString());
        addCorporateUserToken(httpParams);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_CONTENT_URL)
                .withParameters(httpParams)
                .responseCallback(this)
                .withTaskCode(taskCode)
                .build().callWebservice();
    }

    /**
     * When no corporate account is signed in, the parameter is left out entirely.
     */
    private void addCorporateUserToken(Map<String, String> httpParams) {
        CorporateData.CorporateAccount corporateAccount = secureDataHandler.getCorporateData().getSignedInCorporateAccount();
        if (corporateAccount.isAccountSignedIn()) {
            httpParams.put("kioskUserToken", corporateAccount.getCorporateToken());
        }
    }

    @Override
    public void onJSONObjectReturned(int taskCode, boolean isRefreshedData, JSONObject returnedJSONObject) {
        if (taskCode == APPLICATION_DATA_TASK_CODE) {
            // Parsing the application data parameters
            try {
                // A parse error is only reported; the rest of the chain still runs with whatever
                // data the holder already has.
                FetchDataJSONParser.parseJson(returnedJSONObject);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            initSASConfigurationIfAvailable();
            requestEditorSubscriptionData();
            requestCorporateData();
            // A delay between calls is allowed only when the application data was not refreshed.
            getContentIdsListJSONWithDelay(!isRefreshedData);
            isFetchDataRefreshed = isRefreshedData;
            if (isRefreshedData) {
                // Runs before the ids are collected, so that if the app status changed, the
                // emptied loaded list causes every overview Issue to be fetched again.
                resetLocalDataOnAppStatusChange();
                List<String> contentIdList = getContentIdsToFetchForOverview();
                // With nothing missing, the overview is notified at once and the update check runs
                // without the minimum delay.
                if (contentIdList.isEmpty()) {
                    if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                        dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                    }
                    isFetchDataRefreshed = false;
                    checkUpdateForCachedIssuesWithMinDelayApplied(false);
                } else {
                    getFetchContentJSONForContentIds(contentIdList, OVERVIEW_CONTENT_LIST_TASK_CODE);
                }
            } else {
                // For a non-refreshed response during startup, or after a corporate login change,
                // the overview is notified immediately and checked without delay. Otherwise only
                // the delayed update check runs.
                if (!genericMagDataHolder.isAppStartupCompleted() || (AppParameters.IS_APPLICATION_A_CORPORATE && corporateLoginStateChanged)) {
                    if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                        dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                    }
                    isFetchDataRefreshed = false;
                    checkUpdateForCachedIssuesWithMinDelayApplied(false);
                } else {
                    checkUpdateForCachedIssuesWithMinDelayApplied(true);
                }
            }
            // Cleared only after requestCorporateData and the branch above have read it.
            corporateLoginStateChanged = false;
            // Runs on every application data response so that changed splash URLs are picked up.
            downloadSplashScreenImagesIfNeeded();
        } else if (taskCode == CONTENT_IDS_LIST_TASK_CODE) {
            // Parsing the content ids lists
            try {
                // ContentIdListLoadedEvent is posted only when parsing succeeds.
                FetchContentIdsJSONParser.parseJson(returnedJSONObject);
                EventBus.getDefault().post(new ContentIdListLoadedEvent());
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        } else if (taskCode == OVERVIEW_CONTENT_LIST_TASK_CODE) {
            // Parsing the fetched Issues for the Overview
            boolean isJsonParsed = false;
            try {
                isJsonParsed = FetchContentJSONParser.parseIssuesList(returnedJSONObject);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            // After a refreshed application data response, the overview is notified even when
            // parsing failed, so it is not left waiting.
            if (isJsonParsed || isFetchDataRefreshed) {
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                }
                isFetchDataRefreshed = false;
                // Saves the whole loaded Issues list, not only the Issues just parsed.
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
            }
        } else if (taskCode == FETCH_CONTENT_TASK_CODE || taskCode == CHECK_CONTENT_UPDATE_TASK_CODE) {
            boolean isJsonParsed = false;
            try {
                isJsonParsed = FetchContentJSONParser.parseIssuesList(returnedJSONObject);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            // Unlike the overview branch, nothing is posted or stored when parsing fails.
            if (isJsonParsed) {
                EventBus.getDefault().post(new DataLoadedEvent());
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
            }
        }
    }

    @Override
    public void onServiceError(int taskCode, JSONObject errorJsonObject) {

    }

    @Override
    public void onNetworkError(int taskCode, int errorCode) {
        // Only a network error on the application data call is handled. The dialog is shown only
        // when there are no overview entries to display, and it is posted to the main looper
        // because it touches the UI.
        if (getBaseContext() != null && taskCode == APPLICATION_DATA_TASK_CODE && errorCode == WebserviceProxy.NETWORK_ERROR) {
            if (genericMagDataHolder.getOverviewEntries().isEmpty()) {
                HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> ((MainActivity) getBaseContext()).displayNetworkErrorDialog());
            }
        }
    }


    /**
     * Looks up the SASConfiguration class by reflection, so the code runs without it. When the
     * class is absent, the exception is printed and the chain goes on.
     */
    private void initSASConfigurationIfAvailable() {
        try {
            // Get the SASConfiguration's class
            Class sasConfiguration = Class.forName("com.smartadserver.android.library.util.SASConfiguration");
            // Get the getSharedInstance() method from the SASConfiguration class
            Method getSharedInstanceMethod = sasConfiguration.getMethod("getSharedInstance");
            // call the getSharedInstance() method
            Object sasConfigurationInstanceObject = getSharedInstanceMethod.invoke(null);
            // get the configure(Context context, int siteId) method from the SASConfiguration class
            Method configureMethod = sasConfiguration.getMethod("configure", Context.class, int.class);
            // call the configure method with the application context
            configureMethod.invoke(sasConfigurationInstanceObject, getApplicationContext(), AppParameters.SAS_SITE_ID);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            // reflection error
            e.printStackTrace();
        }
    }

    // EDITOR SUBSCRIPTION MANAGEMENT
    private void requestEditorSubscriptionData() {
        // A no-op when editor subscriptions are disabled.
        if (!AppParameters.EDITOR_SUBSCRIPTION_ENABLED) {
            return;
        }
        EditorSubscription activeEditorSubscription = this.secureDataHandler.getActiveEditorSubscription();
        if (activeEditorSubscription.isConnectedToEditor()) {
            this.editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
            editorSubscriptionManager.loginToEditorSubscription(activeEditorSubscription.getEditorSubscriptionLogin(), activeEditorSubscription.getEditorSubscriptionPassword());
        } else {
            // Records the disconnected state as an analytics user property when no editor
            // subscription is connected.
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_éditeur", "déconnecté");
        }
    }

    // CORPORATE MANAGEMENT
    private void requestCorporateData() {
        // Skipped after a corporate login state change, since that login has already just been
        // handled.
        if (!AppParameters.IS_APPLICATION_A_CORPORATE || corporateLoginStateChanged) {
            return;
        }

        CorporateData corporateData = this.secureDataHandler.getCorporateData();
        // DISABLED and ENABLED force the stored auto-connect flag; any other strategy keeps the
        // user's stored setting.
        if (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.DISABLED) {
            corporateData.setAutoConnectEnabled(false);
        } else if (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.ENABLED) {
            corporateData.setAutoConnectEnabled(true);
        }

        CorporateData.CorporateAccount corporateAccount = corporateData.getSignedInCorporateAccount();
        // Reconnects with the stored credentials only when auto-connect is on and an account is
        // signed in.
        if (corporateData.isAutoConnectEnabled() && corporateAccount.isAccountSignedIn()) {
            this.corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
            this.corporateLoginManager.connectToCorporate(corporateAccount.getCorporateLogin(), corporateAccount.getCorporatePassword());
        }
    }

    /**
     * Collects the ids from "A la une" entries, the displayed ids of rubric previews and the
     * on-storage Issues, keeping only ids that are not loaded and not yet listed.
     */
    private List<String> getContentIdsToFetchForOverview() {
        List<String> contentIdsToFetch = new ArrayList<>();
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            if (overviewEntry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                addContentIdIfNotLoaded(contentIdsToFetch, ((ALaUneEntry) overviewEntry).contentId);
            }
            if (overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                for (int i = 0; i < ((RubricPreviewEntry) overviewEntry).getDisplayedContentIds().size(); i++) {
                    addContentIdIfNotLoaded(contentIdsToFetch, ((RubricPreviewEntry) overviewEntry).getDisplayedContentIds().get(i));
                }
            }
        }
        for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
            addContentIdIfNotLoaded(contentIdsToFetch, issue.contentId);
        }
        return contentIdsToFetch;
    }

    /**
     * Same rule as fetchIssueJSONForContentIds: not loaded and not already in the list.
     */
    private void addContentIdIfNotLoaded(List<String> content_ids, String content_id) {
        if (genericMagDataHolder.getIssueByContentId(content_id).isNil() && !content_ids.contains(content_id)) {
            content_ids.add(content_id);
        }
    }

    /**
     * Starts a fresh list for the fetchers of this response.
     */
    private void downloadSplashScreenImagesIfNeeded() {
        if (!this.imageFetcherList.isEmpty()) {
            this.imageFetcherList.clear();
        }
        downloadSplashScreenImageAtURL("splash_bk_url", AppParameters.SPLASHSCREEN_BACKGROUND_URL);
        downloadSplashScreenImageAtURL("splash_logo_url", AppParameters.SPLASHSCREEN_LOGO_URL);
        if (AppParameters.IS_SIGNATURE_VISIBLE) {
            downloadSplashScreenImageAtURL("splash_signature_logo_url", AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL);
        } else {
            // When the signature is hidden, "gone" is stored in place of a URL.
            systemPrefs.edit().putString("splash_signature_logo_url", "gone").apply();
        }
    }

    /**
     * The URL must carry its timestamp as its first query parameter. For example,
     * ".../logo.png?t=42" gives the URL ".../logo.png" and the timestamp 42. An empty URL does
     * nothing.
     */
    private void downloadSplashScreenImageAtURL(String imagePrefName, String imageURLStringWithTimestamp) {
        if (Utils.isEmptyString(imageURLStringWithTimestamp)) {
            return;
        }
        Uri linkUri = Uri.parse(imageURLStringWithTimestamp);
        // Keeps everything before the last '?'.
        String urlWithoutTimestamp = imageURLStringWithTimestamp.substring(0, imageURLStringWithTimestamp.lastIndexOf('?'));
        // the timestamp is the value of the first query parameter
        String timestamp = linkUri.getQueryParameter(new ArrayList<>(linkUri.getQueryParameterNames()).get(0));
        ImageFetcher splashScreenImageFetcher = new ImageFetcher(genericMagDataHolder, urlWithoutTimestamp, Long.parseLong(timestamp), Bitmap.CompressFormat.PNG);
        // A fetcher is added to the list only when it starts a download.
        if (!splashScreenImageFetcher.isImageDownloaded()) {
            splashScreenImageFetcher.loadImage();
            this.imageFetcherList.add(splashScreenImageFetcher);
        }
        // The URL without its timestamp is stored even when the image was already downloaded.
        systemPrefs.edit().putString(imagePrefName, urlWithoutTimestamp).apply();
    }

    /**
     * Implemented by the owner of this helper; both methods are called after Issues are parsed, in
     * the order listed here.
     */
    protected interface DataWebServicesHelperCallback {
        void onOverviewDataLoaded();

        void applyUpdatesToIssuesOnStorage();
    }

    /**
     * Each Issue is converted with parseToJSON and the array is written encrypted and
     * asynchronously, replacing the previous file.
     */
    private void storeContentList() {
        JSONArray issueJSONArray = new JSONArray();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            issueJSONArray.put(issue.parseToJSON());
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, LOADED_ISSUES_LIST_FILE_NAME, issueJSONArray.toString(), null);
    }

    /**
     * Only rubric preview entries are used; with none, no request is made.
     */
    private void getContentIdsListJSONWithDelay(boolean isCallDelayAllowed) {
        // Fetching content ids of Issues corresponding to each rubric
        List<String> rubricIdList = new ArrayList<>();
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            if (overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                rubricIdList.add(((RubricPreviewEntry) overviewEntry).rubricId);
            }
        }
        if (rubricIdList.isEmpty()) {
            return;
        }
        Map<String, String> httpParams = new HashMap<>();
        httpParams.put("rubricIds", new JSONArray(rubricIdList).toString());
        addCorporateUserToken(httpParams);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_CONTENT_IDS_LIST_URL)
                .withParameters(httpParams)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(isCallDelayAllowed)
                .responseCallback(this)
                .withTaskCode(CONTENT_IDS_LIST_TASK_CODE)
                .build().callWebservice();
    }

    /**
     * If the app status have changed compared to last launch, previous data and local storage file should be clean
     */
    private void resetLocalDataOnAppStatusChange() {
        // Both flags default to false when never saved.
        boolean isLastAppMozzoReader = systemPrefs.getBoolean("mozzo_reader", false);
        boolean isLastAppFree = systemPrefs.getBoolean("is_free_app", false);
        // A change in either flag triggers a reset.
        if (isLastAppMozzoReader != AppParameters.IS_MOZZO_READER_DEVICE || isLastAppFree != AppParameters.IS_APPLICATION_FREE) {
            resetAppCachedData();
            // Written after resetAppCachedData clears all preferences, so the current status
            // survives for the next launch.
            systemPrefs.edit().putBoolean("mozzo_reader", AppParameters.IS_MOZZO_READER_DEVICE).putBoolean("is_free_app", AppParameters.IS_APPLICATION_FREE).apply();
        }
    }

    /**
     * Sets the on-storage Issue timestamps to 0, empties the saved list file and the loaded list,
     * and clears every system preference, including the splash URLs.
     */
    protected void resetAppCachedData() {
        // loop to set the timestamp of the issues to 0
        for (Issue issue : this.localStorageManager.getOnStorageIssuesList()) {
            issue.issueTimestamp = 0;
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, LOADED_ISSUES_LIST_FILE_NAME, "", null);
        genericMagDataHolder.clearLoadedIssuesList();
        systemPrefs.edit().clear().apply();
    }


    /**
     * Sends two parallel arrays, ids and timestamps, matched by index. For example, Issues a@10
     * and b@20 give contentIds ["a","b"] and contentTs [10,20]. The call is made even when the
     * list is empty.
     */
    protected void checkUpdateForCachedIssuesWithMinDelayApplied(boolean applyMinDelayBetweenCalls) {
        List<String> cachedIssuesId = new ArrayList<>();
        List<Long> cachedIssuesTimestamp = new ArrayList<>();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            cachedIssuesId.add(issue.contentId);
            cachedIssuesTimestamp.add(issue.issueTimestamp);
        }

        Map<String, String> httpParams = new HashMap<>();
        httpParams.put("contentIds", new JSONArray(cachedIssuesId).toString());
        httpParams.put("contentTs", new JSONArray(cachedIssuesTimestamp).toString());
        addCorporateUserToken(httpParams);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.CHECK_CONTENT_UPDATE_URL)
                .withParameters(httpParams)
                .withTaskCode(CHECK_CONTENT_UPDATE_TASK_CODE)
                .applyDelayBetweenCalls(applyMinDelayBetweenCalls)
                .responseCallback(this)
                .build().callWebservice();
    }

    /**
     * Has no callback or task code, so the response is ignored. An empty token sends nothing.
     */
    protected void sendRegistrationToServer(String token) {
        if (Utils.isEmptyString(token)) {
            return;
        }
        Map<String, String> httpParams = new HashMap<>();
        httpParams.put("regId", token);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.REGISTER_TO_PUSH_URL)
                .withParameters(httpParams)
                .build().callWebservice();

    }
}
