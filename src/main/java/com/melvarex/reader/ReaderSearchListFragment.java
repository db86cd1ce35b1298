/*
 * Shows a full-screen dialog that lets the reader pick a keyword from an index file, narrow it
 * with a typed filter and jump to a page of the issue. On view creation it attaches a retained
 * child fragment, ListSearchDataHolder, which runs a ListSearchWorker on a thread pool to parse
 * the index JSON into a keyword list and a keyword-to-page-to-contexts map, then posts back to the
 * main thread to bind that data. The view callback rebuilds result rows from the map and stores
 * the chosen suggestion and filter in shared preferences, so they are restored the next time the
 * data is bound. Clicking a row moves the reader to that page, opens the in-page search over the
 * result pages and dismisses the dialog.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSearchListFragment extends AppCompatDialogFragment {

    /**
     * Preference keys shared between the callback, which writes and removes them, and
     * bindDataToView, which reads them back.
     */
    static final String FILTERED_KEYWORD_PREF_NAME = "filtered_keyword";
    static final String SUGGESTED_KEYWORD_PREF_NAME = "suggested_keyword";

    private ReaderDataHolder readerDataHolder;
    private ListSearchDataHolder listSearchDataHolder;

    private ReaderViewController readerViewController;
    private ReaderSearchListView readerSearchListView;

    /**
     * Rows currently bound to the list view; it is cleared and refilled in place, and
     * onResultClickedAtIndex indexes into it, so its order must match what the view shows.
     */
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> adaptersList;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * The keyword picked from the suggestions, used as the lookup key into the results map;
     * filteredSuggestion is the typed text, which must contain it.
     */
    private String selectedSuggestion;
    private String filteredSuggestion;

    private final ReaderSearchListView.ReaderSearchListViewCallback readerSearchListViewCallback = new ReaderSearchListView.ReaderSearchListViewCallback() {
        @Override
        public void onKeywordFilterChanged(String filteredWord) {
            // An empty filter empties the list without touching the stored preferences.
            if (Utils.isEmptyString(filteredWord)) {
                readerSearchListView.clearResults();
                return;
            }

            // A filter that does not contain the selected keyword, case-insensitively, is ignored
            // and the previous rows stay; with "sail" selected, "Sailing" filters the rows but
            // "sai" does nothing. While no suggestion is selected, every word contains the empty
            // string, so the lookup runs with an empty keyword.
            if (!filteredWord.toLowerCase().contains(selectedSuggestion.toLowerCase())) return;

            filteredSuggestion = filteredWord;
            fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
            preferencesEditor.putString(FILTERED_KEYWORD_PREF_NAME, filteredSuggestion).apply();
        }

        @Override
        public void onKeywordSuggestionSelected(String suggestion) {
            // Picking a suggestion resets the filter to the suggestion itself, so every context
            // row of that keyword is shown.
            selectedSuggestion = suggestion;
            filteredSuggestion = suggestion;
            fillViewWithSearchResultForKeyword(selectedSuggestion, selectedSuggestion);
            preferencesEditor.putString(SUGGESTED_KEYWORD_PREF_NAME, selectedSuggestion).apply();
        }

        @Override
        public void onSearchTextCleared() {
            readerSearchListView.clearResults();

            // Forget the stored suggestion and filter so the list search starts from a clean state
            preferencesEditor.remove(SUGGESTED_KEYWORD_PREF_NAME).remove(FILTERED_KEYWORD_PREF_NAME).apply();
        }

        @Override
        public void onResultClickedAtIndex(int index) {
            // The index refers to adaptersList, which holds the rows last bound to the view.
            ReaderSearchListItemView.ReaderSearchListItemViewAdapter adapter = adaptersList.get(index);
            // Document pages are mirrored for right-to-left reading, as for bookmarks.
            int pageIndex = adapter.pageNumber;
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // With 10 pages, stored page 2 becomes 10 - 2 - 1 = 7.
                pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
            }
            readerViewController.goToPage(pageIndex);

            // The cast assumes the dialog is hosted by ReaderActivity; the search view is opened
            // without animation before the in-page search starts on the result pages.
            ReaderActivity activity = (ReaderActivity) requireActivity();
            activity.getReaderParentLayout().openReaderSearchViewAnimated(false);
            // The search uses the filter text, not the selected keyword, so the in-page highlights
            // match what the list showed.
            activity.getReaderSearchViewController().launchPagedSearchForKeywordsInPages(Collections.singletonList(filteredSuggestion), getSearchResultPages());
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(filteredSuggestion);

            // Allowing state loss avoids the exception a plain dismiss throws once the activity
            // state has been saved.
            dismissAllowingStateLoss();
        }

        /**
         * Get all the pages of the results of the current search.
         *
         * @return A list of page numbers from the result displayed by this list
         */
        private List<Integer> getSearchResultPages() {
            // LinkedHashSet drops repeated pages because several context rows can share one page,
            // and the sort then orders them; rows on pages 4, 2, 4 give [2, 4]. These are the
            // stored page indexes, not mirrored ones.
            Set<Integer> resultPageSet = new LinkedHashSet<>();

            for (ReaderSearchListItemView.ReaderSearchListItemViewAdapter adapter : adaptersList) {
                resultPageSet.add(adapter.pageNumber);
            }

            List<Integer> searchResultsList = new ArrayList<>(resultPageSet);
            Collections.sort(searchResultsList);
            return searchResultsList;
        }
    };

    @NonNull
    public static ReaderSearchListFragment newInstance() {
        return new ReaderSearchListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless full-screen style must be set in onCreate, before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Empty rather than null so the contains check in onKeywordFilterChanged works before any
        // suggestion is picked.
        selectedSuggestion = "";
        adaptersList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_search_list_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reader controller lives in the parent fragment manager under the reader layout id
        // and is needed when a result is clicked.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // The layout's root must be a ReaderSearchListView for this cast to hold.
        readerSearchListView = (ReaderSearchListView) view;
        readerSearchListView.setReaderSearchListViewCallback(readerSearchListViewCallback);

        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // One editor is kept and reused; each write calls apply, which saves asynchronously.
        preferencesEditor = userPrefs.edit();

        // The holder must exist before loadDataFromStorage reads its collections and worker.
        startListSearchDataHolder();
        loadDataFromStorage();
    }

    /**
     * This fragment will be used to manage and store the list search related information and execute the async tasks needed to manage them
     */
    private void startListSearchDataHolder() {
        // A holder retained from an earlier instance of this dialog is found by tag and reused
        // with its parsed data; a new one is added only when none is found.
        listSearchDataHolder = (ListSearchDataHolder) getChildFragmentManager().findFragmentByTag(ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG);

        if (listSearchDataHolder == null) {
            listSearchDataHolder = ListSearchDataHolder.getListSearchDataHolder();
            // getListSearchDataHolder has already set up the collections and executor, so they can
            // be used at once even though this transaction is committed asynchronously.
            getChildFragmentManager().beginTransaction().add(listSearchDataHolder, ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    private void loadDataFromStorage() {
        // While a worker is running, its completion callback will bind the data, so nothing is
        // done here.
        if (listSearchDataHolder.listSearchWorker != null && listSearchDataHolder.listSearchWorker.hasWorkInProgress) return;
        // Data already parsed, for example kept by a retained holder, is bound without reading the
        // file again.
        if (!listSearchDataHolder.resultsMap.isEmpty()) {
            bindDataToView();
            return;
        }

        // The index file is read from the issue root folder.
        String indexesFilePath = readerDataHolder.getIssueRootPath() + File.separatorChar + "indexes.idx";
        listSearchDataHolder.loadDataFromStorageAtFilePath(indexesFilePath);
    }

    private void bindDataToView() {
        // Bind the data on the view's message queue
        readerSearchListView.post(() -> {
            readerSearchListView.bindAutoCompleteData(listSearchDataHolder.keywords);
            // The stored suggestion and filter are restored each time data is bound.
            selectedSuggestion = userPrefs.getString(SUGGESTED_KEYWORD_PREF_NAME, "");
            filteredSuggestion = userPrefs.getString(FILTERED_KEYWORD_PREF_NAME, "");

            // Rows are rebuilt only when a suggestion was stored and the search field is empty, so
            // text already typed is not overwritten.
            if (!Utils.isEmptyString(selectedSuggestion) && readerSearchListView.isAutoCompleteTextViewEmpty()) {
                readerSearchListView.setSearchKeyword(filteredSuggestion);
                fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
            }
        });
    }

    private void fillViewWithSearchResultForKeyword(String keyword, String filteredWord) {
        // The list is refilled in place; if the keyword is not in the map, the method returns with
        // the list emptied and the view not rebound.
        if (!adaptersList.isEmpty()) adaptersList.clear();
        Map<Integer, List<String>> map = listSearchDataHolder.resultsMap.get(keyword);
        if (map == null) return;

        // Each context string of each page becomes its own row, so one page can appear several
        // times.
        for (Map.Entry<Integer, List<String>> resultEntry : map.entrySet()) {
            int pageNumber = resultEntry.getKey();

            for (String highlighted : resultEntry.getValue()) {
                ReaderSearchListItemView.ReaderSearchListItemViewAdapter adapter = new ReaderSearchListItemView.ReaderSearchListItemViewAdapter();
                // pageNumber is the zero-based page index produced by the worker.
                adapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(pageNumber);
                adapter.pageNumber = pageNumber;

                try {
                    // Every percent sign not followed by s is doubled, so only %s placeholders are
                    // substituted by the keyword; "50% of %s" becomes "50%% of %s" and formats to
                    // "50% of sail".
                    String styledString = String.format(highlighted.replaceAll("%(?!s)", "%%"), keyword);
                    // Rows whose formatted text lacks the filter, compared case-insensitively, are
                    // left out.
                    if (!styledString.toLowerCase().contains(filteredWord.toLowerCase())) continue;
                    adapter.context = styleKeywordInText(filteredWord, styledString);
                } catch (Exception ex) {
                    // A row whose formatting fails is still added, unstyled and without the filter
                    // check.
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
                    // If an error occurs, just fallback to the non-styled highlighted string
                    adapter.context = new SpannableStringBuilder(highlighted);
                }

                adaptersList.add(adapter);
            }
        }

        // The view receives this same list instance, so the view and this fragment share it.
        readerSearchListView.bindSearchResults(adaptersList);
    }

    /**
     * Style the first occurrence of the keyword contained in the given string with white color and bold formatting
     *
     * @param keyword The keyword that should be formatted
     * @param text    The string that will contain the search query
     * @return The resulting styled string
     */
    private SpannableStringBuilder styleKeywordInText(String keyword, String text) {
        // The search is case-insensitive and the span length comes from the keyword; for "Sail" in
        // "Big sail race" the span covers indexes 4 to 8. The only caller passes text already
        // checked to contain the keyword, so the index is not -1.
        int indexOfStartingContext = text.toLowerCase().indexOf(keyword.toLowerCase());
        int indexOfEndingContext = indexOfStartingContext + keyword.length();
        SpannableStringBuilder styledText = new SpannableStringBuilder(text);
        styledText.setSpan(new ForegroundColorSpan(Color.WHITE), indexOfStartingContext, indexOfEndingContext, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        styledText.setSpan(new StyleSpan(Typeface.BOLD), indexOfStartingContext, indexOfEndingContext, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return styledText;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The slide animation is set on the window attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Window animations are cleared while paused; onResume puts the slide back after a delay.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guards against a resume with no view, where requireView would throw.
        if (getView() == null) return;

        //Add the animation for the slide back when resuming this Dialog Fragment
        requireView().postDelayed(() -> {
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }

    /**
     * Parses the index file on a pool thread into collections it receives from the holder, filling
     * them in place; hasWorkInProgress is volatile because the main thread reads it.
     */
    private static class ListSearchWorker implements Runnable {
        private final String filePath;
        private Runnable executeOnSuccess;

        private List<String> keywords;
        private Map<String, Map<Integer, List<String>>> resultsMap;

        private volatile boolean hasWorkInProgress;

        private ListSearchWorker(String filePath) {
            this.filePath = filePath;
        }

        private ListSearchWorker withKeywords(List<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        private ListSearchWorker withResultsMap(Map<String, Map<Integer, List<String>>> resultsMap) {
            this.resultsMap = resultsMap;
            return this;
        }

        private ListSearchWorker withActionOnSuccess(Runnable executeOnSuccess) {
            this.executeOnSuccess = executeOnSuccess;
            return this;
        }

        @Override
        public void run() {
            // The flag is also set by loadDataFromStorageAtFilePath before execution, and it is
            // cleared only after the callback has been posted.
            hasWorkInProgress = true;

            try {
                String jsonString = GenericFileUtils.readFileFromExternalStorage(filePath);
                // The expected JSON is an object whose names are keywords, each mapping to an
                // object whose names are page numbers as strings and whose values are arrays of
                // context strings.
                JSONObject mainObject = new JSONObject(jsonString);
                JSONArray keywordListJSON = mainObject.names();
                // names() returns null for an empty object, so an empty array is used and nothing
                // is added.
                if (keywordListJSON == null) keywordListJSON = new JSONArray();

                for (int i = 0; i < keywordListJSON.length(); i++) {
                    String keyword = keywordListJSON.getString(i);
                    keywords.add(keyword);

                    JSONObject keywordObject = mainObject.getJSONObject(keyword);
                    JSONArray pagesArray = keywordObject.names();
                    if (pagesArray == null) pagesArray = new JSONArray();
                    Map<Integer, List<String>> pagesMap = new ArrayMap<>();

                    for (int j = 0; j < pagesArray.length(); j++) {
                        String page = pagesArray.getString(j);
                        JSONArray contexts = keywordObject.getJSONArray(page);
                        List<String> contextList = new ArrayList<>();

                        for (int k = 0; k < contexts.length(); k++) {
                            contextList.add(contexts.getString(k));
                        }

                        // Page names are one-based and are stored zero-based, so "3" is kept as 2.
                        pagesMap.put(Integer.parseInt(page) - 1, contextList);
                    }

                    resultsMap.put(keyword, pagesMap);
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }

            // The callback is posted to the main looper because it touches views.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                if (executeOnSuccess != null) executeOnSuccess.run();
            });

            hasWorkInProgress = false;
        }
    }

    /**
     * Retained child fragment, found by tag, that owns the parsed keywords, the results map, the
     * running worker and the executor, so they survive recreation of the dialog.
     */
    public static class ListSearchDataHolder extends Fragment {
        private static final String LIST_SEARCH_DATA_HOLDER_TAG = "list_search_data_holder_fragment";
        /**
         * One static instance shared across dialogs; getListSearchDataHolder resets its executor
         * and collections on each call.
         */
        private static ListSearchDataHolder listSearchDataHolder;

        private ExecutorService executorService;

        private List<String> keywords;
        private Map<String, Map<Integer, List<String>>> resultsMap;

        private ListSearchWorker listSearchWorker;

        public static ListSearchDataHolder getListSearchDataHolder() {
            if (listSearchDataHolder == null) listSearchDataHolder = new ListSearchDataHolder();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The work-stealing pool needs API 24 (N); older devices use a cached pool.
                listSearchDataHolder.executorService = Executors.newWorkStealingPool();
            } else {
                listSearchDataHolder.executorService = Executors.newCachedThreadPool();
            }

            listSearchDataHolder.keywords = new ArrayList<>();
            // TreeMap keeps the results sorted by keyword.
            listSearchDataHolder.resultsMap = new TreeMap<>();
            // A worker of an earlier dialog fills the collections it was given, not these.
            listSearchDataHolder.listSearchWorker = null;

            return listSearchDataHolder;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps its data and worker across configuration changes.
            setRetainInstance(true);
        }

        private void loadDataFromStorageAtFilePath(String filePath) {
            // A second call while a worker runs is ignored.
            if (listSearchWorker != null && listSearchWorker.hasWorkInProgress) return;
            // The collections are cleared in place because the worker writes into these same
            // instances.
            if (!keywords.isEmpty()) keywords.clear();
            if (!resultsMap.isEmpty()) resultsMap.clear();

            // The worker receives the holder's own collections, so results show up here as they
            // are parsed.
            final ListSearchWorker worker = new ListSearchWorker(filePath).withKeywords(keywords).withResultsMap(resultsMap);
            listSearchWorker = worker.withActionOnSuccess(() -> {
                        // Only the latest worker binds, and only while this holder's parent is the
                        // list fragment.
                        if (worker == listSearchWorker && getParentFragment() instanceof ReaderSearchListFragment) ((ReaderSearchListFragment) getParentFragment()).bindDataToView();
                    });

            // Set before execute so that a call made before the thread starts also sees work in
            // progress.
            listSearchWorker.hasWorkInProgress = true;
            executorService.execute(listSearchWorker);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // shutdownNow interrupts running tasks when the holder is destroyed.
            if (!executorService.isShutdown()) executorService.shutdownNow();
        }
    }
}
