/*
 * Shows an issue's details as a grid RecyclerView whose first item is the header and whose other
 * items are covers. onFinishInflate builds the adapter around a list exposed by
 * getViewAdaptersList. Callers fill that list and call updateViews or refreshCoverAtIndex. Taps on
 * cover items go to a weakly held IssueDetailsLayoutCallback, and header buttons go to the
 * HeaderViewCallback passed to the adapter.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueDetailsRecyclerAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Displays a recycler list of issue covers, the first item being the header
 */
public class IssueDetailsLayout extends RecyclerView
{
    private List<Object> viewAdaptersList;

    private IssueDetailsRecyclerAdapter issueDetailsListAdapter;
    private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;

    public IssueDetailsLayout(Context context)
    {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The column count comes from resources, so it can differ by device or orientation.
        final int spanCount = getResources().getInteger(R.integer.number_of_columns_for_issues);

        viewAdaptersList = new ArrayList<>();
        // The adapter is built on this list, and the same list is returned by getViewAdaptersList
        // for callers to fill before calling updateViews.
        issueDetailsListAdapter = new IssueDetailsRecyclerAdapter(viewAdaptersList);
        setAdapter(issueDetailsListAdapter);

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // A cover takes one column and any other item type takes the full row. With 3
                // columns, the header fills a row and the covers run three per row.
                return issueDetailsListAdapter.getItemViewType(position) == IssueDetailsRecyclerAdapter.VIEW_TYPE_COVER ? 1 : spanCount;
            }
        });
        setLayoutManager(layoutManager);

        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        final int spacingSize = Utils.computeSpacingForIssueGridView(getContext());
        addItemDecoration(new EqualSpacingItemDecoration(spacingSize, EqualSpacingItemDecoration.GRID));

        // Set as an empty reference so the click handler can call get() before any callback is
        // registered.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Interface Callback
     */
    public interface IssueDetailsLayoutCallback
    {
        public void onItemClickedAtIndex(final int index);
    }

    /**
     * Accessors
     */
    public List<Object> getViewAdaptersList()
    {
        return viewAdaptersList;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback)
    {
        issueDetailsListAdapter.setHeaderViewCallback(headerViewCallback);
    }

    /**
     * API
     */

    public void updateViews()
    {
        issueDetailsListAdapter.notifyDataSetChanged();
    }

    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback issueDetailsLayoutCallback)
    {
        this.issueDetailsLayoutCallbackWeakReference = new WeakReference<>(issueDetailsLayoutCallback);
    }

    public IssueDetailsHeaderView getHeaderView()
    {
        // Position 0 is the header. findViewByPosition returns null when that item is not
        // currently attached, for example after it has scrolled away.
        return (IssueDetailsHeaderView)Objects.requireNonNull(getLayoutManager()).findViewByPosition(0);
    }

    public IssueCoverView getIssueCoverViewAtIndex(final int index)
    {
        // Index 0 is the header, so it never yields a cover. Other indexes return null when the
        // item is not on screen.
        if (index == 0) return null;
        return (IssueCoverView)Objects.requireNonNull(getLayoutManager()).findViewByPosition(index);
    }

    public void refreshCoverAtIndex(final int index)
    {
        issueDetailsListAdapter.notifyItemChanged(index);
    }

    /**
     * Recycled item view click
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
            // Taps on the header or any non-cover item are not forwarded; the header handles its
            // own buttons.
            if (!(view instanceof IssueCoverView)) return;
            if (issueDetailsLayoutCallbackWeakReference.get() != null) issueDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position)
        {
        }
    };
}
