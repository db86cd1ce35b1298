/*
 * Shows feed items in a pull-to-refresh grid and reports pull refresh, item taps, comment taps and
 * reaching the end of the list to one weakly held RssFeedViewCallback. initView, run from
 * onFinishInflate, builds the grid, spacing, listeners and adapter, so the other methods need the
 * view to be inflated first. updateAdaptersWithData swaps the contents of the one list the
 * RecyclerView adapter was built with, and setEndlessProgressShown adds or removes a loading row
 * after the last item.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.adapters.RssFeedListVerticalAdapter;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends SwipeRefreshLayout {

    private RecyclerView recyclerView;
    private RssFeedListVerticalAdapter rssFeedListVerticalAdapter;
    /**
     * The same list instance is handed to the adapter in initView; it is only cleared and
     * refilled, never reassigned, so the adapter sees its current contents.
     */
    private List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList;
    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;
    private GridLayoutManager gridLayoutManager;
    /**
     * False until setEndlessScrollActivated(true), so reports of reaching the bottom are off by
     * default.
     */
    private boolean endlessScrollActivated;

    public RssFeedView(Context context) {
        super(context);
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    private void initView() {
        setOnRefreshListener(onRefreshListener);
        setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        recyclerView = findViewById(R.id.recycler_view);

        boolean isTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean isInPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        gridLayoutManager = setUpGridLayoutManager(isTablet, isInPortrait);

        recyclerView.setLayoutManager(gridLayoutManager);

        // Equal 10dp grid spacing is added everywhere except on tablets in portrait.
        if (!(isTablet && isInPortrait)) {
            recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID));
        }

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);
        recyclerView.addOnScrollListener(onScrollListener);

        rssFeedItemViewAdaptersList = new ArrayList<>();
        rssFeedListVerticalAdapter = new RssFeedListVerticalAdapter(rssFeedItemViewAdaptersList, onCommentsClickListener);
        recyclerView.setAdapter(rssFeedListVerticalAdapter);

        // An empty reference instead of null lets every listener call get() before a callback has
        // been set.
        rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    private GridLayoutManager setUpGridLayoutManager(final boolean isTablet, final boolean isInPortrait) {
        final int columnsCount = getResources().getInteger(R.integer.standard_number_of_columns);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // View type 4 spans the full row
                if (rssFeedListVerticalAdapter.getItemViewType(position) == RssFeedListVerticalAdapter.VIEW_TYPE_LOADER) {
                    return columnsCount;
                }

                // On tablets in portrait, positions 0, 7, 14 and so on fill a whole row; with two
                // columns, positions 1 to 6 form three rows of two between them.
                if (isTablet && isInPortrait && position % 7 == 0) {
                    return columnsCount;
                }

                return 1;
            }
        });

        return gridLayoutManager;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback elsewhere or events stop
     * once it is collected.
     */
    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    public void setEndlessScrollActivated(boolean endlessScrollActivated) {
        this.endlessScrollActivated = endlessScrollActivated;
    }

    private final OnRefreshListener onRefreshListener = () -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            rssFeedViewCallbackWeakReference.get().onListRefreshed();
        }
    };

    public void updateAdaptersWithData(List<RssFeedItemViewAdapter> rssFeedItemViewAdapters, RssCellStyleHelper rssCellStyleHelper) {
        // Contents are replaced, not merged: refilling the shared list keeps the adapter's
        // reference valid, and the style helper is set before notifyDataSetChanged so the rebound
        // cells use it.
        if (!rssFeedItemViewAdaptersList.isEmpty()) {
            rssFeedItemViewAdaptersList.clear();
        }

        rssFeedListVerticalAdapter.setRssCellStyleHelper(rssCellStyleHelper);

        rssFeedItemViewAdaptersList.addAll(rssFeedItemViewAdapters);
        rssFeedListVerticalAdapter.notifyDataSetChanged();
    }

    public boolean isListRefreshing() {
        return this.isRefreshing();
    }

    public void setListRefreshing(boolean isListRefreshing) {
        this.setRefreshing(isListRefreshing);
    }

    public boolean isListEndlessProgressShown() {
        return rssFeedListVerticalAdapter.isProgressViewShown();
    }

    public void setEndlessProgressShown(boolean isShown) {
        // Only showing is deferred: during a layout pass the request is reposted, and the retry
        // checks the flag so several queued requests insert the row once.
        if (isShown && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> {
                if (!isListEndlessProgressShown()) {
                    setEndlessProgressShown(true);
                }
            });
            return;
        }

        // The flag is set before the notify call, so the adapter's item count already includes or
        // excludes the loading row when RecyclerView handles the change.
        rssFeedListVerticalAdapter.setProgressViewShown(isShown);

        // The progress row lives at index size(), just after the last item. Inserting while
        // RecyclerView computes a layout throws IllegalStateException, so showing it is
        // deferred until that layout pass ends.
        if (isShown) {
            rssFeedListVerticalAdapter.notifyItemInserted(rssFeedItemViewAdaptersList.size());
        } else {
            rssFeedListVerticalAdapter.notifyItemRemoved(rssFeedItemViewAdaptersList.size());
        }
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View v, int index) {
            if (rssFeedViewCallbackWeakReference.get() != null) {
                rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(index);
            }
        }

        // Long presses are ignored; only plain taps reach the callback.
        @Override
        public void onItemLongClick(View v, int index) {
        }
    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Nothing is reported while endless scrolling is off or a pull refresh is running.
            if (!endlessScrollActivated || isRefreshing()) {
                return;
            }

            if (rssFeedViewCallbackWeakReference.get() == null) {
                return;
            }

            int visibleItemCount = gridLayoutManager.getChildCount();
            int totalItemCount = gridLayoutManager.getItemCount();
            int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

            // With 10 children on screen, the first visible at position 25 and 35 items in total,
            // 10 + 25 >= 35 reports the bottom. The check runs on every scroll event, so the
            // callback can hear it again while the end stays in view; the item count includes the
            // loading row when it is shown.
            if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                RssFeedView.this.rssFeedViewCallbackWeakReference.get().onScrollBottomReached();
            }
        }

    };

    private final View.OnClickListener onCommentsClickListener = v -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            // The index comes from the tag under view_tag_key on the tapped comments view and must
            // parse as an int.
            rssFeedViewCallbackWeakReference.get().onCommentsClickedAtIndex(Integer.parseInt(v.getTag(R.string.view_tag_key).toString()));
        }
    };

    /**
     * Events sent by this view; item indices come from RecyclerItemClickListener and comment
     * indices from the tapped view's tag.
     */
    public interface RssFeedViewCallback {
        void onItemClickedAtIndex(int index);

        void onCommentsClickedAtIndex(int index);

        void onListRefreshed();

        void onScrollBottomReached();
    }
}
