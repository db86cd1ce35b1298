/*
 * Drives the reader's search bar in two modes: a free search for the typed keyword across the
 * whole document, and a paged search for a keyword list on a given set of lookup pages. Search bar
 * events arrive through readerSearchViewCallback, which starts searches in ReaderViewController.
 * Results come back through searchTaskCallback, which updates the progress bar, the buttons and a
 * page toast. Both callbacks share the keyword and lookup-page lists: when both lists hold entries
 * the controller is in paged mode, and when the lookup list is empty it is in free mode. State
 * goes into a Bundle and is read back by parseSearchDataFromBundle, after which
 * launchPagedSearchIfAny or launchFreeSearchIfAny restarts the search.
 */
package com.melvarex.reader;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.model.SearchDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wrapping the search view's context lets getString and getBaseContext resolve resources, show
 * toasts and hide the keyboard from inside the callbacks below.
 */
class ReaderSearchViewController extends ContextWrapper {

    /**
     * Bundle keys. The paged lists use the literal keys PAGED_SEARCH_KEYWORDS and
     * PAGED_SEARCH_LOOKUP_PAGES inline, and the save and parse methods must keep those literals
     * matching.
     */
    private static final String READER_SEARCH_KEYWORD = "SEARCH_KEYWORD";
    private static final String FREE_SEARCH_ACTIVATED = "FREE_SEARCH_ACTIVATED";
    private static final String FREE_SEARCH_RESULT_FOUND_AT_PAGE = "FREE_SEARCH_RESULT_FOUND_AT_PAGE";

    private final ReaderSearchView readerSearchView;
    private final ReaderViewController readerViewController;

    /**
     * Total shown after the slash in the found-page toast; it stays 0 until setPageCount is
     * called.
     */
    private int pageCount;
    private String freeSearchKeyword;
    /**
     * Raw, unmirrored reader page index of the last free-search hit. It is saved only while
     * searchResultFound is true, and on restore it is compared with the displayed page indexes.
     */
    private int freeSearchPageIndex;
    private boolean searchResultFound;
    /**
     * Set only from a restored Bundle; launchFreeSearchIfAny does nothing while it is false.
     */
    private boolean isFreeSearchActivated;

    /**
     * Lookup pages are unmirrored document page indexes, and the next and previous buttons walk
     * them in list order with wraparound. Both lists must stay ArrayList instances because
     * saveSearchStateToBundle casts them.
     */
    private List<String> pagedSearchKeywordList;
    private List<Integer> lookupPagesList;

    /**
     * Each search started here hides the control buttons and shows the progress bar until
     * searchTaskCallback reports back.
     */
    private final ReaderSearchView.ReaderSearchViewCallback readerSearchViewCallback = new ReaderSearchView.ReaderSearchViewCallback() {
        @Override
        public void onExitButtonClicked() {
            clearSearch();
            readerSearchView.dismissView();
            Utils.hideKeyboardFromView(getBaseContext(), readerSearchView);
        }

        @Override
        public void onSearchTextCleared() {
            clearSearch();
            readerSearchView.setProgressBarVisible(false);
        }

        // Cancels both kinds of running search before removing the highlights. It also empties the
        // lists, so the next button press falls back to a whole-document search.
        private void clearSearch() {
            readerViewController.cancelEntireDocumentSearchIfRunning();
            readerViewController.cancelSinglePageSearchIfRunning();
            readerViewController.clearDisplayedSearchHighlights();
            pagedSearchKeywordList.clear();
            lookupPagesList.clear();
        }

        @Override
        public void onSearchConfirmed(String searchKeyword) {
            // Confirming typed text always leaves paged mode first, so the new keyword is searched
            // across the whole document.
            pagedSearchKeywordList.clear();
            lookupPagesList.clear();
            launchFreeSearchForKeyword(searchKeyword);
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(searchKeyword);
        }

        @Override
        public void onPreviousButtonClicked() {
            readerSearchView.setProgressBarVisible(true);
            readerSearchView.setControlButtonsVisible(false);

            // With no lookup pages, the search continues backward through the whole document.
            if (lookupPagesList.isEmpty()) {
                readerViewController.searchKeywordInEntireDocumentInDirection(
                        readerSearchView.getSearchKeyword(),
                        SearchDirection.BACKWARD,
                        searchTaskCallback);
            } else {
                // Steps to the lookup page before the current one in list order. If the current
                // page is not in the list, indexOf gives -1, so index becomes -2 and wraps to the
                // last entry. Example with [3, 7, 12]: page 7 gives index 0 (page 3), and page 3
                // gives -1, which wraps to page 12.
                int index = lookupPagesList.indexOf(mirrorPageIndexIfNeeded(readerViewController.getCurrentPageIndex())) - 1;
                if (index < 0) {
                    index = lookupPagesList.size() - 1;
                }

                // Lookup pages are stored unmirrored, so the target is mirrored back before
                // goToPage. The keyword list is then searched on the newly shown page.
                readerViewController.goToPage(mirrorPageIndexIfNeeded(lookupPagesList.get(index)));
                readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywordList, searchTaskCallback);
            }
        }

        @Override
        public void onNextButtonClicked() {
            readerSearchView.setProgressBarVisible(true);
            readerSearchView.setControlButtonsVisible(false);

            if (lookupPagesList.isEmpty()) {
                readerViewController.searchKeywordInEntireDocumentInDirection(
                        readerSearchView.getSearchKeyword(),
                        SearchDirection.FORWARD,
                        searchTaskCallback);
            } else {
                // Each displayed page index is checked, and the last one found in the lookup list
                // decides the target. The target is that page's successor, or the first entry when
                // it is the final one; if no displayed page is found, index stays 0. Example with
                // [3, 7, 12]: displayed pages [6, 7] give index 2 (page 12), and displayed [12]
                // wraps to page 3.
                int index = 0;
                for (int i : readerViewController.getCurrentPageIndexList()) {
                    int indexOfPage = lookupPagesList.indexOf(mirrorPageIndexIfNeeded(i));
                    if (indexOfPage < 0) {
                        continue;
                    }

                    indexOfPage++;
                    if (indexOfPage >= lookupPagesList.size()) {
                        // past the last lookup page: wrap around to the first one
                        index = 0;
                        continue;
                    }
                    index = indexOfPage;
                }

                readerViewController.goToPage(mirrorPageIndexIfNeeded(lookupPagesList.get(index)));
                readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywordList, searchTaskCallback);
            }
        }
    };

    private final ReaderViewController.SearchTaskCallback searchTaskCallback = new ReaderViewController.SearchTaskCallback() {
        @Override
        public void onTextFound() {
            // Stores the raw current page index rather than the mirrored one, matching the raw
            // displayed indexes that launchFreeSearchIfAny compares it with.
            freeSearchPageIndex = readerViewController.getCurrentPageIndex();
            searchResultFound = true;

            readerSearchView.setProgressBarVisible(false);
            readerSearchView.setControlButtonsVisible(true);

            displayPageNumberToast();
        }

        private void displayPageNumberToast() {
            // Shows a 1-based document page over pageCount. Example: left-to-right reading on
            // reader index 9 with pageCount 40 fills page_number with 10, followed by /40.
            String pageString = String.format(Locale.US,
                    "%s/%d",
                    getString(R.string.page_number, mirrorPageIndexIfNeeded(readerViewController.getCurrentPageIndex()) + 1),
                    pageCount);

            Toast.makeText(getBaseContext(), pageString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTextNotFound() {
            readerSearchView.setProgressBarVisible(false);

            // A miss in free mode clears searchResultFound, so no hit page is saved. In paged mode
            // the buttons come back, so the user can still move to another lookup page.
            if (lookupPagesList.isEmpty()) {
                searchResultFound = false;
                Toast.makeText(getBaseContext(), getString(R.string.text_not_found), Toast.LENGTH_SHORT).show();
            } else {
                readerSearchView.setControlButtonsVisible(true);
                displayPageNumberToast();
            }
        }
    };

    ReaderSearchViewController(ReaderSearchView readerSearchView, ReaderViewController readerViewController) {
        super(readerSearchView.getContext());

        this.readerSearchView = readerSearchView;
        this.readerSearchView.setReaderSearchViewCallback(readerSearchViewCallback);

        this.readerViewController = readerViewController;

        // Both lists start empty, so the controller is in free mode until a paged search is
        // launched or a Bundle is restored.
        this.pagedSearchKeywordList = new ArrayList<>();
        this.lookupPagesList = new ArrayList<>();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Only reads the state written by saveSearchStateToBundle; launchPagedSearchIfAny or
     * launchFreeSearchIfAny must run afterwards to act on it. A restored list replaces the current
     * one only when the Bundle holds it.
     */
    public void parseSearchDataFromBundle(Bundle savedInstanceState) {
        isFreeSearchActivated = savedInstanceState.getBoolean(FREE_SEARCH_ACTIVATED);

        ArrayList<String> stringList = savedInstanceState.getStringArrayList("PAGED_SEARCH_KEYWORDS");
        if (stringList != null) {
            pagedSearchKeywordList = new ArrayList<>(stringList);
        }

        ArrayList<Integer> integerList = savedInstanceState.getIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES");
        if (integerList != null) {
            lookupPagesList = new ArrayList<>(integerList);
        }

        // The free keyword is read only when no paged search was restored, mirroring the save
        // side, which writes one or the other. A missing hit page reads as -1.
        if (pagedSearchKeywordList.isEmpty() || lookupPagesList.isEmpty()) {
            freeSearchKeyword = savedInstanceState.getString(READER_SEARCH_KEYWORD);

            if (!Utils.isEmptyString(freeSearchKeyword)) {
                freeSearchPageIndex = savedInstanceState.getInt(FREE_SEARCH_RESULT_FOUND_AT_PAGE, -1);
            }
        }
    }

    /**
     * Searches the whole document with SearchDirection.NONE, unlike the next and previous buttons,
     * which pass FORWARD or BACKWARD.
     */
    void launchFreeSearchForKeyword(String keyword) {
        readerViewController.searchKeywordInEntireDocumentInDirection(
                keyword,
                SearchDirection.NONE,
                searchTaskCallback);
        readerSearchView.setProgressBarVisible(true);
        readerSearchView.setControlButtonsVisible(false);
    }

    /**
     * Reopens the bar with the restored keyword, but reruns the search only when the saved hit
     * page is among the displayed indexes. A restore onto another page therefore shows the keyword
     * without searching.
     */
    void launchFreeSearchIfAny() {
        if (!isFreeSearchActivated) {
            return;
        }

        readerSearchView.setViewVisibility(true);
        readerSearchView.setSearchKeyword(freeSearchKeyword);

        if (!Utils.isEmptyString(freeSearchKeyword) ) {
            List<Integer> currentIndexes = readerViewController.getCurrentPageIndexList();
            if(currentIndexes.contains(freeSearchPageIndex))
                launchFreeSearchForKeyword(freeSearchKeyword);
        }
    }

    /**
     * Returns false and changes nothing unless both lists hold entries. If the current page is not
     * a lookup page, the reader first jumps to the nearest lookup page by index distance.
     */
    boolean launchPagedSearchIfAny() {
        boolean pagedSearchLaunched = !pagedSearchKeywordList.isEmpty() && !lookupPagesList.isEmpty();
        if (!pagedSearchLaunched) {
            return false;
        }

        readerSearchView.setViewVisibility(true);
        int currentPage = mirrorPageIndexIfNeeded(readerViewController.getCurrentPageIndex());
        if(!lookupPagesList.contains(currentPage))
        {
            int closestPage = getClosestToTarget(currentPage, lookupPagesList);
            readerViewController.goToPage(mirrorPageIndexIfNeeded(closestPage));
        }
        launchPagedSearch();

        return true;
    }

    /**
     * Lookup pages are document pages, while the reader's page indexes are mirrored in
     * right-to-left reading, as bookmarks and the railway convert them. The mirror undoes itself.
     */
    private int mirrorPageIndexIfNeeded(int pageIndex) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Example: in right-to-left reading with 20 document pages, index 5 maps to 14.
        // Left-to-right reading returns the index unchanged.
        return readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT
                ? readerDataHolder.getDocumentPagesCount() - pageIndex - 1 : pageIndex;
    }

    /**
     * Expects a non-empty list, which launchPagedSearchIfAny guarantees. The strict < keeps the
     * earliest entry on ties. Example: target 10 with [4, 15, 8] gives diffs 6, 5 and 2 and
     * returns 8, while [8, 12] returns 8.
     */
    private int getClosestToTarget(int currentIndex, List<Integer> lookupPages) {
        if (lookupPages.size() == 1) {
            return lookupPages.get(0);
        }

        int closest = lookupPages.get(0);
        int minDiff = Math.abs(lookupPages.get(0) - currentIndex);
        for (int i = 0; i < lookupPages.size(); i++) {
            int absDiff = Math.abs(lookupPages.get(i) - currentIndex);
            if (absDiff < minDiff) {
                closest = lookupPages.get(i);
                minDiff = absDiff;
            }
        }
        return closest;
    }

    /**
     * Copies both lists, so later changes by the caller do not reach the saved state. Only the
     * displayed page is searched; moving between lookup pages is left to the next and previous
     * buttons.
     */
    void launchPagedSearchForKeywordsInPages(List<String> keywordList, List<Integer> lookupPages) {
        pagedSearchKeywordList = new ArrayList<>(keywordList);
        lookupPagesList = new ArrayList<>(lookupPages);
        launchPagedSearch();
    }

    private void launchPagedSearch() {
        // Shows the keyword list as one string in the search bar, then searches only the currently
        // displayed page.
        readerSearchView.setSearchKeyword(Utils.formatStringList(pagedSearchKeywordList));
        readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywordList, searchTaskCallback);

        Utils.hideKeyboardFromView(getBaseContext(), readerSearchView);
    }

    boolean isSearchViewVisible() {
        return readerSearchView.isReaderSearchViewVisible();
    }

    public void saveSearchStateToBundle(Bundle outState) {
        // Nothing is saved while the bar is hidden, so a restore leaves search off.
        if (!isSearchViewVisible()) {
            return;
        }

        // The activation flag is written in both modes. The paged lists take precedence, and the
        // free keyword is stored only when they are absent.
        outState.putBoolean(FREE_SEARCH_ACTIVATED, true);

        if (!pagedSearchKeywordList.isEmpty() && !lookupPagesList.isEmpty()) {
            outState.putStringArrayList("PAGED_SEARCH_KEYWORDS", (ArrayList<String>)pagedSearchKeywordList);
            outState.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", (ArrayList<Integer>)lookupPagesList);
        } else if (!Utils.isEmptyString(readerSearchView.getSearchKeyword())) {
            outState.putString(READER_SEARCH_KEYWORD, readerSearchView.getSearchKeyword());

            // The hit page is stored only after a successful search, so a restore without it reads
            // -1.
            if (searchResultFound) {
                outState.putInt(FREE_SEARCH_RESULT_FOUND_AT_PAGE, freeSearchPageIndex);
            }
        }
    }

    /**
     * Follows the same path as the exit button: it cancels searches, clears highlights and lists,
     * then hides the bar and the keyboard.
     */
    void dismissSearchView() {
        readerSearchViewCallback.onExitButtonClicked();
    }

}
