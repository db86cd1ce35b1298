/*
 * Shows one issue and reacts to its download and billing state. onCreate registers on the event
 * bus and finds the issue in the shared holder by the contentId argument. onViewCreated builds the
 * rows through fillViewWithData, which also sets mainAction; the header buttons read that field
 * later. Download, unlock, price and billing events then either rebuild every row or patch only
 * the affected cover. Supplement covers sit after two fixed rows, so list positions and supplement
 * indexes differ by SUPPLEMENT_ROW_OFFSET.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;
import com.melvarex.views.cover.IssueDetailsLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The details of one issue: a header with its cover, title, date and buttons (read, download, buy
 * or preview as its state allows, subscribe, sign in, extracts, table of contents, share), then
 * the covers of its supplements. Every button goes through the existing actions, which keep their
 * own ownership checks.
 */
public class IssueDetailsFragment extends Fragment implements IssueDetailsLayout.IssueDetailsLayoutCallback, IssueDetailsHeaderView.HeaderViewCallback {

    /**
     * Rows before the first supplement cover: the header and the supplements title.
     */
    private static final int SUPPLEMENT_ROW_OFFSET = 2;

    /**
     * The single main header button's role; NONE gives it empty text and makes its press do
     * nothing.
     */
    private enum MainAction {
        READ, DOWNLOAD, PURCHASE, PREVIEW, NONE
    }

    /**
     * Looked up once in onCreate from the contentId argument and read by every other method.
     */
    private Issue issue;
    private IssueDetailsLayout issueDetailsLayout;
    /**
     * Kept so download events can replace its cover layer adapter, and so onCoverPressed can check
     * extractAvailable.
     */
    private IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter;
    /**
     * Created in onViewCreated; the event handlers use it only while the fragment is resumed,
     * which comes after that.
     */
    private OnBillingEventAction onBillingEventAction;
    /**
     * Recomputed on each header rebuild by resolveMainAction; onViewCreated and
     * onMainActionButtonPressed read the latest value.
     */
    private MainAction mainAction;

    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    /**
     * One instance shared by every cover layer adapter this fragment builds;
     * getCoverLayerViewAdapter attaches it each time.
     */
    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            // Stop is ignored when nothing is running.
            if (DownloadManager.getDownloadManager().isDownloadRunning()) {
                DownloadManager.getDownloadManager().stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            // Restart only resumes the issue currently downloading, and only when no download is
            // running.
            if (!DownloadManager.getDownloadManager().isDownloadRunning()) {
                // Resumes whatever issue the download manager holds as current, which need not be
                // this fragment's issue.
                DownloadManager.getDownloadManager().continueDownloadForIssue(DownloadManager.getDownloadManager().getCurrentlyDownloadingIssue());
            }
        }
    };

    /**
     * Only the content id goes into the arguments, so a recreated fragment looks the issue up
     * again from the shared holder.
     */
    public static IssueDetailsFragment newInstance(String contentId) {
        IssueDetailsFragment fragment = new IssueDetailsFragment();
        Bundle args = new Bundle();
        args.putString("contentId", contentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events are received for the fragment's
        // whole life, not only while its view exists.
        EventBus.getDefault().register(this);
        issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(requireArguments().getString("contentId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an IssueDetailsLayout, or this cast throws.
        issueDetailsLayout = (IssueDetailsLayout) inflater.inflate(R.layout.issue_details_layout, container, false);
        issueDetailsLayout.setHeaderViewCallback(this);
        issueDetailsLayout.setIssueDetailsLayoutCallback(this);
        return issueDetailsLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBillingEventAction = new OnBillingEventAction(requireContext());
        // Must run before the check below, since it is what sets mainAction.
        fillViewWithData();

        // The price shown on the buy button comes from the store.
        if (mainAction == MainAction.PURCHASE) {
            // The store answers with a QueryPriceResultEvent, and rows are rebuilt only when a
            // price changed.
            WorkerFragment.getWorkerFragment().queryPriceForIssues(issue.productId);
        }
    }

    /**
     * Rebuilds every row from the issue's current state.
     */
    private void fillViewWithData() {
        List<Object> viewAdaptersList = issueDetailsLayout.getViewAdaptersList();
        // Rows are rebuilt from scratch in a fixed order: header at 0, supplements title at 1,
        // supplement covers from 2.
        viewAdaptersList.clear();

        headerViewAdapter = buildHeaderViewAdapter();
        viewAdaptersList.add(headerViewAdapter);

        if (!issue.getSupplementsList().isEmpty()) {
            // With three supplements, this title takes row 1 and the covers take rows 2, 3 and 4.
            viewAdaptersList.add(getResources().getQuantityString(R.plurals.supplements_cap, issue.getSupplementsList().size()));
            for (Issue supplement : issue.getSupplementsList()) {
                viewAdaptersList.add(new IssueBinderVisitor(supplement).getFullAdapterForCoverThumb());
            }
        }

        issueDetailsLayout.updateViews();
    }

    private IssueDetailsHeaderView.HeaderViewAdapter buildHeaderViewAdapter() {
        final boolean isIssueOwned = secureDataHandler.isIssueOwned(issue);
        // Has to be set before getMainActionText is called below, since that method switches on
        // it.
        mainAction = resolveMainAction(isIssueOwned);

        IssueDetailsHeaderView.HeaderViewAdapter adapter = new IssueDetailsHeaderView.HeaderViewAdapter();
        adapter.title = issue.issueName;
        adapter.date = Utils.timestampToDateString(issue.publicationTimestamp);
        // The HD cover is the main image and the standard cover its placeholder, as on the
        // overview's featured issue.
        adapter.coverUrl = issue.coverHDURL;
        adapter.coverSpareUrl = issue.coverHDSpareURL;
        adapter.placeHolderUrl = issue.coverURL;
        adapter.coverTimestamp = issue.coverTimestamp;
        adapter.coverLayerViewAdapter = getCoverLayerViewAdapter();
        adapter.enrichmentAvailable = issue.hasEnrichment;
        adapter.reflowAvailable = issue.hasReflow;
        adapter.extractAvailable = !issue.getExtractPagesList().isEmpty();
        adapter.tableOfContentsAvailable = issue.hasTableOfContents;
        // Subscribe and sign-in are offered only for issues the user does not own.
        adapter.subscriptionAvailable = !isIssueOwned && isStoreSubscriptionAvailable();
        // A single sign-in button covers both kinds; onSignInButtonPressed picks editor sign-in
        // when both are available.
        adapter.signInAvailable = !isIssueOwned && (isEditorSignInAvailable() || isCorporateSignInAvailable());
        adapter.mainAction = getMainActionText();
        // The accessibility text is taken from the issue's cover thumbnail adapter.
        adapter.accessibilityDescription = new IssueBinderVisitor(issue).getBaseAdapterForCoverThumb().accessibilityDescription;
        return adapter;
    }

    private CoverLayerView.CoverLayerViewAdapter getCoverLayerViewAdapter() {
        // A new adapter on each call, so it reflects the issue's download state at this moment.
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new IssueBinderVisitor(issue).getAdapterForCoverLayerView();
        coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        return coverLayerViewAdapter;
    }

    /**
     * An owned issue is read once stored and downloaded otherwise. An issue that is not owned is
     * bought when it has a product; without one it can only be previewed, when the preview mode
     * gives it a duration.
     */
    private MainAction resolveMainAction(boolean isIssueOwned) {
        // A stored issue that is still in the download queue, for example during an update, does
        // not count as readable.
        final boolean isReadable = localStorageManager.isIssueOnStorage(issue)
                && !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue);

        if (isIssueOwned) {
            return isReadable ? MainAction.READ : MainAction.DOWNLOAD;
        } else if (isPurchasable()) {
            return MainAction.PURCHASE;
        } else if (isPreviewAvailable()) {
            // Example: an issue not owned, with no product and a 30 second preview, gives DOWNLOAD
            // until it is stored, then PREVIEW.
            return isReadable ? MainAction.PREVIEW : MainAction.DOWNLOAD;
        }
        return MainAction.NONE;
    }

    private String getMainActionText() {
        switch (mainAction) {
            case READ:
                return getString(R.string.read);
            case DOWNLOAD:
                return getString(R.string.download);
            case PURCHASE:
                // The price is whatever the secure data handler holds for the product id at this
                // point; a later price event rebuilds this text.
                return getString(R.string.purchase, secureDataHandler.getPriceForProductId(issue.productId));
            case PREVIEW:
                return getString(R.string.preview);
            default:
                return "";
        }
    }

    private boolean isPurchasable() {
        // Purchase needs both an issue not flagged as not purchasable and a non-empty product id.
        return !issue.isNotPurchasable && !Utils.isEmptyString(issue.productId);
    }

    private boolean isPreviewAvailable() {
        return issue.getPreviewDurationInSeconds() > 0;
    }

    private boolean isStoreSubscriptionAvailable() {
        // True as soon as any store subscription includes the rubric of this issue.
        final IssueRubric issueRubric = GenericMagDataHolder.getSharedInstance().getRubricForContentId(issue.contentId);
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            if (storeSubscription.isRubricIncluded(issueRubric.getRubricId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isEditorSignInAvailable() {
        // Offered only when editor subscriptions are enabled and no editor account is connected.
        return AppParameters.EDITOR_SUBSCRIPTION_ENABLED && !secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
    }

    private boolean isCorporateSignInAvailable() {
        // Offered only in the corporate build and while no corporate account is signed in.
        return AppParameters.IS_APPLICATION_A_CORPORATE && secureDataHandler.getCorporateData().getSignedInCorporateAccount().isNil();
    }

    /*
     * Header buttons
     */

    /**
     * A stored issue opens in the reader, in full or as a preview as ReadIssueAction decides.
     * Otherwise an issue that can be previewed is downloaded for it, and else its extracts are
     * shown when it has some.
     */
    @Override
    public void onCoverPressed() {
        // Read once, so every branch below tests the same queue state.
        final boolean isIssueDownloading = DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue);
        if (localStorageManager.isIssueOnStorage(issue) && !isIssueDownloading) {
            new ReadIssueAction(requireActivity()).execute(issue);
        } else if (!isIssueDownloading && !secureDataHandler.isIssueOwned(issue) && isPreviewAvailable()) {
            downloadIssue();
        } else if (headerViewAdapter.extractAvailable) {
            onExtractButtonPressed();
        }
    }

    /**
     * A new download takes every part the issue has; an issue already in the queue keeps the parts
     * chosen for it, such as those of an update.
     */
    private void downloadIssue() {
        // ALL is added only for a new download; an issue already queued keeps the parts it was
        // queued with.
        if (!DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)) {
            issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        }
        DownloadIssueAction.execute(requireActivity(), issue);
    }

    @Override
    public void onExtractButtonPressed() {
        // Extract pages are page numbers, the thumbnails page indexes.
        List<ExtractsSlideshowFragment.IssueExtract> extractList = new ArrayList<>();
        // Example: extract page 5 gives thumbnails at page index 4.
        for (int page : issue.getExtractPagesList()) {
            extractList.add(new ExtractsSlideshowFragment.IssueExtract(
                    Utils.getHDThumbUrlForIssueAtPageIndex(issue, page - 1),
                    Utils.getSmallThumbUrlForIssueAtPageIndex(issue, page - 1)));
        }
        // Shown through the child fragment manager, so the slideshow belongs to this fragment.
        ExtractsSlideshowFragment.newInstance(extractList).show(getChildFragmentManager(), "extracts_fragment");
    }

    @Override
    public void onTableOfContentsButtonPressed() {
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(TableOfContentsFragment.newInstance(issue.contentId), issue.issueName);
        // Shown through the activity's fragment manager, so it covers the whole activity rather
        // than this fragment.
        fullscreenFragment.show(requireActivity().getSupportFragmentManager(), "table_of_contents");
    }

    @Override
    public void onShareButtonPressed() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Opens the chooser as its own document task instead of inside the app's task.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_action));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_article_title, issue.issueName, AppParameters.SHARE_APP_URL));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.select_app_to_share)));
    }

    @Override
    public void onMainActionButtonPressed() {
        // NONE falls to the default case and does nothing.
        switch (mainAction) {
            case READ:
            case PREVIEW:
                new ReadIssueAction(requireActivity()).execute(issue);
                break;
            case DOWNLOAD:
                downloadIssue();
                break;
            case PURCHASE:
                // The store answers through BillingEvent and, once paid, UnlockContentEvent.
                WorkerFragment.getWorkerFragment().purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSubscribeButtonPressed() {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
        uiAction.addParameter("rubricId", GenericMagDataHolder.getSharedInstance().getRubricForContentId(issue.contentId).getRubricId());
        UIActionManager.performUIAction(requireActivity(), uiAction);
    }

    @Override
    public void onSignInButtonPressed() {
        // Editor sign-in wins when both kinds are available; otherwise corporate sign-in opens.
        UIActionManager.performUIAction(requireActivity(), new UIAction(isEditorSignInAvailable() ?
                UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION : UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
    }

    /**
     * Taps on the supplement covers below the header; the index counts the header rows.
     */
    @Override
    public void onItemClickedAtIndex(int index) {
        // Example: row 3 gives supplement 1; rows 0 and 1 give negative values and are ignored
        // below.
        final int supplementIndex = index - SUPPLEMENT_ROW_OFFSET;
        if (supplementIndex < 0 || supplementIndex >= issue.getSupplementsList().size()) {
            return;
        }
        new OnIssueAction(requireActivity()).actionPerformedOnCover(issue.getSupplementsList().get(supplementIndex));
    }

    /*
     * Events
     */

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        // Events for the issue itself change the header; events for other ids are matched against
        // the supplements below.
        if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), issue.contentId)) {
            switch (issueDownloadEvent.getDownloadState()) {
                // A finished or stopped download changes the main action, so the header is
                // rebuilt.
                case SUCCESSFUL:
                case FAILED:
                case DOWNLOAD_CANCELLED:
                case PENDING_CANCELLED:
                    fillViewWithData();
                    break;
                default:
                    // The adapter is updated so that a later bind shows the new state.
                    headerViewAdapter.coverLayerViewAdapter = getCoverLayerViewAdapter();
                    // The header view can be null while it is not bound, in which case only the
                    // adapter is updated.
                    if (issueDetailsLayout.getHeaderView() != null) {
                        new DownloadEventVisitor(issueDownloadEvent).visit(issueDetailsLayout.getHeaderView().getCoverLayerView());
                    }
                    break;
            }
            return;
        }

        // Every supplement with a matching content id is updated, not only the first.
        for (int i = 0; i < issue.getSupplementsList().size(); i++) {
            Issue supplement = issue.getSupplementsList().get(i);
            if (!TextUtils.equals(issueDownloadEvent.getIssueContentId(), supplement.contentId)) {
                continue;
            }
            final int position = i + SUPPLEMENT_ROW_OFFSET;
            // The adapter list is updated first so the row stays correct after any later rebind.
            issueDetailsLayout.getViewAdaptersList().set(position, new IssueBinderVisitor(supplement).getFullAdapterForCoverThumb());
            IssueCoverView issueCoverView = issueDetailsLayout.getIssueCoverViewAtIndex(position);
            // With no cover view at that row, the row is redrawn from its new adapter.
            if (issueCoverView == null) {
                issueDetailsLayout.refreshCoverAtIndex(position);
            } else {
                new DownloadEventVisitor(issueDownloadEvent).visit(issueCoverView);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // The progress message is dismissed only while resumed, but the rows are rebuilt in every
        // case because ownership may have changed.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        fillViewWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {
        // Skips a full rebuild when the store reported no changed price.
        if (queryPriceResultEvent.areNewDataAvailable()) {
            fillViewWithData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        if (isResumed()) {
            // Billing events that arrive while the fragment is not resumed are dropped rather than
            // queued.
            onBillingEventAction.handleBillingEvent(billingEvent, issueDetailsLayout);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
