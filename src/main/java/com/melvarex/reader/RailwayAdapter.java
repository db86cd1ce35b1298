/*
 * A RecyclerView adapter that binds each entry of the supplied list to an inflated
 * RailwayItemView. The list is kept as given, not copied.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;

import java.util.List;

public class RailwayAdapter extends RecyclerView.Adapter<RailwayItemView.RailwayItemViewHolder>
{
    private final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    public RailwayAdapter(List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList)
    {
        this.railwayItemViewAdapterList = railwayItemViewAdapterList;
    }

    @NonNull
    @Override
    public RailwayItemView.RailwayItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RailwayItemView railwayItemView = (RailwayItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_railway_item_layout, parent, false);
        // Each item is made at least as tall as the parent's current measured height. A parent not
        // yet measured yields 0, which sets no minimum.
        railwayItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new RailwayItemView.RailwayItemViewHolder(railwayItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RailwayItemView.RailwayItemViewHolder holder, int position)
    {
        // The adapter position indexes the list directly, so list order is display order.
        holder.getRailwayItemView().fillViewWithData(railwayItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount()
    {
        return railwayItemViewAdapterList.size();
    }
}
