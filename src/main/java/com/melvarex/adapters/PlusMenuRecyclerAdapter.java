/*
 * Lists app options in a single-type RecyclerView. Every row inflates the same option layout and
 * is filled from the adapter object at its position in the caller's list.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.plus.PlusOptionView;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Adapter class for RecyclerView that shows specific section of app options.
 */
public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusOptionView.PlusOptionViewHolder> {

    //region Variables
    private final List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdaptersList;
    //endregion

    public PlusMenuRecyclerAdapter(List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdaptersList) {
        // Kept by reference, so edits to the list appear only after the RecyclerView is notified.
        this.plusOptionViewAdaptersList = plusOptionViewAdaptersList;
    }

    //region Recycler View Methods
    @NotNull
    @Override
    public PlusOptionView.PlusOptionViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // The layout root must be a PlusOptionView or the cast throws ClassCastException; the
        // RecyclerView attaches the row itself.
        PlusOptionView plusOptionView = (PlusOptionView) layoutInflater.inflate(R.layout.plus_option_item_layout, parent, false);
        return new PlusOptionView.PlusOptionViewHolder(plusOptionView);
    }

    @Override
    public void onBindViewHolder(@NotNull PlusOptionView.PlusOptionViewHolder holder, int position) {
        // A recycled holder is refilled from the entry at its new position every time it is bound.
        holder.getPlusOptionView().fillViewWithData(plusOptionViewAdaptersList.get(position));
    }

    @Override
    public int getItemCount() {
        return plusOptionViewAdaptersList.size();
    }
    //endregion
}
