/*
 * Hosts the RecyclerView of article rows and keeps the list of row data that it shares with the
 * adapter. fillViewWithData refills that list and scrolls to the selected row.
 * selectArticleFromListViewAtPosition moves the selection flag and redraws only the old and new
 * rows. Taps go through RecyclerItemClickListener, which reports the row position to a weakly held
 * ReflowArticlesListViewCallback.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReflowArticlesListView extends FrameLayout {

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ReflowArticleListAdapter reflowArticleListAdapter;
    private List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;
    private WeakReference<ReflowArticlesListViewCallback> reflowArticlesListViewCallbackWeakReference;

    public ReflowArticlesListView(Context context) {
        super(context);
    }

    public ReflowArticlesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticlesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = this.findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        final RecyclerItemClickListener recyclerItemClickListener
                = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        this.recyclerView.addOnItemTouchListener(recyclerItemClickListener);
        articleListItemViewAdapterList = new ArrayList<>();
        // The adapter and this view share one list instance, so fillViewWithData refills it in
        // place instead of replacing it.
        reflowArticleListAdapter = new ReflowArticleListAdapter(articleListItemViewAdapterList);
        recyclerView.setAdapter(reflowArticleListAdapter);
        // An empty reference lets the click handler call get() before any callback has been set.
        reflowArticlesListViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowArticlesListViewCallback(ReflowArticlesListViewCallback reflowArticlesListViewCallback) {
        reflowArticlesListViewCallbackWeakReference = new WeakReference<>(reflowArticlesListViewCallback);
    }

    public void fillViewWithData(List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList) {
        if (!this.articleListItemViewAdapterList.isEmpty()) {
            this.articleListItemViewAdapterList.clear();
        }
        // Only references are copied, so flags changed here also change the row objects the caller
        // built.
        this.articleListItemViewAdapterList.addAll(articleListItemViewAdapterList);
        reflowArticleListAdapter.notifyDataSetChanged();
        highlightCurrentListItem();
    }

    private void highlightCurrentListItem() {
        // If several rows are flagged the last one wins; if none is flagged, the first row is
        // used.
        int selectedItemIndex = 0;
        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {
            if (articleListItemViewAdapterList.get(i).isSelected)
                selectedItemIndex = i;
        }

        reflowArticleListAdapter.notifyDataSetChanged();
        final int finalSelectedItemIndex = selectedItemIndex;
        // Posted so it runs after layout, when the measured height is known; the selected row's
        // top lands one third of the way down, e.g. 300 px into a 900 px view.
        post(() -> {
            int offset = getMeasuredHeight() / 3;
            linearLayoutManager.scrollToPositionWithOffset(finalSelectedItemIndex, offset);
        });
    }

    public void selectArticleFromListViewAtPosition(int position, boolean smoothScroll) {
        // Defaults to 0 when no row is flagged, so row 0 is redrawn as well.
        int oldSelectedItemPosition = 0;
        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {
            if (articleListItemViewAdapterList.get(i).isSelected)
                oldSelectedItemPosition = i;
            articleListItemViewAdapterList.get(i).isSelected = false;
        }
        // The position must be a valid index, or this throws IndexOutOfBoundsException after every
        // flag has already been cleared.
        articleListItemViewAdapterList.get(position).isSelected = true;
        // Only the two affected rows are rebound; if the position is unchanged, the same row is
        // simply notified twice.
        reflowArticleListAdapter.notifyItemChanged(oldSelectedItemPosition);
        reflowArticleListAdapter.notifyItemChanged(position);

        // Without smoothScroll the highlight moves but the list stays where it is.
        if (smoothScroll) {
            post(() -> linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), position));
        }
    }

    public interface ReflowArticlesListViewCallback {
        void onArticleClicked(int clickedArticleIndex);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener
            = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // The row position is passed on unchanged as the article index, which matches the
            // order of the list the fragment built.
            if (reflowArticlesListViewCallbackWeakReference.get() != null)
                reflowArticlesListViewCallbackWeakReference.get().onArticleClicked(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    };

}
