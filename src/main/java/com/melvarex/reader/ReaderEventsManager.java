/*
 * Collects reader analytics and sends each one as an AnalyticTag to the shared AnalyticsManager.
 * One process-wide instance holds the current content and publisher ids; newInstance sets them and
 * most tags copy them. The instance also listens on the default EventBus for enrichment events.
 * Page viewing time takes two calls: startCountingTimeForPages records a start time for each
 * visible page, and tagMovedOffPages later sends one tag per recorded page with the elapsed whole
 * seconds. destroyEventsManager unregisters from the bus, and newInstance registers again.
 */
package com.melvarex.reader;

import android.os.SystemClock;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.viewer.events.EnrichmentTagEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderEventsManager {

    /**
     * The shared instance, created lazily by either factory and never cleared here, so its ids and
     * page list carry over from one reader to the next.
     */
    private static ReaderEventsManager readerEventsManager;
    /**
     * Pages on screen with their start times; replaced on each non-empty call to
     * startCountingTimeForPages and read by tagMovedOffPages.
     */
    private final List<PageTagData> pageTagDataArray = new ArrayList<>();
    private final AnalyticsManager analyticsManager;
    private String contentId;
    private String idForPublisher;

    private ReaderEventsManager(){
        this.analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();
        // Registering here means enrichment events arrive from creation on, even before any ids
        // are set.
        EventBus.getDefault().register(this);
    }

    /**
     * Unlike newInstance, this keeps the current ids and does not register again if
     * destroyEventsManager removed the registration.
     */
    public static ReaderEventsManager getReaderEventsManager() {
        if(readerEventsManager == null){
            readerEventsManager = new ReaderEventsManager();
        }

        return readerEventsManager;
    }

    /**
     * If an instance already exists it is reused with its ids overwritten. Every later
     * tag with "code" or "contentId" carries the values from the last call, and they are null
     * until this is first called.
     */
    public static ReaderEventsManager newInstance(String contentId, String idForPublisher) {
        if(readerEventsManager == null){
            readerEventsManager = new ReaderEventsManager();
        }

        readerEventsManager.contentId = contentId;
        readerEventsManager.idForPublisher = idForPublisher;
        // A previous reader unregistered it in destroyEventsManager.
        if (!EventBus.getDefault().isRegistered(readerEventsManager)) {
            EventBus.getDefault().register(readerEventsManager);
        }
        return readerEventsManager;
    }

    /**
     * BACKGROUND mode runs this off the main thread when the event is posted from it, so the ids
     * are read on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEnrichmentTagEventReceived(EnrichmentTagEvent enrichmentTagEvent) {
        AnalyticTag enrichmentTag = AnalyticTag.newInstance("enrichissement_affiché");
        enrichmentTag.addParameter("code", idForPublisher);
        enrichmentTag.addParameter("contentId", contentId);
        enrichmentTag.addParameter("nom", enrichmentTagEvent.getEnrichmentName());
        enrichmentTag.addParameter("type", enrichmentTagEvent.getEnrichmentType());
        analyticsManager.sendTag(enrichmentTag);
    }

    void startCountingTimeForPages(List<Integer> pagesNumbersList) {
        // An empty list keeps the previous pages and their start times, so a later
        // tagMovedOffPages reports them again, timed from their original start.
        if(pagesNumbersList.isEmpty()){
            return;
        }

        pageTagDataArray.clear();

        for (Integer pageNumber : pagesNumbersList) {
            PageTagData pageTagData = new PageTagData();
            pageTagData.pageNumber = pageNumber;
            // elapsedRealtime is monotonic time since boot, so durations do not jump when the wall
            // clock is changed.
            pageTagData.timestamp = SystemClock.elapsedRealtime();

            // contains uses PageTagData.equals, which compares only page numbers, so a repeated
            // page keeps its first entry; for example, [3, 3, 4] stores pages 3 and 4.
            if (! pageTagDataArray.contains(pageTagData)) {
                pageTagDataArray.add(pageTagData);
            }

        }
    }

    /**
     * The list is not cleared here, so a second call without a new start sends the same pages
     * again with longer durations.
     */
    void tagMovedOffPages() {

        for (PageTagData pageData : pageTagDataArray) {
            // Negative page numbers, including the -1 default, are not reported.
            if (pageData.pageNumber < 0) {
                continue;
            }
            // Elapsed milliseconds since the start; toSeconds truncates, so 12,800 ms is sent as
            // "12" and anything under one second as "0".
            long time = SystemClock.elapsedRealtime() - pageData.timestamp;

            AnalyticTag pageTag = AnalyticTag.newInstance("page_affichée");
            pageTag.addParameter("code", idForPublisher);
            pageTag.addParameter("contentId", contentId);
            // Page numbers are zero-based here and sent one-based, so index 0 is reported as "1".
            pageTag.addParameter("page", Integer.toString(pageData.pageNumber + 1));
            pageTag.addParameter("durée_en_secondes", Long.toString(TimeUnit.MILLISECONDS.toSeconds(time)));
            analyticsManager.sendTag(pageTag);

        }
    }

    void tagBookmarkCreated(int pageNumber) {
        AnalyticTag bookmarkCreatedTag = AnalyticTag.newInstance("favori_ajouté");
        bookmarkCreatedTag.addParameter("code", idForPublisher);
        bookmarkCreatedTag.addParameter("contentId", contentId);
        // Sent as passed, without the +1 applied in tagMovedOffPages and tagOpenReflowAtPage.
        bookmarkCreatedTag.addParameter("page", Integer.toString(pageNumber));
        analyticsManager.sendTag(bookmarkCreatedTag);
    }

    /**
     * Each single-option tag shares one event name with the others, carries only its own flag and
     * sends no content or publisher id.
     */
    void tagReaderInLandscape(boolean isReaderInLandscapeActive){
        AnalyticTag landscapeTag =  AnalyticTag.newInstance("options_de_lecture");
        landscapeTag.addParameter("mode_landscape",Boolean.toString(isReaderInLandscapeActive));
        analyticsManager.sendTag(landscapeTag);
    }

    void tagNightModeOption(boolean isNightModeEnabled){
        AnalyticTag nightModeTag =  AnalyticTag.newInstance("options_de_lecture");
        nightModeTag.addParameter("mode_nuit",Boolean.toString(isNightModeEnabled));
        analyticsManager.sendTag(nightModeTag);
    }

    void tagTwinViewOption(boolean isTwinViewEnabled){
        AnalyticTag twinViewTag =  AnalyticTag.newInstance("options_de_lecture");
        twinViewTag.addParameter("mode_twin_view",Boolean.toString(isTwinViewEnabled));
        analyticsManager.sendTag(twinViewTag);
    }

     void tagSinglePageOption(boolean isSinglePageEnabled){
        AnalyticTag singlePageTag =  AnalyticTag.newInstance("options_de_lecture");
        singlePageTag.addParameter("mode_simple_page",Boolean.toString(isSinglePageEnabled));
        analyticsManager.sendTag(singlePageTag);
    }

     /**
      * Sends all three flags in one tag; the third argument is stored under the single-page key.
      */
     void tagReaderOptions(boolean isNightModeEnabled, boolean isTwinViewEnabled, boolean isOnePageInLandscape){
        AnalyticTag readerOptions =  AnalyticTag.newInstance("options_de_lecture");
        readerOptions.addParameter("mode_nuit",Boolean.toString(isNightModeEnabled));
        readerOptions.addParameter("mode_twin_view",Boolean.toString(isTwinViewEnabled));
        readerOptions.addParameter("mode_simple_page", Boolean.toString(isOnePageInLandscape));
        analyticsManager.sendTag(readerOptions);
    }

    void tagSearchKeyword(String searchKeyword) {
        AnalyticTag searchKeywordTag = AnalyticTag.newInstance("recherche_activée");
        searchKeywordTag.addParameter("code", idForPublisher);
        searchKeywordTag.addParameter("contentId", contentId);
        searchKeywordTag.addParameter("mot_clé", searchKeyword);
        analyticsManager.sendTag(searchKeywordTag);
    }

    public void tagPreviousPageButtonClicked(int pageNumber) {
        AnalyticTag tag = AnalyticTag.newInstance("page_précédente_cliquée");
        tag.addParameter("page", Integer.toString(pageNumber));
        // Fetches the manager at call time and sends no content or publisher id.
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
    }

    public void tagOpenReflowAtPage(int pageNumber) {
        AnalyticTag tag = AnalyticTag.newInstance("article_reflow_affiché");
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        tag.addParameter("page", Integer.toString(pageNumber + 1));
        analyticsManager.sendTag(tag);
    }

    void destroyEventsManager(){
        // The instance stays the shared singleton but gets no enrichment events until newInstance
        // registers it again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Start time of one page; pageNumber stays -1 until it is set.
     */
    private static class PageTagData {
        private int pageNumber = -1;
        private long timestamp;

        /**
         * Equality uses only the class and the page number and ignores the timestamp, which is
         * what lets contains drop repeated pages.
         */
        @Override
        public boolean equals(Object anotherPageTagData) {
            return getClass() == anotherPageTagData.getClass() && ((PageTagData) anotherPageTagData).pageNumber == pageNumber;
        }
    }
}
