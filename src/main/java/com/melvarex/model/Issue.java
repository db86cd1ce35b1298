/*
 * Represents one publication issue, or a supplement to one, that is filled from a JSON object and
 * written back to one. fillObjectFromJSON fills the public fields and private collections.
 * parseToJSON writes them out under the same keys, so a stored object can be reloaded. For each
 * downloadable file (document, table of contents, indexes, enrichment, reflow), a size above zero
 * decides whether its URLs and timestamp are read or written; on read it also sets the file's
 * has-flag, except for the document. Preview and search getters combine per-issue values with the
 * app-wide settings in AppParameters. Supplements are nested Issue objects parsed recursively, and
 * equality and hashing go by contentId alone.
 */
package com.melvarex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements JSONParcelable, NullObject {
  /**
   * Extra product ids read from "legacyProductIds"; getAllProductIds puts them after productId.
   */
  private final List<String> legacyProductIds = new ArrayList<>();
  /**
   * Raw per-issue preview page numbers from "previewPages"; callers get them only through
   * getExtractPagesList, which filters them by preview mode and pageCount.
   */
  private final List<Integer> extractPagesList = new ArrayList<>();
  /**
   * Parts queued for download; addPartToBeDownloaded skips a part already present, but parts read
   * from JSON are appended as listed.
   */
  private final List<PartToDownload> partsToDownload = new ArrayList<>();
  /**
   * Nested supplement issues; the getter hands out this same list, so caller changes show up in
   * parseToJSON.
   */
  private final List<Issue> supplementsList = new ArrayList<>();
  /**
   * Reader settings taken from a fixed set of JSON keys, holding only non-empty values;
   * parseToJSON writes them back as top-level keys.
   */
  private final Map<String, String> readerPropertiesMap = new HashMap<>();
  //Content Description Attributes
  public String contentId;
  public String idForPublisher;
  public String issueName;
  public String publicationDate;
  /**
   * Derived from publicationDate through Utils and never written to JSON, so it is recomputed on
   * every reload.
   */
  public long publicationTimestamp;
  public int pageCount;
  public long issueTimestamp;
  /**
   * Stored in JSON as the integer 1 or 0; a missing "enabled" key means enabled.
   */
  public boolean isEnabled;
  public String productId;
  public boolean isLiberated;
  /**
   * Reset to MANAGED at the start of each productType read, even when the type turns out to be
   * "free" or "none".
   */
  public PurchaseItemType purchaseItemType;
  public boolean isFree;
  public boolean isNotPurchasable;
  //Cover File Attributes
  public long coverTimestamp;
  public String coverURL;
  public String coverSpareURL;
  public String coverHDURL;
  public String coverHDSpareURL;
  //Pdf File Attributes
  public long pdfSize;
  public long pdfTimestamp;
  public String pdfURL;
  public String pdfSpareURL;
  /**
   * Built as contentId plus ".pdf", so contentId "abc123" gives "abc123.pdf"; it is not serialized
   * and is rebuilt on fill when pdfSize is above zero.
   */
  public String pdfName;
  public String pdfOriginalFileName;
  public String pdfDecryptionKey;
  //Summary Attributes
  public long tableOfContentsSize;
  public String tableOfContentsURL;
  public String tableOfContentsSpareURL;
  public String tableOfContentsFileName;
  public long tableOfContentsTimestamp;
  /**
   * fillObjectFromJSON only sets this to true, and only when summaryFileSize is above zero; it is
   * not serialized, so a reload rederives it from the size. The other has-flags follow the same
   * rule.
   */
  public boolean hasTableOfContents;
  //Indexes Attributes
  public long indexesSize;
  public String indexesURL;
  public String indexesSpareURL;
  public String indexesFileName;
  public long indexesTimestamp;
  public boolean hasIndexes;
  //Enrichment Attributes
  public long enrichmentSize;
  public String enrichmentURL;
  public String enrichmentSpareURL;
  public String enrichmentFileName;
  public long enrichmentTimestamp;
  public boolean hasEnrichment;
  //Reflow Attributes
  public long reflowSize;
  public String reflowURL;
  public String reflowSpareURL;
  public String reflowFileName;
  public long reflowTimestamp;
  public boolean hasReflow;
  //Content Supplement Stuff
  public boolean isSupplement;
  /**
   * For a supplement parsed inside its parent, this is overwritten with the parent's contentId.
   */
  public String parentContentId;
  //Search and Preview Mode Attributes
  private SearchActivationState searchActivationState;
  /**
   * Raw per-issue value, 0 when the key is missing; getPreviewDurationInSeconds decides whether
   * and how it is used.
   */
  private int previewDurationInSeconds;

  /**
   * Returns a new list, so callers may change it freely; productId comes first even when empty,
   * since optString yields "" for a missing key.
   */
  public List<String> getAllProductIds() {
    final List<String> allProductIdList = new ArrayList<>();
    allProductIdList.add(productId);
    allProductIdList.addAll(legacyProductIds);

    return allProductIdList;
  }

  /**
   * Joins the app-wide issue folder and contentId with the platform separator, giving
   * "<ISSUE_FILES_PATH>/abc123" for contentId "abc123".
   */
  public String getLocalStoragePath() {
    return AppParameters.ISSUE_FILES_PATH + File.separator + contentId;
  }

  /**
   * The global PREVIEW_MODE decides the result: NONE and both page modes give 0, and the
   * content-only duration mode returns the issue value as is, even 0. Any other mode replaces a
   * value of 0 or less with the app default, so 0 becomes DEFAULT_PREVIEW_DURATION_IN_SECONDS
   * while 30 stays 30.
   */
  public int getPreviewDurationInSeconds() {
    int previewDuration;
    if (AppParameters.PREVIEW_MODE == PreviewMode.NONE
            || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE
            || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
      previewDuration = 0;
    } else if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY) {
      previewDuration = previewDurationInSeconds;
    } else {
      previewDuration = previewDurationInSeconds <= 0 ? AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS : previewDurationInSeconds;
    }
    return previewDuration;
  }

  /**
   * NONE and the duration modes give an empty list. The content-only page mode uses just the
   * issue's pages. Other modes use the issue's pages, else DEFAULT_PREVIEW_PAGES, else nothing.
   * The chosen list is then trimmed to pages within pageCount: [1, 2, 50] with pageCount 40 gives
   * [1, 2].
   */
  public List<Integer> getExtractPagesList() {
    if (AppParameters.PREVIEW_MODE == PreviewMode.NONE
            || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION
            || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY) {
      return new ArrayList<>();
    }

    final List<Integer> previewPageList;
    if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
      previewPageList = extractPagesList;
    } else if (!extractPagesList.isEmpty()) {
      previewPageList = extractPagesList;
    } else if (AppParameters.DEFAULT_PREVIEW_PAGES != null) {
      previewPageList = AppParameters.DEFAULT_PREVIEW_PAGES;
    } else {
      previewPageList = new ArrayList<>();
    }

    // Works on a copy, so removing pages never alters extractPagesList or the shared default list.
    final List<Integer> constrainedExtractPageList = new ArrayList<>(previewPageList);
    final Iterator<Integer> extractIterator = constrainedExtractPageList.iterator();
    while (extractIterator.hasNext()) {
      final Integer page = extractIterator.next();
      // Only pages above pageCount are dropped; zero or negative numbers stay. If pagesCount was
      // missing, pageCount is 0 and every positive page is removed.
      if (page > this.pageCount) {
        extractIterator.remove();
      }
    }

    return constrainedExtractPageList;
  }

  /**
   * An explicit per-issue state wins. DEFAULT, or null before any fill, falls back to the global
   * SEARCH_MODE, where anything but NONE enables search.
   */
  public boolean isInReaderSearchEnabled() {
    boolean isInReaderSearchEnabled;

    if (searchActivationState == SearchActivationState.ENABLED) {
      isInReaderSearchEnabled = true;
    } else if (searchActivationState == SearchActivationState.DISABLED) {
      isInReaderSearchEnabled = false;
    } else {
      isInReaderSearchEnabled = AppParameters.SEARCH_MODE == SearchMode.NONE ? false : true;
    }

    return isInReaderSearchEnabled;
  }

  public List<Issue> getSupplementsList() {
    return supplementsList;
  }

  /**
   * ALL is expanded rather than stored: the queue is cleared and refilled with DOCUMENT plus each
   * optional part whose has-flag is set. For example, hasIndexes alone gives [DOCUMENT, INDEXES].
   * The has-flags come from fillObjectFromJSON, so call this after filling. Any other part is
   * appended once.
   */
  public void addPartToBeDownloaded(PartToDownload addedPartToDownload) {
    if (addedPartToDownload == PartToDownload.ALL) {
      if (!partsToDownload.isEmpty()) {
        partsToDownload.clear();
      }

      partsToDownload.add(PartToDownload.DOCUMENT);
      if (hasIndexes) {
        partsToDownload.add(PartToDownload.INDEXES);
      }

      if (hasEnrichment) {
        partsToDownload.add(PartToDownload.ENRICHMENT);
      }

      if (hasReflow) {
        partsToDownload.add(PartToDownload.REFLOW);
      }
    } else {
      if (!partsToDownload.contains(addedPartToDownload)) {
        partsToDownload.add(addedPartToDownload);
      }
    }
  }

  public boolean isPartGoingToBeDownloaded(PartToDownload part) {
    return partsToDownload.contains(part);
  }

  public boolean hasPartsToBeDownloaded() {
    return !partsToDownload.isEmpty();
  }

  public void clearToBeDownloadedParts() {
    partsToDownload.clear();
  }

  /**
   * Returns the live map that parseToJSON serializes.
   */
  public Map<String, String> getReaderProperties() {
    return readerPropertiesMap;
  }

  /**
   * Only "contentId" is required; getString throws JSONException when it is missing. Each list is
   * cleared only when its key is present and non-null, so refilling a reused object from JSON that
   * lacks a key keeps the old entries. isFree, isNotPurchasable and the has-flags are only ever
   * set to true here.
   */
  @Override
  public void fillObjectFromJSON(JSONObject issueJSONObject) throws JSONException {
    this.contentId = issueJSONObject.getString("contentId");
    this.idForPublisher = issueJSONObject.optString("code");
    this.publicationDate = issueJSONObject.optString("publicationDate");
    // Parsed before the name because an empty name falls back to this timestamp formatted as a
    // date.
    this.publicationTimestamp = Utils.getTimestampFromDateString(this.publicationDate);
    this.issueName = issueJSONObject.optString("name");
    if (Utils.isEmptyString(this.issueName)) {
      this.issueName = Utils.timestampToDateString(this.publicationTimestamp);
    }
    if (issueJSONObject.has("enabled")) {
      // getInt throws JSONException if "enabled" holds a non-numeric value.
      this.isEnabled = issueJSONObject.getInt("enabled") == 1;
    } else {
      this.isEnabled = true;
    }
    // A missing "pagesCount" gives 0, which later makes getExtractPagesList drop every positive
    // page.
    this.pageCount = issueJSONObject.optInt("pagesCount");
    previewDurationInSeconds = issueJSONObject.optInt("previewDurationInSeconds");
    if (issueJSONObject.has("previewPages")
        && !issueJSONObject.isNull("previewPages")) {
      extractPagesList.clear();
      final JSONArray previewPagesJSONArray = issueJSONObject.getJSONArray("previewPages");
      for (int counter_01 = 0; counter_01 < previewPagesJSONArray.length(); counter_01++) {
        extractPagesList.add(previewPagesJSONArray.getInt(counter_01));
      }
    }
    // A missing key gives "", which maps to DEFAULT.
    searchActivationState = SearchActivationState.fromString(issueJSONObject.optString("searchActivationStatus"));
    this.issueTimestamp = issueJSONObject.optLong("timestamp");
    this.productId = issueJSONObject.optString("productId");
    if (issueJSONObject.has("legacyProductIds")
            && !issueJSONObject.isNull("legacyProductIds")) {
      legacyProductIds.clear();
      final JSONArray legacyProductIdsJSONArray = issueJSONObject.getJSONArray("legacyProductIds");
      for (int counter_01 = 0; counter_01 < legacyProductIdsJSONArray.length(); counter_01++) {
        legacyProductIds.add(legacyProductIdsJSONArray.getString(counter_01));
      }
    }
    this.purchaseItemType = PurchaseItemType.MANAGED;
    // "free" and "none" only set their flags and leave the type at MANAGED; unrecognised values
    // also leave MANAGED.
    if (issueJSONObject.has("productType")) {
      final String purchaseItemTypeString = issueJSONObject.getString("productType");
      if (TextUtils.equals(purchaseItemTypeString, "consumable")) {
        this.purchaseItemType = PurchaseItemType.CONSUMABLE;
      } else if (TextUtils.equals(purchaseItemTypeString, "non-consumable")) {
        this.purchaseItemType = PurchaseItemType.MANAGED;
      } else if (TextUtils.equals(purchaseItemTypeString, "free")) {
        this.isFree = true;
      } else if (TextUtils.equals(purchaseItemTypeString, "none")) {
        this.isNotPurchasable = true;
      }
    }
    if (issueJSONObject.has("isLiberated")) {
      this.isLiberated = issueJSONObject.optBoolean("isLiberated");
    }
    this.coverURL = issueJSONObject.optString("coverURL");
    this.coverSpareURL = issueJSONObject.optString("coverSpareURL");
    this.coverHDURL = issueJSONObject.optString("coverHDURL");
    this.coverHDSpareURL = issueJSONObject.optString("coverHDSpareURL");
    this.coverTimestamp = issueJSONObject.optLong("coverTimestamp");
    this.pdfSize = issueJSONObject.optLong("pdfFileSize");
    // The document's URLs, name, timestamp and key are read only when the size is above zero;
    // otherwise they keep earlier values, which are null on a fresh object.
    if (pdfSize > 0) {
      this.pdfURL = issueJSONObject.optString("documentURL");
      this.pdfSpareURL = issueJSONObject.optString("documentSpareURL");
      this.pdfName = String.format("%s.pdf", this.contentId);
      // URLUtil guesses the name from the URL path alone, since no Content-Disposition or MIME
      // type is passed.
      this.pdfOriginalFileName = URLUtil.guessFileName(this.pdfURL, null, null);
      this.pdfTimestamp = issueJSONObject.optLong("pdfFileTime");
      this.pdfDecryptionKey = issueJSONObject.optString("pdfDecryptionKey");
    }
    this.tableOfContentsSize = issueJSONObject.optLong("summaryFileSize");
    if (this.tableOfContentsSize > 0) {
      this.tableOfContentsURL = issueJSONObject.optString("summaryURL");
      this.tableOfContentsSpareURL = issueJSONObject.optString("summarySpareURL");
      this.tableOfContentsFileName = URLUtil.guessFileName(this.tableOfContentsURL, null, null);
      this.tableOfContentsTimestamp = issueJSONObject.optLong("summaryFileTime");
      this.hasTableOfContents = true;
    }
    this.indexesSize = issueJSONObject.optLong("indexFileSize");
    if (this.indexesSize > 0) {
      this.indexesURL = issueJSONObject.optString("indexURL");
      this.indexesSpareURL = issueJSONObject.optString("indexSpareURL");
      this.indexesFileName = URLUtil.guessFileName(this.indexesURL, null, null);
      this.indexesTimestamp = issueJSONObject.optLong("indexFileTime");
      this.hasIndexes = true;
    }
    this.enrichmentSize = issueJSONObject.optLong("enrichmentFileSize");
    if (this.enrichmentSize > 0) {
      this.enrichmentURL = issueJSONObject.optString("enrichmentURL");
      this.enrichmentSpareURL = issueJSONObject.optString("enrichmentSpareURL");
      this.enrichmentFileName = URLUtil.guessFileName(this.enrichmentURL, null, null);
      this.enrichmentTimestamp = issueJSONObject.optLong("enrichmentFileTime");
      this.hasEnrichment = true;
    }
    this.reflowSize = issueJSONObject.optLong("reflowFileSize");
    if (this.reflowSize > 0) {
      this.reflowURL = issueJSONObject.optString("reflowURL");
      this.reflowSpareURL = issueJSONObject.optString("reflowSpareURL");
      this.reflowFileName = URLUtil.guessFileName(this.reflowURL, null, null);
      this.reflowTimestamp = issueJSONObject.optLong("reflowFileTime");
      this.hasReflow = true;
    }
    if (issueJSONObject.has("isSupplement")) {
      this.isSupplement = issueJSONObject.optBoolean("isSupplement");
    }
    if (issueJSONObject.has("parentContentId")) {
      this.parentContentId = issueJSONObject.optString("parentContentId");
    }

    if (issueJSONObject.has("supplements")
        && !issueJSONObject.isNull("supplements")) {
      supplementsList.clear();
      final JSONArray supplementsJSONArray = issueJSONObject.getJSONArray("supplements");
      for (int counter_01 = 0; counter_01 < supplementsJSONArray.length(); counter_01++) {
        // Each supplement is filled recursively from its own JSON first, then the parent-driven
        // fields below override what it read.
        Issue supplementIssue = new Issue();
        supplementIssue.fillObjectFromJSON(supplementsJSONArray.getJSONObject(counter_01));
        // Runs after productType has been parsed for this issue, so a free parent makes every
        // supplement free. A non-free parent leaves the supplement's own flag as read.
        if (this.isFree) {
          supplementIssue.isFree = true;
        }
        supplementIssue.isSupplement = true;
        // Always replaced by the parent's id, whatever the supplement's JSON held.
        supplementIssue.parentContentId = this.contentId;

        supplementsList.add(supplementIssue);
      }
    }

    if (issueJSONObject.has("partsToDownload")
            && !issueJSONObject.isNull("partsToDownload")) {
      partsToDownload.clear();
      final JSONArray partToDownloadJSONArray = issueJSONObject.getJSONArray("partsToDownload");
      for (int i = 0; i < partToDownloadJSONArray.length(); i++) {
        String partToDownload = partToDownloadJSONArray.getString(i);
        // Accept the misspelled part name as ENRICHMENT.
        if (TextUtils.equals(partToDownload, "ENRICHEMENT")) {
          partToDownload = "ENRICHMENT";
        }
        // valueOf throws IllegalArgumentException for an unknown name, which escapes the method's
        // JSONException contract. "ALL" is accepted here and stored as is.
        partsToDownload.add(PartToDownload.valueOf(partToDownload));
      }
    }

    // Cleared on every fill, so properties missing from the new JSON disappear.
    if (!readerPropertiesMap.isEmpty()) {
      readerPropertiesMap.clear();
    }
    addReaderProperty(issueJSONObject, "reflowType");
    addReaderProperty(issueJSONObject, "readerOrientation");
    addReaderProperty(issueJSONObject, "readingDirection");
    addReaderProperty(issueJSONObject, "zoomDisabled");
    addReaderProperty(issueJSONObject, "landscapeMode");
    addReaderProperty(issueJSONObject, "singlePageScaleMode");
    addReaderProperty(issueJSONObject, "pdfLinksColor");
  }

  /**
   * Empty values are skipped. optString turns non-string values into text, so a JSON true for
   * "zoomDisabled" is stored as "true".
   */
  private void addReaderProperty(JSONObject issueJSONObject, String key) {
    final String value = issueJSONObject.optString(key);
    if (!Utils.isEmptyString(value)) {
      readerPropertiesMap.put(key, value);
    }
  }

  /**
   * Writes the keys fillObjectFromJSON reads and omits optional ones when they are zero, empty or
   * default, so a reload falls back to the same defaults. Derived values such as
   * publicationTimestamp, pdfName, the guessed file names and the has-flags are not written,
   * because fill recomputes them. On JSONException the error is reported to AnalyticsManager and
   * null is returned.
   */
  @Override
  public JSONObject parseToJSON() {
    final JSONObject issueJSONObject = new JSONObject();
    try {
      issueJSONObject.put("contentId", this.contentId);
      if (!Utils.isEmptyString(idForPublisher)) {
        issueJSONObject.put("code", this.idForPublisher);
      }
      issueJSONObject.put("publicationDate", this.publicationDate);
      issueJSONObject.put("name", this.issueName);
      // Written as 1 or 0 to match the getInt read in fillObjectFromJSON.
      issueJSONObject.put("enabled", this.isEnabled ? 1 : 0);
      if (pageCount > 0) {
        issueJSONObject.put("pagesCount", this.pageCount);
      }
      if (previewDurationInSeconds > 0) {
        issueJSONObject.put("previewDurationInSeconds", previewDurationInSeconds);
      }
      if (!extractPagesList.isEmpty()) {
        final JSONArray previewPagesJSONArray = new JSONArray();
        for (Integer page : extractPagesList) {
          previewPagesJSONArray.put(page.intValue());
        }
        issueJSONObject.put("previewPages", previewPagesJSONArray);
      }
      // DEFAULT and null are left out; on reload the missing key reads back as DEFAULT.
      if (searchActivationState != null && searchActivationState != SearchActivationState.DEFAULT) {
        issueJSONObject.put("searchActivationStatus", SearchActivationState.toString(searchActivationState));
      }
      issueJSONObject.put("timestamp", this.issueTimestamp);
      issueJSONObject.put("productId", this.productId);
      if (!legacyProductIds.isEmpty()) {
        final JSONArray legacyProductIdsJSONArray = new JSONArray();
        for (String legacyProductId : legacyProductIds) {
          legacyProductIdsJSONArray.put(legacyProductId);
        }
        issueJSONObject.put("legacyProductIds", legacyProductIdsJSONArray);
      }
      // "free" takes precedence over "none", then the purchase type. A free issue round-trips as
      // productType "free", which on reload sets isFree and leaves the type MANAGED.
      if (isFree) {
        issueJSONObject.put("productType", "free");
      } else if (isNotPurchasable) {
        issueJSONObject.put("productType", "none");
      } else if (purchaseItemType == PurchaseItemType.MANAGED) {
        issueJSONObject.put("productType", "non-consumable");
      } else if (purchaseItemType == PurchaseItemType.CONSUMABLE) {
        issueJSONObject.put("productType", "consumable");
      }
      if (isLiberated) {
        issueJSONObject.put("isLiberated", true);
      }
      issueJSONObject.put("coverURL", this.coverURL);
      issueJSONObject.put("coverSpareURL", this.coverSpareURL);
      issueJSONObject.put("coverHDURL", this.coverHDURL);
      issueJSONObject.put("coverHDSpareURL", this.coverHDSpareURL);
      issueJSONObject.put("coverTimestamp", this.coverTimestamp);
      issueJSONObject.put("pdfFileSize", this.pdfSize);
      if (this.pdfSize > 0) {
        issueJSONObject.put("documentURL", this.pdfURL);
        issueJSONObject.put("documentSpareURL", this.pdfSpareURL);
        issueJSONObject.put("pdfFileTime", this.pdfTimestamp);
        issueJSONObject.put("pdfDecryptionKey", this.pdfDecryptionKey);
      }
      issueJSONObject.put("summaryFileSize", this.tableOfContentsSize);
      if (this.tableOfContentsSize > 0) {
        issueJSONObject.put("summaryURL", this.tableOfContentsURL);
        issueJSONObject.put("summarySpareURL", this.tableOfContentsSpareURL);
        issueJSONObject.put("summaryFileTime", this.tableOfContentsTimestamp);
      }
      issueJSONObject.put("indexFileSize", this.indexesSize);
      if (this.indexesSize > 0) {
        issueJSONObject.put("indexURL", this.indexesURL);
        issueJSONObject.put("indexSpareURL", this.indexesSpareURL);
        issueJSONObject.put("indexFileTime", this.indexesTimestamp);
      }
      issueJSONObject.put("enrichmentFileSize", this.enrichmentSize);
      if (this.enrichmentSize > 0) {
        issueJSONObject.put("enrichmentURL", this.enrichmentURL);
        issueJSONObject.put("enrichmentSpareURL", this.enrichmentSpareURL);
        issueJSONObject.put("enrichmentFileTime", this.enrichmentTimestamp);
      }
      issueJSONObject.put("reflowFileSize", this.reflowSize);
      if (reflowSize > 0) {
        issueJSONObject.put("reflowURL", this.reflowURL);
        issueJSONObject.put("reflowSpareURL", this.reflowSpareURL);
        issueJSONObject.put("reflowFileTime", this.reflowTimestamp);
      }
      if (this.isSupplement) {
        issueJSONObject.put("isSupplement", true);
      }
      if (!Utils.isEmptyString(parentContentId)) {
        issueJSONObject.put("parentContentId", parentContentId);
      }
      if (!supplementsList.isEmpty()) {
        final JSONArray supplementsJSONArray = new JSONArray();
        for (Issue supplementIssue : supplementsList) {
          // Each supplement is serialized recursively with the same rules, including its
          // isSupplement flag and parentContentId.
          supplementsJSONArray.put(supplementIssue.parseToJSON());
        }
        issueJSONObject.put("supplements", supplementsJSONArray);
      }
      if (!partsToDownload.isEmpty()) {
        final JSONArray partToDownloadJSONArray = new JSONArray();
        for (PartToDownload part : partsToDownload) {
          // An enum's toString gives its name here, matching the valueOf used on read.
          partToDownloadJSONArray.put(part.toString());
        }
        issueJSONObject.put("partsToDownload", partToDownloadJSONArray);
      }

      // Reader properties go back at top level under the keys addReaderProperty reads, always as
      // strings.
      for (Map.Entry<String, String> entry : readerPropertiesMap.entrySet()) {
        issueJSONObject.put(entry.getKey(), entry.getValue());
      }
    } catch (JSONException e) {
      AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
      return null;
    }

    return issueJSONObject;
  }

  /**
   * Equality looks only at contentId, so two issues with different data but the same contentId are
   * equal; this matches hashCode.
   */
  @Override
  public boolean equals(Object anotherIssue) {
    if (getClass() != anotherIssue.getClass()) {
      return false;
    }

    return TextUtils.equals(((Issue) anotherIssue).contentId, this.contentId);

  }

  @Override
  public int hashCode() {
    // A null contentId hashes to 0, and TextUtils.equals treats two nulls as equal, so the two
    // methods stay consistent.
    return contentId == null ? 0 : contentId.hashCode();
  }

  @Override
  public boolean isNil() {
    return Utils.isEmptyString(this.contentId);
  }

  /**
   * ALL serves as a request in addPartToBeDownloaded to expand into the concrete parts the issue
   * has.
   */
  public enum PartToDownload {DOCUMENT, INDEXES, ENRICHMENT, REFLOW, ALL}

  private enum SearchActivationState {
    ENABLED,
    DISABLED,
    DEFAULT;

    /**
     * Only the exact strings "activated" and "deactivated" are recognised; anything else,
     * including "", becomes DEFAULT.
     */
    private static SearchActivationState fromString(String stringState) {
      SearchActivationState searchActivationState;
      if (TextUtils.equals(stringState, "activated")) {
        searchActivationState = ENABLED;
      } else if (TextUtils.equals(stringState, "deactivated")) {
        searchActivationState = DISABLED;
      } else {
        searchActivationState = DEFAULT;
      }
      return searchActivationState;
    }

    /**
     * Inverse of fromString for ENABLED and DISABLED; DEFAULT yields "", and parseToJSON never
     * passes DEFAULT.
     */
    private static String toString(SearchActivationState searchActivationState) {
      String searchActivationStateString = "";

      switch (searchActivationState) {
        case ENABLED:
          searchActivationStateString = "activated";
          break;
        case DISABLED:
          searchActivationStateString = "deactivated";
          break;
      }

      return searchActivationStateString;
    }
  }
}
