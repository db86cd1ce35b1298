/*
 * Builds the cards for subscriptions the user can still buy, for the rubric given at creation or
 * for every subscription when none is given. The base fragment calls generateAdaptersFromData
 * after it has filled ownedSubscriptionOffers, and each card goes into the shared adapter list. A
 * subscription is skipped if any of its offers is owned. Otherwise its cheapest visible offer
 * becomes the main offer, the newest issue from that offer's rubrics supplies the cover, and the
 * remaining offers become secondary rows. Once a purchase unlocks content, the hook set in
 * onViewCreated closes the enclosing store dialog and opens the subscription store again for the
 * same rubric.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreSubscriptionAvailableFragment
        extends
        StoreSubscriptionFragment
{
    /**
     * Stores the possibly null rubric id in the arguments under "rubricId", the key the base
     * onCreate reads through requireArguments. Instances therefore need to be created here rather
     * than with the bare constructor, which would leave the fragment without arguments.
     */
    public static StoreSubscriptionAvailableFragment newInstance(
            @Nullable
            String rubricId)
    {
        StoreSubscriptionAvailableFragment storeSubscriptionAvailableFragment = new StoreSubscriptionAvailableFragment();
        Bundle bundle = new Bundle();
        bundle.putString("rubricId",
                rubricId);
        storeSubscriptionAvailableFragment.setArguments(bundle);
        return storeSubscriptionAvailableFragment;
    }


    @Override
    public void onViewCreated(
            @NonNull
            View view,
            @Nullable
            Bundle savedInstanceState)
    {
        super.onViewCreated(view,
                savedInstanceState);
        // Set after the base setup, because the base unlock handler runs this hook between
        // refreshing the owned offers and rebuilding the cards.
        executeOnSubscriptionPurchased = () ->
        {
            FragmentActivity fragmentActivity = requireActivity();
            // Looks the dialog up by tag in the activity's fragment manager and casts it, so
            // whatever is shown under that tag must be an AppCompatDialogFragment. If nothing is
            // registered under the tag, the hook returns without dismissing or opening anything.
            AppCompatDialogFragment storeSubscriptionFragment = (AppCompatDialogFragment) fragmentActivity.getSupportFragmentManager()
                                                                                                          .findFragmentByTag("store_subscription_available_fragment");
            if (storeSubscriptionFragment == null)
            {
                return;
            }
            storeSubscriptionFragment.dismiss();
            // The new action carries the same linked rubric id, which may be null, so the reopened
            // store is filtered by the same rubric as this one.
            UIAction openStoreAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
            openStoreAction.addParameter("rubricId",
                    this.linkedRubricId);
            UIActionManager.performUIAction(fragmentActivity,
                    openStoreAction);
        };
    }


    @Override
    protected void generateAdaptersFromData(
            List<Object> adapterList)
    {
        // Walks every store subscription in model order. Subscriptions outside the linked rubric
        // are left out here, matching the filter the base fragment used to build its owned and
        // product id lists.
        for (final StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions())
        {
            if (!subscriptionDeliversLinkedRubricIds(storeSubscription))
            {
                continue;
            }
            final StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter storeSubscriptionItemViewAdapter = new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter();
            // Fill all possible information about the subscription offer title as card title
            storeSubscriptionItemViewAdapter.title = resolveOfferName(storeSubscription);

            // Create a copy of the storeSubscription offer list
            List<StoreSubscription.StoreSubscriptionOffer> otherSubscriptionOffers = new ArrayList<>(
                    storeSubscription.storeSubscriptionOfferList);
            // Skip this store subscription card view if the user already owns any of its offers
            if (!Collections.disjoint(ownedSubscriptionOffers,
                    otherSubscriptionOffers))
            {
                continue;
            }

            // Pick one offer among the list of remaining offers according to price
            final StoreSubscription.StoreSubscriptionOffer storeSubscriptionOfferToDisplay = selectDisplayedOffer(
                    otherSubscriptionOffers);
            // Extract cover URLs and timestamp from the latest Issue to display in the card cover
            final Issue issueForSubscription = selectDisplayedIssueForSubscription(storeSubscriptionOfferToDisplay);
            // The cover fields come from the issue chosen for the main offer's own
            // associatedRubricIds, which can be a different set from the rubric ids used for the
            // card title.
            storeSubscriptionItemViewAdapter.coverUrl = issueForSubscription.coverURL;
            storeSubscriptionItemViewAdapter.coverSpareUrl = issueForSubscription.coverSpareURL;
            storeSubscriptionItemViewAdapter.coverTimestamp = issueForSubscription.coverTimestamp;

            // Subscription details for the chosen subscription offer

            // Set subscribe to for period header
            storeSubscriptionItemViewAdapter.selectedOfferTitle = resolveSubscribeToPeriodTitle(
                    storeSubscriptionOfferToDisplay.periodicity);
            // A trial count above zero is turned into the plural day text inside the trial_period
            // string. Zero or less leaves the trial field empty.
            int trialPeriodNumberOfDays = secureDataHandler.getTrialPeriodForProductId(
                    storeSubscriptionOfferToDisplay.productId);
            // Set trial information if applicable
            storeSubscriptionItemViewAdapter.trialPeriod = trialPeriodNumberOfDays > 0 ?
                    getString(R.string.trial_period,
                            getResources().getQuantityString(R.plurals.days,
                                    trialPeriodNumberOfDays,
                                    trialPeriodNumberOfDays)) :
                    "";
            // Set price
            storeSubscriptionItemViewAdapter.price = secureDataHandler.getPriceForProductId(
                    storeSubscriptionOfferToDisplay.productId);

            // Also save the index of the chosen offer in the tag of the action button to read it back later
            storeSubscriptionItemViewAdapter.actionButtonTag = resolveIndexForOffer(
                    storeSubscriptionOfferToDisplay).toString();

            // Remove the chosen offer from the list of remaining offers
            otherSubscriptionOffers.remove(storeSubscriptionOfferToDisplay);
            // Process other offers (if any)
            generateOtherOffersAdapters(otherSubscriptionOffers,
                    storeSubscriptionItemViewAdapter.storeOfferItemViewAdapters);
            // Set the accessibility description since all view information has been generated
            storeSubscriptionItemViewAdapter.accessibilityDescription = buildAccessibilityDescription(
                    storeSubscriptionItemViewAdapter);
            // Cards are appended in the order of getStoreSubscriptions, and the base fragment adds
            // the usage info entry after all of them.
            adapterList.add(storeSubscriptionItemViewAdapter);
        }
    }


    /**
     * Collects the IssueRubric entries whose id appears in the offer's associatedRubricIds, then
     * scans every related content id of those rubrics and keeps the issue with the largest
     * publicationTimestamp. The comparison is strict, so on equal timestamps the first issue met
     * wins. If no issue beats the freshly built Issue baseline, that new Issue is returned.
     */
    private
    @NonNull
    Issue selectDisplayedIssueForSubscription(
            @NonNull
            StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer)
    {
        // Collect rubrics corresponding to the subscription
        List<IssueRubric> rubricsInSubscription = new ArrayList<>();
        for (final IssueRubric rubric : genericMagDataHolder.getIssueRubrics())
        {
            if (storeSubscriptionOffer.associatedRubricIds.contains(rubric.getRubricId()))
            {
                rubricsInSubscription.add(rubric);
            }
        }

        // Iterate over all rubric content ids to find the most recent Issue
        Issue candidateIssue = new Issue();
        for (IssueRubric issueRubric : rubricsInSubscription)
        {
            for (String contentId : issueRubric.getRelatedContentIdsList())
            {
                Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
                if (issue.publicationTimestamp > candidateIssue.publicationTimestamp)
                {
                    candidateIssue = issue;
                }
            }
        }
        return candidateIssue;
    }


    /**
     * With exactly one offer, that offer is returned without checking visible. Otherwise each
     * visible offer's price string is reduced to its digits, and the lowest number wins against a
     * starting bound of 999999. For example, "4,99 €" becomes 499 and beats "39,99 €" at 3999.
     * Ties keep the earlier offer. If no visible offer comes in under the bound, a new
     * StoreSubscriptionOffer is returned.
     */
    private
    @NonNull
    StoreSubscription.StoreSubscriptionOffer selectDisplayedOffer(
            @NonNull
            List<StoreSubscription.StoreSubscriptionOffer> storeSubscriptionOffers)
    {
        if (storeSubscriptionOffers.size() == 1)
        {
            return storeSubscriptionOffers.get(0);
        }

        StoreSubscription.StoreSubscriptionOffer storeSubscriptionOfferToDisplay = new StoreSubscription.StoreSubscriptionOffer();
        int priceToCompare = 999999;

        for (StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer : storeSubscriptionOffers)
        {
            if (!storeSubscriptionOffer.visible)
            {
                continue;
            }
            String priceString = secureDataHandler.getPriceForProductId(
                    storeSubscriptionOffer.productId);
            int price = getNumberFromString(priceString);
            if (price < priceToCompare)
            {
                priceToCompare = price;
                storeSubscriptionOfferToDisplay = storeSubscriptionOffer;
            }
        }
        return storeSubscriptionOfferToDisplay;
    }


    /**
     * Keeps only the characters for which Character.isDigit holds and parses them as an int, with
     * separators and currency signs dropped. For example, "12,50 €" gives 1250. An input that
     * Utils.isEmptyString reports as empty gives 0.
     */
    private int getNumberFromString(
            String input)
    {
        if (Utils.isEmptyString(input))
        {
            return 0;
        }
        int i;
        StringBuilder output = new StringBuilder();
        for (i = 0; i < input.length(); i++)
        {
            if (Character.isDigit(input.charAt(i)))
            {
                output.append(input.charAt(i));
            }
        }
        return Integer.parseInt(output.toString());
    }


    /**
     * Joins the card title, the main offer's period title and its price through
     * access_available_subscription_description, then adds the trial text and the
     * last_issue_included text. Each secondary offer then adds one
     * access_subscription_offer_description phrase plus its trial text, all separated by single
     * spaces. It reads the adapter's fields, so it must run after those fields and the secondary
     * rows are filled.
     */
    private String buildAccessibilityDescription(
            @NonNull
            StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter storeSubscriptionItemViewAdapter)
    {
        StringBuilder description = new StringBuilder();
        description.append(getString(R.string.access_available_subscription_description,
                storeSubscriptionItemViewAdapter.title,
                storeSubscriptionItemViewAdapter.selectedOfferTitle,
                storeSubscriptionItemViewAdapter.price));
        description.append(" ")
                .append(storeSubscriptionItemViewAdapter.trialPeriod)
                .append(" ")
                .append(getString(R.string.last_issue_included))
                .append(" ");
        for (StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAdapter : storeSubscriptionItemViewAdapter.storeOfferItemViewAdapters)
        {
            description.append(getString(R.string.access_subscription_offer_description,
                    storeOfferItemViewAdapter.title,
                    storeOfferItemViewAdapter.price))
                    .append(" ")
                    .append(storeOfferItemViewAdapter.trialPeriod)
                    .append(" ");
        }
        return description.toString();
    }
}
