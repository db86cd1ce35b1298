/*
 * Builds an issue details screen from one mixed list of objects: a details header, plain strings
 * used as section titles, and issue covers. getItemViewType picks the type from each element's
 * runtime class. onCreateViewHolder inflates and sizes the matching view, and onBindViewHolder
 * casts the element back and fills the view. The header callback is stored separately and handed
 * to the header view each time it is bound.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The RecyclerView Adapter for the issue details.
 * This adapter is used to show the header view for issue details and more issues view.
 */
public class IssueDetailsRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    // Constants
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_LIST_HEADER = 1;
    public static final int VIEW_TYPE_COVER = 2;

    // Variables.
    private final List<Object> dataList;
    /**
     * Read at bind time, so setting it after the header was bound reaches that header only when it
     * is bound again.
     */
    private IssueDetailsHeaderView.HeaderViewCallback headerViewCallback;

    public IssueDetailsRecyclerAdapter(List<Object> dataList) {
        this.dataList = dataList;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        this.headerViewCallback = headerViewCallback;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is neither a header adapter nor a String falls through to the cover
        // type. It is later cast to IssueCoverViewAdapter, so it must be one or binding throws
        // ClassCastException.
        if (dataList.get(position) instanceof IssueDetailsHeaderView.HeaderViewAdapter) return VIEW_TYPE_HEADER;
        else if (dataList.get(position) instanceof String) return VIEW_TYPE_LIST_HEADER;
        else return VIEW_TYPE_COVER;
    }

    @NotNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) layoutInflater.inflate(R.layout.issue_details_header_layout, parent, false);
            // The minimum height is the list's measured height, so the header takes at least the
            // whole visible height of the list; before the list is measured this is 0.
            issueDetailsHeaderView.setMinimumHeight(parent.getMeasuredHeight());

            return new IssueCoverView.IssueViewHolder(issueDetailsHeaderView);
        } else if (viewType == VIEW_TYPE_LIST_HEADER) {
            View headerView = layoutInflater.inflate(R.layout.issue_details_list_header_layout, parent, false);
            return new IssueCoverView.IssueViewHolder(headerView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
            // The column width uses integer division and is then scaled to 76.4 percent and
            // truncated. For example, 1080 px over 3 columns gives 360, and 360 × 76.4 / 100 =
            // 275.04 becomes 275. The column-count resource must be non-zero.
            int minimumWidth = (int) (((parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4) / 100);
            issueCoverView.setMinimumWidth(minimumWidth);
            // Height follows the golden ratio.
            issueCoverView.setMinimumHeight((int) (minimumWidth * GenericConst.GOLDEN_RATIO));
            issueCoverView.setContentCentered(true);
            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NotNull IssueCoverView.IssueViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) holder.itemView;
            issueDetailsHeaderView.setHeaderViewCallback(headerViewCallback);
            issueDetailsHeaderView.bindAdapterToView((IssueDetailsHeaderView.HeaderViewAdapter) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_LIST_HEADER) {
            TextView headerTextView = holder.itemView.findViewById(R.id.header_text_view);
            headerTextView.setText((String) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_COVER) {
            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData((IssueCoverView.IssueCoverViewAdapter) dataList.get(position));
            // A keyed tag needs a resource id as key, which R.string.view_tag_key provides. The
            // stored position is the index in dataList, header and title rows included.
            issueCoverView.setTag(R.string.view_tag_key, position);

            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }
}
