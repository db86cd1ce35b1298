/*
 * Central constants for the app, all public static finals: string keys for stored settings,
 * fragment tags, request and intent parameters, date and time patterns, action and category
 * strings, periodicity codes and integer purchase and billing codes. Nearly every String here is a
 * compile-time constant, so the compiler copies its value into each class that uses it. The one
 * exception is FETCH_APPLICATION_DATA_URL, which is built from SERVER_NAME when this class loads,
 * so callers read it from this class at run time.
 */
package com.melvarex.model;

public class GenericConst {

   /**
    * Both ratios are decimal literals cut short, so values computed from them are approximate and
    * comparisons against them need a tolerance rather than ==.
    */
   public final static double PAGE_RATIO = 1.294117647;
   public final static double GOLDEN_RATIO = 1.6180339887;

   /**
    * This base is the default for SERVER_NAME. Both bases end with '/', so endpoint names can be
    * appended directly with no separator.
    */
   private final static String prod = "https://api.publisher.example/api55/";
   private final static String preprod = "https://preprod.publisher.example/api55/";

   /**
    * SERVER_NAME must be declared before any constant built from it. It is prod unless the system
    * property kiosk.server names another base, ending with '/' (e.g. http://127.0.0.1:8080/); it is
    * read once, when this class loads, and the URLs derived below follow it.
    */
   private final static String SERVER_NAME = System.getProperty("kiosk.server", prod);
   /**
    * This is a plain string, so compare versions as text, not as a number.
    */
   public final static String SOFTWARE_VERSION_NUMBER = "5.5";

   public static final String DEBUG_ENVIRONMENT = "DEBUG";


   /**
    * These values mix styles (camelCase and upper case), so a key cannot be derived from its
    * constant name. Readers and writers must match the exact string.
    */
   public final static String CONTENT_ID = "contentId";
   public final static String CONTENT_DATE = "CONTENT_DATE";
   public final static String DOCUMENT_NAME = "DOCUMENT_NAME";

   /**
    * Changing one of these values changes the key itself. Because literals are inlined, classes
    * compiled against the old value keep using it until they are rebuilt.
    */
   public final static String USER_FEEDBACK_SENT_PREF_NAME = "user_feedback_sent";
   public final static String IS_MOZZO_READER_PREF_NAME = "mozzo_reader";
   public final static String ISSUE_READ_COUNT_PREF_NAME = "issue_read_count";
   public final static String LAST_ISSUE_READ_TIMESTAMP_PREF_NAME = "last_issue_read_timestamp";
   public final static String SPLASH_SCREEN_LOGO_URL_PREF_NAME = "splash_logo_url";
   public final static String SPLASH_SCREEN_BACKGROUND_URL_PREF_NAME = "splash_bk_url";
   public final static String SPLASH_SCREEN_SIGNATURE_LOGO_URL_PREF_NAME = "splash_signature_logo_url";
   public final static String IS_FREE_APP_PREF_NAME = "is_free_app";
   public final static String VERSION_CODE_PREF_NAME = "version_code";

   /**
    * The tag values in this block are all distinct, so each one identifies a single fragment when
    * it is looked up by tag.
    */
   public static final String WEB_FRAGMENT_TAG = "web_fragment";
   public static final String WORK_FRAGMENT_TAG = "work_fragment";
   public static final String ISSUE_TABLE_OF_CONTENTS_FRAGMENT_TAG = "table_of_contents";
   public static final String FULLSCREEN_FRAGMENT_TITLE = "fullscreen_fragment";
   public static final String SEARCH_OPTIONS_FRAGMENT_TAG = "search_options_fragment";
   public static final String SEARCH_DETAIL_FRAGMENT_TAG = "search_detail_fragment";
   public static final String READER_TABLE_OF_CONTENTS_FRAGMENT_TAG = "reader_table_of_contents_fragment";
   public static final String BOOKMARKS_FRAGMENT_TAG = "bookmarks_fragment";
   public static final String EXTRACTS_FRAGMENT_TAG = "extracts_fragment";
   public static final String READER_BOOKMARKS_FRAGMENT_TAG = "reader_bookmarks_fragment";
   public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
   public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";
   public static final String READER_MENU_FRAGMENT_TAG = "reader_menu_fragment";
   public static final String MC_SEARCH_FRAGMENT_TAG = "mc_search_web_fragment";
   public static final String BUY_POPUP_FRAGMENT_TAG = "buy_popup_fragment";
   public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";
   public static final String STORE_SUBSCRIPTION_AVAILABLE_FRAGMENT_TAG = "store_subscription_available_fragment";
   public static final String STORE_SUBSCRIPTION_OWNED_FRAGMENT_TAG = "store_subscription_owned_fragment";
   public static final String READER_SEARCH_LIST_FRAGMENT_TAG = "reader_search_list_fragment";
   public static final String READER_RAILWAY_FRAGMENT_TAG = "reader_railway_fragment";
   public static final String PODCAST_FRAGMENT_TAG = "podcast_fragment";
   public static final String REFLOW_GALLERY_FRAGMENT_TAG = "reflow_gallery_fragment";
   public static final String PERSISTENT_DIALOG_TAG = "persistent_dialog_tag";
   public static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";
   public static final String USER_FEEDBACK_FRAGMENT_TAG = "user_feedback_fragment";
   public static final String CORPORATE_CONNECTION_FRAGMENT_TAG = "corporate_connection_fragment";



   /**
    * Concatenated once, at class initialization. With a base B that ends in '/', the result is B
    * followed by fetchApplicationData. A base without the trailing '/' would glue the endpoint
    * name onto its last path segment.
    */
   public static final String FETCH_APPLICATION_DATA_URL = SERVER_NAME + "fetchApplicationData";

   public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";
   public static final String ISSUE_DIR_PATH = "ISSUE_DIR_PATH";
   public static final String SYSTEM_PREFS = "system_prefs";
   public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
   /**
    * 'kk' is the 1–24 clock hour, so midnight reads 24 rather than the 00 that HH gives. EEE and
    * MMM are locale-dependent names, so the parsing locale must match the language of the text.
    */
   public static final String RSS_DATE_FORMAT_1 = "EEE, dd MMM yyyy kk:mm:ss Z";
   /**
    * The quoted 'T' is matched literally between the date and the time. The Z letters decide how
    * the zone offset must be written.
    */
   public static final String RSS_DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
   /**
    * Uppercase MM is the month here. Lowercase mm, as in the time patterns below, is minutes.
    */
   public static final String SOURCE_DATE_FORMAT = "yyyy-MM-dd";

   public final static String ENRICHMENT_FOLDER = "enrichment";

   /**
    * Pick the pattern by length. For 3725 seconds (1 h 2 min 5 s), mm:ss shows 02:05 and loses the
    * hour, while HH:mm:ss formatted in UTC shows 01:02:05.
    */
   public final static String TIME_FORMAT_IN_MINUTES = "mm:ss";
   public final static String TIME_FORMAT_IN_HOURS = "HH:mm:ss";

   /**
    * Read as a count, so it should stay positive.
    */
   public final static int ISSUES_COUNT_ON_RUBRIC_PREVIEW = 12;

   //Network error codes
   public static final String ERROR_MESSAGE = "errorMessage";
   /**
    * These two keys come as a pair, one for the message and one for the code.
    */
   public static final String ERROR_CODE = "errorCode";

   //GLOBAL Intent and data parameters
   public static final String READER_MODE = "readerMode";
   /**
    * These values are matched exactly and case matters, e.g. UUID is "uuId". Some values differ
    * from their constant names: IN_APP_PRODUCTS is "products", and CORPORATE_PROFILE is "profile",
    * which is one letter away from PROFILES.
    */
   public static final String CONTENT_IDS = "contentIds";
   public static final String KEYWORDS = "keywords";
   public static final String SEARCH_MODE = "searchMode";
   public static final String RUBRIC_IDS = "rubricIds";
   public static final String CONTENTS_TS = "contentTs";
   public static final String RUBRIC_ID = "rubricId";
   public static final String SORT_BY = "sortBy";
   public static final String ARTICLE_ID = "articleId";
   public static final String ITEM_ID = "itemId";
   public static final String PRODUCT_ID = "productId";
   public static final String PRODUCT_TYPE = "productType";
   public static final String LOCALE = "locale";
   public static final String CONTEXT = "context";
   public static final String UUID = "uuId";
   public static final String PROFILES = "profiles";
   public static final String MESSAGE = "message";
   public static final String ISSUES = "issues";
   public static final String RUBRICS = "rubrics";
   public static final String SUBSCRIPTIONS = "subscriptions";
   public static final String IN_APP_HISTORY = "inAppsHistory";
   public static final String IN_APP_PRODUCTS = "products";
   public static final String SUBS_HISTORY = "subsHistory";
   public static final String OS = "os";
   public static final String ANDROID = "ANDROID";
   public static final String VERSION = "version";
   public static final String PURCHASE_TOKEN = "purchaseToken";
   public static final String ORDER_ID = "orderId";
   public static final String AUTO_RENEWING = "autoRenewing";
   public static final String SEARCH_ID = "searchId";
   public static final String ARTICLE_URL = "articleUrl";
   public static final String OFFSET = "offset";
   public static final String START_DATE = "startDate";
   public static final String TOKEN = "token";
   public static final String LOGIN = "login";
   public static final String KIOSK_USER_TOKEN = "kioskUserToken";
   public static final String APP_ID_PARAM = "appId";
   public static final String REGISTRATION_ID_PARAM = "regId";
   public static final String PASSWORD = "password";
   public static final String END_DATE = "endDate";
   public static final String CORPORATE_PROFILE = "profile";
   /**
    * The value drops the READER_ prefix that the constant name carries.
    */
   public static final String READING_DIRECTION = "READING_DIRECTION";
   public static final String READER_SEARCH_ENABLED = "SEARCH_ENABLED";

   public final static String RANDOM = "random";
   /**
    * Both sort values are lowercase words, unlike the uppercase search mode values below.
    */
   public final static String SORT_BY_PERTINENCE = "pertinence";
   public final static String SORT_BY_DATE = "date";
   public final static String REFLOW_ZOOM_FACTOR = "reflow_zoom_factor";
   public final static String REFLOW_LAST_SELECTED_PAGE = "LAST_SELECTED_PAGE";

   /**
    * Three distinct uppercase values, OR, AND and EQUAL, so a mode can be compared with plain
    * string equality.
    */
   public static final String SEARCH_MODE_OR = "OR";
   public static final String SEARCH_MODE_AND = "AND";
   public static final String SEARCH_MODE_EQUAL = "EQUAL";

   public static final String PERIODICITY = "periodicity";
   /**
    * Each code is a one-letter unit followed by a count: d7 is seven days, m1, m3 and m6 are one,
    * three and six months, and y1 is one year.
    */
   public static final String PERIODICITY_ONE_WEEK = "d7";

   public static final String PERIODICITY_ONE_MONTH = "m1";
   public static final String PERIODICITY_THREE_MONTHS = "m3";
   public static final String PERIODICITY_SIX_MONTHS = "m6";
   public static final String PERIODICITY_ONE_YEAR = "y1";

   public static final String SCREEN_RESOLUTION = "screenResolution";
   public static final String DEVICE_TYPE = "deviceType";

   public static final String ISSUE_PRICE = "ISSUE_PRICE";

   public static final String ID_FOR_PUBLISHER = "ID_FOR_PUBLISHER";

   public static final String ACTION = "action";
   public static final String TITLE = "title";
   public static final String VISIBLE = "visible";
   public static final String ACTION_MCI_SEARCH = "mciSearch";
   public static final String ACTION_RVF_SEARCH = "rvfSearch";

   //Reflow File names
   public static final String INDEXES_FILE_NAME = "indexes.idx";
   /**
    * These three flag keys share the HAS_ prefix in both name and value.
    */
   public static final String HAS_REFLOW = "HAS_REFLOW";
   public static final String HAS_INDEXES = "HAS_INDEXES";
   public static final String HAS_TABLE_OF_CONTENTS = "HAS_TABLE_OF_CONTENTS";
   public static final String REFLOW_FOLDER = "reflow";

   public static final String PAGED_SEARCH_KEYWORDS = "PAGED_SEARCH_KEYWORDS";
   public static final String PAGED_SEARCH_LOOKUP_PAGES = "PAGED_SEARCH_LOOKUP_PAGES";
   /**
    * Only the key name is held here. No key material is stored in this class.
    */
   public static final String PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";
   public static final String FORMER_PRODUCT_ID = "formerProductId";
   public static final String FORMER_PURCHASE_TOKEN = "formerPurchaseToken";
   /**
    * The value is camelCase "protectionAlgorithm". ACTION_PARAM_PROTECTION_NAME uses
    * "protection_algorithm", so the two keys cannot be swapped for each other.
    */
   public static final String PROTECTION_ALGORITHM = "protectionAlgorithm";


   public static final String FEED_URL = "feedUrl";
   public static final String FILE_URL = "fileUrl";
   public static final String XML_FILES = "xmlFiles";
   public static final String FILTERED_KEYWORDS = "filteredKeywords";

   public static final String CURRENT_PAGE = "CURRENT_PAGE";

   // Reader from railway
   public static final String REFLOW_GALLEY_URL = "http://melvarex.fake.launchgallery";
   /**
    * This key is upper case, while CURRENT_TS next to it is camelCase.
    */
   public static final String START_PAGE = "START_PAGE";
   public static final String CURRENT_TS = "currentTs";
   public static final String SUB_TITLE = "sub_title";
   /**
    * The value is the single word "to".
    */
   public static final String ACTION_MAIL_TO = "to";



   /**
    * The two purchase types are distinct integers, so either can be used to branch.
    */
   public static final int PURCHASE_TYPE_IN_APP = 1;
   public static final int PURCHASE_TYPE_SUBSCRIPTION = 2;

   // Errors from billing module
   public static final int BILLING_ERROR_DEFAULT = 1;
   /**
    * These codes are compared by value, so it does not matter that they are declared out of
    * numeric order. Each one is distinct.
    */
   public static final int BILLING_NETWORK_ERROR = 11;
   public static final int BILLING_ERROR_ALREADY_OWNED = 7;

   /**
    * The prefix includes "://", so a link can be tested with startsWith. Dropping
    * ACTION_PREFIX.length() characters from it leaves the rest of the link.
    */
   public static final String ACTION_PREFIX = "mozzo://";

   //Audio player
   public static final String ACTION_AUDIO_PLAY = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_PLAY";
   /**
    * Every audio action shares one dotted prefix and differs only in its last segment.
    * PLAY_NEW_AUDIO is the only one whose segment does not start with ACTION_.
    */
   public static final String ACTION_AUDIO_PAUSE = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_PAUSE";
   public static final String ACTION_AUDIO_REWIND = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_REWIND";
   public static final String ACTION_AUDIO_FORWARD = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_FORWARD";
   public static final String ACTION_AUDIO_STOP = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_STOP";
   public static final String ACTION_AUDIO_SET_POSITION = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_SET_POSITION";
   public static final String ACTION_AUDIO_SET_SPEED = "com.melvarex.lemondedumulticoque.audioplayer.ACTION_SET_SPEED";
   public static final String ACTION_PLAY_NEW_AUDIO = "com.melvarex.lemondedumulticoque.audioplayer.PLAY_NEW_AUDIO";
   /**
    * These are extra keys that go with the audio actions above. Values mix lowercase and upper
    * case (PLAY_MODE), so use the constants rather than retyping the strings.
    */
   public static final String AUDIO_MEDIA_URL = "audio_url";
   public static final String MEDIA_IMAGE_URL = "image_url";
   public static final String MEDIA_LENGTH = "media_length";
   public static final String MEDIA_STATUS = "status";
   public static final String MEDIA_POSITION = "media_position";
   public static final String AUDIO_SPEED = "audio_speed";
   public static final String PLAY_MODE = "PLAY_MODE";


   //Reader
   public static final String INTENT_CATEGORY = "intent_category";
   /**
    * The two categories share a prefix and differ only in their final segment.
    */
   public static final String CATEGORY_PODCAST = "com.melvarex.lemondedumulticoque.category.PODCAST";
   public static final String CATEGORY_ACTION = "com.melvarex.lemondedumulticoque.category.ACTION";

   //Shortcut
   public static final String ACTION_PARAM_IDENTIFIER = "action_identifier";
   /**
    * All four shortcut parameter keys are lowercase with underscores, unlike the camelCase request
    * parameters above.
    */
   public static final String ACTION_PARAM_STORE_URL = "action_store_url";
   public static final String ACTION_PARAM_URL = "action_url";
   public static final String ACTION_PARAM_PROTECTION_NAME = "protection_algorithm";

   /**
    * The read action and the download category belong to separate dotted namespaces, action and
    * category.
    */
   public static final String ACTION_READ = "com.melvarex.lemondedumulticoque.action.READ";
   public static final String CATEGORY_DOWNLOAD = "com.melvarex.lemondedumulticoque.category.DOWNLOAD";

   /**
    * There are four distinct download actions (start, resume, stop and cancel), each with the same
    * action prefix.
    */
   public static final String ACTION_START_DOWNLOAD = "com.melvarex.lemondedumulticoque.action.START_DOWNLOAD";
   public static final String ACTION_RESUME_DOWNLOAD = "com.melvarex.lemondedumulticoque.action.RESUME_DOWNLOAD";
   public static final String ACTION_STOP_DOWNLOAD = "com.melvarex.lemondedumulticoque.action.STOP_DOWNLOAD";
   public static final String ACTION_CANCEL_DOWNLOAD = "com.melvarex.lemondedumulticoque.action.CANCEL_DOWNLOAD";


   /**
    * This value is camelCase, like the request parameters above.
    */
   public static final String COMPILATION_TYPE = "compilationType";

   /**
    * This value is lowercase with underscores, like the shortcut keys.
    */
   public static final String DISPLAY_AVAILABLE_SUBS = "display_available_subs";

}
