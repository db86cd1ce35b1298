package com.melvarex.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display and navigation within a digital document.
 */
public class ReaderActivity extends AppCompatActivity {

    private ReaderParentLayout readerParentLayout;
    private ReaderViewController readerViewController;
    private ReaderDataHolder readerDataHolder;
    private PreviewManager previewManager;
    private ReaderSearchViewController readerSearchViewController;
    private DocumentThumbnailFetcher documentThumbnailFetcher;
    private ReaderEventsManager readerEventsManager;
    private String pageNumberPrefName;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Whether the page being moved off should be added to the previous page stack.
     */
    private boolean shouldAddPageToPreviousPageStack;
    /**
     * Parameters of the displayed document.
     */
    private DocumentParams documentParams;
    private boolean isDocumentInitialised;
    private int firstPageIndex;
    private List<Integer> pagesWithReflow;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get params from incoming intent
        Bundle intentExtras = getIntent().getExtras();
        // This must be parsed first, because initialiseReaderData reads pdfDecryptionKey from it.
        documentParams = new DocumentParams();
        documentParams.parseParametersFromBundle(intentExtras);

        // Register to event bus
        EventBus.getDefault().register(this);

        // Init reader data
        initialiseReaderData(intentExtras);

        // Initialise Reader Events Manager
        readerEventsManager = ReaderEventsManager.newInstance(documentParams.issueContentId,
                documentParams.idForPublisher);

        // The layout must be set before initialiseHelpers, which finds ReaderViewController by its
        // id in this layout.
        setContentView(R.layout.reader_parent_layout);

        // Init helper classes instances
        initialiseHelpers();

        // This uses readerEventsManager and userPrefs, so both must be created before it.
        setUpReaderDefaultOptions(intentExtras, savedInstanceState);

        // The list must exist before loadReflowData starts the thread that adds to it.
        this.pagesWithReflow = new ArrayList<>();
        loadReflowData();

        // On re-creation the page position is not reset to the start page.
        if (savedInstanceState == null) {
            // Launch the issue at its start page
            startReadingFromPage(computeStartPage(intentExtras));
        }

        // Extract thumbnails
        int thumbWidth = Utils.convertDpToPx(this,
                getResources().getConfiguration().smallestScreenWidthDp);
        readerDataHolder.extractThumbnailsFromDocument(thumbWidth);

        // Configure Reader Orientation
        configureReaderOrientation();
    }

    /**
     * Gets reader preferences and initialises {@link #readerDataHolder} attributes.
     */
    private void initialiseReaderData(Bundle intentExtras) {
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = userPrefs.edit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Init fragment responsible for reading data
        readerDataHolder = (ReaderDataHolder) fragmentManager
                .findFragmentByTag("reader_data_holder");

        // After re-creation the fragment is found by its tag, so the document is not reloaded.
        if (readerDataHolder == null) {
            // First creation of the reader data holder fragment
            String documentPath = intentExtras.getString("ISSUE_DIR_PATH");
            String issueName = intentExtras.getString("DOCUMENT_NAME");
            String decryptionKey = documentParams.pdfDecryptionKey;

            // Init Reader Data object, loading current document
            readerDataHolder = ReaderDataHolder.newInstance(documentPath, issueName, decryptionKey);

            // commitAllowingStateLoss keeps the commit from throwing if state was already saved.
            fragmentManager.beginTransaction()
                    .add(readerDataHolder, "reader_data_holder")
                    .commitAllowingStateLoss();
        }

        // Initial reading direction
        String readingDirection = intentExtras.getString("readingDirection");
        readerDataHolder.setReadingDirection(readingDirection);

        int linkColor = ContextCompat.getColor(this, R.color.link_color);
        String pdfLinksColor = intentExtras.getString("pdfLinksColor");
        if (!Utils.isEmptyString(pdfLinksColor)) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. An unknown value throws
            // IllegalArgumentException.
            linkColor = Color.parseColor(pdfLinksColor);
        }
        readerDataHolder.setLinkColor(linkColor);

        // zoomDisabled arrives as a string. Only "1" disables zoom, and any other number enables
        // it. A non-numeric value makes Integer.parseInt throw NumberFormatException.
        boolean isZoomDisabled = intentExtras.containsKey("zoomDisabled")
                && Integer.parseInt(intentExtras.getString("zoomDisabled")) == 1;
        readerDataHolder.setZoomingDisabled(isZoomDisabled);

        String landscapeMode = intentExtras.getString("landscapeMode");
        readerDataHolder.setLandscapeMode(landscapeMode);

        String scaleMode = intentExtras.getString("singlePageScaleMode");
        readerDataHolder.setPageScaleMode(scaleMode);

        // Init various info for later use
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // In right-to-left order the default start page is the last index, for example 9 of 10
            // pages. Left-to-right keeps the field default of 0.
            firstPageIndex = readerDataHolder.getDocumentPagesCount() - 1;
        }
        // The stack is cleared on every creation, including re-creation after rotation.
        readerDataHolder.clearPreviousPageStack();
    }

    /**
     * Instantiates helpers classes.
     */
    private void initialiseHelpers() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Init ReaderViewController
        readerViewController = (ReaderViewController) fragmentManager
                .findFragmentById(R.id.reader_fragment_layout);
        readerViewController.setDocumentReaderViewCallback(documentReaderViewCallback);

        // Init DocumentThumbnailFetcher
        documentThumbnailFetcher = new DocumentThumbnailFetcher();
        readerViewController.setCachedThumbnailFetcher(documentThumbnailFetcher);

        // Init PreviewManager (singleton)
        previewManager = PreviewManager.getPreviewManager();
    }

    /**
     * Inits reader controls : single-page mode, night mode, twin view, word search.
     *
     * @param savedInstanceState Non-null when the activity is being re-created.
     */
    private void setUpReaderDefaultOptions(Bundle intentExtras, Bundle savedInstanceState) {
        // Init custom top layout containing icons
        readerParentLayout = findViewById(R.id.reader_root_view);
        readerParentLayout.setReaderParentLayoutCallback(readerParentLayoutCallback);

        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // Single-page mode needs the saved preference, support from the controller, and a
        // landscape orientation, all three.
        boolean singlePageModeActivated = userPrefs.getBoolean("single_page_activated", false)
                && readerViewController.isSinglePageModeAvailable() && isLandscape;
        readerViewController.toggleSinglePageMode(false, singlePageModeActivated);

        boolean nightModeActivated = userPrefs.getBoolean("night_mode_activated", false);
        readerViewController.setNightModeActivated(nightModeActivated, false);

        // Twin view defaults to on when no preference is saved.
        boolean twinViewActivated = userPrefs.getBoolean("twin_view_activated", true);
        readerViewController.setTwinViewEnabled(twinViewActivated);
        readerParentLayout.setTwinViewEnabled(twinViewActivated);

        // Only a fresh launch clears the saved keywords and tags the night mode and twin view
        // options, so rotation does not repeat them.
        if (savedInstanceState == null) {
            // New doc was loaded -> clear suggested keyword
            preferencesEditor.remove("suggested_keyword")
                    .remove("filtered_keyword").apply();

            readerEventsManager.tagNightModeOption(nightModeActivated);
            readerEventsManager.tagTwinViewOption(twinViewActivated);
        }

        // This tag is sent on every creation, rotation included.
        readerEventsManager.tagReaderInLandscape(isLandscape);
        if (isLandscape) {
            readerEventsManager.tagSinglePageOption(singlePageModeActivated);
        }

        // The key depends on the content ID, so each issue keeps its own last page.
        pageNumberPrefName = getString(R.string.page_number_preference_name, documentParams.issueContentId);

        // Init search
        readerSearchViewController = new ReaderSearchViewController(readerParentLayout
                .getReaderSearchView(), readerViewController);

        readerSearchViewController.setPageCount(readerDataHolder.getDocumentPagesCount());

        // On re-creation the search state comes from onRestoreInstanceState instead of the intent.
        if (savedInstanceState == null) {
            readerSearchViewController.parseSearchDataFromBundle(intentExtras);
        }
    }

    /**
     * Gets content ID of current issue.
     *
     * @return Content ID of current issue
     */
    public String getIssueContentId() {
        return documentParams.issueContentId;
    }

    /**
     * Loads reflow data in a background thread.
     */
    public void loadReflowData() {
        if (!documentParams.reflowAvailable) {
            return;
        }

        // The file is read and parsed off the main thread. pagesWithReflow fills while it runs, so
        // a reflow check made earlier sees fewer pages.
        new Thread(this::readReflowDataFromOnStorageFile).start();
    }

    /**
     * Reads the pages having reflow from the issue's reflow file.
     */
    private void readReflowDataFromOnStorageFile() {
        try {
            String reflowFileName = "reflow.json";
            String filePath = readerDataHolder.getIssueRootPath() + "reflow" +
                    File.separator;

            String results = ReaderUtils.readClearDataFromLocalFile(filePath, reflowFileName);

            JSONArray jsonArray = new JSONArray(results);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                JSONArray pagesArray = object.getJSONArray("pages");

                for (int k = 0; k < pagesArray.length(); k++) {
                    // Pages in reflow.json are 1-based and are stored 0-based, so page 1 becomes
                    // 0.
                    int page = pagesArray.getInt(k) - 1;

                    // A page listed more than once, in one entry or across entries, is kept only
                    // once.
                    synchronized (this.pagesWithReflow) {
                        if (!this.pagesWithReflow.contains(page)) {
                            this.pagesWithReflow.add(page);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes first page to display at start of the issue.
     *
     * @param intentExtras Incoming intent extras
     * @return index of start page
     */
    private int computeStartPage(Bundle intentExtras) {
        // -1 means the intent gave no start page.
        int startPage = intentExtras.getInt("START_PAGE", -1);
        if (startPage == -1) {
            // Use preference only if a start page was not specified
            startPage = userPrefs.getInt(pageNumberPrefName, firstPageIndex);
        } else if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // START_PAGE is counted from the first printed page, so right-to-left mirrors it. With
            // 10 pages, START_PAGE 2 gives 10 - 2 - 1 = 7. The preference value is used as is,
            // because onStop saved it from getCurrentPageIndex.
            startPage = readerDataHolder.getDocumentPagesCount() - startPage - 1;
        }
        // A start at page 0 lets the first page moved off be pushed onto the previous page stack.
        // Any other start page clears the flag, so updatePreviousPageStack skips the first
        // move-off once.
        shouldAddPageToPreviousPageStack = startPage == 0;
        return startPage;
    }

    /**
     * Launches reader starting at specified page index.
     *
     * @param pageIndex Index of page to display
     */
    private void startReadingFromPage(int pageIndex) {
        readerViewController.goToPage(pageIndex);
        // Only index 0 gets enrichment and page timing from this method.
        if (pageIndex == 0) {
            // Fill current document view with enrichment
            readerViewController.fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(pageIndex));
            readerEventsManager.startCountingTimeForPages(readerDataHolder.getPageIndexForViewIndex(pageIndex));
        }
    }

    /**
     * Updates previous page stack.
     */
    private void updatePreviousPageStack(int viewIndex) {
        // When the flag is false, one moved-off page is not recorded, and the flag goes back to
        // true. Both a non-zero start page and the previous page button clear it.
        if (!shouldAddPageToPreviousPageStack) {
            // Skip this page once, then resume adding pages
            shouldAddPageToPreviousPageStack = true;
            return;
        }
        List<Integer> indexes = readerDataHolder.getPageIndexForViewIndex(viewIndex);
        int index = indexes.get(0);
        // A first index of -1 is pushed as page 0, so the stack never holds -1.
        index = index == -1 ? 0 : index;
        readerDataHolder.pushPageIndexToStack(index);
        updatePreviousPageButtonVisibility();
    }

    private void updatePreviousPageButtonVisibility() {
        readerParentLayout.setPreviousPageImageViewShown(
                readerDataHolder.doPreviousPageButtonShouldBeDisplayed());
    }

    private void performAfterDocInitialised() {
        // Launch search if auto paged search
        if (!readerSearchViewController.launchPagedSearchIfAny()) {
            // If there is no paged search, search as free search
            readerSearchViewController.launchFreeSearchIfAny();
        }

        // Start preview if activity was resumed
        if (isLifecycleResumed()) {
            startDocumentPreview();
        }

        checkIfReflowButtonShouldBeDisplayed();
    }

    /**
     * Sets requested orientation based on reader orientation attached to document.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void configureReaderOrientation() {
        // ALL_AVAILABLE matches no case, so the requested orientation is left unchanged.
        switch (documentParams.readerOrientation) {
            case PORTRAIT_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case LANDSCAPE_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    /**
     * BACKGROUND delivery keeps the encrypted file write off the main thread when the event is
     * posted from it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onThumbnailExtracted(ThumbnailExtractedEvent thumbnailExtractedEvent) {
        int thumbnailIndex = thumbnailExtractedEvent.getThumbnailIndex();
        String thumbnailPath = readerDataHolder.getThumbnailPathAtIndex(thumbnailIndex);
        // Save thumbnail encrypted to file
        GenericFileUtils.saveEncryptedBitmapToFile(thumbnailExtractedEvent.getThumbBitmap(),
                new File(thumbnailPath));
    }

    /**
     * Gets reader custom layout.
     *
     * @return ReaderParentLayout instance
     */
    public ReaderParentLayout getReaderParentLayout() {
        return readerParentLayout;
    }

    /**
     * Gets reader orientation attached to current document.
     *
     * @return Reader orientation
     */
    public ReaderDataHolder.ReaderOrientation getReaderOrientation() {
        return documentParams.readerOrientation;
    }

    /**
     * Gets reader search view controller.
     *
     * @return Reader search view controller.
     */
    public ReaderSearchViewController getReaderSearchViewController() {
        return readerSearchViewController;
    }

    /**
     * Checks if reflow button should be shown.
     */
    private void checkIfReflowButtonShouldBeDisplayed() {
        if (!documentParams.reflowAvailable) {
            return;
        }

        // The button shows if any page on screen, for example either page of a spread, appears in
        // the reflow list.
        // Both lists hold document pages, which right-to-left reading mirrors on screen.
        boolean shouldDisplay;
        synchronized (pagesWithReflow) {
            shouldDisplay = !Collections.disjoint(readerDataHolder.getPageIndexForViewIndex(
                    readerViewController.convertRealIndexToDocIndex(readerViewController.getCurrentPageIndex())), pagesWithReflow);
        }
        readerParentLayout.setReflowButtonShownAnimated(shouldDisplay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause reported the pages on screen, so their time is counted again from now.
        readerEventsManager.startCountingTimeForPages(readerDataHolder.getPageIndexForViewIndex(
                readerViewController.convertRealIndexToDocIndex(readerViewController.getCurrentPageIndex())));
        // The preview starts once the activity is both resumed and initialised. If resume comes
        // first, performAfterDocInitialised starts it.
        if (isDocumentInitialised) {
            startDocumentPreview();
        }
    }

    private boolean isLifecycleResumed() {
        Lifecycle lifecycle = getLifecycle();
        return lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Launches or re-launches current issue preview if applicable.
     */
    private void startDocumentPreview() {
        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) {
            // No screenshots of a preview
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            previewManager.startPreviewForContentId(documentParams.issueContentId, () -> {
                // Preview is over. Show buy panel
                BuyIssuePopup buyIssuePopup = BuyIssuePopup.newInstance(documentParams.issuePrice);
                buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
                buyIssuePopup.show(getSupportFragmentManager(), "buy_popup_fragment");
                // Rotation is locked while the buy popup is shown.
                lockScreenRotation();
            });
        } else {
            // Allow screenshots for full issue
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Locks screen orientation to its current state, or to the document's reader orientation.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockScreenRotation() {
        // ALL_AVAILABLE locks to the current orientation. Any other value reapplies the document's
        // orientation.
        if (documentParams.readerOrientation == ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE) {
            // Lock screen rotation to its current state
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            // Set specified reader orientation
            configureReaderOrientation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int docIndex = readerViewController.getCurrentPageIndex();
        // A current index of -1 means the document view is not ready yet.
        if (docIndex == -1) {
            // Document is not ready yet
            return;
        }
        // The real index must be converted to a document index before it is mapped to page
        // indexes.
        int pageIndex = readerViewController.convertRealIndexToDocIndex(docIndex);
        List<Integer> pageIndexes = readerDataHolder.getPageIndexForViewIndex(pageIndex);
        readerViewController.fillSelectedPageWithEnrichment(pageIndexes);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) {
            // The preview is paused here and restarted by startDocumentPreview in onResume.
            previewManager.pausePreview();
        }
        readerViewController.pauseMediaInCurrentPage();
        // Pages on screen are tagged as moved off when the activity pauses.
        readerEventsManager.tagMovedOffPages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clear enrichment in current page
        readerViewController.clearEnrichmentInCurrentPage();

        // Save current page to shared preferences
        int docIndex = readerViewController.getCurrentPageIndex();
        if (docIndex == -1) {
            // Document is not ready yet
            return;
        }
        // The saved value is the index from getCurrentPageIndex, which computeStartPage reads back
        // unchanged.
        preferencesEditor.putInt(pageNumberPrefName, docIndex).apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replay saved state for search
        readerSearchViewController.parseSearchDataFromBundle(savedInstanceState);
        // This runs after onStart, so pageNumberPrefName and readerEventsManager were already
        // built from the intent's content ID.
        documentParams.issueContentId = savedInstanceState.getString("contentId");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save state for search
        readerSearchViewController.saveSearchStateToBundle(outState);
        outState.putString("contentId", documentParams.issueContentId);
    }

    @Override
    public void onBackPressed() {
        if (readerSearchViewController.isSearchViewVisible()) {
            // Close search view
            readerSearchViewController.dismissSearchView();
        } else {
            finishActivity();
            super.onBackPressed();
        }
    }

    /**
     * Call this method to finish the activity.
     * It first destroys reader data (See {@link ReaderDataHolder#destroyData()}),
     * then releases {@link #readerEventsManager}.
     */
    public void finishActivity() {
        // Reader data and the events manager are released before finishing.
        readerDataHolder.destroyData();
        readerEventsManager.destroyEventsManager();
        super.finish();
    }

    @Override
    public void onDestroy() {
        // This unregisters the subscription made in onCreate. A subscriber left registered would
        // still receive events.
        readerViewController.destroyReaderLayout();
        // Unregister from the bus
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private final BuyIssuePopup.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopup.BuyIssuePopupCallback() {
        @Override
        public void onBuyIssueButtonClicked() {
            EventBus.getDefault().post(new PurchaseIssueEvent(documentParams.issueContentId));
        }

        @Override
        public void onDialogDismissed() {
            finishActivity();
        }
    };

    private final DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderView.DocumentReaderViewCallback() {
        // One Runnable instance is kept so removeCallbacks can cancel a pending hide before a new
        // one is scheduled.
        private final Runnable hideTwinViewAction = () -> readerParentLayout.setTwinViewShown(false);

        @Override
        public void onDocInitialised() {
            // Only page 0 gets its twin-view bitmap here. Other pages get it in
            // onMoveToPageAtIndex, which mirrors the index for right-to-left.
            if (readerViewController.getCurrentPageIndex() == 0) {
                // Load twin view bitmap for first page
                configureTwinViewForPageAtIndex(0);
            }
            // Set this before performAfterDocInitialised, so that a later onResume also restarts
            // the preview.
            isDocumentInitialised = true;
            performAfterDocInitialised();
        }

        @Override
        public void onTapMainDocArea() {
            // Posting runs the hide on the UI thread after the current touch event is handled.
            readerParentLayout.post(hideTwinViewAction);
            EventBus.getDefault().post(new HideEnrichmentEvent());
        }

        @Override
        public void onMovedOffPageAtIndex(int pageViewIndex) {
            updatePreviousPageStack(pageViewIndex);
            // Clear enrichment in current page
            readerViewController.clearEnrichmentInCurrentPage();
            readerEventsManager.tagMovedOffPages();
        }

        @Override
        public void onMoveToPageAtIndex(int pageViewIndex) {
            List<Integer> docIndexes = readerDataHolder.getPageIndexForViewIndex(pageViewIndex);
            // A view index with no pages gets no enrichment, no reflow check, no timing and no
            // twin-view refresh.
            if (docIndexes.isEmpty()) {
                return;
            }
            // Fill current page with enrichment
            readerViewController.fillSelectedPageWithEnrichment(docIndexes);
            checkIfReflowButtonShouldBeDisplayed();
            readerEventsManager.startCountingTimeForPages(docIndexes);

            // Refresh bitmap in visible rectangle view (TwinView)
            // Positions are mirrored over the number of views, which two-page mode halves.
            int viewCount = readerDataHolder.getDisplayedPagesCount() == 1 ? readerDataHolder.getDocumentPagesCount() : readerDataHolder.getDocumentPagesCount() / 2 + 1;
            configureTwinViewForPageAtIndex(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? viewCount - pageViewIndex - 1 : pageViewIndex);
        }

        private void configureTwinViewForPageAtIndex(int pageViewIndex) {
            // The twin-view thumbnail is 150 dp wide, converted to pixels.
            final int thumbWidth = Utils.convertDpToPx(ReaderActivity.this, 150);

            documentThumbnailFetcher.loadBitmapForPageAtIndex(pageViewIndex, thumbWidth, pageBitmap -> readerParentLayout.setTwinViewBitmap(pageBitmap));
        }

        @Override
        public void onVisibleRectangleMotion(RectF rectF, float dragVelocity, float currentZoomLevel) {
            if (!readerParentLayout.isTwinViewEnabled()) {
                return;
            }
            readerParentLayout.drawVisibleRectangleOnJoystickView(rectF);
            // The twin view shows only in single-page landscape mode or at a zoom above 1, and
            // only for a drag velocity over 20. At zoom 1.0 outside single-page mode it never
            // shows.
            boolean shouldShow = readerViewController.isSinglePageInLandscapeActivated();
            shouldShow = shouldShow || (currentZoomLevel > 1);
            shouldShow = shouldShow && (dragVelocity > 20);
            if (shouldShow) {
                readerParentLayout.setTwinViewShown(true);
                // Launch handler to hide view after a few seconds
                readerParentLayout.removeCallbacks(hideTwinViewAction);
                // Each qualifying drag restarts the 7000 ms hide timer.
                readerParentLayout.postDelayed(hideTwinViewAction, 7000);
            }
        }

        @Override
        public void onDocMotion() {
            // nothing to do
        }
    };

    private final ReaderParentLayout.ReaderParentLayoutCallback readerParentLayoutCallback = new ReaderParentLayout.ReaderParentLayoutCallback() {
        @Override
        public void onPreviousPageButtonClicked() {
            // Don't add current page to the stack
            shouldAddPageToPreviousPageStack = false;
            // Get previous page
            int previousPageIndex = readerDataHolder.popLastPageIndexFromStack();
            // popLastPageIndexFromStack returns -1 on an empty stack. The flag set above then
            // stays false, so the next moved-off page is skipped as well. The tag is sent with -1
            // too.
            if (previousPageIndex > -1) {
                // The stack holds document pages, mirrored for right-to-left reading as for
                // bookmarks.
                int pageIndex = previousPageIndex;
                if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                    pageIndex = readerDataHolder.getDocumentPagesCount() - previousPageIndex - 1;
                }
                // Move to previous page
                readerViewController.goToPage(pageIndex);
                // Check button visibility
                updatePreviousPageButtonVisibility();
            }
            readerEventsManager.tagPreviousPageButtonClicked(previousPageIndex);
        }

        @Override
        public void onOpenMenuButtonClicked() {
            // Close previously opened views
            readerSearchViewController.dismissSearchView();
            readerParentLayout.setTwinViewShown(false);

            // Create menu options
            ReaderMenuFragment.ReaderMenuOptions menuOptions = new ReaderMenuFragment.ReaderMenuOptions();
            menuOptions.isSearchEnabled = documentParams.isSearchEnabled;
            menuOptions.documentHasIndexes = documentParams.documentHasIndexes;
            menuOptions.hasTableOfContents = documentParams.hasTableOfContents;

            ReaderMenuFragment readerMenuFragment = ReaderMenuFragment.newInstance(menuOptions);

            readerMenuFragment.show(getSupportFragmentManager(), "reader_menu_fragment");
        }

        @Override
        public void onOpenReflowButtonClicked() {
            // Close previously opened views
            readerSearchViewController.dismissSearchView();

            // open reflow activity
            Intent intent = new Intent(ReaderActivity.this, ReflowActivity.class);
            int currentPageIndex = readerViewController.getCurrentPageIndex();

            // Document is not ready yet
            if (currentPageIndex == -1) {
                return;
            }

            // ReflowActivity gets a page counted from the first printed page. With 10 pages,
            // current index 0 is sent as 9. READING_DIRECTION is always LEFT_TO_RIGHT because the
            // index is already mirrored.
            intent.putExtra("CURRENT_PAGE", readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? readerDataHolder.getDocumentPagesCount() - currentPageIndex - 1 : currentPageIndex);
            intent.putExtra("contentId", documentParams.issueContentId);
            intent.putExtra("ID_FOR_PUBLISHER", documentParams.idForPublisher);
            intent.putExtra("ISSUE_ROOT_DIR", readerDataHolder.getIssueRootPath());
            intent.putExtra("READING_DIRECTION", ReaderDataHolder.ReadingDirection.LEFT_TO_RIGHT.toString());

            reflowActivityLauncher.launch(intent);
        }
    };

    /**
     * This is registered in a field initialiser because an ActivityResultLauncher must be
     * registered before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> reflowActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                int resultCode = result.getResultCode();
                // A cancelled or back-closed reflow screen leaves the current page unchanged.
                if (resultCode != RESULT_OK) {
                    return;
                }

                Intent intent = result.getData();

                int lastSelectedPage = intent.getIntExtra("LAST_SELECTED_PAGE", -1);

                // This undoes the mirroring done before launch. If LAST_SELECTED_PAGE is missing,
                // -1 stays -1 left-to-right and becomes the page count right-to-left.
                int page = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? readerDataHolder.getDocumentPagesCount() - lastSelectedPage - 1 : lastSelectedPage;

                readerViewController.goToPage(page);
            }
    );
}
