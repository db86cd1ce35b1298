package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide settings, read by every part of the app. APP_ID and the storage paths are set at
 * start (GenericMagDataHolder, and WorkerFragment for ISSUE_FILES_PATH), PUSH_DISABLED and
 * DOWNLOAD_ON_WIFI_ONLY from the user's preferences, and everything else by FetchDataJSONParser
 * from the application data response.
 * Until that response arrives the flags are false (the paywall applies), the URLs null, and the
 * enums hold what the parser gives for an absent key.
 */
public class AppParameters {

    //local storage paths and application id
    public static String APP_ID;
    public static String RSS_FILES_PATH;
    public static String ISSUE_TABLE_OF_CONTENTS_PATH;
    public static String CACHE_FILES_PATH;
    public static String IMG_FILES_PATH;
    public static String OFFLINE_FILES_PATH;
    public static String ISSUE_FILES_PATH;

    //user preferences
    public static boolean PUSH_DISABLED;
    public static boolean DOWNLOAD_ON_WIFI_ONLY;

    //server urls
    public static String FETCH_CONTENT_URL;
    public static String FETCH_CONTENT_IDS_LIST_URL;
    public static String CHECK_CONTENT_UPDATE_URL;
    public static String LOGIN_TO_EDITOR_URL;
    public static String LOGIN_TO_CORPORATE_URL;
    public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;
    public static String GOOGLE_BILLING_URL;
    public static String GOOGLE_PURCHASE_RESTORE_URL;
    public static String CONTENT_SEARCH_ENGINE_URL;
    public static String REGISTER_TO_PUSH_URL;
    public static String NOTIFY_SPARE_ACTIVATION_URL;
    public static String MONITORING_URL;
    public static String SHARE_APP_URL;
    public static String FCAD_SERVER_URL;
    public static String SPLASHSCREEN_BACKGROUND_URL;
    public static String SPLASHSCREEN_LOGO_URL;
    public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;
    public static boolean IS_SIGNATURE_VISIBLE;
    public static String MOZZO_STORE_URL;
    public static String APP_STORE_PAGE_URL;
    public static String PREVIEW_IMAGES_BASE_URL;

    //user feedback popup; the defaults are those the parser uses for absent keys
    public static boolean FEEDBACK_POPUP_ENABLED;
    public static int READER_USAGE_COUNT_THRESHOLD = 3;
    /**
     * In milliseconds: 86400000 is one day.
     */
    public static int READER_USAGE_MIN_TIME_INTERVAL = 86400000;

    //ads
    public static String FCAD_INTERSTITIAL_ID;
    public static int SAS_SITE_ID;
    public static String SAS_BASE_URL;
    public static long SAS_INTERSTITIAL_FORMAT_ID;
    public static String SAS_INTERSTITIAL_PAGE_ID;
    public static int SAS_INTERSTITIAL_PAGE_COUNT;
    public static boolean SAS_HIDDEN_FOR_SUBSCRIBERS;

    //generic app parameters
    public static int REFRESH_DATA_FREQ_IN_SECONDS;
    public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY = CoverBandPlacement.NONE;
    public static SearchMode SEARCH_MODE = SearchMode.READER_ONLY;
    public static PreviewMode PREVIEW_MODE = PreviewMode.NONE;
    public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;
    /**
     * Null until the first parse, which always sets a list (Issue checks for null).
     */
    public static List<Integer> DEFAULT_PREVIEW_PAGES;
    public static String SUBSCRIPTION_USAGE_INFO;
    public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION = SubscriptionType.EDITOR;
    public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;
    public static boolean IS_APPLICATION_A_CORPORATE;
    public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;
    public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;
    public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.USER_DEFINED;
    public static boolean IS_APPLICATION_FREE;
    public static boolean IS_FREE_DEVICE;
    public static boolean IS_MOZZO_READER_DEVICE;
    public static boolean IGNORE_REGISTERED_PURCHASES;
    public static String SUPPORT_SERVICE_EMAIL;
    /**
     * Empty, not null, before the first parse: DownloadService walks it on a failed download.
     */
    public static List<String> SPARE_APPLIANCE_CODES = new ArrayList<String>();

    //editor subscription page
    public static boolean EDITOR_SUBSCRIPTION_ENABLED;
    public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
    public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
    public static String EDITOR_SUBSCRIPTION_URL;
    public static String EDITOR_PASSWORD_CHANGE_URL;

    //corporate sign in page
    public static String CORPORATE_SIGN_IN_PAGE_TITLE;
    public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
    public static String CORPORATE_WEB_LOGIN_URL;
    public static String CORPORATE_PASSWORD_CHANGE_URL;

    //about page
    public static String ABOUT_VIEW_LOGO_URL;
    public static String ABOUT_VIEW_DESCRIPTION;
    public static String ABOUT_VIEW_SIGNATURE_URL;
}
