/*
 * Drives an editor subscription screen that shows either a login form or a summary of the active
 * subscription read from the secure store. Credentials go to an EditorSubscriptionManager whose
 * callback is attached at each login action. On success the screen redraws from the subscription;
 * on failure it restores the account links hidden while the request ran. The summary lists rubric
 * issue counts when the subscription has no periods, and subscription periods otherwise. Logout is
 * confirmed in a dialog and then returns straight to the login form.
 */
package com.melvarex.controllers;

import static com.melvarex.model.AppParameters.EDITOR_PASSWORD_CHANGE_URL;
import static com.melvarex.model.AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
import static com.melvarex.model.AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
import static com.melvarex.model.AppParameters.EDITOR_SUBSCRIPTION_URL;

import android.graphics.Typeface;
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

import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.EditorSubscriptionManager.EditorSubscriptionManagerCallback;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.EditorSubscription.SubscriptionPeriod;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.EditorSubscriptionItemView;
import com.melvarex.views.subscription.EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter;
import com.melvarex.views.subscription.EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EditorSubscriptionFragment extends Fragment {

    private GenericMagDataHolder        genericMagDataHolder;
    private EditorSubscriptionManager   editorSubscriptionManager;
    /**
     * Active subscription fetched once in onCreate; each fillViewWithData run reads its connection
     * state, login, periods and content ids from this same object.
     */
    private EditorSubscription          editorSubscription;
    private EditorSubscriptionParentLayout editorSubscriptionParentLayout;
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    private final EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback = new EditorSubscriptionLoginViewCallback() {
        @Override
        public void onLoginAction(String editorLogin, String editorPassword) {
            // The manager callback is attached here rather than in onCreate, so it is in place
            // before every login request.
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);
            // While the request runs, the loader is shown and both account links are hidden;
            // configureAccountActions brings the links back on failure.
            editorSubscriptionLoginView.setLoaderVisible(true);
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);
            editorSubscriptionManager.loginToEditorSubscription(editorLogin, editorPassword);
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            // Opens the password change page externally; the link is shown only when that URL is
            // non-empty.
            Utils.openWebPageInBrowser(requireContext(), EDITOR_PASSWORD_CHANGE_URL);
        }

        @Override
        public void onCreateAccountButtonClicked() {
            // Opens the subscription page externally; the button is shown only when that URL is
            // non-empty.
            Utils.openWebPageInBrowser(requireContext(), EDITOR_SUBSCRIPTION_URL);
        }
    };

    /**
     * Logout runs only after confirmation: the manager logs out and the login form is drawn
     * directly, while cancel leaves the session as it was.
     */
    private final EditorSubscriptionLogoutViewCallback logoutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder alertBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.logout_message));
        alertBuilder.setPositiveButton(R.string.logout_confirm, () -> { // Positive button = Log Out
            editorSubscriptionManager.logoutEditorSubscription();
            configureLoginInterface();
        });
        alertBuilder.setNegativeButton(R.string.cancel);
        alertBuilder.build().showDialog();
    };

    private final EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManagerCallback() {
        @Override
        public void connectedToEditorSubscriptionWithMessage(String message) {
            // requireContext throws when the fragment is detached, so the toast is skipped while
            // the view update still runs.
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            editorSubscriptionLoginView.setLoaderVisible(false);
            // Redraws from the editorSubscription object read in onCreate; it is not fetched again
            // here.
            fillViewWithData();
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            editorSubscriptionLoginView.setLoaderVisible(false);
            // On failure, the links hidden at login start come back when their URLs are
            // configured.
            configureAccountActions();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root must be an EditorSubscriptionParentLayout, which supplies the login
        // and logout views wired below.
        editorSubscriptionParentLayout = (EditorSubscriptionParentLayout) inflater.inflate(R.layout.editor_subscription_layout, container, false);
        editorSubscriptionLoginView = editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
        editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(editorSubscriptionLoginViewCallback);
        editorSubscriptionLogoutView = editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
        editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(logoutViewCallback);
        return editorSubscriptionParentLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the first state only after the views from onCreateView exist.
        fillViewWithData();
    }

    private void fillViewWithData() {
        if (editorSubscription.isConnectedToEditor()) {
            editorSubscriptionParentLayout.showLoginInterface(false);
            EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter = new EditorSubscriptionLogoutViewAdapter();
            editorSubscriptionLogoutViewAdapter.accountName = editorSubscription.getEditorSubscriptionLogin();
            // An empty period list selects the per-content summary; otherwise the period summary
            // is used, which reads the first period and so needs at least one.
            if (editorSubscription.getAvailablePeriodsList().isEmpty()) {
                configureAdapterForSubByContent(editorSubscriptionLogoutViewAdapter);
            } else {
                configureAdapterForSubByPeriod(editorSubscriptionLogoutViewAdapter);
            }
            editorSubscriptionLogoutView.fillViewWithData(editorSubscriptionLogoutViewAdapter);

        } else {
            configureLoginInterface();
        }
    }

    private void configureLoginInterface() {
        editorSubscriptionParentLayout.showLoginInterface(true);
        EditorSubscriptionLoginViewAdapter editorSubscriptionLoginViewAdapter = new EditorSubscriptionLoginViewAdapter();
        editorSubscriptionLoginViewAdapter.title = EDITOR_SUBSCRIPTION_PAGE_TITLE;
        editorSubscriptionLoginViewAdapter.description = EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
        // Each link is visible only when its URL is non-empty, the same rule
        // configureAccountActions applies after a failed login.
        editorSubscriptionLoginViewAdapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(EDITOR_PASSWORD_CHANGE_URL);
        editorSubscriptionLoginViewAdapter.isCreateAccountButtonVisible = !Utils.isEmptyString(EDITOR_SUBSCRIPTION_URL);
        editorSubscriptionLoginView.fillViewWithData(editorSubscriptionLoginViewAdapter);
    }

    private void configureAdapterForSubByContent(EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter) {
        // getString and getResources need an attached fragment, so when detached the adapter is
        // left without title, items or description.
        if (!this.isAdded()) {
            return;
        }
        editorSubscriptionLogoutViewAdapter.title = getString(R.string.your_subscription);
        Map<String, Integer> rubricNameToIssueCountMap = new LinkedHashMap<>();
        // Counts content ids per rubric and skips ids whose rubric is nil. For example, ids c1 and
        // c2 in rubric X, c3 in Y and c4 with no rubric give X=2, Y=1 and a total of 3, listed in
        // first-seen order.
        for (String contentId : editorSubscription.getAvailableContentIdList()) {
            IssueRubric relatedRubric = genericMagDataHolder.getRubricForContentId(contentId);
            if (relatedRubric.isNil()) {
                continue;
            }
            // The map returns null for a rubric not yet seen, so its count starts at 0 before the
            // increment.
            Integer issueCount = rubricNameToIssueCountMap.get(relatedRubric.getRubricName());
            if (issueCount == null) {
                issueCount = 0;
            }
            rubricNameToIssueCountMap.put(relatedRubric.getRubricName(), issueCount + 1);
        }
        int totalIssuesCount = 0;
        for (String rubricName : rubricNameToIssueCountMap.keySet()) {
            EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter = new EditorSubscriptionItemViewAdapter();
            editorSubscriptionItemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.ISSUE_COUNT;
            editorSubscriptionItemViewAdapter.rubricName = rubricName;
            int rubricIssueCount = rubricNameToIssueCountMap.get(rubricName);
            // The plural word is chosen per count, so 1 and 2 issues get different forms.
            String issueNumberLabel = String.format(Locale.getDefault(), "%d %s", rubricIssueCount, getResources().getQuantityString(R.plurals.issues, rubricIssueCount));
            editorSubscriptionItemViewAdapter.issueCount = issueNumberLabel;
            editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList.add(editorSubscriptionItemViewAdapter);
            totalIssuesCount += rubricIssueCount;
        }
        SpannableStringBuilder descriptionText = new SpannableStringBuilder();
        descriptionText.append(getString(R.string.you_have));
        descriptionText.append(" ");
        // Marks where the highlight starts: only the total count and its plural word are coloured
        // and bold.
        int attributeStartPosition = descriptionText.length();
        descriptionText.append(String.format(Locale.getDefault(), "%d %s", totalIssuesCount, getResources().getQuantityString(R.plurals.issues, totalIssuesCount)));
        // Set text color to highlight color
        descriptionText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), attributeStartPosition,
                descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set font to Bold
        descriptionText.setSpan(new StyleSpan(Typeface.BOLD), attributeStartPosition,
                descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The spans are SPAN_EXCLUSIVE_EXCLUSIVE, so text appended at the end falls outside them
        // and the trailing available word stays plain.
        descriptionText.append(" ");
        descriptionText.append(getResources().getQuantityString(R.plurals.available, totalIssuesCount));
        editorSubscriptionLogoutViewAdapter.description = descriptionText;
    }

    private void configureAdapterForSubByPeriod(EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter) {
        if (!this.isAdded()) {
            return;
        }
        editorSubscriptionLogoutViewAdapter.title = getString(R.string.periodic_subscription);
        SpannableStringBuilder descriptionText = new SpannableStringBuilder();
        // Only the rubrics of the first subscription period are described.
        descriptionText.append(getString(R.string.you_are_subscribed_to_offer));
        // The highlight starts after the intro text and covers every rubric name, including the
        // comma after the last one.
        int attributeStartPosition = descriptionText.length();
        // get(0) relies on fillViewWithData calling this method only when the period list is
        // non-empty. Each related rubric adds a space, its name in the quoted format and a comma,
        // so rubrics A and B end the text with B followed by a comma.
        for (String relatedRubricId : editorSubscription.getAvailablePeriodsList().get(0).getRelatedRubricsList()) {
            descriptionText.append(" ");
            descriptionText.append(getString(R.string.rubric_name_in_quotes, genericMagDataHolder.getRubricById(relatedRubricId).getRubricName()));
            descriptionText.append(",");
        }
        // Set text color to highlight color
        descriptionText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), attributeStartPosition,
                descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set font to Bold
        descriptionText.setSpan(new StyleSpan(Typeface.BOLD), attributeStartPosition,
                descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionText.append(" ");
        // The plural wording is picked by the number of periods, so one period and three periods
        // read differently.
        descriptionText.append(getResources().getQuantityString(R.plurals.subscribed_on_following_periods, editorSubscription.getAvailablePeriodsList().size()));
        editorSubscriptionLogoutViewAdapter.description = descriptionText;
        // Adds one PERIOD row per subscription period in list order, with its start and end dates
        // inserted into the from-to string.
        for (SubscriptionPeriod subscriptionPeriod : editorSubscription.getAvailablePeriodsList()) {
            EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter = new EditorSubscriptionItemViewAdapter();
            editorSubscriptionItemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.PERIOD;
            editorSubscriptionItemViewAdapter.period = getString(R.string.editor_subscription_from_to, subscriptionPeriod.getStartDate(), subscriptionPeriod.getEndDate());
            editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList.add(editorSubscriptionItemViewAdapter);
        }
    }

    private void configureAccountActions() {
        // Only turns links back on, never off; a link whose URL is empty stays hidden from the
        // login action.
        if (!Utils.isEmptyString(EDITOR_PASSWORD_CHANGE_URL)) {
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);
        }
        if (!Utils.isEmptyString(EDITOR_SUBSCRIPTION_URL)) {
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
        }
    }
}
