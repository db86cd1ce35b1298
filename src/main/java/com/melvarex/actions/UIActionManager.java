/*
 * Carries out a parsed UIAction on screen: performUIAction switches on the action type and then
 * does one of several things. It starts an activity, shows a fragment inside a FullscreenFragment
 * dialog, opens the browser or a mail chooser, or hands the work to the WorkerFragment or
 * PodcastManager singletons. The private helpers each serve one case. The store-subscription case
 * checks the shared store subscriptions against purchases held by SecureDataHandler, the internal
 * web case splits into a search screen or a WebFragment, and both mail cases end in sendMail.
 * Parameters are read under the keys UIActionParser stores them with. Screen-showing cases cast
 * the context to AppCompatActivity to reach its fragment manager, so they need an activity
 * context.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.controllers.AboutFragment;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionAvailableFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.controllers.StoreSubscriptionOwnedFragment;
import com.melvarex.controllers.WebFragment;
import com.melvarex.controllers.WebFragmentParams;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;

import java.util.Locale;

public class UIActionManager
{

    /**
     * Entry point for every action; uiAction must not be null because its type is read before any
     * other check, and action types with no case below do nothing.
     */
    public static void performUIAction(Context context, UIAction uiAction)
    {
        // A null context would fail on the first getString or startActivity, so the action is
        // silently dropped instead.
        if (context == null)
        {
            return;
        }

        switch (uiAction.getActionType())
        {
            case OPEN_STORE_SUBSCRIPTION:
                handleOpenStoreSubscription(context, uiAction);
                break;
            case OPEN_EDITOR_SUBSCRIPTION:
            {
                EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
                // Unlike the settings, corporate and bookmarks screens, this dialog is created
                // with NO_ANIMATION rather than the default constructor.
                FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
                fullscreenFragment.setChildFragment(editorSubscriptionFragment, context.getString(R.string.editor_subscription_screen_title));
                fullscreenFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "editor_subscription_fragment");
            }
            break;
            case OPEN_CORPORATE_SIGN_IN:
            {
                CorporateAccountFragment corporateAccountFragment = new CorporateAccountFragment();
                FullscreenFragment fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(corporateAccountFragment, context.getString(R.string.corpo_connection_screen_title));
                fullscreenFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "corporate_connection_fragment");
            }
            break;
            case OPEN_SEARCH_VIEW:
                context.startActivity(new Intent(context, SearchActivity.class));
                break;
                
            case OPEN_WEB_PAGE_EXTERNALLY:
                // The raw URL is first passed through ProtectedURLHelper with the algorithm named
                // in the action, and only the resulting link reaches the browser.
                Utils.openWebPageInBrowser(context, ProtectedURLHelper.buildProtectedWebLink(uiAction.getParameterValue("action_url"), ProtectionAlgoType.parseName(uiAction.getParameterValue("protection_algorithm"))));
                break;
            case OPEN_WEB_PAGE_INTERNALLY:
                openWebPageInWebView((AppCompatActivity) context, uiAction);
                break;
                
            case OPEN_SETTINGS_VIEW:
                SettingsFragment settingsFragment = new SettingsFragment();
                FullscreenFragment fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(settingsFragment, context.getString(R.string.settings_screen_title));
                fullscreenFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "settings_fragment");
                break;
            
            case CONTACT_SUPPORT:
                sendMailToSupport(context);
                break;
                
            case OPEN_CREDITS_VIEW:
                AboutFragment aboutFragment = new AboutFragment();
                FullscreenFragment fullscreenFragmentAbout = new FullscreenFragment();
                // The screen title comes from the action's "fullscreen_fragment" parameter rather
                // than from a string resource as in the other fullscreen cases.
                fullscreenFragmentAbout.setChildFragment(aboutFragment, uiAction.getParameterValue("fullscreen_fragment"));
                fullscreenFragmentAbout.show(((AppCompatActivity)context).getSupportFragmentManager(), "about_fragment");
                break;

            case OPEN_ISSUE_VIEW:
                String contentId  = uiAction.getParameterValue("contentId");
                // The issue must resolve to a non-nil entry in the shared data holder; an unknown
                // contentId opens nothing.
                if ( !GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId).isNil() ) {
                    Intent openIssueIntent = new Intent(context, IssueDetailsActivity.class);
                    // With CLEAR_TOP, if an IssueDetailsActivity is already in the task, the
                    // activities above it are closed instead of stacking another copy on top.
                    openIssueIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openIssueIntent.putExtra("contentId", contentId);
                    context.startActivity(openIssueIntent);
                }
                break;

            case OPEN_RUBRIC_VIEW:
                Intent intent = new Intent(context, ContentsListActivity.class);
                intent.putExtra("rubricId", uiAction.getParameterValue("rubricId"));
                context.startActivity(intent);
                break;

            case OPEN_BOOKMARKS_VIEW:
                BookmarksFragment bookmarksFragment = new BookmarksFragment();
                FullscreenFragment fsFragment = new FullscreenFragment();
                fsFragment.setChildFragment(bookmarksFragment, context.getString(R.string.bookmarks));
                fsFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "bookmarks_fragment");
                break;

            case OPEN_APPLICATION:
                Utils.openWebPageInBrowser(context, uiAction.getParameterValue("action_store_url"));
                break;

            case SEND_MAIL:
                // The subject is the app name formatted into the email_subject resource, and the
                // body is left empty.
                sendMail(context, uiAction.getParameterValue("to"), context.getString(R.string.email_subject, context.getString(R.string.app_name)), "");
                break;

            case RESET_DATA:
                WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
                break;

            case PURCHASE_ARTICLE:
                String articleId = uiAction.getParameterValue("articleId");
                String articleProductId = uiAction.getParameterValue("productId");
                // Articles are bought as CONSUMABLE items, keyed by both the article id and the
                // store product id.
                WorkerFragment.getWorkerFragment().purchaseItem(articleId, articleProductId, PurchaseItemType.CONSUMABLE);
                break;

            case OPEN_AUDIO_PLAYER:
            {
                String albumTitle = uiAction.getParameterValue("title");
                String audioURL  = uiAction.getParameterValue("action_url");
                // The album title serves as both the podcast id and its displayed title, so two
                // actions with the same title share an id.
                PodcastParams podcastParams = PodcastParams.newBuilder().setId(albumTitle).setTitle(albumTitle).setAudioURL(audioURL).build();
                PodcastManager.getPodcastManager().playAudio(podcastParams);
                break;
            }

        }
    }

    /**
     * We will open the "Subscription Owned Screen" if the related purchased subscription exists and is still valid
     * If no subscription related is purchased and still available, then we will open the "Available Subscriptions Screen"
     */
    private static void handleOpenStoreSubscription(Context context, UIAction uiAction) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        StoreSubscriptionFragment fragment;
        String fragmentName;
        String rubricId = uiAction.getParameterValue("rubricId");
        boolean displayAvailableSubscriptionsScreen = Boolean.parseBoolean(uiAction.getParameterValue("display_available_subs"));

        if (!displayAvailableSubscriptionsScreen && purchasedSubscriptionGrantsRubric(secureDataHandler, rubricId)) {
            fragment = StoreSubscriptionOwnedFragment.newInstance(rubricId);
            fragmentName = "store_subscription_owned_fragment";
        } else {
            fragment = StoreSubscriptionAvailableFragment.newInstance(rubricId);
            fragmentName = "store_subscription_available_fragment";
        }

        // Both screens share one slide-animated wrapper and title; only the child fragment and the
        // tag passed to show differ.
        FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
        fullscreenFragment.setChildFragment(fragment, context.getString(R.string.subscriptions_screen_title));
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), fragmentName);
    }

    /**
     * Scans every store subscription's visible offers and stops at the first one with a purchased,
     * still-valid offer. That first offer decides the answer, and later subscriptions are not
     * examined. With an empty rubricId the answer is true. Otherwise it is whether that offer's
     * own subscription lists the rubric, so if subscription A (rubric r1) is found before B
     * (rubric r2), asking for r2 returns false. With no valid purchased offer at all, the result
     * is false.
     */
    private static boolean purchasedSubscriptionGrantsRubric(SecureDataHandler secureDataHandler, String rubricId) {
        for ( StoreSubscription sub : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions() ) {
            for (StoreSubscription.StoreSubscriptionOffer offer : sub.storeSubscriptionOfferList) {
                if (!offer.visible)   // A subscription may be visible or hidden to the user
                    continue;
                PurchasedSubscriptionOffer purchasedOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                // isNil marks an offer with no recorded purchase; a purchase that has expired is
                // treated the same as none.
                if ( !purchasedOffer.isNil() && purchasedOffer.isSubscriptionStillValid() ) {
                    if (Utils.isEmptyString(rubricId))   // If no rubric is specified, we just need to know if at least one offer is valid
                        return true;
                    return sub.associatedRubricIds.contains(rubricId);
                }
            }
        }
        return false;
    }


    /**
     * The "action_identifier" parameter picks between the two search tools and an ordinary web
     * page; any other value, including a missing one, falls through to the WebFragment.
     */
    private static void openWebPageInWebView(AppCompatActivity context, UIAction uiAction) {
        String searchTool = uiAction.getParameterValue("action_identifier");

        if (TextUtils.equals(searchTool, "rvfSearch") || TextUtils.equals(searchTool, "mciSearch")) {
            displayMCSearch(context, searchTool);
        } else {
            String url = uiAction.getParameterValue("action_url");
            String fsTitle = uiAction.getParameterValue("fullscreen_fragment");
            ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(uiAction.getParameterValue("protection_algorithm"));

            // The protected link is not built here: the resolver lambda captures url and
            // protectionAlgoType and builds the link only when the fragment calls it.
            WebFragment webFragment = WebFragment.newInstance(new WebFragmentParams.Builder().withTitle(fsTitle).withProtectedURLResolver(() -> ProtectedURLHelper.buildProtectedWebLink(url, protectionAlgoType)).build());
            // The activity itself must implement DialogFragmentDelegate, or this cast throws
            // ClassCastException.
            webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) context);

            webFragment.show(context.getSupportFragmentManager(), "web_fragment");
        }
    }

    private static void displayMCSearch(AppCompatActivity context, String searchTool) {
        // Only "rvfSearch" gets its own title; every other identifier, including "mciSearch", gets
        // the mci_search title.
        String fsTitle = TextUtils.equals(searchTool, "rvfSearch") ? context.getString(R.string.rvf_search) : context.getString(R.string.mci_search);
        MCSearchFragment fragment = new MCSearchFragment();
        FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
        fullscreenFragment.setChildFragment(fragment, fsTitle);
        fullscreenFragment.show(context.getSupportFragmentManager(), "mc_search_web_fragment");
    }

    /**
     * Builds a diagnostic body from the OS release, manufacturer and model, default locale, the
     * device's ANDROID_ID and the reader mode. These are formatted in that order into the
     * email_body resource, so its placeholders must match this argument order. The mail goes to
     * the fixed support address.
     */
    private static void sendMailToSupport(Context context)
    {
        String androidVersion = Build.VERSION.RELEASE;
        String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String deviceID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String text = context.getString(R.string.email_body,
                context.getString(R.string.app_name),
                androidVersion,
                deviceName,
                language,
                country,
                deviceID,
                "5.5",
                "5.5",
                getMozzoDeviceInfo(context));

        sendMail(context, AppParameters.SUPPORT_SERVICE_EMAIL, context.getString(R.string.email_subject, context.getString(R.string.app_name)), text);
    }

    /**
     * The combined case is tested first because a device with both flags set would otherwise stop
     * at the free-only branch. With neither flag set, an empty string fills that placeholder.
     */
    private static String getMozzoDeviceInfo(Context context) {

        if(AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            return context.getString(R.string.mozzo_and_free_reader_device_mode);
        }else if(AppParameters.IS_FREE_DEVICE) {
            return context.getString(R.string.free_reader_mode);
        }else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            return context.getString(R.string.mozzo_reader_mode);
        }else {
            return "";
        }
    }

    private static void sendMail(Context context, String mailAddress, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");

        // A recipient is attached only when one is given, so a SEND_MAIL action without "to" opens
        // a draft with no address filled in.
        if(!Utils.isEmptyString(mailAddress)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try
        {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }
}
