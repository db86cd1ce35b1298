/*
 * Builds the store's subscription list from a mixed list of objects, choosing each row's kind from
 * the runtime class of its element. Owned offers, available offers and the more-offers link each
 * have their own view adapter class. Any other element is taken as the conditions text and must be
 * a String. Callbacks are handed to row views when the views are created, not when they are bound,
 * so both setters need to be called before the list first lays out its rows. A single holder class
 * wraps all four row views, and binding reads the view back from itemView.
 */
package com.melvarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.SubConditionsView;

import java.util.List;

public class StoreSubscriptionRecyclerAdapter extends RecyclerView.Adapter<StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder> {
    private static final int TYPE_OWNED = 0;
    private static final int TYPE_NOT_OWNED = 1;
    private static final int TYPE_SEE_MORE_OFFERS = 2;
    private static final int TYPE_SUB_CONDITIONS = 3;
    private final List<Object> adapterList;
    /**
     * Shared by owned and available rows, and read only at view creation.
     */
    private ActionButtonCallback actionButtonCallback;
    private StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback;

    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        this.actionButtonCallback = actionButtonCallback;
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    public StoreSubscriptionRecyclerAdapter(List<Object> adapterList) {
        this.adapterList = adapterList;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and the first match wins.
        if (adapterList.get(position) instanceof StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) {
            return TYPE_OWNED;
        }
        if (adapterList.get(position) instanceof StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) {
            return TYPE_NOT_OWNED;
        }
        if (adapterList.get(position) instanceof StoreMoreOffersView.StoreMoreOffersViewAdapter) {
            return TYPE_SEE_MORE_OFFERS;
        }
        // This is the fallback for any element that matched none of the three classes. Binding
        // casts it to String, so an element of any other type fails there. A null element also
        // lands here, because it fails every instanceof check.
        return TYPE_SUB_CONDITIONS;
    }

    @Override
    public StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (itemType == TYPE_OWNED) {
            StoreSubscriptionOwnedItemView storeSubscriptionOwnedItemView = (StoreSubscriptionOwnedItemView) layoutInflater.inflate(R.layout.store_subscription_owned_item_layout, parent, false);
            // The callback is assigned once per created view. A callback set later reaches only
            // views created after it.
            storeSubscriptionOwnedItemView.setActionButtonCallback(actionButtonCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(storeSubscriptionOwnedItemView);
        }
        if (itemType == TYPE_NOT_OWNED) {
            StoreSubscriptionAvailableItemView storeSubscriptionAvailableItemView = (StoreSubscriptionAvailableItemView) layoutInflater.inflate(R.layout.store_subscription_available_item_layout, parent, false);
            storeSubscriptionAvailableItemView.setActionButtonCallback(actionButtonCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(storeSubscriptionAvailableItemView);
        }
        if (itemType == TYPE_SEE_MORE_OFFERS) {
            StoreMoreOffersView storeMoreOffersView = (StoreMoreOffersView) layoutInflater.inflate(R.layout.store_more_offers_layout, parent, false);
            storeMoreOffersView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(storeMoreOffersView);
        }
        // Any remaining type, including TYPE_SUB_CONDITIONS, uses the conditions layout, which
        // gets no callback.
        SubConditionsView subConditionsView = (SubConditionsView) layoutInflater.inflate(R.layout.sub_conditions_layout, parent, false);
        return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(subConditionsView);
    }

    @Override
    public void onBindViewHolder(StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder optionsViewHolder, int position) {
        // The see-more-offers row has no branch here. Its view is fully set up at creation and
        // takes no data from its element.
        if (getItemViewType(position) == TYPE_OWNED) {
            StoreSubscriptionOwnedItemView itemView = (StoreSubscriptionOwnedItemView) optionsViewHolder.itemView;
            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter adapter = (StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) adapterList.get(position);
            itemView.fillViewWithData(adapter);
        } else if (getItemViewType(position) == TYPE_NOT_OWNED) {
            StoreSubscriptionAvailableItemView itemView = (StoreSubscriptionAvailableItemView) optionsViewHolder.itemView;
            StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter adapter = (StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) adapterList.get(position);
            itemView.bindAdapterToView(adapter);
        } else if (getItemViewType(position) == TYPE_SUB_CONDITIONS) {
            SubConditionsView subConditionsView = (SubConditionsView) optionsViewHolder.itemView;
            // A null element reaching this branch passes the cast and is handed on as null text.
            String conditions = (String) adapterList.get(position);
            subConditionsView.setContentText(conditions);
        }
    }

    @Override
    public int getItemCount() {
        return adapterList.size();
    }

}
