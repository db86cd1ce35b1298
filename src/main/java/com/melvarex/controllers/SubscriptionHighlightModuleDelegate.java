/*
 * Builds the content of a subscription highlight tile and sends taps on it to the store
 * subscription screen. configureSubscriptionHighlightView is the single entry point. It stores the
 * view, fills a fresh adapter with covers from randomly ordered loaded issues, starts a product
 * details query through the worker fragment and sets the description text. It then tags the view
 * with the entry identifier and only after that attaches the callback. The view field is assigned
 * before resolveDescription runs, and resolveDescription writes to it, so that order must be kept.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.views.overview.SubscriptionHighlightView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fills a subscription highlight view with up to three random issue covers and a description,
 * and opens the store subscription screen on tap.
 */
public class SubscriptionHighlightModuleDelegate  extends ContextWrapper {

    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    /**
     * Set by configureSubscriptionHighlightView and read by resolveDescription; it stays null
     * until the first configure call.
     */
    private SubscriptionHighlightView subscriptionHighlightView;

    /**
     * The view holds its callback weakly, so this field keeps it alive. The tapped view id is
     * ignored; any tap opens the store subscription screen.
     */
    private final SubscriptionHighlightView.SubscriptionHighlightViewCallback subscriptionHighlightViewCallback = articleViewId ->
            UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));

    /**
     * The context passed here backs getResources, getString and getBaseContext, which the
     * description, the period titles and the tap action all use.
     */
    public SubscriptionHighlightModuleDelegate(Context base) {
        super(base);
    }

    /**
     * Each call rebuilds the adapter, so covers and description are chosen again every time a view
     * is bound. Calling it with another view moves the description target to that view and
     * attaches the same callback instance to it.
     */
    public void configureSubscriptionHighlightView(SubscriptionHighlightEntry subscriptionHighlightEntry,
                                                   SubscriptionHighlightView subscriptionHighlightView) {
        this.subscriptionHighlightView = subscriptionHighlightView;

        // A new adapter on each bind means slots that selectCovers leaves unset hold the adapter's
        // own defaults, never values from an earlier bind.
        final SubscriptionHighlightView.SubscriptionHighlightViewAdapter adapter = new SubscriptionHighlightView.SubscriptionHighlightViewAdapter();

        selectCovers(adapter);

        querySubscriptionPrices();
        resolveDescription();

        subscriptionHighlightView.setTag(R.string.view_tag_key, subscriptionHighlightEntry.identifier);
        subscriptionHighlightView.fillViewWithData(adapter);

        // One callback object is shared by every view this delegate configures.
        subscriptionHighlightView.setSubscriptionHighlightViewCallback(subscriptionHighlightViewCallback);
    }

    /**
     * Fills up to three cover slots from the loaded issues. A slot with no matching issue, or a
     * null entry, is left unset.
     */
    private void selectCovers(SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter) {
        List<Issue> issueList = GenericMagDataHolder.getSharedInstance().getLoadedIssuesList();

        // Shuffling the returned list in place makes the first three positions a random pick. For
        // example, with five loaded issues, any three distinct issues can fill the slots, in any
        // order.
        Collections.shuffle(issueList);

        Issue issue = issueList.isEmpty() ? null : issueList.get(0);
        if (issue != null) {
            subscriptionHighlightViewAdapter.coverUrl_1 = issue.coverURL;
            subscriptionHighlightViewAdapter.coverSpareUrl_1 = issue.coverSpareURL;
            subscriptionHighlightViewAdapter.coverTimestamp_1 = issue.coverTimestamp;
        }

        // Each index is guarded by a size check. With two loaded issues, slots 1 and 2 are filled
        // and slot 3 is not touched.
        issue = issueList.size() > 1 ? issueList.get(1) : null;
        if (issue != null) {
            subscriptionHighlightViewAdapter.coverUrl_2 = issue.coverURL;
            subscriptionHighlightViewAdapter.coverSpareUrl_2 = issue.coverSpareURL;
            subscriptionHighlightViewAdapter.coverTimestamp_2 = issue.coverTimestamp;
        }

        issue = issueList.size() > 2 ? issueList.get(2) : null;
        if (issue != null) {
            subscriptionHighlightViewAdapter.coverUrl_3 = issue.coverURL;
            subscriptionHighlightViewAdapter.coverSpareUrl_3 = issue.coverSpareURL;
            subscriptionHighlightViewAdapter.coverTimestamp_3 = issue.coverTimestamp;
        }
    }

    private void querySubscriptionPrices() {
        ArrayList<String> productsDetailsIdentifiedList = new ArrayList<>();

        WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productsDetailsIdentifiedList);
    }

    private void resolveDescription() {
        // The plural form is chosen by the locale's rule for a quantity of 0; in English that is
        // the "other" form.
        String subscriptionHighlightText = getResources().getQuantityString(R.plurals.subscription_highlight_text, 0);

        subscriptionHighlightView.setDescription(subscriptionHighlightText);
    }

    /**
     * Forwards the price query notification to resolveOfferPrice; the call itself carries no data.
     */
    public void handleQueryPriceResultEvent() {
        resolveOfferPrice();
    }

    /**
     * Formats price into the localized "per period" string that matches the periodicity. A value
     * outside the five listed cases yields an empty string, and a null periodicity throws
     * NullPointerException at the switch.
     */
    private String resolveOwnedSubscriptionTitle(StoreSubscription.Periodicity periodicity, String price) {
        switch (periodicity) {
            case WEEKLY:
                return getString(R.string.offer_per_week, price);

            case MONTHLY:
                return getString(R.string.offer_per_month, price);

            case QUARTERLY:
                return getString(R.string.offer_per_three_months, price);

            case SEMI_ANNUALLY:
                return getString(R.string.offer_per_six_months, price);

            case ANNUALLY:
                return getString(R.string.offer_per_year, price);

            default:
                return "";
        }
    }

    private void resolveOfferPrice() {
    }

}
