/*
 * Runs a paged content search. Toolbar input or a change of options sends a request to the search
 * web service, and each JSON reply is merged into a deduplicated source list. Only results whose
 * issue the shared data holder already knows become cover thumbnails. For the other results the
 * worker fragment fetches their issues, and the DataLoadedEvent that follows reruns the processing
 * so they can be shown. EventBus events for unlocked content and issue downloads refresh the
 * covers. The phrase, options, search id and filtered keywords are kept in the saved state bundle,
 * and the first page is requested again after a restore.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.SearchResult;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;
import com.melvarex.views.search.SearchParentLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private static final String SEARCH_OPTIONS = "search_options";
    private static final String SEARCH_PHRASE = "search_phrase";

    /**
     * The same "total" key names the total-count field in the JSON reply and the count entry in
     * the saved state bundle.
     */
    private static final String SEARCH_RESULT_COUNT = "total";
    /**
     * Keywords handed to the details screen, replaced on every reply: either the server's
     * filteredKeywords array or words derived from the phrase by getSearchKeywords.
     */
    private ArrayList<String> filteredKeywords;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Every result received across all pages, without duplicates by equals, sorted before display;
     * it can hold results whose issue is not loaded yet.
     */
    private List<SearchResult> sourceSearchResultList;
    /**
     * The results actually shown, in adapter order; its indices serve clicks, the next-page offset
     * and download updates.
     */
    private List<SearchResult> visibleSearchResultList;
    /**
     * Index 0 is the search mode (0 AND, 1 OR, 2 EQUAL, anything else AND) and index 1 the sort (0
     * pertinence, any other value date).
     */
    private int[] searchOptions;

    private ContentSearchView contentSearchView;
    private SearchParentLayout searchParentLayout;
    private String searchPhrase;
    /**
     * Total reported by the server; onScrollBottomReached compares it with the visible count to
     * decide whether another page exists.
     */
    private int searchResultCount;
    /**
     * Id returned by the server and sent back with later requests; an empty value means the next
     * request starts a new search.
     */
    private String searchId;

    private final SearchParentLayout.SearchToolbarCallback searchToolbarCallback = new SearchParentLayout.SearchToolbarCallback() {
        @Override
        public void onSearchAction(String searchInput) {
            searchPhrase = searchInput;
            // Clearing the id and asking for offset 0 makes this a new search, and
            // launchSearchRequestFromOffset then drops the previous results.
            searchId = "";
            launchSearchRequestFromOffset(0);
            AnalyticTag analyticTag = AnalyticTag.newInstance("recherche_cp_activ\u00e9e");
            analyticTag.addParameter("mot_cl\u00e9", searchPhrase);
            analyticTag.addParameter("tri_par", getSortOption());
            analyticTag.addParameter("mode_de_recherche", getSearchModeOption());
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onClearButtonClicked() {
            searchParentLayout.clearSearchInput();
            // resetView empties both result lists and the search id and shows the default prompt
            // message.
            resetView();
        }

        @Override
        public void onOptionsButtonClicked() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The popup starts from the current options; its callback applies new ones and reruns
            // the search.
            SearchOptionsPopup searchOptionsPopup = SearchOptionsPopup.newInstance(searchOptions);
            searchOptionsPopup.setSearchOptionsPopupCallback(searchOptionsPopupCallback);
            searchOptionsPopup.show(fragmentManager, "search_options_fragment");
        }

        @Override
        public void onBackButtonClicked() {
            Utils.hideKeyboardFromView(SearchActivity.this, searchParentLayout);
            onBackPressed();
        }
    };

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestId, boolean isFromCache, JSONObject jsonObject) {
            // Parsing comes first so the lists, count and keywords are current before the view
            // state is chosen.
            parseJsonResponse(jsonObject);
            hideTopProgressBarIfVisible();
            // An empty list after parsing means no result, including a first reply that failed to
            // parse.
            if (sourceSearchResultList.isEmpty()) {
                showNoResultView();
            } else {
                // With an empty phrase the parsed results are kept but not displayed.
                if (!Utils.isEmptyString(searchPhrase)) {
                    processSearchResult();
                }
            }
        }

        private void parseJsonResponse(JSONObject jsonObject) {
            try {
                // optString gives an empty string when the field is absent, which the next request
                // treats as no search id.
                searchId = jsonObject.optString("searchId");
                // getInt throws when "total" is missing; the catch then ends parsing, so neither
                // the keywords nor the contents of that reply are read.
                searchResultCount = jsonObject.getInt(SEARCH_RESULT_COUNT);
                parseFilteredKeywords(jsonObject);
                JSONArray searchResultArray = jsonObject.getJSONArray("contents");
                for (int jsonPos = 0; jsonPos < searchResultArray.length(); jsonPos++) {
                    SearchResult searchResult = new SearchResult();
                    searchResult.fillObjectFromJSON(searchResultArray.getJSONObject(jsonPos));
                    // Duplicates by equals are skipped, so a result that appears again in a later
                    // page is stored once.
                    if (!sourceSearchResultList.contains(searchResult)) {
                        sourceSearchResultList.add(searchResult);
                    }
                }
            } catch (JSONException jsonException) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(jsonException);
            }
        }

        private void parseFilteredKeywords(JSONObject jsonObject) throws JSONException {
            JSONArray filteredKeywordsArray = jsonObject.optJSONArray("filteredKeywords");
            // The list is replaced per reply rather than accumulated over pages.
            if (!filteredKeywords.isEmpty()) {
                filteredKeywords.clear();
            }
            // Without a server list the keywords come from the phrase: "blue sail" in OR mode
            // gives ["blue", "sail"], in EQUAL mode ["blue sail"].
            if (filteredKeywordsArray == null) {
                filteredKeywords.addAll(getSearchKeywords());
            } else {
                for (int jsonPos = 0; jsonPos < filteredKeywordsArray.length(); jsonPos++) {
                    filteredKeywords.add(filteredKeywordsArray.getString(jsonPos));
                }
            }
        }

        @Override
        public void onServiceError(int taskCode, JSONObject errorJsonObject) {
            // A service error only removes the spinner; results already shown stay.
            hideTopProgressBarIfVisible();
        }

        @Override
        public void onNetworkError(int taskCode, int errorCode) {
            hideTopProgressBarIfVisible();
            Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    };

    private final SearchOptionsPopup.SearchOptionsPopupCallback searchOptionsPopupCallback = searchOptions -> {
        // The phrase is read from the input field rather than the stored field, so new options
        // apply to what is currently typed; with an empty field nothing runs and the options are
        // not stored.
        String searchPhrase = searchParentLayout.getSearchPhrase();
        if (Utils.isEmptyString(searchPhrase)) {
            return;
        }
        SearchActivity.this.searchPhrase = searchPhrase;
        SearchActivity.this.searchOptions = searchOptions;
        SearchActivity.this.searchId = "";
        launchSearchRequestFromOffset(0);
    };


    private final ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback() {
        @Override
        public void onSearchResultClickedAtIndex(int positionClicked) {
            // Ignores positions beyond the visible list, which can be rebuilt between binding and
            // click.
            if (positionClicked >= visibleSearchResultList.size()) {
                return;
            }
            SearchResult searchResult = visibleSearchResultList.get(positionClicked);

            // Sorts the result's page list in place before its page numbers are handed to the
            // details dialog.
            Collections.sort(searchResult.getResultPageList());
            FragmentManager fragmentManager = getSupportFragmentManager();

            SearchDetailsFragment searchDetailsFragment = SearchDetailsFragment.newInstance(searchResult.getContentId(), getFormattedSearchKeyword(), filteredKeywords, searchResult.getPagesNumberList());
            searchDetailsFragment.show(fragmentManager, "search_detail_fragment");
        }

        @Override
        public void onScrollBottomReached() {
            // Another page is requested while fewer results are visible than the server total;
            // with a total of 45 and 20 visible, the offset is 20.
            if (visibleSearchResultList.size() < searchResultCount) {
                launchSearchRequestFromOffset(visibleSearchResultList.size());
                // The bottom loader marks the pending page; onDataLoaded and processSearchResult
                // hide it again.
                contentSearchView.setMoreResultsLoaderShown(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // Registration is paired with unregister in onDestroy; the subscribers below touch the
        // views set up here.
        EventBus.getDefault().register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Both entries start at 0, meaning AND mode sorted by pertinence.
        searchOptions = new int[2];

        sourceSearchResultList = new ArrayList<>();
        visibleSearchResultList = new ArrayList<>();
        filteredKeywords = new ArrayList<>();

        searchParentLayout = findViewById(R.id.search_root_layout);
        searchParentLayout.setSearchToolbarCallback(searchToolbarCallback);
        contentSearchView = searchParentLayout.getContentSearchView();
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);
        // Runs after the views and callbacks are wired, because a restore launches a request that
        // uses contentSearchView.
        restoreStateAfterRotation(savedInstanceState);
    }

    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            // On a fresh start the input gets focus so the user can type at once.
            searchParentLayout.requestSearchInputFocus();
        } else {
            searchOptions = savedInstanceState.getIntArray(SEARCH_OPTIONS);
            searchId = savedInstanceState.getString("searchId");
            searchPhrase = savedInstanceState.getString(SEARCH_PHRASE);
            // The restored list replaces the empty one created in onCreate.
            filteredKeywords = savedInstanceState.getStringArrayList("filteredKeywords");
            // Results are not saved in the bundle, so the first page is fetched again with the
            // restored phrase, options and id.
            launchSearchRequestFromOffset(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_PHRASE, searchPhrase);
        outState.putStringArrayList("filteredKeywords", this.filteredKeywords);
        outState.putIntArray(SEARCH_OPTIONS, searchOptions);
        outState.putInt(SEARCH_RESULT_COUNT, searchResultCount);
        outState.putString("searchId", searchId);
    }

    private void launchSearchRequestFromOffset(int resultOffset) {
        // resetView also clears searchId, so a saved id reaches the request only when no results
        // are held yet, as right after a restore.
        if (0 == resultOffset && !sourceSearchResultList.isEmpty()) {
            resetView();
        }

        // The reset above still happens for an empty phrase, but no request is sent.
        if (Utils.isEmptyString(searchPhrase)) {
            return;
        }
        Map<String, String> requestParameters = new HashMap<>();
        // The whole phrase is sent as a one-element JSON array, e.g. ["blue sail"]; splitting into
        // words is left to the server and the search mode.
        requestParameters.put("keywords", new JSONArray(Collections.singletonList(searchPhrase)).toString());
        requestParameters.put("searchMode", getSearchModeOption());
        requestParameters.put("sortBy", getSortOption());
        if (!Utils.isEmptyString(searchId)) {
            requestParameters.put("searchId", searchId);
        }
        requestParameters.put("offset", String.valueOf(resultOffset));


        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CONTENT_SEARCH_ENGINE_URL)
                .withParameters(requestParameters)
                .responseCallback(webserviceProxyCallback)
                .build();
        webserviceProxy.callWebservice();

        // The top spinner appears only while nothing is displayed; later pages use the bottom
        // loader instead.
        if (visibleSearchResultList.isEmpty()) {
            contentSearchView.setProgressBarVisibility(true);
        }
    }

    private List<String> getSearchKeywords() {
        List<String> searchKeywords = new ArrayList<>();
        // EQUAL keeps the phrase whole; the other modes split it on spaces.
        if (TextUtils.equals(getSearchModeOption(), "EQUAL")) {
            searchKeywords.add(searchPhrase);
        } else {
            searchKeywords.addAll(Arrays.asList(searchPhrase.split(" ")));
        }
        return searchKeywords;
    }

    private String getSortOption() {
        return searchOptions[1] == 0 ? "pertinence" : "date";
    }

    private String getSearchModeOption() {
        String searchMode;
        switch (searchOptions[0]) {
            // default sits before case 0 so any unexpected mode value falls through to AND.
            default:
            case 0:
                searchMode = "AND";
                break;
            case 1:
                searchMode = "OR";
                break;
            case 2:
                searchMode = "EQUAL";
                break;
        }
        return searchMode;
    }

    private void resetView() {
        hideTopProgressBarIfVisible();
        sourceSearchResultList.clear();
        visibleSearchResultList.clear();
        searchId = "";
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.search_message));
    }

    private void hideTopProgressBarIfVisible() {
        if(contentSearchView.isProgressBarVisible()){
            contentSearchView.setProgressBarVisibility(false);
        }
    }

    private void showNoResultView() {
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.no_result_found));
    }

    private void processSearchResult() {
        // The total count both selects the plural form and fills the first placeholder; the
        // formatted keywords fill the second.
        contentSearchView.setHeaderText(getResources().getQuantityString(R.plurals.result_found_for_keywords, searchResultCount, searchResultCount, getFormattedSearchKeyword()));

        contentSearchView.setRecyclerViewVisible(true);
        contentSearchView.setSearchMessageVisibility(false);
        // Sorting uses SearchResult's natural ordering, so merged pages show in one order.
        Collections.sort(sourceSearchResultList);
        // The visible list is rebuilt from scratch on every call, keeping its indices aligned with
        // the adapters built below.
        if (!visibleSearchResultList.isEmpty()) {
            visibleSearchResultList.clear();
        }

        List<String> searchResultContentIdsToFetch = new ArrayList<>();

        List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters = new ArrayList<>();
        for (SearchResult searchResult : sourceSearchResultList) {
            // A nil issue means the holder does not know this content yet; the result stays in the
            // source list and is retried when DataLoadedEvent reruns this method.
            if (genericMagDataHolder.getIssueByContentId(searchResult.getContentId()).isNil()) {
                searchResultContentIdsToFetch.add(searchResult.getContentId());
            } else {
                visibleSearchResultList.add(searchResult);
                issueCoverViewAdapters.add(getIssueCoverViewAdapterForSearchResult(searchResult));
            }
        }

        // Adapters are refreshed only when every result's issue is known; otherwise the view waits
        // for the fetch to finish.
        if (searchResultContentIdsToFetch.isEmpty()) {
            contentSearchView.setMoreResultsLoaderShown(false);
            contentSearchView.refreshAllAdaptersWithData(issueCoverViewAdapters);
        } else {
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(searchResultContentIdsToFetch);
        }
    }

    private IssueCoverView.IssueCoverViewAdapter getIssueCoverViewAdapterForSearchResult(SearchResult searchResult) {
        Issue issue = genericMagDataHolder.getIssueByContentId(searchResult.getContentId());
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();
        // The foot text is the number of matching pages in its plural form.
        issueCoverViewAdapter.coverFootText = getResources().getQuantityString(R.plurals.page, searchResult.getResultPageList().size(), searchResult.getResultPageList().size());
        return issueCoverViewAdapter;
    }

    private String getFormattedSearchKeyword() {
        return Utils.formatStringList(getSearchKeywords());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        // Called after the worker fragment's fetch, so the loader is hidden and processing reruns
        // with the newly known issues.
        contentSearchView.setMoreResultsLoaderShown(false);
        processSearchResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // Unlocking content can change a cover's state, so the adapters for all visible results
        // are rebuilt.
        refreshCovers();
    }

    private void refreshCovers() {
        List<IssueCoverView.IssueCoverViewAdapter> refreshedCovers = new ArrayList<>();
        for (int searchResultItemPos = 0; searchResultItemPos < visibleSearchResultList.size(); searchResultItemPos++) {
            refreshedCovers.add(getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(searchResultItemPos)));
            contentSearchView.refreshAllAdaptersWithData(refreshedCovers);
        }
    }

    /**
     * Runs on a background thread, so the index lookup and the adapter and view update are posted
     * to the view's thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        // Work is posted because the visible list and the item views belong to the view's thread.
        contentSearchView.post(() -> {
            // Finds the position of the downloaded issue among the visible results by content id;
            // -1 means it is not shown.
            int searchResultIndex = -1;
            for (int searchResultItemPos = 0; searchResultItemPos < visibleSearchResultList.size(); searchResultItemPos++) {
                if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), visibleSearchResultList.get(searchResultItemPos).getContentId())) {
                    searchResultIndex = searchResultItemPos;
                    break;
                }
            }
            if (searchResultIndex < 0) {
                return;
            }
            // The adapter is updated first so any later rebind of that position shows the new
            // state.
            IssueCoverView.IssueCoverViewAdapter updatedAdapter = getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(searchResultIndex));
            contentSearchView.updateViewAdapterAtIndex(updatedAdapter, searchResultIndex);
            IssueCoverView shownView = contentSearchView.getItemViewAtIndex(searchResultIndex);

            // A null view means the item is not on screen, so only that position is refreshed;
            // otherwise the visitor applies the download event directly to the shown cover.
            if (null == shownView) {
                contentSearchView.refreshCoverAtIndex(searchResultIndex);
            } else {
               DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
               downloadEventVisitor.visit(shownView);
            }

        });
    }

    @Override
    public void onDestroy() {
        // Unregistering before super stops events from reaching views that are being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
