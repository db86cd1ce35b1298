/*
 * Shows a vertical menu list built from PlusOptionViewAdapter records and reports taps on its
 * rows, by position, to a weakly held callback. onFinishInflate sets up the RecyclerView with a
 * touch listener, a linear layout manager and a PlusMenuRecyclerAdapter given the list field.
 * fillViewWithData later refills that same list in place. Inflation must finish before
 * fillViewWithData or setPlusSectionViewCallback is called.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlusSectionView extends CoordinatorLayout {

    private PlusMenuRecyclerAdapter plusMenuRecyclerAdapter;
    private List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList;
    /**
     * Weak, so the view does not keep its callback alive; once nothing else references the
     * callback, clicks stop reaching it.
     */
    private WeakReference<PlusSectionViewCallback> plusSectionViewCallbackWeakReference;

    public interface PlusSectionViewCallback {
        void onMenuItemClickedAtIndex(int index);
    }

    public PlusSectionView(Context context) {
        super(context);
    }

    public PlusSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlusSectionViewCallback(PlusSectionViewCallback plusSectionViewCallback) {
        this.plusSectionViewCallbackWeakReference = new WeakReference<>(plusSectionViewCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        plusOptionViewAdapterList = new ArrayList<>();
        // The adapter is given this list object, and fillViewWithData refills that same object
        // instead of assigning a new one.
        plusMenuRecyclerAdapter = new PlusMenuRecyclerAdapter(plusOptionViewAdapterList);
        recyclerView.setAdapter(plusMenuRecyclerAdapter);
        // Starts empty so the click listener has a reference to query; a callback set before
        // inflation finished is replaced here.
        plusSectionViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Copies the given records into the shared list, replacing any earlier ones; an empty argument
     * leaves the menu empty. Later changes to the caller's list are not shown until this is called
     * again.
     */
    public void fillViewWithData(List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList) {
        if (!this.plusOptionViewAdapterList.isEmpty()) {
            this.plusOptionViewAdapterList.clear();
        }
        this.plusOptionViewAdapterList.addAll(plusOptionViewAdapterList);
        plusMenuRecyclerAdapter.notifyDataSetChanged();
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (plusSectionViewCallbackWeakReference.get() != null) {
                plusSectionViewCallbackWeakReference.get().onMenuItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View childView, int position) {
            /**
             * No op
             */
        }
    };
}
