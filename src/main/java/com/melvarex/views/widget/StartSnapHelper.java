package com.melvarex.views.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the item nearest to the start edge of a list onto that edge, instead of centring it as
 * LinearSnapHelper does. Used by the horizontal, snapping lists.
 */
public class StartSnapHelper extends LinearSnapHelper {

    private OrientationHelper horizontalHelper;
    private OrientationHelper verticalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] distance = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            distance[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            distance[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        }
        return distance;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        OrientationHelper helper = linearLayoutManager.canScrollHorizontally() ?
                getHorizontalHelper(layoutManager) : getVerticalHelper(layoutManager);

        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        // Once the last item is fully shown the list stays where it is, otherwise snapping would
        // pull the end of the list back from the end edge.
        boolean isLastItemShown = linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        if (firstVisiblePosition == RecyclerView.NO_POSITION || isLastItemShown) {
            return null;
        }

        View firstVisibleView = layoutManager.findViewByPosition(firstVisiblePosition);
        if (firstVisibleView == null) {
            return null;
        }
        // The first item is kept when at least half of it is visible, otherwise the next one
        // snaps to the start.
        int visibleEnd = helper.getDecoratedEnd(firstVisibleView) - helper.getStartAfterPadding();
        if (visibleEnd >= helper.getDecoratedMeasurement(firstVisibleView) / 2) {
            return firstVisibleView;
        }
        return layoutManager.findViewByPosition(firstVisiblePosition + 1);
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }
}
