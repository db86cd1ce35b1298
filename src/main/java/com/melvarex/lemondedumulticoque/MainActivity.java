/*
 * Hosts the app's main screen, which switches between tab fragments from a bottom navigation bar.
 * It also owns headless download, worker and podcast fragments, a bound service and the registered
 * notification channels. Push payloads and notification intents are parsed into UI actions or
 * download and podcast commands. An action that arrives before startup finishes waits until an
 * OverviewLoadedEvent. EventBus events drive the audio player view and ad interstitials, and back
 * presses pass through a weakly held delegate before the press-twice-to-exit logic.
 */
package com.melvarex.lemondedumulticoque;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.PushActionDelegate;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.PersistentDialog;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main activity. Its lifecycle callbacks set up and tear down the shared state below, and it
 * receives EventBus events from the moment onCreate registers it until onDestroy.
 */
public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate
{
    /**
     * Bundle key under which the interstitial counter survives activity recreation.
     */
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";
    /**
     * Static reference to the live instance. It is set in onCreate and cleared in onDestroy only
     * if it still points to this instance, so a newer instance's reference is never wiped by an
     * older one being destroyed.
     */
    private static MainActivity activity;
    private BottomNavigationView bottomNavigationView;
    private WorkerFragment workerFragment;
    private DownloadManager downloadManager;
    private PodcastManager podcastManager;
    /**
     * Id of the tab the listener last handled, or 0 to force the next selection to reload even if
     * it matches.
     */
    private int previousMenuId;
    /**
     * Feed title handed to the next RssFeedParentFragment. The listener consumes it and resets it
     * to an empty string.
     */
    private String selectedRssFeedTitle;
    /**
     * True for two seconds after the first back press; a second press in that window closes the
     * task.
     */
    private boolean isToastShown;
    private Toast toast;
    private boolean isFragmentDialogShown;
    private boolean onClearFromRecentServiceBound;
    /**
     * Held weakly so the activity never keeps a replaced fragment's delegate alive. It always
     * holds a reference object, possibly to null, so get() is safe to call.
     */
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;
    private SASInterstitialHelper sasInterstitialHelper;
    private AudioPlayerViewController audioPlayerViewController;
    /**
     * Action parsed from the launch intent that must wait until startup has completed.
     */
    private UIAction pendingPushAction;
    private PushActionDelegate pushActionDelegate;
    private GenericMagDataHolder genericMagDataHolder;
    private ObservableHandler observableHandler;
    /**
     * Maps the tapped item to a fragment by comparing its title with string resources, so menu
     * titles must match those strings exactly. Both search titles open MCSearchParentFragment,
     * which receives the title to tell them apart.
     */
    private final NavigationBarView.OnItemSelectedListener onItemSelectedListener = item -> {
        int itemId = item.getItemId();
        item.setChecked(true);
        // Re-tapping the current tab keeps it checked but neither reloads it nor counts toward
        // interstitials.
        if (itemId == previousMenuId) {
            return true;
        }
        previousMenuId = itemId;
        // Counted before the fragment swap, so every real tab change may show an interstitial
        // first.
        incrementSASInterstitialCount();
        String itemTitle = item.getTitle().toString();
        if (TextUtils.equals(itemTitle, getString(R.string.home)))
        {
            loadFragment(new OverviewFragment());
        }
        else if (TextUtils.equals(itemTitle, getString(R.string.rss_feed)))
        {
            // The title is cleared right after use, so a later plain tap on the RSS tab opens the
            // default feed.
            loadFragment(RssFeedParentFragment.newInstance(selectedRssFeedTitle));
            selectedRssFeedTitle = "";
        }
        else if (TextUtils.equals(itemTitle, getString(R.string.rvf_search)) || TextUtils.equals(itemTitle, getString(R.string.mci_search)))
        {
            loadFragment(MCSearchParentFragment.newInstance(itemTitle));
        }
        else if (TextUtils.equals(itemTitle, getString(R.string.my_editions)))
        {
            loadFragment(new LibraryFragment());
        }
        else if (TextUtils.equals(itemTitle, getString(R.string.bookmarks)))
        {
            loadFragment(new BookmarksParentFragment());
        }
        else if (TextUtils.equals(itemTitle, getString(R.string.more)))
        {
            loadFragment(new PlusSectionFragment());
        }
        // Returning true for any item, even one whose title matches no branch, leaves it shown as
        // selected.
        return true;
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Once bound, the service is also started through its own instance, using the shared data
        // holder as the Context.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((OnClearFromRecentService.LocalBinder) service).getService().startService(new Intent(genericMagDataHolder, OnClearFromRecentService.class));
            // The flag is already set from the bindService result; a connection arriving
            // confirms it.
            onClearFromRecentServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered and is reconnected by the system, so the flag is kept
            // and onDestroy still unbinds it.
        }
    };

    /**
     * Order matters here: the data holder must exist before push handling and service binding use
     * it. The bottom bar must be found before the fragment setup, which can call showOverview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        activity = this;

        // Registered first so that overview, feed, podcast and interstitial events are not missed
        // while the rest of the setup runs.
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        handlePushAction();

        parseUserPreferences();

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(onItemSelectedListener);

        // bindService's return value becomes the bound flag that onDestroy checks before
        // unbinding.
        onClearFromRecentServiceBound = bindService(new Intent(genericMagDataHolder, OnClearFromRecentService.class), serviceConnection, BIND_AUTO_CREATE);

        sasInterstitialHelper = new SASInterstitialHelper(this);

        // The worker fragment setup selects the home tab when it creates a new worker, which is
        // the case on a fresh launch.
        startDownloadFragment();
        startWorkFragment();
        startPodcastFragment();

        // Starts with no delegate, so back presses go straight to the exit logic until a fragment
        // registers one.
        backButtonDelegateWeakReference = new WeakReference<>(null);

        // The home tab is selected only on a fresh start. After recreation, the fragment manager
        // restores the previous tab and only the interstitial counter needs restoring.
        if (savedInstanceState == null) {
            showOverview();
        } else {
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }

        configureNotificationChannel();

        // Handler on the main looper, so the delayed toast reset runs on the UI thread alongside
        // onBackPressed.
        observableHandler = new ObservableHandler(Looper.getMainLooper());
    }

    /**
     * Reads the "action" extra from the launching intent. If startup has already completed, the
     * action runs at once; otherwise it stays in pendingPushAction for onOverviewLoaded.
     */
    private void handlePushAction() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String action = bundle.getString("action");
            if (!Utils.isEmptyString(action))
                pendingPushAction = UIActionParser.parseUIAction(action);
        }
        pushActionDelegate = new PushActionDelegate(this);
        // The delegate is created before this check, so onOverviewLoaded and the intent handlers
        // always find it.
        if (pendingPushAction != null && genericMagDataHolder.isAppStartupCompleted()) {
            pushActionDelegate.handleAction(pendingPushAction);
            pendingPushAction = null;
        }
    }

    /**
     * Copies stored preferences into static AppParameters flags. Push defaults to enabled, so
     * PUSH_DISABLED is false when the key was never saved, and Wi-Fi-only download defaults to
     * off.
     */
    private void parseUserPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The analytics user property is written on every creation, so it follows the current
        // preference value.
        AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(getString(R.string.activate_push_key_name), true);
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "desactivé" : "activé");
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(getString(R.string.wifi_only_key_name), false);
    }

    private void configureNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Three channels: push messages at default importance, and download progress and audio
            // playback at low importance, which makes no sound.
            List<NotificationChannel> notificationChannels = new ArrayList<>();
            String firebaseNotificationChannelId = getString(R.string.firebase_notification_channel_id);
            String firebaseNotificationChannelName = getString(R.string.firebase_notification_channel_name);
            NotificationChannel firebaseNotificationChannel = new NotificationChannel(
                    firebaseNotificationChannelId,
                    firebaseNotificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            notificationChannels.add(firebaseNotificationChannel);

            String downloadNotificationChannelId = getString(R.string.download_notification_channel_id);
            String downloadNotificationChannelName = getString(R.string.download_notification_channel_name);
            NotificationChannel downloadNotificationChannel = new NotificationChannel(
                    downloadNotificationChannelId,
                    downloadNotificationChannelName,
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannels.add(downloadNotificationChannel);

            String audioNotificationChannelId = getString(R.string.audio_notification_channel_id);
            String audioNotificationChannelName = getString(R.string.audio_notification_channel_name);
            NotificationChannel audioNotificationChannel = new NotificationChannel(
                    audioNotificationChannelId,
                    audioNotificationChannelName,
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannels.add(audioNotificationChannel);

            // Android keeps a channel that already exists and only updates its name, so calling
            // this on every launch keeps the user's own channel settings.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }

    /**
     * Saves the interstitial counter so that recreation, such as on rotation, doesn't restart the
     * ad cadence.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the push action deferred by handlePushAction once the overview has loaded; it does
     * nothing if none is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent event) {
        if (pendingPushAction == null) return;
        pushActionDelegate.handleAction(pendingPushAction);
        pendingPushAction = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        pushActionDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
    }

    /**
     * Called for intents delivered to the running activity, such as taps on download, podcast or
     * action notifications.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    /**
     * Routes on the "intent_category" extra. Intents without it or with an unknown category are
     * ignored.
     */
    private void processIntentAction(@NonNull Intent intent) {
        String intentCategory = intent.getStringExtra("intent_category");
        if (TextUtils.equals(intentCategory, "com.melvarex.lemondedumulticoque.category.DOWNLOAD"))
            handleDownloadIntent(intent);
        else if (TextUtils.equals(intentCategory, "com.melvarex.lemondedumulticoque.category.PODCAST"))
            handlePodcastIntent(intent);
        else if (TextUtils.equals(intentCategory, "com.melvarex.lemondedumulticoque.category.ACTION"))
            handleActionIntent(intent);
    }

    /**
     * Each branch is chosen by the intent action: read opens the issue, resume restarts the
     * manager's current download, stop halts it, and cancel drops the given issue.
     */
    private void handleDownloadIntent(@NonNull Intent intent) {
        // The issue is looked up from "contentId" before the action is checked. Only the read and
        // cancel branches use it.
        Issue issue = genericMagDataHolder.getIssueByContentId(intent.getStringExtra("contentId"));
        if (intent.getAction() == null) return;
        switch (intent.getAction())
        {
            // Download Notification: notification has been tapped
            case "com.melvarex.lemondedumulticoque.action.READ":
                // Step 1: Hide download notifications
                NotificationManagerCompat.from(genericMagDataHolder).cancelAll();
                // Step 2: By clicking the notification, the user wants to read the issue
                ReadIssueAction readIssueAction = new ReadIssueAction(this);
                readIssueAction.execute(issue);
                break;
            case "com.melvarex.lemondedumulticoque.action.RESUME_DOWNLOAD":
                // Resume ignores the intent's issue and uses whatever the download manager reports
                // as currently downloading.
                DownloadIssueAction.execute(this, downloadManager.getCurrentlyDownloadingIssue());
                break;
            case "com.melvarex.lemondedumulticoque.action.STOP_DOWNLOAD":
                downloadManager.stopDownload();
                break;
            case "com.melvarex.lemondedumulticoque.action.CANCEL_DOWNLOAD":
                downloadManager.cancelDownload(issue);
                break;
            default:
                break;
        }
    }

    private void handlePodcastIntent(@NonNull Intent intent) {
        podcastManager.handlePodcastIntent(intent);
    }

    private void handleActionIntent(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String action = extras.getString("action");
        if (!Utils.isEmptyString(action)) {
            UIAction uiAction = UIActionParser.parseUIAction(action);
            pushActionDelegate.handleAction(uiAction);
        }
    }

    /**
     * Looks up the headless fragment by tag first, so an instance restored after recreation is
     * reused instead of a duplicate being added.
     */
    private void startDownloadFragment() {
        downloadManager = (DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment");

        // Create and add the DownloadManager fragment to the activity
        if (downloadManager == null) {
            downloadManager = new DownloadManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(downloadManager, "download_fragment")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Same lookup-or-add pattern. A new worker means a fresh start, so the home tab is also
     * selected here.
     */
    private void startWorkFragment() {
        workerFragment = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment");
        if (workerFragment == null)
        {
            workerFragment = new WorkerFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(workerFragment, "work_fragment")
                    .commitAllowingStateLoss();
            showOverview();
        }
    }

    /**
     * Reuses or adds the podcast fragment, then binds a new player-view controller to it on every
     * creation, because the view belongs to the new layout.
     */
    private void startPodcastFragment() {
        podcastManager = (PodcastManager) getSupportFragmentManager().findFragmentByTag("podcast_fragment");
        if (podcastManager == null) {
            podcastManager = new PodcastManager();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(podcastManager, "podcast_fragment")
                    .commitAllowingStateLoss();
        }

        AudioPlayerView audioPlayerView = findViewById(R.id.audio_player_view);
        // onStart and onPodcastEvent use this controller, so it must exist before either runs.
        audioPlayerViewController = new AudioPlayerViewController(podcastManager, audioPlayerView);
    }

    /**
     * True only between onResume and onPause, when it is safe to show an interstitial.
     */
    private boolean isActivityResumed() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        audioPlayerViewController.setUpAudioPlayerView();
    }

    /**
     * A restart means the user came back after the activity was stopped. The data is fetched
     * again, with the flag set to true, unlike the retry button, which passes false.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        workerFragment.launchDataWebServicesCalls(true);
    }

    /**
     * Shows the persistent dialog through the static activity's fragment manager; its retry button
     * relaunches the data calls.
     */
    public void displayNetworkErrorDialog() {
        PersistentDialog.newInstance(
                getString(R.string.app_name),
                getString(R.string.internet_first_launch),
                R.string.retry,
                () -> workerFragment.launchDataWebServicesCalls(false)
        ).show(activity.getSupportFragmentManager(), "persistent_dialog_tag");
    }

    public void setBackButtonDelegate(BackButtonDelegate backButtonDelegate) {
        backButtonDelegateWeakReference = new WeakReference<>(backButtonDelegate);
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the handler never runs in the middle of
     * the code that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPodcastEvent(PodcastEvent podcastEvent) {
        audioPlayerViewController.handlePodcastEvent(podcastEvent);
    }

    public boolean isFragmentDialogShown() {
        return isFragmentDialogShown;
    }

    /**
     * previousMenuId is set after the selection, so a later tap on home counts as a re-tap and
     * does not reload.
     */
    public void showOverview() {
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        previousMenuId = R.id.action_home;
    }

    /**
     * Finds the RSS tab by its title and selects it with the requested feed. If no item has that
     * title, nothing happens.
     */
    public void showRssFragmentForName(String selectedRssFeedTitle) {
        Menu menu = bottomNavigationView.getMenu();
        MenuItem menuRss;
        for (int i = 0, size = menu.size(); i < size; ++i) {
            menuRss = menu.getItem(i);
            if (TextUtils.equals(menuRss.getTitle(), getString(R.string.rss_feed)))
            {
                this.selectedRssFeedTitle = selectedRssFeedTitle;
                // Reset so the listener loads the requested feed even when the tab is already
                // selected.
                previousMenuId = 0;
                // Setting the selected id calls the listener synchronously, which reads
                // selectedRssFeedTitle and then clears it.
                bottomNavigationView.setSelectedItemId(menuRss.getItemId());
                previousMenuId = menuRss.getItemId();
                return;
            }
        }
    }

    /**
     * On each tab change, either shows an interstitial if the helper allows one now, or advances
     * its counter toward the next one.
     */
    private void incrementSASInterstitialCount() {
        if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
            sasInterstitialHelper.displaySASInterstitial(
                    AppParameters.SAS_SITE_ID,
                    AppParameters.SAS_INTERSTITIAL_PAGE_ID,
                    AppParameters.SAS_INTERSTITIAL_FORMAT_ID
            );
        }
        else {
            sasInterstitialHelper.incrementCount();
        }
    }

    /**
     * Every tab switch replaces the container's fragment and adds a back stack entry.
     */
    private void loadFragment(Fragment fragment) {
        // The replaced tab stays alive on the back stack, so its back-button delegate is dropped;
        // the new tab sets its own when it has one.
        backButtonDelegateWeakReference = new WeakReference<>(null);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, fragment);
        // onBackPressed never calls super, so the back button never pops these entries.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Only interstitial ad types are shown, and only while the activity is resumed; other events
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent event) {
        if (!isActivityResumed()) return;
        if (event.getFcAdType() == FCAdType.INTERSTITIAL) {
            FCAdManager
                    .getInstance(this)
                    .displayInterstitial(this, () -> sendInterstitialTag(event, "interstitiel_selectionné"));

            // The "affiché" tag is sent as soon as display is requested, while the callback given
            // to displayInterstitial sends "interstitiel_selectionné".
            sendInterstitialTag(event, "interstitiel_affiché");
        }
    }

    private void sendInterstitialTag(DisplayInterstitialEvent event, String s) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(s);
        analyticTag.addParameter("nom", event.getAdName());
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    /**
     * The dialog callbacks keep isFragmentDialogShown current for other code that reads it.
     */
    @Override
    public void onShowDialog() {
        isFragmentDialogShown = true;
    }

    @Override
    public void onDismissDialog() {
        isFragmentDialogShown = false;
    }

    /**
     * The registered delegate gets the first chance to consume the press; if it returns true,
     * nothing else happens.
     */
    @Override
    public void onBackPressed() {
        if (backButtonDelegateWeakReference.get() != null && backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled())
            return;
        // First press, or a press after the two-second window: show the toast and start the
        // window. For example, presses 1.5 s apart exit, while presses 3 s apart show the toast
        // again.
        if (toast == null || !isToastShown)
        {
            toast = Toast.makeText(this, getString(R.string.back_toast_message), Toast.LENGTH_SHORT);
            toast.show();
            isToastShown = true;

            // Key 201 is checked first, so repeated presses never queue a second reset.
            if (!observableHandler.hasActiveRunnable(201))
                observableHandler.postDelayed(201,2000L, () -> {
                    isToastShown = false;
                    observableHandler.removeCallbacks();
                });
            return;
        }
        // Reached only on a second press within the window; the whole task is closed and removed
        // from recents.
        finishAndRemoveTask();
    }

    /**
     * Unbinding, destroying the interstitial and unregistering from EventBus all happen before
     * super, so no event or callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // The flag guards against unbinding a service that was never bound, and clearing it
        // prevents a second unbind.
        if (onClearFromRecentServiceBound) {
            unbindService(serviceConnection);
            onClearFromRecentServiceBound = false;
        }
        sasInterstitialHelper.destroySASInterstitial();
        EventBus.getDefault().unregister(this);
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

}
