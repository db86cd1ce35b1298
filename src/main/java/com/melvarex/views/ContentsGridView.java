package com.melvarex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Paged grid of the issue covers of a rubric, built in code. A loader row is shown at the end while
 * the next page is fetched, and reaching the bottom of the grid asks the callback for more.
 */
public class ContentsGridView extends FrameLayout {
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    /**
     * Held weakly, so the caller must keep its own strong reference.
     */
    private WeakReference<ContentsListViewCallback> contentsListViewCallbackWeakReference;

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // There is no header, so the position is the cover's index. A tap on the loader row
            // passes an index equal to the cover count.
            if (contentsListViewCallbackWeakReference.get() != null) {
                contentsListViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // While the loader row is shown the next page is already requested.
            if (!issuesVerticalRecyclerAdapter.isProgressViewShown() && contentsListViewCallbackWeakReference.get() != null) {
                final int visibleItemCount = gridLayoutManager.getChildCount();
                final int itemCount = gridLayoutManager.getItemCount();
                final int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                if (visibleItemCount + firstVisibleItem >= itemCount) {
                    contentsListViewCallbackWeakReference.get().onScrollBottomReached();
                }
            }
        }
    };

    public ContentsGridView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.contents_list_layout, this, true);
        recyclerView = findViewById(R.id.issues_recycler_view);

        issueCoverViewAdaptersList = new ArrayList<>();
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);

        final int numberOfColumns = getResources().getInteger(R.integer.number_of_columns_for_issues);
        gridLayoutManager = new GridLayoutManager(getContext(), numberOfColumns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Covers take one column; the loader row spans the whole row.
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ? 1 : numberOfColumns;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        int elementSpacing = Utils.computeSpacingForIssueGridView(getContext());
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(elementSpacing, EqualSpacingItemDecoration.GRID);
        itemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.addOnScrollListener(onScrollListener);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        contentsListViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setContentsListViewCallback(ContentsListViewCallback contentsListViewCallback) {
        contentsListViewCallbackWeakReference = new WeakReference<>(contentsListViewCallback);
    }

    /**
     * The loader row sits after the last cover. Only a change of state is announced to the list.
     */
    public void setProgressShown(boolean isShown) {
        if (issuesVerticalRecyclerAdapter.isProgressViewShown() == isShown) {
            return;
        }
        // The bottom can be reached during a layout pass, where the list must not be told of
        // changes; the change then waits for the next frame.
        if (recyclerView.isComputingLayout()) {
            recyclerView.post(() -> setProgressShown(isShown));
            return;
        }
        issuesVerticalRecyclerAdapter.setProgressViewShown(isShown);
        if (isShown) {
            issuesVerticalRecyclerAdapter.notifyItemInserted(issueCoverViewAdaptersList.size());
        } else {
            issuesVerticalRecyclerAdapter.notifyItemRemoved(issueCoverViewAdaptersList.size());
        }
    }

    /**
     * The caller passes its whole list each time, so only the entries past the covers already
     * shown are added. The entries are copied; the caller's list is not kept.
     */
    public void appendAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {
        final int shownCount = issueCoverViewAdaptersList.size();
        if (issueCoverViewAdapters.size() <= shownCount) {
            return;
        }
        issueCoverViewAdaptersList.addAll(issueCoverViewAdapters.subList(shownCount, issueCoverViewAdapters.size()));
        issuesVerticalRecyclerAdapter.notifyItemRangeInserted(shownCount, issueCoverViewAdaptersList.size() - shownCount);
    }

    public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {
        // The list held by the recycler adapter is refilled in place.
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        issueCoverViewAdaptersList.addAll(issueCoverViewAdapters);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing is redrawn until refreshCoverAtIndex is called.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
        issueCoverViewAdaptersList.set(index, issueCoverViewAdapter);
    }

    /**
     * Returns null for covers that are not laid out, such as covers scrolled off screen.
     */
    public IssueCoverView getCoverViewAtIndex(int coverIndex) {
        return (IssueCoverView) Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(coverIndex);
    }

    public void refreshCoverAtIndex(int coverIndex) {
        issuesVerticalRecyclerAdapter.notifyItemChanged(coverIndex);
    }

    public interface ContentsListViewCallback {
        void onItemClickedAtIndex(int index);

        void onScrollBottomReached();
    }
}
