/*
 * Reads a fetched configuration JSON with a "params" node and a "display" node. It writes server
 * URLs, flags and settings into static AppParameters fields. It fills the shared
 * GenericMagDataHolder with store subscription offers, overview entries, issue rubrics, RSS feeds,
 * protected URLs and "more" menu categories. parseJson is the only public entry point, and it
 * parses "params" first because that step stores the overview order array that the overview step
 * reads later. A missing required key throws JSONException partway through, and whatever the
 * earlier steps already wrote stays in place.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.actions.UIActionParser;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.PreviewMode;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.SubscriptionType;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchDataJSONParser {

	/**
	 * Ordered list of overview entry names, taken from "params" by parseAppParameters and read by
	 * parseOverviewParameters. It stays null until parseAppParameters has run, so the overview
	 * step depends on the call order set in parseJson.
	 */
	private static JSONArray overviewEntriesNamesJsonArray;

	/**
	 * getJSONObject throws when "params" or "display" is missing or is not an object. If "display"
	 * fails, the app parameters from "params" have already been written.
	 */
	public static void parseJson(JSONObject jsonObject) throws JSONException {
		//parse parameters node
		FetchDataJSONParser.parseAppParameters(jsonObject.getJSONObject("params"));

		//parse display node
		JSONObject uiParams = jsonObject.getJSONObject("display");
		// Each step below reads its own keys from the same "display" object. Only the overview
		// step depends on earlier state, namely the order array stored by parseAppParameters.
		FetchDataJSONParser.parseStoreSubscriptionsParameters(uiParams);
		FetchDataJSONParser.parseEditorSubscriptionParameters(uiParams);
		FetchDataJSONParser.parseCorporateParameters(uiParams);
		FetchDataJSONParser.parseOverviewParameters(uiParams);
		FetchDataJSONParser.parseRssFeedParameters(uiParams);
		FetchDataJSONParser.parseMCParameters(uiParams);
		FetchDataJSONParser.parsePlusSectionParameters(uiParams);
		FetchDataJSONParser.parseAboutSectionParameters(uiParams);
			
	}

	/**
	 * Most keys are read with optString and optInt, so an absent key gives an empty string or 0
	 * rather than an exception. Integer flags count as true only when the value equals 1, so a
	 * missing flag reads as false. The last statement uses getJSONArray, so a missing
	 * "overviewEntriesOrder" makes the whole parse fail.
	 */
	private static void parseAppParameters(JSONObject appParametersJsonObject) throws JSONException {
		
		//parse server urls
		
		AppParameters.FETCH_CONTENT_URL = appParametersJsonObject.optString("fetchContentWS");
		AppParameters.FETCH_CONTENT_IDS_LIST_URL = appParametersJsonObject.optString("fetchRubricContentInfoWS");
		AppParameters.CHECK_CONTENT_UPDATE_URL = appParametersJsonObject.optString("checkContentUpdateWS");
		AppParameters.LOGIN_TO_EDITOR_URL = appParametersJsonObject.optString("loginToEditorWS");
		AppParameters.LOGIN_TO_CORPORATE_URL = appParametersJsonObject.optString("loginToKioskWS");
		AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL = appParametersJsonObject.optString("loginToKioskByProfileWS");
		AppParameters.GOOGLE_BILLING_URL = appParametersJsonObject.optString("purchaseGoogleProductWS");
		AppParameters.GOOGLE_PURCHASE_RESTORE_URL = appParametersJsonObject.optString("restorePurchasesWS");
		AppParameters.CONTENT_SEARCH_ENGINE_URL = appParametersJsonObject.optString("fetchSearchContentWS");
		AppParameters.REGISTER_TO_PUSH_URL = appParametersJsonObject.optString("pushRegisterWS");
		AppParameters.NOTIFY_SPARE_ACTIVATION_URL = appParametersJsonObject.optString("spareActivationNotifyWS");
		AppParameters.MONITORING_URL = appParametersJsonObject.optString("monitoringWS");
		AppParameters.SHARE_APP_URL = appParametersJsonObject.optString("shareURL");
		AppParameters.FCAD_SERVER_URL = appParametersJsonObject.optString("fetchAdWS");
		AppParameters.SPLASHSCREEN_BACKGROUND_URL = appParametersJsonObject.optString("splashscreenBackgroundUrl");
		AppParameters.SPLASHSCREEN_LOGO_URL = appParametersJsonObject.optString("splashscreenLogoUrl");
		AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL = appParametersJsonObject.optString("splashscreenSignatureUrl");
		AppParameters.IS_SIGNATURE_VISIBLE = appParametersJsonObject.optInt("showSignature") == 1;
		AppParameters.MOZZO_STORE_URL = appParametersJsonObject.optString("mozzoStoreUrl");
		AppParameters.APP_STORE_PAGE_URL = appParametersJsonObject.optString("appStorePageUrl");
		AppParameters.FEEDBACK_POPUP_ENABLED = appParametersJsonObject.optInt("feedbackPopupEnabled") == 1;
		// These two reads use explicit fallbacks, 3 and 86400000, which apply when the key is
		// absent or not numeric, instead of 0.
		AppParameters.READER_USAGE_COUNT_THRESHOLD = appParametersJsonObject.optInt("feedbackReaderUsageCountThreshold", 3);
		AppParameters.READER_USAGE_MIN_TIME_INTERVAL = appParametersJsonObject.optInt("feedbackReaderUsageMinTimeInterval", 86400000);
		AppParameters.PREVIEW_IMAGES_BASE_URL = appParametersJsonObject.optString("previewImagesDownloadUrl");

		//parse generic app parameters
		AppParameters.FCAD_INTERSTITIAL_ID = appParametersJsonObject.optString("fcAdInterstitialId");
		AppParameters.SAS_SITE_ID = appParametersJsonObject.optInt("sasSiteId");
		AppParameters.SAS_BASE_URL = appParametersJsonObject.optString("sasBaseUrl");
		AppParameters.SAS_INTERSTITIAL_FORMAT_ID = appParametersJsonObject.optLong("sasInterstitialFormatId");
		AppParameters.SAS_INTERSTITIAL_PAGE_ID = appParametersJsonObject.optString("sasInterstitialPageId");
		AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = appParametersJsonObject.optInt("sasInterstitialPageCounter");
		AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS = appParametersJsonObject.optInt("sasHiddenForSubscribers") == 1;

		AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = appParametersJsonObject.optInt("refreshDataFrequencyInSeconds");
		AppParameters.COVER_BAND_PLACEMENT_STRATEGY = CoverBandPlacement.fromString(appParametersJsonObject.optString("coverBandPlacement"));
		AppParameters.SEARCH_MODE = SearchMode.fromString(appParametersJsonObject.optString("searchMode"));
		// When "previewMode" is absent, ordinal 0 is passed to PreviewMode.byOrdinal.
		AppParameters.PREVIEW_MODE = PreviewMode.byOrdinal(appParametersJsonObject.optInt("previewMode", 0));
		AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = appParametersJsonObject.optInt("defaultPreviewDurationInSeconds");
		// A new list is built on every parse, so preview pages from an earlier fetch never carry
		// over. An absent key or a JSON null leaves the list empty, and getInt throws on an
		// element that is not an integer.
		AppParameters.DEFAULT_PREVIEW_PAGES = new ArrayList<Integer>();
		if (appParametersJsonObject.has("defaultPreviewPages") && !appParametersJsonObject.isNull("defaultPreviewPages")) {
			JSONArray defaultPreviewPages = appParametersJsonObject.optJSONArray("defaultPreviewPages");
			for (int i = 0; i < defaultPreviewPages.length(); i++) {
				AppParameters.DEFAULT_PREVIEW_PAGES.add(defaultPreviewPages.getInt(i));
			}
		}
		AppParameters.SUBSCRIPTION_USAGE_INFO = appParametersJsonObject.optString("subscriptionInfos");
		// When "defaultSubscriptionRedirection" is absent, "EDITOR" is handed to
		// SubscriptionType.fromString instead of an empty string.
		AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION = SubscriptionType.fromString(appParametersJsonObject.optString("defaultSubscriptionRedirection", "EDITOR"));
		AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN = appParametersJsonObject.optInt("closeLoginViewAfterSignIn") == 1;
		AppParameters.IS_APPLICATION_A_CORPORATE = appParametersJsonObject.optInt("corporateApplication") == 1;
		AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL = appParametersJsonObject.optString("corporateWebLoginInterceptedUrl");
		AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED = appParametersJsonObject.optInt("corporatePrivateLibrary") == 1;
		AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.fromString(appParametersJsonObject.optString("corporateAutoConnection"));
		AppParameters.IS_APPLICATION_FREE = appParametersJsonObject.optInt("isFreeApp") ==1;
		AppParameters.IS_FREE_DEVICE = appParametersJsonObject.optInt("isFreeDevice") ==1;
		AppParameters.IS_MOZZO_READER_DEVICE = appParametersJsonObject.optInt("isReaderDevice") ==1;
		AppParameters.IGNORE_REGISTERED_PURCHASES = appParametersJsonObject.optInt("ignoreRegisteredPurchases") ==1;
		AppParameters.SUPPORT_SERVICE_EMAIL = appParametersJsonObject.optString("editorSupportServiceEmail");

		//read spare appliance codes
		AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<String>();
		JSONArray appliancesJsonArray = appParametersJsonObject.optJSONArray("spareApplianceCodes");
		int appliancesCount = appliancesJsonArray == null ? 0 : appliancesJsonArray.length();
		for (int i = 0; i < appliancesCount; i++) {
			AppParameters.SPARE_APPLIANCE_CODES.add(appliancesJsonArray.getString(i));
		}

		//store the overview entries names array
		FetchDataJSONParser.overviewEntriesNamesJsonArray = appParametersJsonObject.getJSONArray("overviewEntriesOrder");
	}

	/**
	 * Clears the holder's offers and then adds one offer per element of "subscriptions". An absent
	 * or null node leaves the list empty.
	 */
	private static void parseStoreSubscriptionsParameters(JSONObject uiParametersJsonObject) throws JSONException {

		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearStoreSubscriptionsList();

		if (uiParametersJsonObject.has("subscriptions") && !uiParametersJsonObject.isNull("subscriptions")) {
			JSONArray rssFeedsJsonArray = uiParametersJsonObject.optJSONArray("subscriptions");

			for (int i = 0; i < rssFeedsJsonArray.length(); i++) {
				JSONObject currentJsonObject = rssFeedsJsonArray.getJSONObject(i);
				StoreSubscription.StoreSubscriptionOffer currentSubscriptionOffer = new StoreSubscription.StoreSubscriptionOffer();
				currentSubscriptionOffer.fillObjectFromJSON(currentJsonObject);

				// An offer is kept only if fillObjectFromJSON set its periodicity. Elements that
				// leave periodicity null are parsed and then silently dropped.
				if (currentSubscriptionOffer.periodicity != null) {
					dataHolder.addStoreSubscriptionOffer(currentSubscriptionOffer);
				}
			}
		}
	}

	/**
	 * The enabled flag is set on both branches. The four text fields are written only when
	 * "editorSubscription" is present, so when it is absent they keep whatever an earlier parse
	 * set.
	 */
	private static void parseEditorSubscriptionParameters(JSONObject uiParametersJsonObject) throws JSONException {
		//parse editor subscription page parameters
		if (uiParametersJsonObject.has("editorSubscription")) {
			JSONObject editorSubscriptionJsonObject = uiParametersJsonObject.getJSONObject("editorSubscription");

			AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE = editorSubscriptionJsonObject.optString("title");
			AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = editorSubscriptionJsonObject.optString("description");
			AppParameters.EDITOR_SUBSCRIPTION_URL = editorSubscriptionJsonObject.optString("subscribeToEditorURL");
			AppParameters.EDITOR_PASSWORD_CHANGE_URL = editorSubscriptionJsonObject.optString("passwordChangeURL");

			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = true;
		}
		else {

			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = false;
		}
	}
	
	/**
	 * Nothing is reset when "corporate" is absent, so the corporate page fields keep earlier
	 * values in that case.
	 */
	private static void parseCorporateParameters(JSONObject uiParametersJsonObject) {
		//parse corporate app page parameters
		if (uiParametersJsonObject.has("corporate")) {
			JSONObject corporateAppJsonObject = uiParametersJsonObject.optJSONObject("corporate");

			AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE = corporateAppJsonObject.optString("title");
			AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION = corporateAppJsonObject.optString("description");
			AppParameters.CORPORATE_WEB_LOGIN_URL = corporateAppJsonObject.optString("corporateWebLoginUrl");
			AppParameters.CORPORATE_PASSWORD_CHANGE_URL = corporateAppJsonObject.optString("passwordChangeURL");

		}
	}

	/**
	 * Builds the overview in the order given by overviewEntriesNamesJsonArray, after clearing both
	 * overview entries and issue rubrics. A name with no matching key in "overview" is skipped,
	 * but its index i is still consumed. For example, the order ["a","b","c"] with "b" missing
	 * gives identifiers built from indexes 0 and 2. getJSONObject throws if "overview" itself is
	 * missing.
	 */
	private static void parseOverviewParameters(JSONObject uiParametersJsonObject) throws JSONException {
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearOverviewEntries();
		dataHolder.clearIssueRubrics();

		JSONObject overviewJsonObject = uiParametersJsonObject.getJSONObject("overview");

		//for each overview entries
		for (int i = 0; i < FetchDataJSONParser.overviewEntriesNamesJsonArray.length(); i++) {
			String entryName = FetchDataJSONParser.overviewEntriesNamesJsonArray.getString(i);
			//check entry is present
			if (overviewJsonObject.has(entryName)) {
				JSONObject currentJsonObject = overviewJsonObject.getJSONObject(entryName);
				String entryType = currentJsonObject.getString("type");

				// Unknown type strings map to NONE and fall through to the default branch. No
				// entry is registered for them, because registration happens only inside
				// addPropertiesToEntry.
				switch (getEntryTypeByName(entryType)) {
					case A_LA_UNE: {
						ALaUneEntry aLaUneItem = new ALaUneEntry();
						// getString throws when "contentId" is absent, which aborts the rest of
						// the overview and every later display step.
						aLaUneItem.contentId = currentJsonObject.getString("contentId");
						//add properties
						FetchDataJSONParser.addPropertiesToEntry(aLaUneItem, currentJsonObject, i);
						break;
					}
					case RUBRIC_SHORTCUT: {
						RubricShortcutEntry rubricShortcutEntry = new RubricShortcutEntry();
						JSONArray shortcutsJsonArray = currentJsonObject.optJSONArray("links");
						// An absent "links" array gives zero shortcuts, while "rubricId" is
						// required on every link that is present.
						int shortcutsCount = shortcutsJsonArray == null ? 0 : shortcutsJsonArray.length();
						for (int j = 0; j < shortcutsCount; j++) {
							JSONObject shortcutJsonObject = shortcutsJsonArray.getJSONObject(j);
							rubricShortcutEntry.addShortcut(shortcutJsonObject.getString("rubricId"), shortcutJsonObject.optString("name"));
						}
						//add properties
						FetchDataJSONParser.addPropertiesToEntry(rubricShortcutEntry, currentJsonObject, i);
						break;
					}
					case SUBSCRIPTION_HIGHLIGHT: {
						SubscriptionHighlightEntry subscriptionEntry = new SubscriptionHighlightEntry();
						//add properties
						FetchDataJSONParser.addPropertiesToEntry(subscriptionEntry, currentJsonObject, i);
						break;
					}
					case RUBRIC_PREVIEW: {
						RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();

						rubricPreviewEntry.rubricId = currentJsonObject.optString("rubricId");
						rubricPreviewEntry.issueCount = currentJsonObject.optInt("issueCount");
						rubricPreviewEntry.overviewIssueDisplayRange = currentJsonObject.optInt("issueDisplayRange");

						// Both id lists are optional. The has and isNull checks let an absent key
						// or an explicit JSON null leave the list empty.
						if (currentJsonObject.has("offeredIssues") && !currentJsonObject.isNull("offeredIssues")) {
							JSONArray offeredIssuesJsonArray = currentJsonObject.optJSONArray("offeredIssues");

							for (int j = 0; j < offeredIssuesJsonArray.length(); j++) {
								rubricPreviewEntry.addOfferedContentId(offeredIssuesJsonArray.getString(j));
							}
						}

						if (currentJsonObject.has("issuesDisplayed") && !currentJsonObject.isNull("issuesDisplayed")) {
							JSONArray displayedIssuesJsonArray = currentJsonObject.optJSONArray("issuesDisplayed");

							for (int j = 0; j < displayedIssuesJsonArray.length(); j++) {
								rubricPreviewEntry.addDisplayedContentId(displayedIssuesJsonArray.getString(j));
							}
						}
						//add properties
						FetchDataJSONParser.addPropertiesToEntry(rubricPreviewEntry, currentJsonObject, i);

						// This fallback runs after addPropertiesToEntry because the title is set
						// only there. A rubric with no "rubricId" uses its title as the id.
						if (Utils.isEmptyString(rubricPreviewEntry.rubricId)) {
							rubricPreviewEntry.rubricId = rubricPreviewEntry.title;
						}
						// Replaces the generic "rubric_<index>" identifier that
						// addPropertiesToEntry assigned, so this entry is identified by its rubric
						// id.
						rubricPreviewEntry.identifier = rubricPreviewEntry.rubricId;
						//parse rubric
						IssueRubric rubric = new IssueRubric(rubricPreviewEntry.rubricId);
						rubric.setRubricName(rubricPreviewEntry.title);
						rubric.setOverviewIssueDisplayRange(rubricPreviewEntry.overviewIssueDisplayRange);
						rubric.addOfferedContentIds(rubricPreviewEntry.getOfferedContentIds());
						rubric.addRelatedContentIdsList(rubricPreviewEntry.getDisplayedContentIds());
						dataHolder.addIssueRubric(rubric);
						break;
					}
					case HIGHLIGHT: {
						HighlightEntry highlightEntry = new HighlightEntry();
						//add properties
						highlightEntry.buttonTitle = currentJsonObject.optString("buttonText");
						// In this branch "action" is read with getString and is therefore
						// required. The info and web link branches use optString instead.
						highlightEntry.action = UIActionParser.parseUIAction(currentJsonObject.getString("action"));
						highlightEntry.titleColor = currentJsonObject.optString("titleColor");
						highlightEntry.iconUrl = currentJsonObject.optString("iconURL");
						highlightEntry.backgroundURL = currentJsonObject.optString("backgroundURL");
						highlightEntry.backgroundColor = currentJsonObject.optString("backgroundColor");
						FetchDataJSONParser.addPropertiesToEntry(highlightEntry, currentJsonObject, i);
						// Replaces the "highlight_<index>" identifier with the entry's key name
						// from the overview order.
						highlightEntry.identifier = entryName;
						break;
					}
					case BANNER: {
						BannerEntry bannerEntry = new BannerEntry();
						//add properties
						bannerEntry.backImageUrl = currentJsonObject.optString("backImageURL");
						bannerEntry.frontImageURL = currentJsonObject.optString("frontImageURL");
						bannerEntry.action = UIActionParser.parseUIAction(currentJsonObject.getString("action"));
						FetchDataJSONParser.addPropertiesToEntry(bannerEntry, currentJsonObject, i);
						break;
					}
					case ASSOCIATED_APPLICATIONS: {
						AssociatedApplicationsEntry associatedApplicationsEntry = new AssociatedApplicationsEntry();
						JSONArray applicationsJsonArray = currentJsonObject.optJSONArray("apps");
						int applicationsCount = applicationsJsonArray == null ? 0 : applicationsJsonArray.length();
						// Each app element must carry "action", otherwise getString throws. The
						// other app fields default to empty strings.
						for (int j = 0; j < applicationsCount; j++) {
							JSONObject applicationJsonObject = applicationsJsonArray.getJSONObject(j);
							AssociatedApplication application = new AssociatedApplication();
							application.label = applicationJsonObject.optString("name");
							application.description = applicationJsonObject.optString("description");
							application.action = UIActionParser.parseUIAction(applicationJsonObject.getString("action"));
							application.iconURL = applicationJsonObject.optString("iconURL");

							associatedApplicationsEntry.addAssociatedApplication(application);
						}
						FetchDataJSONParser.addPropertiesToEntry(associatedApplicationsEntry, currentJsonObject, i);
						break;
					}
					case SAS_BANNER: {
						SASBannerEntry sasBannerEntry = new SASBannerEntry();
						// Both "formatId" and "pageId" are required, and a missing one throws
						// JSONException.
						sasBannerEntry.formatId = currentJsonObject.getInt("formatId");
						sasBannerEntry.pageId = currentJsonObject.getString("pageId");
						FetchDataJSONParser.addPropertiesToEntry(sasBannerEntry, currentJsonObject, i);
						break;
					}
					case RSS_FEED: {
						RssFeedEntry rssFeedEntry = new RssFeedEntry();
						// Only the first URL of "xmlFiles" is used. An absent or empty array
						// throws, the empty case through getString(0).
						JSONArray xmlFiles = currentJsonObject.getJSONArray("xmlFiles");
						rssFeedEntry.feedURL = xmlFiles.getString(0);
						FetchDataJSONParser.addPropertiesToEntry(rssFeedEntry, currentJsonObject, i);
						// The feed URL replaces the index-based identifier, so two RSS entries
						// with the same first URL get the same identifier.
						rssFeedEntry.identifier = rssFeedEntry.feedURL;
						break;
					}
					case INFO: {
						InfoEntry infoEntry = new InfoEntry();
						infoEntry.description = currentJsonObject.optString("description");
						// A missing "action" reaches parseUIAction as an empty string rather than
						// throwing.
						infoEntry.action = UIActionParser.parseUIAction(currentJsonObject.optString("action"));
						infoEntry.buttonTitle = currentJsonObject.optString("buttonText");
						infoEntry.backgroundURL = currentJsonObject.optString("backgroundURL");
						FetchDataJSONParser.addPropertiesToEntry(infoEntry, currentJsonObject, i);
						break;
					}
					case WEB_LINKS: {
						WebLinksEntry webLinksEntry = new WebLinksEntry();
						JSONArray linksJsonArray = currentJsonObject.optJSONArray("links");
						int linksCount = linksJsonArray == null ? 0 : linksJsonArray.length();
						for (int j = 0; j < linksCount; j++) {
							JSONObject linkJsonObject = linksJsonArray.getJSONObject(j);
							WebLink webLink = new WebLink();
							webLink.label = linkJsonObject.optString("name");
							webLink.iconURL = linkJsonObject.optString("iconURL");
							webLink.action = UIActionParser.parseUIAction(linkJsonObject.optString("action"));
							// The protection algorithm name is passed to
							// ProtectionAlgoType.parseName as read, and is empty when the key is
							// absent.
							webLink.protectionAlgoType = ProtectionAlgoType.parseName(linkJsonObject.optString("protectionAlgorithm"));
							webLinksEntry.addWebLink(webLink);
						}
						//add properties
						FetchDataJSONParser.addPropertiesToEntry(webLinksEntry, currentJsonObject, i);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the common fields on an entry and appends it to the shared holder, so each overview
	 * branch must call this exactly once for its entry to be shown. Some branches overwrite the
	 * identifier afterwards. Locale.US keeps the digits ASCII, so type "banner" at index 2 gives
	 * "banner_2".
	 */
	private static void addPropertiesToEntry(OverviewEntry overviewEntry, JSONObject currentJsonObject, int index) throws JSONException {
		String entryType = currentJsonObject.getString("type");
		overviewEntry.entryType = FetchDataJSONParser.getEntryTypeByName(entryType);
		overviewEntry.identifier = String.format(Locale.US, "%s_%d", entryType, index);
		// When "title" is absent the entry's title is left unassigned, which matters for the
		// rubric id fallback.
		if (currentJsonObject.has("title")) {
			overviewEntry.title = currentJsonObject.optString("title");
		}

		GenericMagDataHolder.getSharedInstance().addOverviewEntry(overviewEntry);
	}

	/**
	 * Maps the JSON "type" strings to entry types, and anything unmatched maps to NONE.
	 * TextUtils.equals tolerates null, so a null name also yields NONE.
	 */
	private static OverviewEntry.EntryType getEntryTypeByName(String entryTypeName) {
		if (TextUtils.equals(entryTypeName, "aLaUne")) {
			return OverviewEntry.EntryType.A_LA_UNE;
		}
		else if (TextUtils.equals(entryTypeName, "rubricShortcuts")) {
			return OverviewEntry.EntryType.RUBRIC_SHORTCUT;
		}
		else if (TextUtils.equals(entryTypeName, "subscriptionHighlight")) {
			return OverviewEntry.EntryType.SUBSCRIPTION_HIGHLIGHT;
		}
		else if (TextUtils.equals(entryTypeName, "rubric")) {
			return OverviewEntry.EntryType.RUBRIC_PREVIEW;
		}
		else if (TextUtils.equals(entryTypeName, "highlight")) {
			return OverviewEntry.EntryType.HIGHLIGHT;
		}
		else if (TextUtils.equals(entryTypeName, "banner")) {
			return OverviewEntry.EntryType.BANNER;
		}
		else if (TextUtils.equals(entryTypeName, "associatedApplications")) {
			return OverviewEntry.EntryType.ASSOCIATED_APPLICATIONS;
		}
		else if (TextUtils.equals(entryTypeName, "sasBanner")) {
			return OverviewEntry.EntryType.SAS_BANNER;
		}
		else if (TextUtils.equals(entryTypeName, "rss")) {
			return OverviewEntry.EntryType.RSS_FEED;
		}
		else if (TextUtils.equals(entryTypeName, "webLinks")) {
			return OverviewEntry.EntryType.WEB_LINKS;
		}
		else if (TextUtils.equals(entryTypeName, "presentation")) {
			return OverviewEntry.EntryType.INFO;
		}
		else {
			return OverviewEntry.EntryType.NONE;
		}
	}

	/**
	 * Clears the feed list and then reads one array node. "rvfRSS" is preferred, then "mciRSS",
	 * then "rss", so if both "mciRSS" and "rss" are present only "mciRSS" is used. If the chosen
	 * node is absent or null, the list stays empty.
	 */
	private static void parseRssFeedParameters(JSONObject uiParametersJsonObject) throws JSONException {

		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearRssFeedsList();

		String nodeName = "rvfRSS";

		if (!uiParametersJsonObject.has(nodeName)) {
			if (uiParametersJsonObject.has("mciRSS")) {
				nodeName = "mciRSS";
			} else {
				nodeName = "rss";
			}
		}

		if (uiParametersJsonObject.has(nodeName) && !uiParametersJsonObject.isNull(nodeName)) {
			JSONArray rssFeedsJsonArray = uiParametersJsonObject.optJSONArray(nodeName);

			for (int i = 0; i < rssFeedsJsonArray.length(); i++) {
				JSONObject currentJsonObject = rssFeedsJsonArray.getJSONObject(i);
				RssFeed currentRssFeed = new RssFeed();
				currentRssFeed.fillObjectFromJSON(currentJsonObject);
				dataHolder.addRssFeed(currentRssFeed);
			}
		}
	}


	/**
	 * Both search nodes are processed in turn. Each one that is present clears the protected URL
	 * list before adding its own URL, so when both exist only the "mciSearch" URL remains. When
	 * neither exists, the list is not cleared and keeps earlier entries.
	 */
	private static void parseMCParameters(JSONObject uiParametersJsonObject) throws JSONException {

		FetchDataJSONParser.parseParametersForNodeName(uiParametersJsonObject, "rvfSearch");
		FetchDataJSONParser.parseParametersForNodeName(uiParametersJsonObject, "mciSearch");

	}

	private static void parseParametersForNodeName(JSONObject uiParametersJsonObject, String nodeName) throws JSONException {
		if (uiParametersJsonObject.has(nodeName)) {
			GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
			dataHolder.clearProtectedUrlList();

			JSONObject mcJsonObject = uiParametersJsonObject.getJSONObject(nodeName);

			// "url" and "protectionAlgorithm" are both required once the node exists.
			dataHolder.addProtectedUrl(mcJsonObject.getString("url"), mcJsonObject.getString("protectionAlgorithm"));
		}
	}

	/**
	 * The category list is cleared even when "more" is absent or not an array, so the menu ends up
	 * empty in that case. Each category requires "categoryName" and an "entries" array, and each
	 * entry requires "action".
	 */
	private static void parsePlusSectionParameters(JSONObject uiParametersJsonObject) throws JSONException {
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		JSONArray categoriesJsonArray = uiParametersJsonObject.optJSONArray("more");

		dataHolder.clearPlusSectionCategoryList();

		for (int i = 0; categoriesJsonArray != null && i < categoriesJsonArray.length(); i++) {
			JSONObject currentJsonObject = categoriesJsonArray.getJSONObject(i);
			PlusSectionCategory plusSectionCategory = new PlusSectionCategory(currentJsonObject.getString("categoryName"));

			// "entries" is looked up again on each pass. A missing key throws on the first check,
			// before any item of that category is added.
			for (int j = 0; j < currentJsonObject.getJSONArray("entries").length(); j++) {
				JSONObject entryJsonObject = currentJsonObject.getJSONArray("entries").getJSONObject(j);
				PlusSectionCategory.PlusSectionMenuItem currentMenuItem = new PlusSectionCategory.PlusSectionMenuItem();
				currentMenuItem.title = entryJsonObject.optString("title");
				currentMenuItem.iconUrl = entryJsonObject.optString("iconURL");
				currentMenuItem.action = UIActionParser.parseUIAction(entryJsonObject.getString("action"));
				plusSectionCategory.addLink(currentMenuItem);
			}

			dataHolder.addPlusSectionCategory(plusSectionCategory);
		}
	}

	/**
	 * The three about fields are written only when "about" exists, and otherwise keep earlier
	 * values. Inside the node, absent keys become empty strings.
	 */
	private static void parseAboutSectionParameters(JSONObject uiParametersJsonObject) throws JSONException {

		if (uiParametersJsonObject.has("about")) {
			JSONObject aboutJsonObject = uiParametersJsonObject.getJSONObject("about");

			AppParameters.ABOUT_VIEW_LOGO_URL = aboutJsonObject.optString("logoUrl");
			AppParameters.ABOUT_VIEW_DESCRIPTION = aboutJsonObject.optString("description");
			AppParameters.ABOUT_VIEW_SIGNATURE_URL = aboutJsonObject.optString("signatureUrl");
		}
	}

}
