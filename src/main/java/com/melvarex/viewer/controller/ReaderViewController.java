/*
 * Hosts the document reader view in a fragment and converts between document page indexes, reader
 * positions and core view indexes. onCreate takes the shared data holder and core and registers
 * for bus events, onCreateView builds the reader view and adapter after setting how many pages the
 * core shows together, and onDestroy unregisters. Search runs in two background tasks that walk
 * reader positions, mirror them for right-to-left reading before querying the core, and report
 * back through weakly held view and callback references. fillSelectedPageWithEnrichment rebuilds
 * the enrichment controllers for the selected page, and the pause, hide and clear calls then act
 * on them.
 */
package com.melvarex.viewer.controller;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.LinkInfoExternal;
import com.melvarex.viewer.core.LinkInfoInternal;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageAdapter;
import com.melvarex.viewer.core.PageView;
import com.melvarex.viewer.core.ReaderView;
import com.melvarex.viewer.core.SearchResult;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.PageLoadedEvent;
import com.melvarex.viewer.model.SearchDirection;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Methods that use mDocView need onCreateView to have run first, since the field is null until
 * then.
 */
public class ReaderViewController extends Fragment {
    /**
     * Bundle key under which the document page index, not the reader position, is saved, so it can
     * be converted again under whatever layout is in force when the view is rebuilt.
     */
    private static final String CURRENT_PAGE_INDEX = "PAGE_INDEX";
    private static ReaderViewController readerFragment;
    private boolean isTwinViewEnabled;
    private DocumentReaderView mDocView;
    /**
     * Most recent task of each kind, kept so that a new search can flag the previous one before it
     * starts.
     */
    private EntireDocumentSearchTask entireDocumentSearchTask;
    private SinglePageSearchTask singlePageSearchTask;
    private PDFViewerPageAdapter pdfViewerPageAdapter;
    private PDFCore core;
    private ReaderDataHolder readerDataHolder;
    /**
     * Set by fillSelectedPageWithEnrichment for the page last filled and null until then, which
     * the pause, hide and clear methods check.
     */
    private EnrichmentLayoutController rightEnrichmentLayoutController, leftEnrichmentLayoutController;
    /**
     * User choice of one page at a time in landscape; it feeds setCoreNumberOfDisplayedPages
     * together with orientation and landscape mode.
     */
    private boolean isSinglePageInLandscapeActivated;
    private final PageView.PageViewCallback pageViewCallback = linkInfo -> {
        if (linkInfo instanceof LinkInfoExternal) {
            String url = ((LinkInfoExternal) linkInfo).url;
            if (url.startsWith("www."))
                url = "http://" + url;
            ReaderUtils.openWebPageInBrowser(requireContext(), url);
        } else if (linkInfo instanceof LinkInfoInternal) {
            // Internal links carry document page indexes, which goToPage converts once mirrored for
            // right-to-left reading, as its other callers do.
            int pageNumber = ((LinkInfoInternal) linkInfo).pageNumber;
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                pageNumber = readerDataHolder.getDocumentPagesCount() - pageNumber - 1;
            goToPage(pageNumber);
        }
    };

    public static ReaderViewController getReaderViewControllerInstance() {
        return readerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        EventBus.getDefault().register(this);
        // The core comes from the shared holder and may be null, which onCreateView and both
        // search tasks check.
        core = readerDataHolder.getMuPDFCore();
        // Publishes this instance through getReaderViewControllerInstance until onDestroy clears
        // it. The most recently created instance is the one returned.
        readerFragment = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mDocView = new DocumentReaderView(requireActivity());

        // The pages-per-view count is set before the adapter and the restored position, because
        // convertRealIndexToDocIndex reads the core's count.
        if (core != null)
            setCoreNumberOfDisplayedPages();

        pdfViewerPageAdapter = new PDFViewerPageAdapter(requireActivity(), core);
        mDocView.setAdapter(pdfViewerPageAdapter);
        mDocView.setPageViewCallback(pageViewCallback);

        // The saved value is a document page index, so converting it maps it to the position under
        // the current orientation; for example, saved page 3 in two-page left-to-right mode
        // becomes position 2.
        if (savedInstanceState != null) {
            int pageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX);
            mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(pageIndex));
        }
        return mDocView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enrichment data is loaded from local JSON on a separate thread, and nothing here waits
        // for it to finish.
        Thread thread = new Thread(() -> readerDataHolder.fillEnrichmentDataFromLocalJson());
        thread.start();
        // Posted so these settings are applied on the main thread through the view's queue once it
        // is set up.
        mDocView.post(() -> {
            mDocView.setBackgroundColor(Color.WHITE);
            mDocView.setZoomingDisabled(readerDataHolder.isZoomingDisabled());
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the document page rather than the view position, since the position of a page
        // differs between one- and two-page layouts.
        outState.putInt(CURRENT_PAGE_INDEX, getCurrentPageIndex());
    }

    private void setCoreNumberOfDisplayedPages() {
        // Two pages per view only in landscape, with landscape mode not SINGLE_PAGE_ONLY and
        // single-page mode off; any one of the three conditions forces one.
        if (getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT ||
                readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY ||
                isSinglePageInLandscapeActivated)
            core.setDisplayPagesCount(1);
        else
            core.setDisplayPagesCount(2);
    }


    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback) {
        mDocView.setDocumentReaderViewCallback(documentReaderViewCallback);
    }

    public void pauseMediaInCurrentPage() {
        if (rightEnrichmentLayoutController != null)
            rightEnrichmentLayoutController.pauseMediaViews();
        if (leftEnrichmentLayoutController != null)
            leftEnrichmentLayoutController.pauseMediaViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pageLoadedEventReceived(PageLoadedEvent pageLoadedEvent) {
        mDocView.handlePageLoaderEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideEnrichmentEventReceived(HideEnrichmentEvent hideEnrichmentEvent) {
        if (rightEnrichmentLayoutController != null)
            rightEnrichmentLayoutController.hideNonPermanentViews();
        if (leftEnrichmentLayoutController != null)
            leftEnrichmentLayoutController.hideNonPermanentViews();
    }

    public void clearEnrichmentInCurrentPage() {
        if (rightEnrichmentLayoutController != null)
            rightEnrichmentLayoutController.clearAllEnrichment();
        if (leftEnrichmentLayoutController != null)
            leftEnrichmentLayoutController.clearAllEnrichment();
    }

    /**
     * indexList holds one page index or a pair in which a negative entry is skipped, and an empty
     * list does nothing.
     */
    public void fillSelectedPageWithEnrichment(final List<Integer> indexList) {

        if (indexList.isEmpty())
            return;

        // Runs 300 ms later and reads the selected view only then; if no view is selected by that
        // time, nothing is placed and the controllers keep their earlier pages.
        mDocView.postDelayed(() -> {
            ReaderPageLayout selectedView = mDocView.getSelectedView();

            if (selectedView == null)
                return;

            // A new left controller is made on each run, so later pause, hide and clear calls act
            // on this page's layout.
            leftEnrichmentLayoutController = new EnrichmentLayoutController(selectedView.getLeftEnrichmentLayout());
            if (indexList.size() == 1) {
                leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(indexList.get(0));

                selectedView.hideRightEnrichmentLayout();

            } else {
                selectedView.showRightEnrichmentLayout();
                rightEnrichmentLayoutController = new EnrichmentLayoutController(selectedView.getRightEnrichmentLayout());
                int leftIndex = indexList.get(0);
                int rightIndex = indexList.get(1);

                // In right-to-left reading the pair is swapped, so [4, 5] puts page 5 on the left
                // layout and page 4 on the right.
                if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                    leftIndex = indexList.get(1);
                    rightIndex = indexList.get(0);
                }

                if (leftIndex > -1) {
                    leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(leftIndex);
                }
                if (rightIndex > -1) {
                    rightEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(rightIndex);
                }
            }
        }, 300);
    }

    public boolean isNightModeActivated() {
        return mDocView.isNightModeActivated();
    }

    public void setNightModeActivated(boolean activated, boolean userInput) {
        mDocView.toggleNightMode(activated, userInput);
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    public void setTwinViewEnabled(boolean enabled) {
        isTwinViewEnabled = enabled;
        mDocView.setTwinViewActivated(enabled);
    }

    public boolean isSinglePageModeAvailable() {
        // Offered only when the scale mode isn't ASPECT_FIT and landscape isn't locked to double
        // pages.
        return readerDataHolder.getPageScaleMode() != ReaderDataHolder.PageScaleMode.ASPECT_FIT &&
                readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.DOUBLE_PAGE_ONLY;
    }

    public boolean isSinglePageInLandscapeActivated() {
        return isSinglePageInLandscapeActivated;
    }

    public void toggleSinglePageMode(boolean isUserDefined, boolean shouldActivate) {
        // Portrait already shows one page, so the call does nothing there; it also does nothing
        // while no page index is available.
        if (getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT)
            return;

        // Read before the mode changes, because the displayed position maps to different pages
        // afterwards; for example, position 2 in two-page left-to-right mode is page 3, which
        // after the switch is at position 3.
        int pageIndex = getCurrentPageIndex();
        if (pageIndex == -1)
            return;

        isSinglePageInLandscapeActivated = shouldActivate;
        mDocView.setSinglePageModeActivated(shouldActivate);
        // The core's count must change before goToPage, since convertRealIndexToDocIndex reads it.
        setCoreNumberOfDisplayedPages();
        // Bitmaps of the current children and of the adapter are dropped and the adapter is
        // invalidated, so pages are rendered again for the new layout.
        destroyReaderLayout();
        pdfViewerPageAdapter.releaseBitmaps();
        pdfViewerPageAdapter.invalidateAdapter();
        pdfViewerPageAdapter.notifyDataSetInvalidated();

        // Only a user-driven switch moves back to the page; when goToPage returns false, the
        // enrichment for that page is cleared and placed again directly.
        if (isUserDefined && !goToPage(pageIndex)) {
            // set same article page as enrichment
            clearEnrichmentInCurrentPage();
            fillSelectedPageWithEnrichment(readerDataHolder.convertViewIndexToPageIndex(pageIndex));
        }
    }

    /**
     * Returns the first non-negative entry of a pair, so [-1, 0] gives 0 and [3, 4] gives 3, while
     * an empty list gives -1.
     */
    public int getCurrentPageIndex() {
        List<Integer> indexList = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());
        if (indexList.isEmpty())
            return -1;

        else if (indexList.size() == 1)
            return indexList.get(0);

        else
            return indexList.get(indexList.get(0) != -1 ? 0 : 1);
    }

    public List<Integer> getCurrentPageIndexList() {
        List<Integer> indexList = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());

        // A pair loses its -1 slot, so [7, -1] becomes [7]; single entries and empty lists are
        // returned as received.
        if (!indexList.isEmpty() && indexList.size() != 1) {
            List<Integer> pageIndexList = new ArrayList<>();
            if (indexList.get(0) == -1)
                pageIndexList.add(indexList.get(1));
            else if (indexList.get(1) == -1)
                pageIndexList.add(indexList.get(0));
            else
                pageIndexList.addAll(indexList);

            return pageIndexList;
        }

        return indexList;
    }

    public boolean goToPage(int pageIndex) {
        return mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(pageIndex));
    }

    /**
     * Maps a document page index to a reader position; with one page per view, or without a core,
     * it is returned unchanged.
     */
    public int convertRealIndexToDocIndex(int pageIndex) {
        if (core != null && core.getDisplayedPagesCount() == 2) {
            // An odd page count read right to left pairs pages from index 0: pages 0 and 1 go to
            // 0, pages 2 and 3 to 1.
            if (readerDataHolder.getDocumentPagesCount() % 2 == 1 &&
                    readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                return pageIndex / 2;
            } else {
                // Otherwise page 0 stands alone and later pages pair up: pages 1 and 2 go to 1,
                // and pages 3 and 4 go to 2, since 3 / 2 + 3 % 2 = 2 and 4 / 2 + 0 = 2.
                if (pageIndex > 1) {
                    pageIndex = (pageIndex / 2) + (pageIndex % 2);
                }
            }
        }
        return pageIndex;
    }

    public void searchKeywordInEntireDocumentInDirection(String keyword, SearchDirection searchDirection, SearchTaskCallback searchTaskCallback) {

        // Flags any running search, so its loop stops and a no-hit outcome gives no not-found
        // callback.
        cancelEntireDocumentSearchIfRunning();

        int increment = searchDirection == SearchDirection.BACKWARD ? -1 : 1;
        // NONE searches from the displayed position itself, while FORWARD and BACKWARD start one
        // position away; for example, displayed 2 going forward starts at 3. A start of -1 or one
        // past the end is wrapped by the task's modulo.
        int currentIndex = (searchDirection == SearchDirection.NONE) ? mDocView.getDisplayedViewIndex() : mDocView.getDisplayedViewIndex() + increment;

        entireDocumentSearchTask = new EntireDocumentSearchTask(core, keyword, currentIndex, increment);
        entireDocumentSearchTask.setDocView(mDocView);
        entireDocumentSearchTask.setSearchTaskCallback(searchTaskCallback);
        entireDocumentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelEntireDocumentSearchIfRunning() {
        // Only a RUNNING task is flagged; a pending or finished one is left as it is.
        if (entireDocumentSearchTask != null && entireDocumentSearchTask.getStatus() == AsyncTask.Status.RUNNING)
            entireDocumentSearchTask.cancelSearch();
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        mDocView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
    }

    public void searchKeywordListInDisplayedPage(List<String> keywordList, SearchTaskCallback searchTaskCallback) {

        cancelSinglePageSearchIfRunning();

        // Searches only the displayed position.
        singlePageSearchTask = new SinglePageSearchTask(core, keywordList, mDocView.getDisplayedViewIndex());
        singlePageSearchTask.setDocView(mDocView);
        singlePageSearchTask.setSearchTaskCallback(searchTaskCallback);
        singlePageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelSinglePageSearchIfRunning() {
        if (singlePageSearchTask != null && singlePageSearchTask.getStatus() == AsyncTask.Status.RUNNING)
            singlePageSearchTask.cancelSearch();
    }

    public void clearDisplayedSearchHighlights() {
        // Passing null removes highlights shown by either search task.
        mDocView.displaySearchResults(null);
    }

    public void destroyReaderLayout() {
        if (mDocView != null) {
            // Every child of the reader view is cast to ReaderPageLayout, and the call does
            // nothing before onCreateView.
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((ReaderPageLayout) view).getPageView().releaseBitmaps();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Clears the shared reference only if no newer instance has replaced it.
        if (readerFragment == this)
            readerFragment = null;
        super.onDestroy();
    }

    /**
     * At most one of the two is called per finished search, and the not-found call is skipped for
     * a cancelled search.
     */
    public interface SearchTaskCallback {
        void onTextFound();
        void onTextNotFound();
    }

    /**
     * Number of reader positions, counted as PDFViewerPageAdapter.getCount does.
     */
    private static int getViewCount() {
        ReaderDataHolder holder = ReaderDataHolder.getReaderDataHolder();
        // For example, 7 pages in two-page mode give 7 / 2 + 1 = 4 positions (page 0 alone, then
        // pairs), and 6 pages also give 4.
        return holder.getDisplayedPagesCount() == 1 ? holder.getDocumentPagesCount() : holder.getDocumentPagesCount() / 2 + 1;
    }

    /**
     * The search tasks walk reader positions, which right-to-left reading mirrors
     * (PDFViewerPageAdapter.getView), while the core takes view indexes.
     */
    private static int convertPositionToViewIndex(int position) {
        // For example, with 4 positions, position 0 maps to view index 3 and position 3 maps to 0.
        return ReaderDataHolder.getReaderDataHolder().getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT
                ? getViewCount() - position - 1 : position;
    }

    /**
     * Gathers the hits for every keyword on one reader position into a single result, and gives
     * null when there are none.
     */
    private static class SinglePageSearchTask extends AsyncTask<Void, Void, SearchResult> {

        private final PDFCore core;
        private final int pageIndex;
        private final List<String> keywordList;

        /**
         * Checked only in onPostExecute: a cancelled task still shows any hits it found but stays
         * silent when there are none.
         */
        private volatile boolean isSearchCancelled;

        /**
         * Weak references let the task finish without keeping the view or callback alive, and a
         * cleared reference turns the matching step into a no-op.
         */
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        private SinglePageSearchTask(PDFCore core, List<String> keywordList, int startIndex) {
            this.core = core;
            this.keywordList = keywordList;
            this.pageIndex = startIndex;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView docView) {
            this.docViewWeakReference = new WeakReference<>(docView);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            this.searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            // Without a core the result is null, which is reported as not found.
            if (this.core == null)
                return null;

            SearchResult searchResult = null;
            List<RectF> rectList = new ArrayList<>();
            for (String keyword : keywordList) {
                // The position is mirrored for the core on each call, and the hits of all keywords
                // are appended in keyword order.
                Collections.addAll(rectList,
                        this.core.searchTextInPage(convertPositionToViewIndex(this.pageIndex), keyword));
            }

            if (!rectList.isEmpty())
                searchResult = new SearchResult(pageIndex, rectList.toArray(new RectF[0]));

            return searchResult;
        }

        @Override
        protected void onPostExecute(SearchResult result) {

            if (result == null) {
                if (!isSearchCancelled) {
                    if (searchTaskCallbackWeakReference.get() != null)
                        searchTaskCallbackWeakReference.get().onTextNotFound();
                }
                return;
            }

            if (docViewWeakReference.get() != null)
                docViewWeakReference.get().displaySearchResults(result);

            if (searchTaskCallbackWeakReference.get() != null)
                searchTaskCallbackWeakReference.get().onTextFound();
        }
    }

    /**
     * Walks every reader position once in the search direction, wrapping around, and stops at the
     * first one with a hit.
     */
    private static class EntireDocumentSearchTask extends AsyncTask<Void, Void, SearchResult> {
        private final PDFCore core;
        private final String keyword;
        private final int startIndex, increment;

        private volatile boolean isSearchCancelled;

        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        private EntireDocumentSearchTask(PDFCore core, String keyword, int startIndex, int increment) {
            this.core = core;
            this.keyword = keyword;
            this.startIndex = startIndex;
            this.increment = increment;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView docView) {
            this.docViewWeakReference = new WeakReference<>(docView);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            this.searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            if (core == null)
                return null;
            SearchResult result = null;
            int currentIndex = startIndex;
            // Positions are counted, which in two-page mode are fewer than the document pages.
            int viewCount = getViewCount();
            // The stop is the position just behind the start; for start 0 going forward that is
            // -1, which is replaced by the last position.
            int stopIndex = this.startIndex - increment;
            if (stopIndex == -1) {
                stopIndex = viewCount - 1;
            }

            // Adding viewCount keeps the modulo non-negative when walking backward from a start of
            // -1.
            int pageIndex = currentIndex + viewCount;

            // walk the pages in the search direction, wrapping around, until the page before the start
            // The start page is always searched, even when it is also the stop page.
            while ((currentIndex != stopIndex || pageIndex == this.startIndex + viewCount) && !isSearchCancelled) {
                currentIndex = pageIndex % viewCount;
                // The core is queried with the mirrored view index, while the result keeps the
                // position.
                RectF[] searchResults = core.searchTextInPage(convertPositionToViewIndex(currentIndex), this.keyword);
                if (searchResults != null && searchResults.length > 0) {
                    result = new SearchResult(currentIndex, searchResults);
                    break;
                }
                pageIndex += increment;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SearchResult result) {

            // A cancelled search ends with null once the loop exits, and gives no callback.
            if (result == null) {
                if (!isSearchCancelled) {
                    if (searchTaskCallbackWeakReference.get() != null)
                        searchTaskCallbackWeakReference.get().onTextNotFound();
                }
                return;
            }

            // If the view is gone, neither the highlights nor the found callback happen.
            if (docViewWeakReference.get() == null)
                return;

            docViewWeakReference.get().displaySearchResults(result);
            // The view moves to the position holding the hit after the highlights have been handed
            // over.
            docViewWeakReference.get().setDisplayedViewIndex(result.getPageNumber());

            if (searchTaskCallbackWeakReference.get() != null)
                searchTaskCallbackWeakReference.get().onTextFound();

        }
    }
}
