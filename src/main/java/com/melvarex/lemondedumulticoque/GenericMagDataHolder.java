package com.melvarex.lemondedumulticoque;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;
import com.melvarex.fcframework.helpers.VolleyOkHttp3StackInterceptors;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Application class that is used to keep the application data in memory.
 */

public class GenericMagDataHolder extends MultiDexApplication {


    private static GenericMagDataHolder genericMagDataHolder;

    // The executor used for multithreading tasks
    private ThreadPoolExecutor executor;

    private boolean appStartupCompleted;

    /**
     * Root directory used for the application's files.
     */
    private File rootDirectory;
    private String issueFilePath;


    private RequestQueue requestQueue;

    private List<StoreSubscription> storeSubscriptionList; // Represents all of the app's subscriptions ( non-consumable style )
    private List<IssueRubric> issueRubricsList; // Represents all of the rubrics declared for an application
    private List<OverviewEntry> overviewEntries; // Represents the content of the overview
    private List<PlusSectionCategory> plusSectionCategoryList; //used for plus section rubrics.
    private List<RssFeed> rssFeedList;
    private List<ProtectedUrl> protectedUrlList;

    /**
     * Map used for keeping track of loaded issues.
     * Maps the contentId of the issue to the issue itself
     * Optimal access is provided by using the contentId as a key so we won't have to iterate through every item in the list
     */
    private Map<String, Issue> issuesMap;


    /**
     * This handler is used to handle any rejected tasks executed by the executor:
     * a new executor is created and the task is run on it
     */
    private final RejectedExecutionHandler rejectedExecutionHandler = (r, executor) -> {

        // A cached pool rejects tasks in practice only after it has been shut down, for example by
        // cleanupResources. This handler then swaps in a fresh pool and runs the task there, so
        // work submitted after cleanup still executes.
        initExecutor();
        this.executor.execute(r);

    };

    /**
     * Singleton
     *
     * @return GenericMagDataHolder instance
     */
    public static synchronized GenericMagDataHolder getSharedInstance() {

        if (genericMagDataHolder == null) {
            genericMagDataHolder = new GenericMagDataHolder();
        }

        return genericMagDataHolder;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used for making sure the executor is created
        initExecutor();

        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

        // onCreate replaces any instance created earlier by getSharedInstance with the
        // system-created application. It is assigned before initGenericMagModel so that anything
        // reached during that init through getSharedInstance gets this object.
        genericMagDataHolder = this;


        initGenericMagModel();

    }

    /**
     * Used for init the executor
     */
    private void initExecutor() {

        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        executor.setRejectedExecutionHandler(rejectedExecutionHandler);

    }

    /**
     * This method reads the information from the initialization file and assigns the properties
     */
    private void initGenericMagModel() {

        // information is read from a xml file named generic_properties.xml located in assets
        Properties properties = new Properties();

        InputStream inputStream = null;

        // If the asset cannot be read, the exception is reported and properties stays empty. AppID
        // then resolves to null instead of stopping startup.
        try {

            // Get a InputStream using AssetManager
            inputStream = getAssets().open("generic_properties.xml");
            properties.loadFromXML(inputStream);
            inputStream.close();

        } catch (IOException e) {

            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);

        }


        AppParameters.APP_ID = properties.getProperty("AppID");

        // The paths must be set before any code reads AppParameters paths or getIssueFilePath.
        // They depend on the external-storage preference at the moment of the call, so call this
        // again after that preference changes.
        setupFilePaths();

        storeSubscriptionList = new ArrayList<>();
        issueRubricsList = new ArrayList<>();
        overviewEntries = new ArrayList<>();
        plusSectionCategoryList = new ArrayList<>();
        rssFeedList = new ArrayList<>();
        protectedUrlList = new ArrayList<>();

        issuesMap = new HashMap<>();

    }

    /**
     * Used for init the paths
     */
    public void setupFilePaths() {

        rootDirectory = resolveFileRootDirectory();

        String mRoot = rootDirectory.getAbsolutePath();

        // All paths are plain string joins, so a root of "/r" gives "/r/issues", "/r/rss" and
        // "/r/contents".
        issueFilePath = mRoot + "/issues";
        AppParameters.RSS_FILES_PATH = mRoot + "/rss";
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = mRoot + "/contents";

        // Precondition: external storage must be available. getExternalCacheDir returns null when
        // it is not, and this line dereferences the result.
        AppParameters.CACHE_FILES_PATH = getExternalCacheDir().getAbsolutePath();
        AppParameters.IMG_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/img";
        AppParameters.OFFLINE_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/offline";


    }

    /**
     * Used for getting the root directory used for issue storage
     * If more than one storage units exist, we return the emulated one if user selected internal storage,
     * otherwise a non emulated one
     *
     * @return path
     */
    private File resolveFileRootDirectory() {

        // Defaults to false, which means the emulated (internal) volume is preferred.
        final boolean isUsingExternalStorage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.external_storage_key_name), false);

        List<File> rootDirectories = getAllRootDirectories();
        File targetRoot;

        if (rootDirectories.size() == 1) {

            // We have only one storage unit
            targetRoot = rootDirectories.get(0);

        } else if (rootDirectories.size() > 1) {

            // We have multiple storage units
            targetRoot = getFilesDir();

            for (File directory : rootDirectories) {

                boolean isTargetExternalStorage, isPositiveFilter;

                // The first matching entry wins. With the preference off, that is the first path
                // containing "emulated"; with it on, the first path without it.
                isTargetExternalStorage = !isUsingExternalStorage && directory.getAbsolutePath().contains("emulated");
                isPositiveFilter = isUsingExternalStorage && !directory.getAbsolutePath().contains("emulated");

                if (isTargetExternalStorage || isPositiveFilter) {
                    targetRoot = directory;
                    break;
                }

            }

        } else {
            targetRoot = getFilesDir();
        }

        return targetRoot;

    }

    /**
     * This method tries to get all the storage units of the device.
     * We use getExternalFilesDirs() to be able to detect the external SD card properly.
     *
     * @return A list of available directories for the app
     */
    public List<File> getAllRootDirectories() {

        // This first asks for a subdirectory named after the data directory path. Only when that
        // returns nothing does it fall back to the default app-specific directories.
        File[] rootDirectories = getExternalFilesDirs(Environment.getDataDirectory().getAbsolutePath());

        if (rootDirectories == null || rootDirectories.length == 0) {

            rootDirectories = getExternalFilesDirs(null);

        }

        if (rootDirectories == null) {
            // An empty list makes resolveFileRootDirectory fall back to getFilesDir.
            return new ArrayList<>(); //if no storage is found, return an empty list
        }

        return new ArrayList<>(Arrays.asList(rootDirectories));

    }

    public File getActiveRootDirectory() {
        return rootDirectory;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Used for getting the singleton's executor
     */
    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public RequestQueue getVolleyRequestQueue() {

        if (null == requestQueue) {
            // The queue is created lazily and kept. cleanupResources stops and nulls it, so the
            // next call here builds a new one.
            requestQueue = Volley.newRequestQueue(this, new VolleyOkHttp3StackInterceptors());
        }

        return requestQueue;

    }

    public String getIssueFilePath() {
        return issueFilePath;
    }

    public boolean isAppStartupCompleted() {
        return appStartupCompleted;
    }

    public void setAppStartupCompleted() {
        this.appStartupCompleted = true;
    }

    /**
     * Used for writing the applications version number to preferences.
     */
    public void saveCurrentVersionNumberToPref() {
        Context appContext = getApplicationContext();
        SharedPreferences settings = appContext.getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        // This string must stay identical to the one compared in
        // isFirstRunForCurrentVersionNumber. Otherwise every launch counts as a first run.
        settings.edit().putString("version_code", "5.5").apply();

    }

    /**
     * Checks if it is the first run for the current version code
     *
     * @return true if it the first run for the version name
     */
    public boolean isFirstRunForCurrentVersionNumber() {

        // A missing key reads as "", which never equals "5.5". The result is true until
        // saveCurrentVersionNumberToPref has run once.
        if (!TextUtils.equals("5.5", getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE).getString("version_code", ""))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Used for clearing the subscription list
     */
    public void clearStoreSubscriptionsList() {

        if (!storeSubscriptionList.isEmpty()) {

            storeSubscriptionList.clear();

        }

    }

    /**
     * Used for adding a store subscription offer
     *
     * @param offerToAdd
     */
    public void addStoreSubscriptionOffer(StoreSubscription.StoreSubscriptionOffer offerToAdd) {

        // Offers are grouped by their rubric id list. The first subscription whose list compares
        // equal receives the offer.
        for (StoreSubscription storeSubscription : storeSubscriptionList) {

            // If the list of rubrics associated with the subscription list is equal.
            if (Utils.compareTwoStringLists(storeSubscription.associatedRubricIds, offerToAdd.associatedRubricIds)) {

                // Offer added
                storeSubscription.storeSubscriptionOfferList.add(offerToAdd);

                //Exit the method
                return;
            }

        }

        // The subscription object was not initialized yet
        StoreSubscription storeSubscription = new StoreSubscription();
        // The ids are copied into the new subscription's own list rather than sharing the offer's
        // list.
        storeSubscription.associatedRubricIds.addAll(offerToAdd.associatedRubricIds);
        storeSubscription.storeSubscriptionOfferList.add(offerToAdd);

        storeSubscriptionList.add(storeSubscription);

    }

    public List<StoreSubscription> getStoreSubscriptions() {
        return storeSubscriptionList;
    }

    /**
     * Used for clearing all of the overview entries
     */
    public void clearOverviewEntries() {
        if (!overviewEntries.isEmpty()) {

            overviewEntries.clear();

        }
    }

    /**
     * Used for adding an entry to the overview
     *
     * @param overviewEntryToAdd
     */
    public void addOverviewEntry(OverviewEntry overviewEntryToAdd) {

        // Duplicates are detected with OverviewEntry.equals, so an equal entry is silently
        // skipped.
        if (!overviewEntries.contains(overviewEntryToAdd)) {
            overviewEntries.add(overviewEntryToAdd);
        }

    }

    public List<OverviewEntry> getOverviewEntries() {
        return overviewEntries;
    }

    /**
     * Used for clearing all of the issue rubrics
     */
    public void clearIssueRubrics() {
        if (!issueRubricsList.isEmpty()) {

            issueRubricsList.clear();

        }
    }

    /**
     * Used for adding an entry to the issue rubrics
     *
     * @param issueRubricToAdd
     */
    public void addIssueRubric(IssueRubric issueRubricToAdd) {

        if (!issueRubricsList.contains(issueRubricToAdd)) {
            issueRubricsList.add(issueRubricToAdd);
        }

    }

    public List<IssueRubric> getIssueRubrics() {
        return issueRubricsList;
    }

    /**
     * Used for getting an OverviewEntry object by providing its id which is represented by the identifier of that object
     *
     * @param entryId
     * @return the found entry or an empty ALaUneEntry if it was not found
     */
    public OverviewEntry getOverviewEntryById(String entryId) {

        for (OverviewEntry overviewEntry : overviewEntries) {

            if (TextUtils.equals(overviewEntry.identifier, entryId)) {

                return overviewEntry;

            }
        }

        // This never returns null. A miss yields a new ALaUneEntry that is not added to
        // overviewEntries.
        return new ALaUneEntry();

    }

    /**
     * Used for getting a rubric by its id
     *
     * @param rubricId
     * @return IssueRubric object or an empty one if it was not found
     */
    public IssueRubric getRubricById(String rubricId) {

        for (IssueRubric issueRubric : issueRubricsList) {

            if (TextUtils.equals(issueRubric.getRubricId(), rubricId)) {

                return issueRubric;

            }
        }


        // A miss yields a new rubric with an empty id, not null, and it is not added to the list.
        return new IssueRubric("");


    }

    /**
     * Used for adding an issue to the list for faster lookup
     *
     * @param issue to be added
     */
    public void addIssue(Issue issue) {

        // A second issue with the same contentId replaces the first.
        issuesMap.put(issue.contentId, issue);

    }

    public List<Issue> getLoadedIssuesList() {
        // This returns a copy in HashMap order, so callers may modify it without touching
        // issuesMap, and the order is not stable.
        return new ArrayList<>(issuesMap.values());
    }

    public void clearLoadedIssuesList() {
        issuesMap.clear();
    }

    /**
     * Used for getting an issue when providing a content id
     *
     * @param contentId of the issue
     * @return the found issue object or an empty one if it was not found
     */
    public Issue getIssueByContentId(String contentId) {
        Issue issue = issuesMap.get(contentId);

        if (issue != null) {
            return issue;
        } else { // If the issue was not found in the loaded issues map we should search also its supplements

            // Supplements are not keys of issuesMap. They are found only by scanning each loaded
            // issue, and the first match in map iteration order is returned.
            for (Map.Entry<String, Issue> entry : issuesMap.entrySet()) {
                Issue temp = entry.getValue();
                if (!temp.getSupplementsList().isEmpty()) {
                    for (Issue supplement : temp.getSupplementsList()) {

                        if (TextUtils.equals(supplement.contentId, contentId)) {
                            issue = supplement;
                            return issue;
                        }

                    }
                }
            }

        }

        return new Issue();
    }

    public void removeIssueByContentId(String contentId) {
        // This removes top-level issues only. A supplement id matches no key, so this call leaves
        // it unchanged.
        issuesMap.remove(contentId);
    }

    /**
     * Used for getting a rubric from which the supplements where published
     * Supplements don't parse the associated rubric id
     *
     * @param contentId
     * @return the found rubric or an empty one if it was not found
     */
    public IssueRubric getRubricForContentId(String contentId) {

        for (IssueRubric issueRubric : getIssueRubrics()) {

            // This matches on related content ids, while isContentIdOffered checks the offered
            // list instead.
            if (issueRubric.getRelatedContentIdsList().contains(contentId)) {
                return issueRubric;
            }

        }

        return new IssueRubric("");

    }

    /**
     * Used for checking if one of the loaded rubrics offers a contentId
     *
     * @param contentId
     * @return true if a rubric offers the id, false if not
     */
    public boolean isContentIdOffered(String contentId) {
        for (IssueRubric issueRubric : getIssueRubrics()) {
            if (issueRubric.getOfferedContentIdsList().contains(contentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used for adding an RssFeed object to the feed list.
     * @param rssFeed
     */
    public void addRssFeed(RssFeed rssFeed) {
        // Unlike rubrics and overview entries, feeds are appended without a duplicate check.
        rssFeedList.add(rssFeed);
    }

    /**
     * Used for retrieving an RssFeed object by the title.
     * @param title of the feed
     * @return RssFeed object if title matches, an empty RssFeed object if title not found
     */
    public RssFeed getRssFeedByTitle(String title) {
        for (RssFeed rssFeed : rssFeedList) {

            // When titles repeat, the earliest added feed is returned.
            if (TextUtils.equals(rssFeed.getTitle(), title)) {
                return rssFeed;
            }

        }

        return new RssFeed();
    }

    /**
     * Used for retrieving an RssFeed object by one of its urls.
     * @param rssUrl
     * @return RssFeed object if the url matches, an empty RssFeed object if not found
     */
    public RssFeed getRssFeedByURL(String rssUrl) {
        for (RssFeed rssFeed : rssFeedList) {

            if (rssFeed.getFeedUrls().contains(rssUrl)) {
                return rssFeed;
            }

        }

        return new RssFeed();
    }

    public List<RssFeed> getRssFeedList() {
        return rssFeedList;
    }

    public void clearRssFeedsList() {

        if (!rssFeedList.isEmpty()) {
            rssFeedList.clear();
        }
    }

    public void clearProtectedUrlList() {
        if (!protectedUrlList.isEmpty()) {
            protectedUrlList.clear();
        }
    }

    public void addProtectedUrl(String url, String protectionAlgorithm) {

        ProtectedUrl protectedUrl = new ProtectedUrl(url, protectionAlgorithm);

        protectedUrlList.add(protectedUrl);

    }

    public List<ProtectedUrl> getProtectedUrlList() {
        return protectedUrlList;
    }

    public void clearPlusSectionCategoryList() {
        if (!plusSectionCategoryList.isEmpty()) {

            plusSectionCategoryList.clear();

        }
    }

    public void addPlusSectionCategory(PlusSectionCategory plusSectionCategoryToAdd) {

        // This appends without a duplicate check.
        plusSectionCategoryList.add(plusSectionCategoryToAdd);

    }

    public List<PlusSectionCategory> getPlusSectionCategoryList() {
        return plusSectionCategoryList;
    }


    /**
     * Used for cleaning up all of the resources allocated by the application
     */
    public void cleanupResources(){

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Notifications are cancelled first, independently of the network and executor teardown
        // below.
        notificationManager.cancelAll();


        if ( null != requestQueue ) {
            requestQueue.stop();
            requestQueue = null;
        }

        if (!executor.isShutdown()) {
            // shutdownNow interrupts running tasks and drops queued ones. A later submission goes
            // through rejectedExecutionHandler, which recreates the pool.
            executor.shutdownNow();
        }


    }

}
