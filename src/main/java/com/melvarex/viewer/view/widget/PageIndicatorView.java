/*
 * A horizontal row of dot images that marks the current page. initIndicatorWithPageCount creates
 * one dot per page, and setSelectedPosition gives the dot at the given index the selected drawable
 * and every other dot the unselected one.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.viewer.core.R;

public class PageIndicatorView extends LinearLayoutCompat {

    private int dotsCount;
    private AppCompatImageView[] dots;

    private final LayoutParams params;

    public PageIndicatorView(Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp.
        params.setMargins(4, 0, 4, 0);
    }

    /**
     * Each call adds pageCount new dots after any existing children and replaces the array that
     * setSelectedPosition uses.
     */
    public void initIndicatorWithPageCount(int pageCount) {
        dotsCount = pageCount;
        dots = new AppCompatImageView[pageCount];

        for (int k = 0 ; k < dotsCount ; k++) {
            dots[k] = new AppCompatImageView(getContext());
            addView(dots[k], params);
        }
    }

    /**
     * An index outside 0..dotsCount-1 leaves every dot unselected. Before init, dotsCount is 0 and
     * nothing happens.
     */
    public void setSelectedPosition(int position) {
        for (int k = 0 ; k < dotsCount ; k++) {
            if (k == position) {
                dots[k].setImageResource(R.drawable.page_indicator_selected_item_dot);
            } else {
                dots[k].setImageResource(R.drawable.page_indicator_non_selected_item_dot);
            }
        }
    }
}
