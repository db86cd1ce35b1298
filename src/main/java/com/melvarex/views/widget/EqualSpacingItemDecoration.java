/*
 * Sets item offsets in a RecyclerView for horizontal, vertical or grid lists. The mode is fixed by
 * the constructor or, when it is -1, taken from the first layout manager seen and kept from then
 * on. In grid mode, items that span the whole row are recorded as headers in a sorted list that
 * lasts across calls. Other items take their column from their distance to the nearest earlier
 * header, so the column count restarts after each header. A position is treated as a header only
 * once it has been decorated, so earlier items use whatever headers were known at that time.
 */
package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final static int HORIZONTAL = 0;
    public final static int VERTICAL = 1;
    public final static int GRID = 2;

    private final int spacing;

    /**
     * Not final: the -1 "auto" value is replaced on first use.
     */
    private int displayMode;

    /**
     * Ascending header positions. Entries are only added and sorted here, never removed.
     */
    private final List<Integer> headerIndexList;

    /**
     * When set, grid rows use two thirds of the spacing on top of the first row and one third
     * below each row.
     */
    private boolean verticalSpaceShrunk;

    public EqualSpacingItemDecoration(int spacing) {
        this(spacing, -1);
    }

    public EqualSpacingItemDecoration(int spacing, @SuppressWarnings("SameParameterValue") int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;

        headerIndexList = new ArrayList<>();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The binding adapter position can be RecyclerView.NO_POSITION for an item being removed.
        // The grid branch rejects such values before recording a header.
        final int position = parent.getChildViewHolder(view).getBindingAdapterPosition();
        int itemCount = state.getItemCount();
        setSpacingForDirection(outRect, view, parent.getLayoutManager(), position, itemCount);

    }

    public void setVerticalSpaceShrunk(boolean verticalSpaceShrunk) {
        this.verticalSpaceShrunk = verticalSpaceShrunk;
    }


    private void setSpacingForDirection(Rect outRect,
                                        View view,
                                        RecyclerView.LayoutManager layoutManager,
                                        int position,
                                        int itemCount) {



        if(displayMode == -1)
            displayMode = resolveDisplayMode(layoutManager);

        switch (displayMode) {
            // Each item gets the spacing on its left, and only the last also gets it on its right.
            // With spacing 20 and three items, both edges and every gap are 20.
            case HORIZONTAL:
                outRect.left = spacing;
                outRect.right = position == itemCount - 1 ? spacing : 0;

                outRect.top = 0;
                outRect.bottom = 0;
                break;
            // The vertical case follows the same rule: spacing above each item, and below only the
            // last.
            case VERTICAL:
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.top = spacing;
                outRect.bottom = position == itemCount - 1 ? spacing : 0;
                break;
            case GRID:

                // A GRID mode paired with another layout manager leaves outRect as given.
                if(!(layoutManager instanceof GridLayoutManager))
                    return;

                final GridLayoutManager lm = (GridLayoutManager) layoutManager;

                int numSpanColumns = 1;
                if(lm.getSpanCount() > numSpanColumns)
                    numSpanColumns = lm.getSpanSizeLookup().getSpanSize(position);


                // Items spanning the full row are treated as section headers
                boolean shouldDetectHeader = (numSpanColumns == lm.getSpanCount()) &&
                        (lm.getSpanCount() > 1);

                // A header records its position and returns without setting any offsets.
                if(shouldDetectHeader) {

                    // A full-span loading view is not recorded, so a loader at the end does not
                    // shift the columns of later items.
                    boolean loaderViewIsDisplayed = view.getId() == R.id.loading_view;

                    boolean positionIsOutOfRange = position < 0 || position >= itemCount;
                    if(!loaderViewIsDisplayed && !positionIsOutOfRange &&
                            !headerIndexList.contains(position)) {
                        headerIndexList.add(position);
                        Collections.sort(headerIndexList);

                    }
                    return;
                }

                int relativePosition = resolveRelativePosition(position);
                int numberOfColumns = lm.getSpanCount();
                int column = (relativePosition) % numberOfColumns;
                // Splits the spacing so that every gap and both edges come out equal. For example,
                // with spacing 30 and 3 columns, (left, right) is (30,10), (20,20) and (10,30),
                // giving 10+20 = 30 between columns.
                outRect.left = spacing - column * spacing / numberOfColumns;
                outRect.right = (column + 1) * spacing / numberOfColumns;


                // Only the first row under a header gets top spacing, because every row already
                // gets bottom spacing.
                if(relativePosition < numberOfColumns) {
                    outRect.top = verticalSpaceShrunk ? spacing*2/3 :  spacing;
                }

                outRect.bottom = verticalSpaceShrunk ? spacing/3 : spacing;

        }
    }

    /**
     * Finds the last header at or before the position by walking the sorted list, then counts from
     * the item after it. For example, with headers [0, 7], position 5 gives 4 and position 9 gives
     * 1. With no headers, the position is returned unchanged.
     */
    private int resolveRelativePosition(int position) {
        int aboveHeaderIndex = 0;
        for (int headerIndex : headerIndexList) {
            if (position >= headerIndex)
                aboveHeaderIndex = headerIndex ;
            else
                break;
        }

        if(!headerIndexList.isEmpty())
            position = position - aboveHeaderIndex - 1;

        return position;
    }

    private int resolveDisplayMode(RecyclerView.LayoutManager layoutManager) {

        int displayMode = VERTICAL;

        // GridLayoutManager is checked first, because it is also a LinearLayoutManager and could
        // be classed by scroll direction instead.
        if(layoutManager instanceof GridLayoutManager) {
            displayMode = GRID;
            return displayMode;
        }

        if (layoutManager.canScrollHorizontally()) {
            displayMode =  HORIZONTAL;
        }

        return displayMode;
    }




}
