/*
 * Shared base for the store screens that list subscription cards, driven by the Fragment lifecycle
 * and EventBus events. onCreate registers on the bus and reads the linked rubric id. onViewCreated
 * works out which offers of the matching subscriptions are still validly owned, asks the subclass
 * to build its cards, appends the usage info entry, hands everything to the StoreSubscriptionView
 * and then requests store details for every product id it found. Price results, billing events and
 * content unlocks arrive on the main thread and rebuild the cards from the same model. Each card
 * button carries a "subscriptionIndex_offerIndex" tag that the click callback turns back into an
 * offer to buy or to switch to.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class StoreSubscriptionFragment
        extends
        Fragment
{
    /**
     * Optional hook a subclass may set. The unlock handler runs it after owned offers are
     * refreshed and before the cards are rebuilt.
     */
    protected Runnable executeOnSubscriptionPurchased;
    protected GenericMagDataHolder genericMagDataHolder;
    protected SecureDataHandler secureDataHandler;
    protected StoreSubscriptionView storeSubscriptionView;
    @Nullable
    protected String linkedRubricId;
    /**
     * Offers of rubric-matching subscriptions whose purchase record exists and is still valid. It
     * is rebuilt by fillSubscriptionListsFromModel, and the subclasses compare against it with
     * equals.
     */
    protected List<StoreSubscription.StoreSubscriptionOffer> ownedSubscriptionOffers;
    /**
     * Product ids of every offer in the matching subscriptions, visible or not, sent to the worker
     * fragment to fetch price and trial details.
     */
    private List<String> productIdsToQuery;
    /**
     * Reused card list that is cleared and refilled on every rebuild, so the view always receives
     * a complete new set.
     */
    private List<Object> adapterList;

    /**
     * Callback invoked by clicking on the primary action button on each card view
     * Handles either subscribing to a new service if none already owned, else updating the existing subscription to a different product Id
     */
    private final ActionButtonCallback actionButtonCallback = s ->
    {
        // A tag such as "2_1" is parsed into subscription index 2 and offer index 1 within
        // getStoreSubscriptions. The model list must therefore keep the same order it had when the
        // tags were generated.
        SubOfferIndex subOfferIndex = SubOfferIndex.fromString(
                s);
        final StoreSubscription storeSubscription = genericMagDataHolder.getStoreSubscriptions()
                                                                        .get(subOfferIndex.subscriptionIndex);
        final StoreSubscription.StoreSubscriptionOffer offerToSubscribe = storeSubscription.storeSubscriptionOfferList.get(
                subOfferIndex.offerIndex);
        // Copy all available offer to be used later
        List<StoreSubscription.StoreSubscriptionOffer> subscriptionOfferList = new ArrayList<>(
                storeSubscription.storeSubscriptionOfferList);

        // If the user already owns an offer for the subscription, replace it instead of creating a new one
        subscriptionOfferList.retainAll(ownedSubscriptionOffers);
        // After retainAll, only offers of this subscription that the user still owns remain. With
        // none left, a new purchase starts; otherwise the first owned product id is passed as the
        // one being replaced by the chosen product.
        if (subscriptionOfferList.isEmpty())
        {
            WorkerFragment.getWorkerFragment()
                          .purchaseSubscription(offerToSubscribe.productId);
        }
        else
        {
            WorkerFragment.getWorkerFragment()
                          .updateSubscription(offerToSubscribe.productId,
                                  subscriptionOfferList.get(0).productId);
        }
    };
    private OnBillingEventAction onBillingEventAction;


    @Override
    public void onCreate(
            @Nullable
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the @Subscribe handlers below
        // stay active for the whole fragment life, including periods when no view exists.
        EventBus.getDefault()
                .register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        productIdsToQuery = new ArrayList<>();
        adapterList = new ArrayList<>();
        ownedSubscriptionOffers = new ArrayList<>();
        // Reading through requireArguments means the fragment must be built with arguments, as the
        // subclasses' newInstance methods do. The value itself may be null.
        linkedRubricId = requireArguments().getString("rubricId");
    }


    @Override
    public
    @Nullable
    View onCreateView(
            @NonNull
            LayoutInflater inflater,
            @Nullable
            ViewGroup container,
            @Nullable
            Bundle savedInstanceState)
    {
        // The layout root is cast, so store_subscription_layout must inflate a
        // StoreSubscriptionView. The field keeps the view for later rebuilds and for billing event
        // handling.
        return storeSubscriptionView = (StoreSubscriptionView) inflater.inflate(R.layout.store_subscription_layout,
                container,
                false);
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
        // Created here because it needs a context. The billing and unlock handlers use it only
        // while isAdded is true.
        onBillingEventAction = new OnBillingEventAction(requireContext());

        // Owned offers must be known before the cards are built, since both subclasses filter on
        // them. The price query comes afterwards, so the first render uses whatever prices
        // SecureDataHandler already holds and a later price event refreshes them.
        fillSubscriptionListsFromModel();
        fillAdaptersWithData();
        if (!productIdsToQuery.isEmpty())
        {
            WorkerFragment.getWorkerFragment()
                          .queryDetailsForSubscriptions(productIdsToQuery);
        }
        // Sent on every view creation, so it fires again each time the view is recreated.
        AnalyticTag analyticTag = AnalyticTag.newInstance("offres_abonnements_affich\u00e9es");
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }


    /**
     * Clears both lists first so repeated calls after an unlock do not stack entries. Then, for
     * each subscription that passes the rubric filter, it adds every offer's product id and marks
     * an offer as owned when its purchase record is non-nil and still valid.
     */
    private void fillSubscriptionListsFromModel()
    {
        if (!ownedSubscriptionOffers.isEmpty())
        {
            ownedSubscriptionOffers.clear();
        }
        if (!productIdsToQuery.isEmpty())
        {
            productIdsToQuery.clear();
        }
        for (final StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions())
        {
            if (!subscriptionDeliversLinkedRubricIds(storeSubscription))
            {
                continue;
            }
            for (final StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer : storeSubscription.storeSubscriptionOfferList)
            {
                productIdsToQuery.add(storeSubscriptionOffer.productId);
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(
                        storeSubscriptionOffer.productId);
                if (!purchasedSubscriptionOffer.isNil() && purchasedSubscriptionOffer.isSubscriptionStillValid())
                {
                    ownedSubscriptionOffers.add(storeSubscriptionOffer);
                }
            }
        }
    }


    /**
     * When linkedRubricId is empty according to Utils.isEmptyString, every subscription passes.
     * Otherwise the subscription's associatedRubricIds must contain that exact id.
     */
    protected boolean subscriptionDeliversLinkedRubricIds(
            StoreSubscription storeSubscription)
    {
        if (Utils.isEmptyString(linkedRubricId))
        {
            return true;
        }
        return storeSubscription.associatedRubricIds.contains(linkedRubricId);
    }


    /**
     * Subclass cards are added first and the usage info entry always last. A subclass that counts
     * adapterList inside generateAdaptersFromData therefore sees only its own entries.
     */
    private void fillAdaptersWithData()
    {
        if (!adapterList.isEmpty())
        {
            adapterList.clear();
        }
        generateAdaptersFromData(adapterList);
        // Always add usage info to the cards
        adapterList.add(AppParameters.SUBSCRIPTION_USAGE_INFO);
        // The click callback is handed over again on each rebuild together with the new list.
        this.storeSubscriptionView.fillViewWithData(adapterList,
                actionButtonCallback);
    }


    /**
     * Generates all the data model for a specific view, both cards and offers
     */
    protected abstract void generateAdaptersFromData(
            List<Object> adapterList);


    /**
     * Process all the data (title and price) for the offers which were not chosen as the main one according to a rule
     */
    protected void generateOtherOffersAdapters(
            List<StoreSubscription.StoreSubscriptionOffer> subscriptionOfferList,
            List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters)
    {
        // Skips invisible offers. Each visible offer gets its period title, trial text when the
        // trial count is above zero, its stored price, and an index tag that actionButtonCallback
        // parses back on click.
        for (StoreSubscription.StoreSubscriptionOffer subscriptionOffer : subscriptionOfferList)
        {
            if (!subscriptionOffer.visible)
            {
                continue;
            }
            StoreOfferItemView.StoreOfferItemViewAdapter storeSubItemViewAdapter = new StoreOfferItemView.StoreOfferItemViewAdapter();
            storeSubItemViewAdapter.title = resolveSubscribeToPeriodTitle(
                    subscriptionOffer.periodicity);
            int trialPeriodNumberOfDays = secureDataHandler.getTrialPeriodForProductId(
                    subscriptionOffer.productId);
            storeSubItemViewAdapter.trialPeriod = trialPeriodNumberOfDays > 0 ?
                    getString(R.string.trial_period,
                            getResources().getQuantityString(R.plurals.days,
                                    trialPeriodNumberOfDays,
                                    trialPeriodNumberOfDays)) :
                    "";
            storeSubItemViewAdapter.price = secureDataHandler.getPriceForProductId(
                    subscriptionOffer.productId);

            // Also save the index of the chosen offer in the tag of the action button to read it back later
            storeSubItemViewAdapter.actionButtonTag = resolveIndexForOffer(
                    subscriptionOffer).toString();
            storeOfferItemViewAdapters.add(storeSubItemViewAdapter);
        }
    }


    /**
     * Searches every subscription and every offer in order with equals and returns the positions
     * of the first match. With no match it returns -1 and -1, which toString renders as "-1_-1".
     */
    protected SubOfferIndex resolveIndexForOffer(
            StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer)
    {
        for (int i = 0; i < genericMagDataHolder.getStoreSubscriptions()
                                                .size(); i++)
        {
            StoreSubscription subscription = genericMagDataHolder.getStoreSubscriptions()
                                                                 .get(i);
            for (int j = 0; j < subscription.storeSubscriptionOfferList.size(); j++)
            {
                if (subscription.storeSubscriptionOfferList.get(j)
                                                           .equals(storeSubscriptionOffer))
                {
                    return new SubOfferIndex(i,
                            j);
                }
            }
        }
        return new SubOfferIndex(-1,
                -1);
    }


    /**
     * Joins the rubric names of the subscription's associated ids with " \ " between them, so two
     * rubrics named A and B give "A \ B". With no rubric ids the result is empty. Being static, it
     * reads the shared data holder directly rather than the instance field.
     */
    protected
    @NonNull
    static String resolveOfferName(
            @NonNull
            StoreSubscription storeSubscription)
    {
        StringBuilder title = new StringBuilder();
        for (String rubricId : storeSubscription.associatedRubricIds)
        {
            title.append(GenericMagDataHolder.getSharedInstance()
                                             .getRubricById(rubricId)
                                             .getRubricName())
                 .append(" \\ ");
        }
        // Trims the three-character separator left after the last name.
        if (title.length() > 0)
        {
            // Remove last occurrence of " \ " string itself
            title.setLength(title.length() - " \\ ".length());
        }
        return title.toString();
    }


    /**
     * Maps each of the five listed periodicities to subscription_for_period filled with the
     * matching period text. Any other value gives an empty string.
     */
    protected String resolveSubscribeToPeriodTitle(
            StoreSubscription.Periodicity rawPeriodicity)
    {
        switch (rawPeriodicity)
        {
            case WEEKLY:
                return getString(R.string.subscription_for_period,
                        getString(R.string.one_week));
            case MONTHLY:
                return getString(R.string.subscription_for_period,
                        getString(R.string.one_month));
            case QUARTERLY:
                return getString(R.string.subscription_for_period,
                        getString(R.string.three_months));
            case SEMI_ANNUALLY:
                return getString(R.string.subscription_for_period,
                        getString(R.string.six_months));
            case ANNUALLY:
                return getString(R.string.subscription_for_period,
                        getString(R.string.one_year));
            default:
                return "";
        }
    }


    /**
     * Reports as a billing error each offer in any store subscription, not only the
     * rubric-matching ones, whose stored price is still empty. It rebuilds the cards only when the
     * event says new data arrived.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(
            QueryPriceResultEvent event)
    {
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions())
        {
            for (StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer : storeSubscription.storeSubscriptionOfferList)
            {
                if (Utils.isEmptyString(
                        secureDataHandler.getPriceForProductId(storeSubscriptionOffer.productId)))
                {
                    MonitoringManager.sendMonitoringMessage(genericMagDataHolder,
                            MonitoringManager.MonitoringActionType.BILLING_ERROR,
                            storeSubscriptionOffer.productId);
                }
            }
        }
        if (!event.areNewDataAvailable())
        {
            return;
        }
        fillAdaptersWithData();
    }


    /**
     * Dismisses any progress message while attached, refreshes owned offers, runs the subclass
     * hook, then rebuilds the cards. This order lets the cards reflect the new purchase.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(
            UnlockContentEvent unlockContentEvent)
    {
        if (isAdded())
        {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        fillSubscriptionListsFromModel();

        if (executeOnSubscriptionPurchased != null)
        {
            executeOnSubscriptionPurchased.run();
        }

        fillAdaptersWithData();
    }


    /**
     * Ignored while the fragment is not attached; otherwise the event is passed on together with
     * the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(
            BillingEvent event)
    {
        if (isAdded())
        {
            onBillingEventAction.handleBillingEvent(event,
                    storeSubscriptionView);
        }
    }


    @Override
    public void onDestroy()
    {
        EventBus.getDefault()
                .unregister(this);
        super.onDestroy();
    }


    /**
     * Holds an offer's position in getStoreSubscriptions and in that subscription's offer list,
     * carried through the views as text.
     */
    protected static class SubOfferIndex
    {
        private final int subscriptionIndex;
        private final int offerIndex;


        private SubOfferIndex(
                int subscriptionIndex,
                int offerIndex)
        {
            this.subscriptionIndex = subscriptionIndex;
            this.offerIndex = offerIndex;
        }


        @Override
        @NonNull
        public String toString()
        {
            // Locale.US keeps the digits in ASCII, so fromString can parse them back whatever the
            // device locale.
            return String.format(Locale.US,
                    "%d_%d",
                    subscriptionIndex,
                    offerIndex);
        }


        /**
         * Splits on the underscore and parses both parts. "-1_-1" yields "-1" and "-1" because the
         * minus signs are kept.
         */
        private static SubOfferIndex fromString(
                String rawString)
        {
            String[] split = rawString.split("_");
            return new SubOfferIndex(Integer.parseInt(split[0]),
                    Integer.parseInt(split[1]));
        }
    }
}
