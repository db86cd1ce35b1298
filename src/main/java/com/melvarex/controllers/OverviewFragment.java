/*
 * Builds the home overview screen from the overview entries held by the shared
 * GenericMagDataHolder, adding one child view per entry to an OverviewView in entry order.
 * createOverviewFromData empties the view and the per-module delegate lists, then sends each entry
 * by its type to a configure method. Each configure method adds a spacer, creates a widget, binds
 * the entry's data and attaches a callback. Those callbacks look the entry up again by identifier
 * and pass a UIAction to UIActionManager. Subscriber methods on the default EventBus (unlock,
 * billing, download, data loaded, RSS loaded, push activation) reach the retained delegates and
 * views, so each rebuild must re-register the delegates it creates.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.OverviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SASBannerLayout;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverviewFragment extends Fragment {

    /**
     * Identifier of the highlight entry that promotes store subscriptions. It is used to skip
     * building that banner when a purchase exists and, as a plain view tag, to remove the banner
     * after an unlock.
     */
    private static final String STORE_SUB_BANNER_IDENTIFIER = "highlightSubscription";

    /**
     * Shared singleton fetched in onCreate. It supplies the overview entries, issues and rubrics,
     * and the by-identifier lookups that every entry callback relies on.
     */
    private GenericMagDataHolder genericMagDataHolder;

    /**
     * Overwritten by each subscription highlight entry that is configured, so after a build it
     * holds the delegate of the last such entry.
     */
    private SubscriptionHighlightModuleDelegate subscriptionHighlightModuleDelegate;
    /**
     * One delegate per rubric preview entry, in entry order. The list is cleared at each rebuild
     * and walked for unlock, download and data-loaded events.
     */
    private List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegateList;
    /**
     * One delegate per RSS feed entry, cleared at each rebuild and walked for unlock and
     * RSS-loaded events.
     */
    private List<RssFeedModuleDelegate> rssFeedModuleDelegateList;

    /**
     * Created once in onCreate and kept across rebuilds, unlike the delegate lists. It decides
     * whether SAS banners are hidden for subscribers and receives unlock events.
     */
    private SASBannerModuleDelegate sasBannerModuleDelegate;

    /**
     * Starts as an empty Issue so the content id comparison in onIssueDownloadEventReceived has an
     * object to read. configureALaUneView replaces it with the issue looked up for its entry.
     */
    private Issue aLaUneIssue;

    /**
     * Root container inflated in onCreateView; every module view is appended to it in the order
     * the entries are processed.
     */
    private OverviewView overviewView;
    /**
     * The A la une view from the latest build. Download events for its issue update its cover
     * layer view.
     */
    private ALaUneView aLaUneView;

    /**
     * Adapter bound to aLaUneView; its coverLayerViewAdapter is recomputed from aLaUneIssue after
     * each matching download event.
     */
    private ALaUneView.ALaUneViewAdapter aLaUneViewAdapter;
    /**
     * Built in onViewCreated because its constructor needs a Context. It handles billing events
     * against overviewView and dismisses progress messages.
     */
    private OnBillingEventAction onBillingEventAction;

    /**
     * Sets up the holder reference and the delegate containers, then registers with the bus. The
     * fragment stays registered until onDestroy, so its subscriber methods keep firing while the
     * view is destroyed and recreated.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        rubricPreviewModuleDelegateList = new ArrayList<>();
        sasBannerModuleDelegate = new SASBannerModuleDelegate();
        rssFeedModuleDelegateList = new ArrayList<>();
        aLaUneIssue = new Issue();

        EventBus.getDefault().register(this);
    }

    /**
     * Inflates with attachToRoot false because the fragment framework attaches the returned view.
     * The header button callback is wired before the view is returned.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        overviewView = (OverviewView) inflater.inflate(R.layout.overview_layout, container, false);
        overviewView.setOverviewViewCallback(overviewViewCallback);
        return overviewView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here rather than in onCreate so it is ready before any overview build or billing
        // event that uses it with the view.
        onBillingEventAction = new OnBillingEventAction(requireContext());

        // If the entries were already loaded, for example when the view is recreated, the screen
        // is built at once. Otherwise the build waits for OverviewLoadedEvent.
        if(!genericMagDataHolder.getOverviewEntries().isEmpty()) {
            createOverviewFromData();
        }
    }

    /**
     * Delivered on the main thread and rebuilds the whole screen on every OverviewLoadedEvent. The
     * feedback invite is offered only while the holder reports that app startup is not yet
     * completed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(@NonNull OverviewLoadedEvent overviewLoadedEvent) {
        createOverviewFromData();

        if(!genericMagDataHolder.isAppStartupCompleted()) {
            processUserFeedbackInvite();
        }
    }

    /**
     * Shows the feedback popup as a child fragment under a fixed tag, only when
     * UserFeedbackManager reports that feedback is available.
     */
    private void processUserFeedbackInvite() {
        final UserFeedbackManager userFeedbackManager = new UserFeedbackManager(requireContext());
        if(userFeedbackManager.isUserFeedbackAvailable()) {
            new UserFeedbackPopup().show(getChildFragmentManager(), "user_feedback_fragment");
        }
    }

    private void createOverviewFromData() {
        // Header buttons follow static AppParameters flags; the search button shows only when
        // SEARCH_MODE is WEB.
        overviewView.setEditorSubscriptionButtonVisible(AppParameters.EDITOR_SUBSCRIPTION_ENABLED);
        overviewView.setSearchButtonVisible(AppParameters.SEARCH_MODE == SearchMode.WEB);
        overviewView.setCorporateSignInButtonVisible(AppParameters.IS_APPLICATION_A_CORPORATE);

        // Delegates from the previous build are dropped before the views are cleared, so events
        // reach only modules present in the new layout.
        if(!rubricPreviewModuleDelegateList.isEmpty()) {
            rubricPreviewModuleDelegateList.clear();
        }
        if(!rssFeedModuleDelegateList.isEmpty()) {
            rssFeedModuleDelegateList.clear();
        }

        overviewView.clearOverview();
        // Reset so that the first rubric preview of this build, and only that one, is configured
        // with isFirst true.
        isFirstRubricPreview = true;

        // Entries are appended in holder order. Each case casts to the subclass that matches
        // entryType, so an entry whose class disagrees with its type throws ClassCastException.
        // Types not listed add nothing.
        for(OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            switch(entry.entryType) {
                case A_LA_UNE:
                    configureALaUneView((ALaUneEntry) entry);
                    break;
                case RUBRIC_SHORTCUT:
                    configureRubricShortcutsView((RubricShortcutEntry) entry);
                    break;
                case SUBSCRIPTION_HIGHLIGHT:
                    configureSubscriptionHighlightView((SubscriptionHighlightEntry) entry);
                    break;
                case RUBRIC_PREVIEW:
                    configureRubricPreviewView((RubricPreviewEntry) entry);
                    break;
                case HIGHLIGHT:
                    configureHighlightView((HighlightEntry) entry);
                    break;
                case BANNER:
                    configureBannerView((BannerEntry) entry);
                    break;
                case ASSOCIATED_APPLICATIONS:
                    configureAssociatedApplicationsView((AssociatedApplicationsEntry) entry);
                    break;
                case SAS_BANNER:
                    configureSASBannerView((SASBannerEntry) entry);
                    break;
                case RSS_FEED:
                    configureRSSFeedView((RssFeedEntry) entry);
                    break;
                case INFO:
                    configureInfoView((InfoEntry) entry);
                    break;
                case WEB_LINKS:
                    configureWebLinksView((WebLinksEntry) entry);
                    break;
            }
        }

        // Added after all modules, so the push advice banner is always the last child.
        if(AppParameters.PUSH_DISABLED) {
            addPushActivationAdvice();
        }

        // A lone entry, such as a single info entry that configureInfoView centred, gets no
        // trailing spacer. With two or more entries, one more spacer is appended after everything
        // else, including the push banner.
        if(genericMagDataHolder.getOverviewEntries().size() > 1) {
            overviewView.addSpaceBetweenViews();
        }
    }

    /**
     * Builds the push advice banner from string resources. Its plain tag is the description string
     * itself, which onPushActivationEventReceived passes to removeChildViewWithTag to take it
     * down.
     */
    private void addPushActivationAdvice() {
        final BannerWidget.BannerWidgetAdapter adapter = new BannerWidget.BannerWidgetAdapter();
        adapter.text = getString(R.string.activate_push_description);
        adapter.buttonTitle = getString(R.string.activate_push);

        final BannerWidget pushActivationBannerWidget = new BannerWidget(requireContext());
        pushActivationBannerWidget.fillViewWithData(adapter);
        pushActivationBannerWidget.setTag(getString(R.string.activate_push_description));

        overviewView.addSpaceBetweenViews();
        overviewView.addChildView(pushActivationBannerWidget);
        pushActivationBannerWidget.setBannerWidgetCallback(activatePushBannerCallback);
    }

    /**
     * Tags the view with the entry identifier under view_tag_key and looks up both the issue and
     * its rubric by the entry's contentId. The HD cover URL is the main image and the regular
     * cover URL is the placeholder.
     */
    private void configureALaUneView(@NonNull ALaUneEntry currentOverviewEntry) {
        aLaUneView = new ALaUneView(requireContext());
        aLaUneView.setTag(R.string.view_tag_key, currentOverviewEntry.identifier);
        overviewView.addChildView(aLaUneView);

        // Kept in the field so download events carrying this content id can update the cover
        // layer.
        aLaUneIssue = genericMagDataHolder.getIssueByContentId(currentOverviewEntry.contentId);

        IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(currentOverviewEntry.contentId);
        aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
        aLaUneViewAdapter.rubricName = issueRubric.getRubricName();
        aLaUneViewAdapter.coverUrl = aLaUneIssue.coverHDURL;
        aLaUneViewAdapter.placeHolderUrl = aLaUneIssue.coverURL;
        aLaUneViewAdapter.coverSpareUrl = aLaUneIssue.coverHDSpareURL;
        aLaUneViewAdapter.coverTimestamp = aLaUneIssue.coverTimestamp;
        // The cover layer state is derived from the issue by IssueBinderVisitor;
        // onIssueDownloadEventReceived recomputes it the same way.
        aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();

        TriangleViewBinder triangleViewBinder = new TriangleViewBinder();
        aLaUneViewAdapter.triangleViewAdapter = triangleViewBinder.getTriangleViewAdapterForIssue(aLaUneIssue);

        aLaUneViewAdapter.coverName = aLaUneIssue.issueName;
        // The accessibility text is formatted with the rubric name first and the issue name
        // second, matching the resource's argument order.
        aLaUneViewAdapter.accessibilityDescription = getString(R.string.access_a_la_une_description, issueRubric.getRubricName(), aLaUneIssue.issueName);

        aLaUneView.bindAdapterToView(aLaUneViewAdapter);
        aLaUneView.setALaUneViewCallback(aLaUneViewCallback);
    }

    /**
     * The store subscription banner is removed, and a progress message dismissed, only while the
     * fragment is resumed. The second check also needs MainActivity to show no dialog fragment,
     * and the cast means the host must be MainActivity. Rubric, SAS and RSS refreshes run in every
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        if(isResumed() && hasStoreSubscription()) {
            // Matches the plain tag that configureHighlightView sets to the entry identifier.
            overviewView.removeChildViewWithTag(STORE_SUB_BANNER_IDENTIFIER);
        }
        
        if(isResumed() && !((MainActivity) requireActivity()).isFragmentDialogShown()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        for(RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.refreshCovers();
        }

        sasBannerModuleDelegate.handleUnlockContentEvent();
        for(RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleUnlockContentEvent();
        }

        // Runs last, after every module has been refreshed for the unlocked content.
        if(AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }
    }

    /**
     * Forwarded with overviewView only while the fragment is resumed and MainActivity shows no
     * dialog fragment. Otherwise this fragment ignores the billing event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        if(isResumed() && !((MainActivity) requireActivity()).isFragmentDialogShown()) {
            onBillingEventAction.handleBillingEvent(billingEvent, overviewView);
        }
    }

    /**
     * Each header button maps to one UIAction type with no parameters, performed with this
     * fragment's context.
     */
    private final OverviewView.OverviewViewCallback overviewViewCallback = new OverviewView.OverviewViewCallback() {
        @Override
        public void onEditorLoginButtonClicked() {
            UIActionManager.performUIAction(requireContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }

        @Override
        public void onSearchButtonClicked() {
            UIActionManager.performUIAction(requireContext(), new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        }

        @Override
        public void onCorporateConnectionButtonClicked() {
            UIActionManager.performUIAction(requireContext(), new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
        }
    };

    /**
     * Resolves entry id to entry to issue. A nil entry yields a new empty Issue, so callers test
     * isNil instead of null. The entry found under the id is assumed to be an ALaUneEntry.
     */
    private Issue getAlaUneIssue(@NonNull String overviewEntryId) {
        if(genericMagDataHolder.getOverviewEntryById(overviewEntryId).isNil()) {
            return new Issue();
        } else {
            final ALaUneEntry currentOverviewEntry = (ALaUneEntry) genericMagDataHolder.getOverviewEntryById(overviewEntryId);
            return genericMagDataHolder.getIssueByContentId(currentOverviewEntry.contentId);
        }
    }

    /**
     * Returns without acting when the lookup gives a nil Issue. Otherwise it opens the issue view
     * with the issue's contentId as the contentId parameter.
     */
    private final ALaUneView.ALaUneViewCallback aLaUneViewCallback = overviewEntryId -> {
        if(getAlaUneIssue(overviewEntryId).isNil()) {
            return;
        }

        final UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        uiAction.addParameter("contentId", getAlaUneIssue(overviewEntryId).contentId);
        UIActionManager.performUIAction(requireContext(), uiAction);
    };

    /**
     * Each key and value pair from getAllShortcuts is passed to addLink in that map's iteration
     * order. The callback is attached after the view is added.
     */
    private void configureRubricShortcutsView(@NonNull RubricShortcutEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();
        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(requireContext());

        for(Map.Entry<String, String> entry : currentOverviewEntry.getAllShortcuts().entrySet()) {
            rubricShortcutsView.addLink(entry.getKey(), entry.getValue());
        }

        overviewView.addChildView(rubricShortcutsView);
        rubricShortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    /**
     * Opens the rubric view for the rubricId the shortcuts view reports.
     */
    private final RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback = rubricId -> {
        final UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
        uiAction.addParameter("rubricId", rubricId);
        UIActionManager.performUIAction(requireContext(), uiAction);
    };

    /**
     * Binding is delegated to SubscriptionHighlightModuleDelegate; both the view and the delegate
     * are built with the activity, not just a context.
     */
    private void configureSubscriptionHighlightView(@NonNull SubscriptionHighlightEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();
        SubscriptionHighlightView subscriptionHighlightView = new SubscriptionHighlightView(requireActivity());
        subscriptionHighlightModuleDelegate = new SubscriptionHighlightModuleDelegate(requireActivity());
        subscriptionHighlightModuleDelegate.configureSubscriptionHighlightView(currentOverviewEntry, subscriptionHighlightView);

        overviewView.addChildView(subscriptionHighlightView);
    }

    /**
     * Handles taps on highlight banners. Entries that are no longer in the holder are ignored. For
     * internal web pages the entry title is added as the fullscreen_fragment parameter before the
     * entry's own action runs.
     */
    private final BannerWidget.BannerWidgetCallback bannerWidgetCallback = identifier -> {
        if(genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        final HighlightEntry currentOverviewEntry = (HighlightEntry) genericMagDataHolder.getOverviewEntryById(identifier);
        if(currentOverviewEntry.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
            currentOverviewEntry.action.addParameter("fullscreen_fragment", currentOverviewEntry.title);
        }

        UIActionManager.performUIAction(requireActivity(), currentOverviewEntry.action);
    };

    /**
     * The identifier is ignored; the push advice banner always opens the settings view.
     */
    private final BannerWidget.BannerWidgetCallback activatePushBannerCallback = identifier ->  {
        UIActionManager.performUIAction(requireActivity(), new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
    };

    /**
     * When at least one store subscription is purchased, the store subscription banner is not
     * built, and neither is its spacer.
     */
    private void configureHighlightView(@NonNull HighlightEntry currentOverviewEntry) {
        if(TextUtils.equals(currentOverviewEntry.identifier, STORE_SUB_BANNER_IDENTIFIER)
                && hasStoreSubscription()) {
            return;
            // If a store subscription is purchased, banner to promote store subscriptions should be hidden
        }
        overviewView.addSpaceBetweenViews();

        final BannerWidget.BannerWidgetAdapter adapter = new BannerWidget.BannerWidgetAdapter();
        adapter.text = currentOverviewEntry.title;
        adapter.buttonTitle = currentOverviewEntry.buttonTitle;
        adapter.iconURL = currentOverviewEntry.iconUrl;
        adapter.textColor = currentOverviewEntry.titleColor;
        adapter.backgroundColor = currentOverviewEntry.backgroundColor;
        adapter.backgroundURL = currentOverviewEntry.backgroundURL;

        final BannerWidget bannerWidget = new BannerWidget(requireContext());
        // The identifier is set both as a keyed tag and as the plain tag. The plain tag is the
        // form removeChildViewWithTag is given for the push banner, and
        // onUnlockContentEventReceived uses it to remove this banner.
        bannerWidget.setTag(R.string.view_tag_key, currentOverviewEntry.identifier);
        bannerWidget.setTag(currentOverviewEntry.identifier);
        bannerWidget.fillViewWithData(adapter);
        overviewView.addChildView(bannerWidget);

        bannerWidget.setBannerWidgetCallback(bannerWidgetCallback);
    }

    /**
     * True when SecureDataHandler lists any purchased subscription at all; no particular product
     * is checked.
     */
    private boolean hasStoreSubscription() {
        return !SecureDataHandler.getSecureDataHandler().getAllPurchasedSubscriptions().isEmpty();
    }

    /**
     * Read and cleared by configureRubricPreviewView and reset to true at the start of each build.
     */
    private boolean isFirstRubricPreview = true;

    /**
     * The widget is added at once so it keeps its position among the modules, but configuration is
     * posted to run later on the view's message queue. The delegate is listed right away so events
     * can reach it before the posted code runs.
     */
    private void configureRubricPreviewView(@NonNull RubricPreviewEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();
        HorizontalCoverListWidget horizontalCoverListWidget = new HorizontalCoverListWidget(requireActivity());
        overviewView.addChildView(horizontalCoverListWidget);

        RubricPreviewModuleDelegate rubricPreviewModuleDelegate = new RubricPreviewModuleDelegate(requireContext());
        rubricPreviewModuleDelegateList.add(rubricPreviewModuleDelegate);

        // Copied into a local because the field is set false on the next line, before the posted
        // code runs. With entries [preview A, preview B], A's runnable gets true and B's gets
        // false.
        final boolean isFirst = isFirstRubricPreview;
        overviewView.post(() -> rubricPreviewModuleDelegate.configureRubricPreviewView(currentOverviewEntry, horizontalCoverListWidget, isFirst));

        isFirstRubricPreview = false;
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread instead of running inside the poster's call.
     * Only a download of the A la une issue updates that cover, and every rubric preview delegate
     * then gets the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(final IssueDownloadEvent issueDownloadEvent) {
        if(TextUtils.equals(issueDownloadEvent.getIssueContentId(), aLaUneIssue.contentId)) {
            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
            downloadEventVisitor.visit(aLaUneView.getCoverLayerView());
            // Rebuilt from aLaUneIssue so the adapter reflects the state the cover layer view was
            // just given.
            aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
        }

        for(RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }

    /**
     * Refreshes every rubric preview's covers when new data has loaded; the layout itself is not
     * rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(@NonNull DataLoadedEvent dataLoadedEvent) {
        for(RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.refreshCovers();
        }
    }

    /**
     * Ignores identifiers whose entry is gone; otherwise it runs the BannerEntry's own action.
     */
    private final BannerView.BannerViewCallback bannerViewCallback = identifier -> {
        if(genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        final BannerEntry currentOverviewEntry = (BannerEntry) genericMagDataHolder.getOverviewEntryById(identifier);
        UIActionManager.performUIAction(requireActivity(), currentOverviewEntry.action);
    };

    /**
     * Front and background image URLs come from the entry; the identifier tag lets the callback
     * find the entry again.
     */
    private void configureBannerView(@NonNull BannerEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();
        final BannerView.BannerViewAdapter bannerViewAdapter = new BannerView.BannerViewAdapter();
        bannerViewAdapter.frontUrl = currentOverviewEntry.frontImageURL;
        bannerViewAdapter.backgroundURL = currentOverviewEntry.backImageUrl;

        final BannerView bannerView = new BannerView(requireActivity());
        bannerView.setTag(R.string.view_tag_key, currentOverviewEntry.identifier);
        bannerView.fillViewWithData(bannerViewAdapter);
        overviewView.addChildView(bannerView);

        bannerView.setBannerViewCallback(bannerViewCallback);
    }

    /**
     * The identifier is ignored; the more button always opens MOZZO_STORE_URL outside the app.
     */
    private final AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = identifier -> {
        final UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
        uiAction.addParameter("action_url", AppParameters.MOZZO_STORE_URL);
        UIActionManager.performUIAction(requireActivity(), uiAction);
    };

    private void configureAssociatedApplicationsView(@NonNull AssociatedApplicationsEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();
        final AssociatedApplicationsView.AssociatedApplicationsViewAdapter viewAdapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        viewAdapter.title = currentOverviewEntry.title;
        // The more button is enabled only when a store URL is configured, and the dot count equals
        // the number of associated applications.
        viewAdapter.isMoreButtonEnabled = !Utils.isEmptyString(AppParameters.MOZZO_STORE_URL);
        viewAdapter.dotsCount = currentOverviewEntry.getAssociatedApplicationList().size();

        final AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(requireContext());
        // The child fragment manager makes the pager pages nested fragments of this one.
        final ApplicationsPagerAdapter pagerAdapter = new ApplicationsPagerAdapter(getChildFragmentManager());
        pagerAdapter.setAssociatedApplicationsList(currentOverviewEntry.getAssociatedApplicationList());
        associatedApplicationsView.getViewPager().setAdapter(pagerAdapter);

        associatedApplicationsView.fillViewWithData(viewAdapter);
        associatedApplicationsView.setTag(R.string.view_tag_key, currentOverviewEntry.identifier);

        overviewView.addChildView(associatedApplicationsView);

        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
    }

    /**
     * When SAS is hidden for subscribers, the entry adds nothing, not even a spacer. Otherwise the
     * layout is registered with the delegate so unlock events can reach it.
     */
    private void configureSASBannerView(@NonNull SASBannerEntry currentOverviewEntry) {
        if(sasBannerModuleDelegate.isSASHiddenForSubscribers()) {
            return;
        }

        overviewView.addSpaceBetweenViews();

        SASBannerLayout sasBannerLayout = new SASBannerLayout(requireContext());
        sasBannerModuleDelegate.addSASBanner(sasBannerLayout);
        sasBannerLayout.fillViewWithData(AppParameters.SAS_SITE_ID, currentOverviewEntry.pageId, currentOverviewEntry.formatId);

        overviewView.addChildView(sasBannerLayout);
    }

    /**
     * The view is added first to keep its position. Its delegate is listed at once so RSS-loaded
     * events reach it, and the feed configuration is posted to run later.
     */
    private void configureRSSFeedView(@NonNull RssFeedEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();

        RssFeedView rssFeedView = new RssFeedView(requireContext());
        overviewView.addChildView(rssFeedView);

        RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
        rssFeedModuleDelegateList.add(rssFeedModuleDelegate);

        overviewView.post(() -> rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, currentOverviewEntry));
    }

    /**
     * Every RSS delegate receives every RssFeedLoadedEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        for(RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
    }

    /**
     * Ignores identifiers whose entry is gone; otherwise it runs the InfoEntry's action.
     */
    private final InfoView.InfoViewCallback infoViewCallback = identifier -> {
        if(genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        final InfoEntry currentOverviewEntry = (InfoEntry) genericMagDataHolder.getOverviewEntryById(identifier);
        UIActionManager.performUIAction(requireActivity(), currentOverviewEntry.action);
    };


    private void configureInfoView(@NonNull InfoEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();

        InfoView.InfoViewAdapter adapter = new InfoView.InfoViewAdapter();
        adapter.description = currentOverviewEntry.description;
        adapter.buttonTitle = currentOverviewEntry.buttonTitle;
        adapter.backgroundURL = currentOverviewEntry.backgroundURL;

        final InfoView infoView = new InfoView(requireContext());
        infoView.fillViewWithData(adapter);
        infoView.setTag(R.string.view_tag_key, currentOverviewEntry.identifier);

        overviewView.addChildView(infoView);

        // The size check counts all entries, so centring happens only when this info entry is the
        // whole overview.
        if(genericMagDataHolder.getOverviewEntries().size() == 1) {
            /* The overview only has one info entry, which means it is the only element of the home view
            * and shall be centered in the available space.
            */
            overviewView.centerContent();
        }

        infoView.setInfoViewCallback(infoViewCallback);
    }

    /**
     * The index picks the link from the entry's list, in the same order configureWebLinksView
     * added them. For internal pages the link label becomes the fullscreen title. Every link gets
     * its protection algorithm type as a string parameter. After the action runs, an analytics tag
     * records the action_url parameter.
     */
    private final WebLinksView.WebLinksViewCallback webLinksViewCallback = (identifier, index) -> {
        if(genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        final WebLinksEntry currentOverviewEntry = (WebLinksEntry) genericMagDataHolder.getOverviewEntryById(identifier);
        final WebLink currentWebLink = currentOverviewEntry.getWebLinkList().get(index);

        if(currentWebLink.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
            currentWebLink.action.addParameter("fullscreen_fragment", currentOverviewEntry.getWebLinkList().get(index).label);
        }
        currentWebLink.action.addParameter("protection_algorithm", currentWebLink.protectionAlgoType.toString());

        UIActionManager.performUIAction(requireActivity(), currentWebLink.action);

        AnalyticTag analyticTag = AnalyticTag.newInstance("lien_web_ouvert");
        analyticTag.addParameter("url", currentWebLink.action.getParameterValue("action_url"));
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    };

    /**
     * Icons and labels are added in list order, so the index reported by the view is the position
     * in getWebLinkList.
     */
    private void configureWebLinksView(@NonNull WebLinksEntry currentOverviewEntry) {
        overviewView.addSpaceBetweenViews();

        WebLinksView.WebLinksViewAdapter adapter = new WebLinksView.WebLinksViewAdapter();
        adapter.title = currentOverviewEntry.title;

        for(WebLink link : currentOverviewEntry.getWebLinkList()) {
            adapter.addWebLink(link.iconURL, link.label);
        }

        final WebLinksView webLinksView = new WebLinksView(requireContext());
        webLinksView.fillViewWithData(adapter);
        webLinksView.setTag(R.string.view_tag_key, currentOverviewEntry.identifier);

        overviewView.addChildView(webLinksView);
        webLinksView.setWebLinksViewCallback(webLinksViewCallback);
    }

    /**
     * The push banner is removed only if PUSH_DISABLED is false when the event arrives. It is
     * found by the same description string used as its tag in addPushActivationAdvice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent pushActivationEvent) {
        if(!AppParameters.PUSH_DISABLED) {
            overviewView.removeChildViewWithTag(getString(R.string.activate_push_description));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so no subscriber method runs on a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
