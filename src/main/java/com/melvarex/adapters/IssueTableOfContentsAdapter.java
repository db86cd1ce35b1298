/*
 * Shows the sections of an issue's table of contents as a single-type list. Every position
 * inflates the same item layout and is filled from the adapter object at the same index of the
 * caller's list.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.cover.IssueTableContentsItemView;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Adapter class for RecyclerView that shows specific section
 * of issue table of contents.
 */
public class IssueTableOfContentsAdapter extends RecyclerView.Adapter<IssueTableContentsItemView.IssueTableContentsItemViewHolder> {

    //region Variables
    private final List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;
    //endregion

    public IssueTableOfContentsAdapter(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        // Held by reference, so changes to the list appear only after the RecyclerView is told
        // through the adapter's notify methods.
        this.issueTableContentsItemViewAdapterList = issueTableContentsItemViewAdapterList;
    }

    //region Recycler View Methods
    @NotNull
    @Override
    public IssueTableContentsItemView.IssueTableContentsItemViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // The layout root must be an IssueTableContentsItemView or the cast throws
        // ClassCastException. attachToRoot is false because the RecyclerView attaches the row
        // itself.
        IssueTableContentsItemView issueTableContentsItemView = (IssueTableContentsItemView) layoutInflater.inflate(R.layout.issue_table_contents_item_layout, parent, false);
        return new IssueTableContentsItemView.IssueTableContentsItemViewHolder(issueTableContentsItemView);
    }

    @Override
    public void onBindViewHolder(@NotNull IssueTableContentsItemView.IssueTableContentsItemViewHolder holder, int position) {
        holder.getIssueTableContentsItemView().fillViewWithData(issueTableContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return issueTableContentsItemViewAdapterList.size();
    }
    //endregion
}
