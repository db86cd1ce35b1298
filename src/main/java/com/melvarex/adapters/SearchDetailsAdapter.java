/*
 * Lays out search results as one header followed by page cells, all drawn from one list of view
 * adapters. Index 0 is always treated as the header and every other index as a page. The list's
 * first element must therefore be the header adapter and the rest page adapters, or the casts in
 * binding fail. Cell sizes are computed from the parent's measured size each time a holder is
 * created.
 */
package com.melvarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;

import java.util.List;

public class SearchDetailsAdapter extends RecyclerView.Adapter<SearchDetailsItemView.SearchDetailItemViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_PAGE = 1;

    private final List<Object> adapterList;
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback;

    public SearchDetailsAdapter(List<Object> adapterList, SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        this.adapterList = adapterList;
        this.searchDetailHeaderViewCallback = searchDetailHeaderViewCallback;
    }

    @Override
    public int getItemCount() {
        return adapterList.size();
    }

    @Override
    public SearchDetailsItemView.SearchDetailItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        Context context = viewGroup.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (type == VIEW_TYPE_HEADER) {
            SearchDetailsHeaderView headerView = (SearchDetailsHeaderView) layoutInflater.inflate(R.layout.search_details_header_layout, viewGroup, false);
            // The header is at least as tall as the parent, so it fills the visible area before
            // any page cell scrolls in. If the parent has not been measured yet, this minimum is
            // 0.
            headerView.setMinimumHeight(viewGroup.getMeasuredHeight());
            return new SearchDetailsItemView.SearchDetailItemViewHolder(headerView);
        }
        SearchDetailsItemView view = (SearchDetailsItemView) layoutInflater.inflate(R.layout.search_details_item_layout, viewGroup, false);
        // The width is divided by the column count using integer division, then 76.4% is kept. For
        // example, a 1080-pixel parent with 3 columns gives 360, then 275.04, truncated to 275. A
        // column count of 0 would throw here.
        int cellWidth = (int) ((viewGroup.getMeasuredWidth() / context.getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100);
        view.setMinimumWidth(cellWidth);
        // The height follows the computed width, scaled by the golden-ratio constant.
        view.setMinimumHeight((int) (cellWidth * GenericConst.GOLDEN_RATIO));
        return new SearchDetailsItemView.SearchDetailItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchDetailsItemView.SearchDetailItemViewHolder viewHolder, int i) {
        if (getItemViewType(i) == VIEW_TYPE_HEADER) {
            SearchDetailsHeaderView headerView = (SearchDetailsHeaderView) viewHolder.itemView;
            // The callback is set again on every bind, so a recycled header always carries the
            // current one.
            headerView.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
            headerView.bindAdapterToView((SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter) adapterList.get(i));
        } else if (getItemViewType(i) == VIEW_TYPE_PAGE) {
            SearchDetailsItemView view = (SearchDetailsItemView) viewHolder.itemView;
            SearchDetailsItemView.SearchDetailsItemViewAdapter searchDetailsItemViewAdapter = (SearchDetailsItemView.SearchDetailsItemViewAdapter) adapterList.get(i);
            view.fillViewWithData(searchDetailsItemViewAdapter);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the position, never on the element's class.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_PAGE;
    }
}
