/*
 * Builds cards for subscriptions the user still validly owns, for the linked rubric or for all
 * subscriptions when none is given. For each matching subscription with an owned offer, it shows
 * the first owned offer with its period, start date in bold, renewal or expiry date and price, and
 * lists every other visible offer of that subscription below it. A "more offers" card is added
 * when there are more store subscriptions than cards. That card's callback closes the enclosing
 * store dialog and reopens the store with display_available_subs set.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;

import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionOwnedFragment
        extends
        StoreSubscriptionFragment
{

    /**
     * Looks up the dialog under this tag in the activity's fragment manager and returns silently
     * when it is absent. The cast requires the found fragment to be an AppCompatDialogFragment.
     */
    private final StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback = () ->
    {
        FragmentActivity fragmentActivity = requireActivity();
        AppCompatDialogFragment storeSubscriptionFragment = (AppCompatDialogFragment) fragmentActivity.getSupportFragmentManager()
                                                                                                      .findFragmentByTag("store_subscription_owned_fragment");
        if (storeSubscriptionFragment == null)
        {
            return;
        }
        storeSubscriptionFragment.dismiss();
        UIAction openStoreAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
        openStoreAction.addParameter("rubricId",
                linkedRubricId);
        // The flag is passed as the text "true".
        openStoreAction.addParameter("display_available_subs",
                Boolean.toString(true));
        UIActionManager.performUIAction(fragmentActivity,
                openStoreAction);
    };


    /**
     * Follows the same argument contract the base onCreate expects: the possibly null rubric id
     * under "rubricId".
     */
    public static StoreSubscriptionOwnedFragment newInstance(
            @Nullable
            String rubricId)
    {
        StoreSubscriptionOwnedFragment storeSubscriptionOwnedFragment = new StoreSubscriptionOwnedFragment();
        Bundle bundle = new Bundle();
        bundle.putString("rubricId",
                rubricId);
        storeSubscriptionOwnedFragment.setArguments(bundle);
        return storeSubscriptionOwnedFragment;
    }


    @Override
    protected void generateAdaptersFromData(
            List<Object> adapterList)
    {
        for (final StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions())
        {
            if (!subscriptionDeliversLinkedRubricIds(storeSubscription))
            {
                continue;
            }
            final StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter storeSubscriptionItemViewAdapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();
            // Fill all possible information about the subscription offer title as card title
            storeSubscriptionItemViewAdapter.title = resolveOfferName(storeSubscription);

            // Create a copy of the storeSubscription offer list and retain the ones owned by the user
            List<StoreSubscription.StoreSubscriptionOffer> storeSubscriptionOffers = new ArrayList<>(
                    storeSubscription.storeSubscriptionOfferList);
            // retainAll compares with equals, leaving only this subscription's offers that appear
            // in ownedSubscriptionOffers, in the subscription's own order.
            storeSubscriptionOffers.retainAll(ownedSubscriptionOffers);
            // Step to the next store subscription card view if there is no intersection
            if (storeSubscriptionOffers.isEmpty())
            {
                continue;
            }
            // Only the first owned offer is displayed
            final StoreSubscription.StoreSubscriptionOffer storeSubscriptionOfferToDisplay = storeSubscriptionOffers.get(
                    0);
            // Subscription details for the chosen subscription offer
            PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(
                    storeSubscriptionOfferToDisplay.productId);
            // Set subscription offer title
            storeSubscriptionItemViewAdapter.offerTitle = resolveSubscribeToPeriodTitle(
                    storeSubscriptionOfferToDisplay.periodicity);
            // Set subscription start date
            storeSubscriptionItemViewAdapter.startDate = resolveStartDatePhrase(
                    purchasedSubscriptionOffer);
            // Set subscription next renewal or expiry date plus header (its header will be either auto renewable or not)
            final boolean autoRenewing = purchasedSubscriptionOffer.isAutoRenewing();
            // The header and the addendum both follow the auto-renewing flag. When the flag is
            // false, the addendum is empty and renewalDate ends with a space from the "%s %s"
            // pattern.
            storeSubscriptionItemViewAdapter.renewalTitle = getString(
                    autoRenewing ? R.string.next_renewal : R.string.expiry);
            String autoRenewingTextAddendum = autoRenewing ? getString(R.string.auto_renewal) : "";
            // The end date string is parsed into a timestamp and formatted back through Utils
            // before display.
            storeSubscriptionItemViewAdapter.renewalDate = String.format("%s %s",
                    Utils.timestampToDateString(
                            Utils.getTimestampFromDateString(
                                    purchasedSubscriptionOffer.getEndDate())),
                    autoRenewingTextAddendum);
            // Set price
            storeSubscriptionItemViewAdapter.price = secureDataHandler.getPriceForProductId(
                    storeSubscriptionOfferToDisplay.productId);

            // Remove the chosen offer from the list of remaining offers
            storeSubscriptionOffers = new ArrayList<>(storeSubscription.storeSubscriptionOfferList);
            // The list is rebuilt from the full offer list rather than the owned subset, so other
            // owned offers still appear in the secondary rows. remove drops only the first element
            // equal to the displayed offer.
            storeSubscriptionOffers.remove(storeSubscriptionOfferToDisplay);
            // Process other offers (if any)
            generateOtherOffersAdapters(storeSubscriptionOffers,
                    storeSubscriptionItemViewAdapter.storeOfferItemViewAdapters);
            adapterList.add(storeSubscriptionItemViewAdapter);
        }
        // Create "More offers" card
        if (genericMagDataHolder.getStoreSubscriptions()
                                .size() > adapterList.size())
        {
            // The size check runs before the base adds the usage info entry, so adapterList holds
            // only owned cards at that point. For example, 3 subscriptions and 1 owned card give 3
            // > 1, so the card is added. All store subscriptions are counted, including those
            // filtered out by the rubric.
            adapterList.add(new StoreMoreOffersView.StoreMoreOffersViewAdapter());
        }
        // Set callback for the "more offers" card
        this.storeSubscriptionView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
    }


    /**
     * Builds "<subscription_start_date text> <date>." with a bold StyleSpan over the date only.
     * The start offset is taken before the date is appended and the end right after it, so the
     * final period stays regular. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text
     * is added at its edges, such as that period.
     */
    private SpannableStringBuilder resolveStartDatePhrase(
            PurchasedSubscriptionOffer purchasedSubscriptionOffer)
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getString(R.string.subscription_start_date));
        sb.append(" ");
        long subscriptionStartDate = Utils.getTimestampFromDateString(
                purchasedSubscriptionOffer.getStartDate());
        int startDatePosition = sb.length();
        sb.append(Utils.timestampToDateString(
                subscriptionStartDate));
        sb.setSpan(new StyleSpan(
                        Typeface.BOLD),
                startDatePosition,
                sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(".");
        return sb;
    }
}
