/*
 * A vertical list whose LinearLayoutManager and StoreSubscriptionRecyclerAdapter are created in
 * onFinishInflate, with the adapter built around a single list that this view owns.
 * fillViewWithData swaps that list's contents in place, hands both callbacks to the adapter and
 * triggers a full refresh. Items are typed as Object, and how each one becomes a row is decided by
 * the adapter.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.StoreSubscriptionRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionView extends RecyclerView {
    private StoreSubscriptionRecyclerAdapter storeSubscriptionRecyclerAdapter;
    /**
     * The adapter holds this same instance, so it is cleared and refilled rather than reassigned.
     */
    private List<Object> adapterList;

    /**
     * Only stored here. It reaches the adapter on the next fillViewWithData call, so it must be
     * set before that call to take effect.
     */
    private StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback;

    public StoreSubscriptionView(Context context) {
        super(context);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        adapterList = new ArrayList<>();
        storeSubscriptionRecyclerAdapter = new StoreSubscriptionRecyclerAdapter(adapterList);

        setAdapter(storeSubscriptionRecyclerAdapter);
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    public void fillViewWithData(List<Object> storeSubscriptionAdapterList, ActionButtonCallback actionButtonCallback) {
        if (!adapterList.isEmpty()) {
            adapterList.clear();
        }

        storeSubscriptionRecyclerAdapter.setActionButtonCallback(actionButtonCallback);
        storeSubscriptionRecyclerAdapter.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
        adapterList.addAll(storeSubscriptionAdapterList);
        // A full refresh is needed because the list was changed in place without any per-item
        // notifications.
        storeSubscriptionRecyclerAdapter.notifyDataSetChanged();
    }
}
