/*
 * Drives a corporate account screen that switches between a sign-in form and a signed-in summary,
 * based on the account read from the secure store in onCreate. Sign-in starts either from
 * credentials typed in the sign-in view or from a web login page whose URL carries a profile. Both
 * routes end in the login manager's callback, which rereads the signed-in account and redraws.
 * Sign-in and sign-out go through confirmation dialogs that cancel queued downloads first when
 * session protection is on. The fragment listens on the default EventBus from onCreate to
 * onDestroy and redraws when a content id list loaded event arrives.
 */
package com.melvarex.controllers;

import static com.melvarex.model.AppParameters.CORPORATE_PASSWORD_CHANGE_URL;
import static com.melvarex.model.AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
import static com.melvarex.model.AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.CorporateLoginManager.CorporateLoginManagerCallback;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.CorporateData.CorporateAccount;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.Utils;
import com.melvarex.views.corporate.CorporateAccountItemView.CorporateAccountItemViewAdapter;
import com.melvarex.views.corporate.CorporateAccountParentLayout;
import com.melvarex.views.corporate.CorporateSignInView;
import com.melvarex.views.corporate.CorporateSignInView.CorporateSignInViewAdapter;
import com.melvarex.views.corporate.CorporateSignInView.CorporateSignInViewCallback;
import com.melvarex.views.corporate.CorporateSignOutView;
import com.melvarex.views.corporate.CorporateSignOutView.CorporateSignOutViewAdapter;
import com.melvarex.views.corporate.CorporateSignOutView.CorporateSignOutViewCallback;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorporateAccountFragment extends Fragment {

    /**
     * Shared corporate state from the secure store; its session protection flag, last login, auto
     * connect preference and sign-out are all read or changed here.
     */
    private CorporateData                    corporateData;
    /**
     * Cached account that decides which interface fillViewWithData shows; it is read in onCreate
     * and reread only after a successful connection.
     */
    private CorporateAccount                 corporateAccount;
    private GenericMagDataHolder             genericMagDataHolder;
    private DownloadManager                  downloadManager;
    /**
     * Created per fragment in onCreate with this fragment's callback, so its results come back to
     * corporateLoginManagerCallback.
     */
    private CorporateLoginManager            corporateLoginManager;
    private CorporateAccountParentLayout     corporateAccountParentLayout;
    private CorporateSignInView              corporateSignInView;
    private CorporateSignOutView             corporateSignOutView;

    /**
     * Receives the credentials and link taps from the sign-in view.
     */
    private final CorporateSignInViewCallback corporateSignInViewCallback = new CorporateSignInViewCallback() {
        @Override
        public void onLoginAction(String corporateLogin, String corporatePassword) {
            // With session protection on and a non-empty download list, the user must confirm
            // first: yes cancels every download before signing in, and cancel leaves both
            // downloads and session untouched. With protection off or no downloads, sign-in starts
            // at once.
            if(corporateData.isSessionProtectionEnabled() && !downloadManager.getDownloadsList().isEmpty()) {
                MaterialDialog.MaterialDialogBuilder alertBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.corporate_sign_in_warning_message));
                alertBuilder.setPositiveButton(R.string.yes, () -> { // Positive button = Log In
                    downloadManager.cancelAllDownloads();
                    performSignIn(corporateLogin, corporatePassword);
                });
                alertBuilder.setNegativeButton(R.string.cancel);
                alertBuilder.build().showDialog();
            }else{
                performSignIn(corporateLogin, corporatePassword);
            }
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            // Opens the configured password change page in the external browser; the link is shown
            // only when that URL is non-empty.
            Utils.openWebPageInBrowser(requireContext(), CORPORATE_PASSWORD_CHANGE_URL);
        }
    };

    /**
     * Watches pages loaded by the web login inside the sign-in view.
     */
    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {
        @Override
        public void onPageStarted(String url) {
            // This is a substring match, so any page URL that contains the intercepted URL, with
            // any extra path or query, triggers a connection.
            if (url.contains(AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL)) {
                Uri loginInterceptedUri = Uri.parse(url);
                // For a query such as profile=abc this yields abc; if the parameter is absent, Uri
                // returns null and that null is passed to the login manager.
                String profile = loginInterceptedUri.getQueryParameter("profile");
                corporateLoginManager.connectToCorporateByProfile(profile);
            }
        }

        @Override
        public boolean urlLoadingHandled(String url) {
            // Returns false for every URL.
            return false;
        }
    };

    /**
     * Sign-out asks up to twice. First comes a plain logout confirmation; then, if session
     * protection is on and downloads are queued, a warning whose yes cancels all downloads before
     * signing out.
     */
    private final CorporateSignOutViewCallback corporateSignOutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder alertBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.logout_message));
        alertBuilder.setPositiveButton(R.string.logout_confirm, () -> { // Positive button = Log Out
            if(this.corporateData.isSessionProtectionEnabled() && !this.downloadManager.getDownloadsList().isEmpty()) {
                MaterialDialog.MaterialDialogBuilder alertBuilderWarn = new MaterialDialog.MaterialDialogBuilder(requireContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.corporate_sign_out_warning_message));
                alertBuilderWarn.setPositiveButton(R.string.yes, () -> { // Positive button = Log Out
                    this.downloadManager.cancelAllDownloads();
                    performSignOut();
                });
                alertBuilderWarn.setNegativeButton(R.string.cancel);
                alertBuilderWarn.build().showDialog();
            }else{
                performSignOut();
            }
        });
        alertBuilder.setNegativeButton(R.string.cancel);
        alertBuilder.build().showDialog();
    };

    private final CorporateLoginManagerCallback corporateLoginManagerCallback = new CorporateLoginManagerCallback() {
        @Override
        public void connectedToCorporateWithMessage(String message) {
            // requireContext throws when the fragment is not attached, so the toast is skipped
            // after detachment while the rest of the update still runs.
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            // The account is reread from the shared data so that fillViewWithData sees the new
            // signed-in state instead of the snapshot taken in onCreate.
            corporateAccount = corporateData.getSignedInCorporateAccount();
            // Only the sign-in loader is hidden here; the sign-out loader shown by performSignIn
            // stays until onContentIdListLoaded hides it.
            corporateSignInView.setLoaderVisible(false);
            fillViewWithData();
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            corporateSignInView.setLoaderVisible(false);
            // Restores the forgotten password link that performSignIn hid, but only when a change
            // URL is configured.
            if (!Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL)) {
                corporateSignInView.setForgottenPasswordLinkVisible(true);
            }
        }
    };

    // ************************************** Lifecycle Methods **************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // corporateData must be read before corporateAccount. The manager callback is attached
        // here, before the views receive their own callbacks in onCreateView, so no sign-in can
        // start without it.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        corporateAccount = corporateData.getSignedInCorporateAccount();
        corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
        corporateLoginManager.setCorporateLoginManagerCallback(corporateLoginManagerCallback);
        // Paired with the unregister in onDestroy; the subscriber's MAIN thread mode delivers
        // events on the main thread whatever thread posts them.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root must be a CorporateAccountParentLayout, which supplies the sign-in and
        // sign-out views wired below.
        corporateAccountParentLayout = (CorporateAccountParentLayout) inflater.inflate(R.layout.corporate_account_layout, container, false);
        corporateSignInView = corporateAccountParentLayout.getCorporateSignInView();
        corporateSignInView.setCorporateSignInViewCallback(corporateSignInViewCallback);
        corporateSignInView.setWebViewDelegate(webViewDelegate);
        corporateSignOutView = corporateAccountParentLayout.getCorporateSignOutView();
        corporateSignOutView.setCorporateSignOutViewCallback(corporateSignOutViewCallback);
        return corporateAccountParentLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the first state only once the view exists, since fillViewWithData uses the views
        // set in onCreateView.
        fillViewWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentIdListLoaded(ContentIdListLoadedEvent contentIdListLoadedEvent) {
        // Hides the sign-out loader shown during sign-in and redraws, so the summary's rubric
        // counts reflect the newly loaded content.
        corporateSignOutView.setLoaderVisible(false);
        fillViewWithData();
    }

    private void fillViewWithData() {
        // A signed-in account gets the summary with its login name and rubric counts; any other
        // state gets the sign-in form.
        if (corporateAccount.isAccountSignedIn()) {
            corporateAccountParentLayout.showLoginInterface(false);
            CorporateSignOutViewAdapter corporateSignOutViewAdapter = new CorporateSignOutViewAdapter();
            corporateSignOutViewAdapter.accountName = corporateAccount.getCorporateLogin();
            configureCorporateSignOutAdapter(corporateSignOutViewAdapter);
            corporateSignOutView.fillViewWithData(corporateSignOutViewAdapter);
        } else {
            configureLoginInterface();
        }
    }

    private void configureLoginInterface() {
        corporateAccountParentLayout.showLoginInterface(true);
        CorporateSignInViewAdapter corporateSignInViewAdapter = new CorporateSignInViewAdapter();
        corporateSignInViewAdapter.title = CORPORATE_SIGN_IN_PAGE_TITLE;
        corporateSignInViewAdapter.description = CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
        // Prefills the login field with the last signed-in login from the shared data.
        corporateSignInViewAdapter.corporateLogin = corporateData.getLastSignedInCorporateLogin();
        corporateSignInViewAdapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(CORPORATE_PASSWORD_CHANGE_URL);
        // The remember checkbox appears only when the auto connect strategy is USER_DEFINED;
        // performSignIn saves its state.
        corporateSignInViewAdapter.isCheckboxVisible = AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.USER_DEFINED;
        corporateSignInViewAdapter.webLoginURL = AppParameters.CORPORATE_WEB_LOGIN_URL;
        corporateSignInView.fillViewWithData(corporateSignInViewAdapter);
    }

    private void configureCorporateSignOutAdapter(CorporateSignOutViewAdapter corporateSignOutViewAdapter) {
        // getResources and getString need an attached fragment, so when detached the adapter is
        // left with no items and no description.
        if (!this.isAdded()) {
            return;
        }
        // LinkedHashMap keeps rubric order. A duplicate rubric name overwrites the earlier count
        // but keeps its first position, so that name is listed and totalled once.
        Map<String, Integer> rubricNameToIssueCountMap = new LinkedHashMap<>();
        for (IssueRubric rubric : genericMagDataHolder.getIssueRubrics()) {
            rubricNameToIssueCountMap.put(rubric.getRubricName(), rubric.getIssueCount());
        }
        int totalIssuesCount = 0;
        for (String rubricName : rubricNameToIssueCountMap.keySet()) {
            CorporateAccountItemViewAdapter corporateAccountItemViewAdapter = new CorporateAccountItemViewAdapter();
            corporateAccountItemViewAdapter.rubricName = rubricName;
            // For example, rubrics with 3 and 1 issues give rows labelled 3 and 1, each with the
            // plural word chosen for its own count, and a total of 4.
            int rubricIssueCount = rubricNameToIssueCountMap.get(rubricName);
            String issueNumberLabel = String.format(Locale.getDefault(), "%d %s", rubricIssueCount, getResources().getQuantityString(R.plurals.documents, rubricIssueCount));
            corporateAccountItemViewAdapter.documentCount = issueNumberLabel;
            corporateSignOutViewAdapter.corporateAccountItemViewAdapterList.add(corporateAccountItemViewAdapter);
            totalIssuesCount += rubricIssueCount;
        }
        SpannableStringBuilder descriptionText = new SpannableStringBuilder();
        descriptionText.append(getString(R.string.you_have_access));
        descriptionText.append(" ");
        // Marks where the highlight starts: the total count and its plural word are coloured and
        // bold, while the leading text stays plain.
        int attributeStartPosition = descriptionText.length();
        descriptionText.append(String.format(Locale.getDefault(), "%d %s", totalIssuesCount, getResources().getQuantityString(R.plurals.documents, totalIssuesCount)));
        // Set text color to highlight color
        descriptionText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(corporateAccountParentLayout.getContext(), R.color.colorPrimary)), attributeStartPosition,
                descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set font to Bold
        descriptionText.setSpan(new StyleSpan(Typeface.BOLD), attributeStartPosition,
                descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        corporateSignOutViewAdapter.description = descriptionText;
    }

    private void performSignIn(String corporateLogin, String corporatePassword) {
        corporateSignInView.setLoaderVisible(true);
        corporateSignInView.setForgottenPasswordLinkVisible(false);
        corporateSignOutView.setLoaderVisible(true);
        // Stores the checkbox state as the auto connect preference before connecting, whether or
        // not the connection then succeeds.
        corporateData.setAutoConnectEnabled(corporateSignInView.isCheckboxChecked());
        corporateLoginManager.connectToCorporate(corporateLogin, corporatePassword);
    }

    private void performSignOut() {
        // Shows the sign-in form directly instead of going through fillViewWithData, which reads
        // the cached account. It then posts a CorporateLoginEvent so other subscribers learn that
        // the account state changed.
        corporateData.signOutAllCorporateAccounts();
        configureLoginInterface();
        EventBus.getDefault().post(new CorporateLoginEvent());
    }

    // ************************************* Clean Up Resources **************************************

    @Override
    public void onDestroy() {
        // Ends the EventBus registration made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
