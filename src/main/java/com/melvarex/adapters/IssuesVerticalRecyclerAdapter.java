/*
 * Shows issue covers in a grid with an optional header text row at the top and an optional loading
 * row at the end. The header flag shifts every cover one position down and adds one slot to
 * getItemCount. The progress flag adds one slot after the covers. getItemViewType and
 * onBindViewHolder both account for the header offset, so adapter positions map back to list
 * indexes.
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

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The RecyclerView Adapter that shows a grid of issue covers,
 * with an optional header text and an optional loading view at the end.
 */
public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    // Constants
    private static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_COVER = 1;
    private static final int VIEW_TYPE_LOADER = 2;

    // Variables
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private boolean isHeaderTextVisible;
    private boolean isProgressViewShown;

    private String headerText;

    public IssuesVerticalRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    /**
     * Each setter only stores its value, so the RecyclerView must be notified after a change for
     * rows to be added, removed or redrawn.
     */
    public void setHeaderTextVisible(boolean headerTextVisible) {
        isHeaderTextVisible = headerTextVisible;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderTextVisible) {
            if (position == 0) return VIEW_TYPE_HEADER;
            // With the header shown, covers take positions 1 to size and the loader follows at
            // size + 1. For example, 5 covers give header 0, covers 1 to 5 and loader 6, for 7
            // items. The loader slot exists only while the progress flag is set.
            if (position == issueCoverViewAdaptersList.size() + 1) return VIEW_TYPE_LOADER;
            else return VIEW_TYPE_COVER;
        } else {
            if (position == issueCoverViewAdaptersList.size()) return VIEW_TYPE_LOADER;
            else return VIEW_TYPE_COVER;
        }
    }

    @NotNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = layoutInflater.inflate(R.layout.search_count_layout, parent, false);
            return new IssueCoverView.IssueViewHolder(headerView);
        } else if (viewType == VIEW_TYPE_LOADER) {
            View headerView = layoutInflater.inflate(R.layout.item_loading, parent, false);
            return new IssueCoverView.IssueViewHolder(headerView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
            // The column width uses integer division and is then scaled to 76.4 percent and
            // truncated. For example, 1080 px over 3 columns gives 360 × 76.4 / 100 = 275. The
            // column-count resource must be non-zero.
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
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            TextView headerTextView = holder.itemView.findViewById(R.id.count_text_view);
            // Read at bind time, so a later setHeaderText shows only once the header row is
            // rebound.
            headerTextView.setText(headerText);
        } else if (holder.getItemViewType() == VIEW_TYPE_COVER) {
            // Removes the header slot to turn the adapter position into a list index: position 3
            // reads list element 2.
            if (isHeaderTextVisible) position--;

            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(position));
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isHeaderTextVisible ? 1 : 0) + (isProgressViewShown ? 1 : 0);
    }
}
