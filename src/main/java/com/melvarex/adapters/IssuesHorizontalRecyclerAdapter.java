/*
 * Shows issue covers in a horizontal row, optionally ending with one shortcut card. When the
 * shortcut flag is set, getItemCount adds one slot after the covers and getItemViewType marks that
 * last slot as the shortcut. onCreateViewHolder then inflates the shortcut layout for it; only
 * cover slots are bound to data. Every card takes the list's measured height and a width derived
 * from it through GOLDEN_RATIO.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The RecyclerView Adapter that shows a horizontal list of issue covers,
 * optionally followed by a shortcut cover view.
 */
public class IssuesHorizontalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {
    
    // Constants
    private static final int TYPE_COVER = 1;
    private static final int TYPE_SHORTCUT = 2;
    
    // Variables
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Changing this changes getItemCount, so the RecyclerView must be notified afterwards.
     */
    private boolean isShortcutViewShown;

    /**
     * Constructor
     *
     * @param issueCoverViewAdaptersList The cover view adapters for the issues collection.
     */
    public IssuesHorizontalRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    /**
     * Sets if the shortcut cover should be visible.
     *
     * @param shortcutViewShown True to show the shortcut cover after the issue covers.
     */
    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }

    @Override
    public int getItemViewType(int position) {
        // The list size is the first index past the covers, and it is counted only when the
        // shortcut flag is set. For example, 4 covers put the shortcut at position 4 out of 5
        // items.
        if(position == issueCoverViewAdaptersList.size()) return TYPE_SHORTCUT;
        else return TYPE_COVER;
    }

    @NotNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, parent, false);
            // Width follows the golden ratio.
            shortcutCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());
            // ShortcutCoverViewHolder is returned as an IssueViewHolder, so it is a subclass of
            // it.
            return new ShortcutCoverView.ShortcutCoverViewHolder(shortcutCoverView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
            issueCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            issueCoverView.setMinimumHeight(parent.getMeasuredHeight());
            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NotNull IssueCoverView.IssueViewHolder holder, int position) {
        // The shortcut slot gets no data here; only cover slots are filled.
        if (holder.getItemViewType() == TYPE_COVER) {
            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(position));
            // The tag is the adapter position as text, which equals the list index because nothing
            // precedes the covers.
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }
}
