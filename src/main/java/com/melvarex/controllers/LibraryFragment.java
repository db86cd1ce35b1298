/*
 * Shows the user's downloaded and downloading issues as a grid of covers, together with disk
 * usage, a deletion mode and a fallback empty view. onCreate fetches the shared singletons for
 * storage, downloads, ownership and bookmarks, and the fragment stays registered on the EventBus
 * from onCreate to onDestroy. onViewCreated builds the cover adapters from the download queue and
 * the stored issues. Later download, worker and unlock events rebuild or patch that same grid.
 * Deletion runs as a background task, and its completion returns as a WorkerEvent carrying
 * REFRESH_LIBRARY_TASK_ID, which triggers the refresh.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.BackButtonDelegate;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.library.EmptyLibraryView;
import com.melvarex.views.library.LibraryView;
import com.melvarex.views.widget.ToolbarWidget;
import com.melvarex.views.widget.TriangleView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragment extends Fragment {

    /**
     * Task id used both to launch deletion in the background and to recognise its WorkerEvent in
     * onWorkerEventReceived.
     */
    public static final String REFRESH_LIBRARY_TASK_ID = "refresh_library_task";
    /**
     * Bundle keys that onSaveInstanceState and restoreStateAfterRotation use to keep deletion mode
     * and its selection across recreation.
     */
    public static final String DELETION_MODE_ACTIVATED = "deletionModeActivated";
    public static final String SELECTED_INDEXES_ARRAY = "indexArray";
    private OnBillingEventAction onBillingEventAction;
    private GenericMagDataHolder genericMagDataHolder;
    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private SecureDataHandler secureDataHandler;
    private BookmarksManager bookmarksManager;
    private LibraryView libraryView;
    /**
     * Grid order of the issues. Cover indexes and deletion indexes coming from the views are
     * positions in this list, so it must be rebuilt together with issueCoverViewAdaptersList.
     */
    private List<Issue> issuesArrayList;
    /**
     * Adapters in the same order as issuesArrayList. This list object is reused and cleared on
     * each refresh rather than replaced.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    /**
     * When nothing is stored, the empty view's action sends the user to MainActivity's overview
     * screen.
     */
    private final EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback = () -> ((MainActivity) requireActivity()).showOverview();
    private final DeletionGridView.DeletionGridViewCallback deletionGridViewCallback = new DeletionGridView.DeletionGridViewCallback() {
        @Override
        public void onDeleteButtonClicked(List<Integer> indexList) {
            // With nothing selected, no confirmation dialog is shown at all.
            if (indexList.isEmpty()) return;
            MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                    .withTitle(getString(R.string.deletion_popup_title))
                    .withMessage(getResources().getQuantityString(R.plurals.confirm_deletion_message, indexList.size(), indexList.size()));
            dialogBuilder.setPositiveButton(R.string.delete, () -> {
                final int indexListSize = indexList.size();
                // Deletion touches storage off the main thread, and its end is signalled by a
                // WorkerEvent with this id. onWorkerEventReceived handles that event by rebuilding
                // the grid.
                WorkerFragment.getWorkerFragment().launchBackgroundTask(REFRESH_LIBRARY_TASK_ID, () -> deleteSelectedIssues(indexList, indexListSize));
            });
            dialogBuilder.setNegativeButton(R.string.cancel);
            dialogBuilder.build().showDialog();
        }

        // Runs inside the worker task and removes each selected issue, its bookmarks and its saved
        // page number, then refreshes the storage map. The bookmark results are OR-ed together, so
        // a single true removal is enough to make the bookmarks be written back.
        private void deleteSelectedIssues(List<Integer> indexList, int indexListSize) {
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
            boolean updateBookmarksFile = false;
            for (int index : indexList) {
                // Indexes beyond the current list are skipped, so a selection that outlived a
                // smaller grid does not throw.
                if (index < issuesArrayList.size()) {
                    Issue currentIssue = issuesArrayList.get(index);
                    deleteSingleIssue(currentIssue);
                    updateBookmarksFile |= bookmarksManager.removeBookmarksForContentId(currentIssue.contentId);
                    // Delete the page number preference associated to this issue
                    preferencesEditor.remove(getString(R.string.page_number_preference_name, currentIssue.contentId));
                }
            }
            // apply() commits all the page-number removals in one asynchronous write after the
            // loop.
            preferencesEditor.apply();
            if (indexListSize > 0) {
                localStorageManager.refreshStoredIssuesMap();
                // Do not trigger bookmarks file save if not necessary.
                if (updateBookmarksFile) bookmarksManager.saveBookmarksData(requireActivity());
            }
        }

        // An issue still in the download queue is cancelled instead of deleted, and no tag is sent
        // for it. Only stored issues send the deletion analytics tag, with their publisher code
        // and content id, before being removed.
        private void deleteSingleIssue(Issue currentIssue) {
            if (downloadManager.isIssueInDownloadQueue(currentIssue)) {
                downloadManager.cancelDownload(currentIssue);
            } else {
                AnalyticTag archivedIssueDeletionTag = AnalyticTag.newInstance("\u00e9dition_supprim\u00e9e");
                archivedIssueDeletionTag.addParameter("code", currentIssue.idForPublisher);
                archivedIssueDeletionTag.addParameter("contentId", currentIssue.contentId);
                AnalyticsManager.getAnalyticsManagerInstance().sendTag(archivedIssueDeletionTag);
                localStorageManager.deleteIssue(currentIssue);
            }
        }

        @Override
        public void onCoverClickedAtIndex(Integer coverIndex) {
            // A tap opens the reader only when the issue is on storage; taps on issues that are
            // not stored do nothing here.
            final Issue currentIssue = issuesArrayList.get(coverIndex);
            if (localStorageManager.isIssueOnStorage(currentIssue)) {
                new ReadIssueAction(requireContext()).execute(currentIssue);
            }
        }
    };

    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {

        @Override
        public void onStopDownloadButtonClicked() {
            // Both buttons check the running state first, so a tap neither stops an idle queue nor
            // restarts one that is already running.
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    /**
     * Returns true when the back press is consumed: in deletion mode, back leaves that mode
     * instead of navigating away.
     */
    private final BackButtonDelegate backButtonDelegate = () -> {
        if (libraryView.isDeletionModeActivated()) {
            libraryView.resetView();
            return true;
        }
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration lasts until onDestroy, so events can arrive while no view exists.
        // onIssueDownloadEventReceived returns early while libraryView is null.
        EventBus.getDefault().register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        bookmarksManager = BookmarksManager.getBookmarksManager();
        issueCoverViewAdaptersList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.library_layout, container, false);
        ToolbarWidget toolbarWidget = layout.findViewById(R.id.toolbar);
        toolbarWidget.setToolbarTitle(getString(R.string.my_editions));
        toolbarWidget.setUpInitialMenu();

        // The toolbar is fixed on tablets and in portrait. Only phones in landscape keep the
        // scroll flags set by the layout.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbarWidget.getLayoutParams();
            toolbarLayoutParams.setScrollFlags(0); // disable scrolling by gesture.
        }

        libraryView = layout.findViewById(R.id.library_view);
        libraryView.setToolbarWidget(toolbarWidget);
        libraryView.setDeletionGridViewCallback(deletionGridViewCallback);
        libraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBillingEventAction = new OnBillingEventAction(requireContext());
        setupEmptyLibraryView();
        showDiskInformation();
        refreshCoverAdapters();
        ((MainActivity) requireActivity()).setBackButtonDelegate(backButtonDelegate);
        bookmarksManager.loadBookmarksFromStorage(requireContext(), null);
        // Selection is restored last because its indexes refer to issuesArrayList, which
        // refreshCoverAdapters has just built.
        restoreStateAfterRotation(savedInstanceState);
    }

    private void setupEmptyLibraryView() {
        // If the featured issue is nil, the empty library shows its plain variant; otherwise it
        // shows that issue's cover from its URLs and timestamp.
        Issue aLaUneIssue = getALaUneIssue();
        if (aLaUneIssue.isNil()) {
            libraryView.showDefaultEmptyView(false);
        } else {
            libraryView.showDefaultEmptyView(true);
            libraryView.setEmptyLibraryCoverUrl(aLaUneIssue.coverURL, aLaUneIssue.coverSpareURL, aLaUneIssue.coverTimestamp);
        }
    }

    /**
     * Picks the issue to advertise on the empty library. The loop over A_LA_UNE entries has no
     * break, so when several exist, the last one wins. The first displayed content of the first
     * rubric preview is used only if that result is nil. The result starts as a freshly
     * constructed Issue and is returned unchanged when neither entry type is present.
     */
    private Issue getALaUneIssue() {
        Issue aLaUneIssue = new Issue();

        // First, look for ALaUneEntry in overview if it is present
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            if (overviewEntry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                ALaUneEntry aLaUneEntry = (ALaUneEntry) overviewEntry;
                aLaUneIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
            }
        }

        // If no issue was found, take the first content of the first rubric preview
        if (aLaUneIssue.isNil()) {
            for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
                if (overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                    RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) overviewEntry;
                    aLaUneIssue = genericMagDataHolder.getIssueByContentId(rubricPreviewEntry.getDisplayedContentIds().get(0));
                    break;
                }
            }
        }
        return aLaUneIssue;
    }

    private void showDiskInformation() {
        long totalMemory = Utils.getTotalInternalMemorySize();
        long freeMemory = Utils.getAvailableInternalMemorySize();
        libraryView.setDiskSpaceInformation(totalMemory, freeMemory);
    }

    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        // re-set the view status if there was a screen rotation
        if (savedInstanceState != null) {
            boolean deletionModeActivated = savedInstanceState.getBoolean(DELETION_MODE_ACTIVATED);
            if (deletionModeActivated) {
                int[] selectedIndexArray = savedInstanceState.getIntArray(SELECTED_INDEXES_ARRAY);
                libraryView.setSelectedIndexList(selectedIndexArray);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored when the view was never created.
        if (libraryView == null) return;

        outState.putBoolean(DELETION_MODE_ACTIVATED, libraryView.isDeletionModeActivated());
        outState.putIntArray(SELECTED_INDEXES_ARRAY, libraryView.getSelectedIndexArray());
    }

    /**
     * The grid lists the download queue first, then stored issues from newest to oldest download.
     * An issue present in both lists is kept only at its queue position, with duplicates detected
     * by List.contains, so by Issue.equals.
     */
    private void refreshCoverAdapters() {
        List<Issue> downloadsList = downloadManager.getDownloadsList();
        List<Issue> onStorageIssuesList = localStorageManager.getOnStorageIssuesList();

        // sort onStorageIssuesList by download timestamp in reverse (latest first)
        Collections.sort(onStorageIssuesList, Collections.reverseOrder((issue1, issue2) -> {
            long issue1DownloadTimestamp = localStorageManager.getDownloadTimestampForIssue(issue1);
            long issue2DownloadTimestamp = localStorageManager.getDownloadTimestampForIssue(issue2);
            return Long.compare(issue1DownloadTimestamp, issue2DownloadTimestamp);
        }));

        issuesArrayList = new ArrayList<>();
        issuesArrayList.addAll(downloadsList);
        for (Issue currentIssue : onStorageIssuesList) {
            if (!issuesArrayList.contains(currentIssue)) {
                issuesArrayList.add(currentIssue);
            }
        }

        addAdaptersToList(issuesArrayList);
        libraryView.fillContentsGridViewWithData(issueCoverViewAdaptersList);

        // set user property
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("nb_\u00e9ditions_t\u00e9l\u00e9charg\u00e9es", Integer.toString(issuesArrayList.size()));
    }

    private void addAdaptersToList(List<Issue> issuesList) {
        if (!issueCoverViewAdaptersList.isEmpty()) issueCoverViewAdaptersList.clear();

        for (Issue currentIssue : issuesList) {
            IssueCoverView.IssueCoverViewAdapter adapterForCurrentIssue = getIssueBinderVisitor(currentIssue);
            issueCoverViewAdaptersList.add(adapterForCurrentIssue);
        }
    }

    /**
     * Starts from the visitor's base cover adapter and adds the library-specific parts. The
     * download controls are wired to coverLayerViewCallback and the storage icon is hidden. A
     * preview band appears only on issues the user does not own, and it is drawn on the left when
     * the cover band strategy is LEFT.
     */
    private IssueCoverView.IssueCoverViewAdapter getIssueBinderVisitor(Issue currentIssue) {
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(currentIssue);
        IssueCoverView.IssueCoverViewAdapter adapter = issueBinderVisitor.getBaseAdapterForCoverThumb();
        adapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        adapter.onStorageIconVisible = false;
        adapter.triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        adapter.triangleViewAdapter.triangleViewEnabled = !secureDataHandler.isIssueOwned(currentIssue);
        if (adapter.triangleViewAdapter.triangleViewEnabled) {
            adapter.triangleViewAdapter.rotatedText = getString(R.string.preview);
            adapter.triangleViewAdapter.rotatedToLeft = AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT;
        }
        return adapter;
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
     * events are handled in posting order after the current work finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        if (libraryView == null) return;

        if (issueDownloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.PENDING_CANCELLED) {
            // no specific UI change for this event on LibraryFragment
            return;
        }

        // Progress events patch only the one matching cover. getIssueIndexByContentId returns -1
        // for an issue that is not in the list, and the null check skips any cover the grid does
        // not return.
        if (issueDownloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.RUNNING) {
            // In case of RUNNING state, only the cover of the downloading issue is updated
            // instead of refreshing the whole grid.
            int indexOfCoverToUpdate = getIssueIndexByContentId(issuesArrayList, issueDownloadEvent.getIssueContentId());
            IssueCoverView issueCoverView = libraryView.getCoverViewAtIndex(indexOfCoverToUpdate);
            if (issueCoverView != null) {
                // Notify the visible IssueCoverView in the grid via visitor pattern
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
                downloadEventVisitor.visit(issueCoverView);
            }
        } else if (issueDownloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED) {
            // refresh the grid to remove the cover thumb of the cancelled issue.
            refreshCoverAdapters();
            // Resetting drops any deletion selection, because removing the cancelled cover shifts
            // the positions of later issues.
            libraryView.resetView();
        } else {
            // For all other events, refresh covers adapters for a global UI update,
            // keeping the current selection in deletion mode
            final int[] selectedIndexArray = libraryView.getSelectedIndexArray();
            refreshCoverAdapters();
            if (libraryView.isDeletionModeActivated()) {
                libraryView.setSelectedIndexList(selectedIndexArray);
            }
        }
        // refresh disk information
        showDiskInformation();
    }

    /**
     * Linear search by content id, where TextUtils.equals treats two nulls as equal. Returns -1
     * for a null list or when there is no match.
     */
    private int getIssueIndexByContentId(List<Issue> issuesArrayList, String issueContentId) {
        if (issuesArrayList == null) return -1;
        for (int i = 0; i < issuesArrayList.size(); i++) {
            if (TextUtils.equals(issuesArrayList.get(i).contentId, issueContentId)) {
                return i;
            }
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent workerEvent) {
        if (TextUtils.equals(workerEvent.getTaskId(), REFRESH_LIBRARY_TASK_ID)) {
            refreshAndResetLibraryView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing results are handled only while the fragment is resumed; at other times they are
        // ignored here.
        if (isResumed()) onBillingEventAction.handleBillingEvent(billingEvent, getView());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // The progress message is dismissed only when the fragment is resumed, but the grid is
        // rebuilt in every case. Ownership is re-read during the rebuild, so the preview bands are
        // updated.
        if (isResumed()) onBillingEventAction.dismissProgressMessageIfAny();
        refreshAndResetLibraryView();
    }

    private void refreshAndResetLibraryView() {
        refreshCoverAdapters();
        libraryView.resetView();
        showDiskInformation();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
