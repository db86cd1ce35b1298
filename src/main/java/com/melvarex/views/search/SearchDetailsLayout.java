/*
 * Hosts a grid RecyclerView and a floating action button inside a frame. Items of type
 * SearchDetailsAdapter.VIEW_TYPE_PAGE take one grid column, and every other type spans the full
 * row. Item taps at positions other than 0 and taps on the button go to a callback that is held
 * weakly and is empty until setSearchDetailsLayoutCallback is called.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;

public class SearchDetailsLayout extends FrameLayout {

    private RecyclerView recyclerView;

    private WeakReference<SearchDetailsLayoutCallback> searchDetailsLayoutCallbackWeakReference;

    public interface SearchDetailsLayoutCallback {
        void onItemClickedAtIndex(int position);

        void onBackButtonPressed();
    }

    public SearchDetailsLayout(Context context) {
        super(context);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        FloatingActionButton floatingActionButton = findViewById(R.id.fab);
        // The button only reports onBackButtonPressed and does nothing when no callback is alive.
        floatingActionButton.setOnClickListener(view -> {
            if(searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);

        // Compute the number of columns of the grid
        int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);

        // Set the recyclerView grid layout manager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        // With three columns, each page item takes 1 of 3 spans and any other item takes all 3, so
        // it sits alone on its row; this needs an adapter attached before the grid lays out.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Check the type of view
                if(recyclerView.getAdapter().getItemViewType(position) == SearchDetailsAdapter.VIEW_TYPE_PAGE)
                    return 1;

                return columnsCount; // Other views must take all the space
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Set the on the RecycledItemClickListener to the recyclerView
        RecyclerItemClickListener recyclerItemClickListener =
                new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        // Clicks are detected from touch events by RecyclerItemClickListener rather than by
        // listeners set on each item view.
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // Add an item decoration for equal spacing between items
        int spacingInPixels = Utils.computeSpacingForIssueGridView(getContext());
        EqualSpacingItemDecoration decoration = new EqualSpacingItemDecoration(spacingInPixels, EqualSpacingItemDecoration.GRID);
        recyclerView.addItemDecoration(decoration);

        // Sets an empty reference so the button and item listeners can call get() before a
        // callback is set.
        searchDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSearchDetailsLayoutCallback(SearchDetailsLayoutCallback searchDetailsLayoutCallback) {
        this.searchDetailsLayoutCallbackWeakReference = new WeakReference<>(searchDetailsLayoutCallback);
    }

    /**
     * Utility method used to help retrieve the recycler view
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Utility method used to help retrieve the headerView
     */
    public SearchDetailsHeaderView getHeaderView() {
        // Returns null when position 0 is not currently laid out, for example after scrolling
        // away, and the cast assumes that the item at position 0 is a SearchDetailsHeaderView.
        return (SearchDetailsHeaderView) recyclerView.getLayoutManager().findViewByPosition(0);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener
            = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Do not react when clicking on the header
            if(position == 0)
                return;

            // Call the callback
            if(searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };
}
