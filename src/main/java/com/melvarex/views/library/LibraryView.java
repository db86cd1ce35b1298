/*
 * Lays out the library screen: a deletion grid of issue covers, an empty-library placeholder shown
 * when the grid has no data, and a disk-space bar with two labels along the bottom edge. The
 * placeholder is either the EmptyLibraryView card or a plain text alternative; the flag set by
 * showDefaultEmptyView picks which one fillContentsGridViewWithData toggles. Most public methods
 * only forward to the grid or the card. onMeasure reserves the bar's height below the grid through
 * diskBarHeight, and onLayout places the bar, then its labels, on top of the remaining bottom
 * strip.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.ToolbarWidget;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.List;

public class LibraryView extends ViewGroup {

    private EmptyLibraryView emptyLibraryView;

    private TextView emptyLibraryTextViewAlternative;

    private DeletionGridView deletionGridView;

    /**
     * Chooses which placeholder setEmptyViewVisibility changes. Set it before filling data.
     */
    private boolean isDefaultEmptyLibraryViewVisible;

    /**
     * Its track thickness is recomputed on every measure from the total-space label's height.
     */
    private LinearProgressIndicator spaceViewProgressBar;

    private TextView totalSpaceTextView;
    private TextView freeSpaceTextView;

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyLibraryView = findViewById(R.id.empty_library_view);
        emptyLibraryTextViewAlternative = findViewById(R.id.empty_library_message_alternative);
        deletionGridView = findViewById(R.id.deletion_grid_view);
        spaceViewProgressBar = findViewById(R.id.space_view_progress_bar);
        // The track uses a darkened form of the primary color, so the unfilled part stays distinct
        // from the primary-colored progress.
        spaceViewProgressBar.setTrackColor(Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        totalSpaceTextView = findViewById(R.id.used_space_text_view);
        freeSpaceTextView = findViewById(R.id.free_space_text_view);
    }

    public void showDefaultEmptyView(boolean showDefaultEmptyView){
        isDefaultEmptyLibraryViewVisible = showDefaultEmptyView;
    }

    /**
     * Wraps the three values in an adapter for EmptyLibraryView.setCoverUrl. The card then loads
     * the image after its next posted turn.
     */
    public void setEmptyLibraryCoverUrl(String coverUrl, String coverSpareUrl, long coverTimestamp){
        EmptyLibraryView.EmptyLibraryViewAdapter emptyLibraryViewAdapter = new EmptyLibraryView.EmptyLibraryViewAdapter();
        emptyLibraryViewAdapter.coverUrl = coverUrl;
        emptyLibraryViewAdapter.coverSpareUrl = coverSpareUrl;
        emptyLibraryViewAdapter.coverTimestamp = coverTimestamp;
        emptyLibraryView.setCoverUrl(emptyLibraryViewAdapter);
    }

    /**
     * The list must be non-null. An empty list hides the grid and shows the chosen placeholder,
     * and any other list does the reverse. The list is passed to the grid in both cases, so an
     * empty list also clears it.
     */
    public void fillContentsGridViewWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        if (issueCoverViewAdaptersList.isEmpty()){
            deletionGridView.setVisibility(GONE);
            setEmptyViewVisibility(VISIBLE);
        } else {
            deletionGridView.setVisibility(VISIBLE);
            setEmptyViewVisibility(GONE);
        }
        deletionGridView.fillViewWithData(issueCoverViewAdaptersList);
    }

    /**
     * Changes only the placeholder the flag currently selects. If the flag changes between calls,
     * the other placeholder keeps whatever visibility it last had.
     */
    private void setEmptyViewVisibility(int visibility){
        if (isDefaultEmptyLibraryViewVisible) {
            emptyLibraryView.setVisibility(visibility);
        } else {
            emptyLibraryTextViewAlternative.setVisibility(visibility);
        }
    }

    /**
     * A zero for either value hides both labels and the bar, which also sets diskBarHeight to 0 so
     * the grid takes the full height.
     */
    public void setDiskSpaceInformation(long totalSpace, long freeSpace){
        if (totalSpace == 0 || freeSpace == 0){
            totalSpaceTextView.setVisibility(GONE);
            freeSpaceTextView.setVisibility(GONE);
            spaceViewProgressBar.setVisibility(GONE);
        } else {
            totalSpaceTextView.setText(getContext().getString(R.string.total_space, Utils.bytesToHuman(totalSpace)));
            freeSpaceTextView.setText(getContext().getString(R.string.free_space, Utils.bytesToHuman(freeSpace)));
            // Gives the used share as a whole percentage. Multiplying before dividing in long
            // avoids truncating early: total 64000 and free 16000 give (48000 × 100) / 64000 = 75.
            spaceViewProgressBar.setProgress((int) (((totalSpace - freeSpace) * 100) / totalSpace));
        }
    }

    public void setToolbarWidget(ToolbarWidget toolbarWidget){
        deletionGridView.setToolbarWidget(toolbarWidget);
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback){
        emptyLibraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);
    }

    public void setDeletionGridViewCallback(DeletionGridView.DeletionGridViewCallback deletionGridViewCallback){
        deletionGridView.setDeletionGridViewCallback(deletionGridViewCallback);
    }

    /**
     * This and the methods below forward to the grid, which owns the cover views, deletion mode
     * and selection state.
     */
    public IssueCoverView getCoverViewAtIndex(int index){
        return deletionGridView.getCoverViewAtIndex(index);
    }

    public boolean isDeletionModeActivated(){
        return deletionGridView.isDeletionModeActivated();
    }

    public int[] getSelectedIndexArray() {
        return deletionGridView.getSelectedIndexArray();
    }

    public void setSelectedIndexList(int[] selectedIndexArray) {
        deletionGridView.setSelectedIndexList(selectedIndexArray);
    }

    public void resetView(){
        deletionGridView.resetView();
    }

    /**
     * The measure order matters: the total-space label is measured first because the bar's
     * thickness derives from its height, and the bar must be measured before diskBarHeight is read
     * for the empty view and the grid.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        if (totalSpaceTextView.getVisibility() == VISIBLE){
            totalSpaceTextView.measure(MeasureSpec.makeMeasureSpec(
                    0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (spaceViewProgressBar.getVisibility() == VISIBLE) {
            // The bar is 1.5 times the label's height, e.g. a 40 px label gives a 60 px bar, so a
            // label centred on it fits inside.
            int progressThickness = totalSpaceTextView.getMeasuredHeight() * 3 / 2;
            spaceViewProgressBar.setTrackThickness(progressThickness);
            spaceViewProgressBar.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(progressThickness, MeasureSpec.EXACTLY)
            );
        }

        if (freeSpaceTextView.getVisibility() == VISIBLE){
            freeSpaceTextView.measure(MeasureSpec.makeMeasureSpec(
                    0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // On a tablet the card is width / GOLDEN_RATIO wide, divided by GOLDEN_RATIO again in
        // landscape. On a phone it is 90% of the width, e.g. 972 of 1080 px, or width /
        // GOLDEN_RATIO in landscape.
        int emptyLibraryViewWidth;
        if (getResources().getBoolean(R.bool.deviceIsATablet)){
            emptyLibraryViewWidth = (int) (width / GenericConst.GOLDEN_RATIO);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                emptyLibraryViewWidth = (int) (emptyLibraryViewWidth / GenericConst.GOLDEN_RATIO);
            }
        } else {
            emptyLibraryViewWidth = width * 9 / 10;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                emptyLibraryViewWidth = (int) (width / GenericConst.GOLDEN_RATIO);
            }
        }
        // Measured whatever its visibility. AT_MOST lets the card pick its own height within the
        // space above the bar.
        emptyLibraryView.measure(
                MeasureSpec.makeMeasureSpec(emptyLibraryViewWidth,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height - diskBarHeight(), MeasureSpec.AT_MOST));

        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            emptyLibraryTextViewAlternative.measure(
                    MeasureSpec.makeMeasureSpec(
                            width * 9 / 10, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The grid fills the full width and every pixel above the bar, so it ends where the bar
        // begins.
        deletionGridView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - diskBarHeight(), MeasureSpec.EXACTLY));

        // Always takes the full size offered, whatever its children need.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** The bar's measured height while it shows; a hidden bar keeps its last measure, which no longer counts. */
    private int diskBarHeight() {
        return spaceViewProgressBar.getVisibility() == GONE ? 0 : spaceViewProgressBar.getMeasuredHeight();
    }

    /**
     * Children are laid out only when visible. The bar and its labels come last, with an early
     * return when the bar is gone.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        if (emptyLibraryView.getVisibility() == VISIBLE) {
            int emptyLibraryViewLeft = (width - emptyLibraryView.getMeasuredWidth()) / 2;

            // The card's free vertical space is split unevenly so that it sits above centre. For
            // example, a 1800 px height and an 800 px card give (int)(1000 × 0.381966011231047) =
            // 381.
            int emptyLibraryViewTop = (int) ((height - emptyLibraryView.getMeasuredHeight()) * 0.381966011231047);
            // When the card is tall relative to the screen, e.g. 1100 × 17 / 10 = 1870 > 1800, it
            // is instead centred in the height left after the action bar and the disk bar.
            if (emptyLibraryView.getMeasuredHeight() * 17 / 10 > height) {
                emptyLibraryViewTop = (height - Utils.getActionBarHeight(getContext()) - emptyLibraryView.getMeasuredHeight() - diskBarHeight()) / 2;
            }

            int emptyLibraryViewRight = emptyLibraryViewLeft + emptyLibraryView.getMeasuredWidth();

            int emptyLibraryViewBottom = emptyLibraryViewTop + emptyLibraryView.getMeasuredHeight();

            emptyLibraryView.layout(emptyLibraryViewLeft, emptyLibraryViewTop, emptyLibraryViewRight, emptyLibraryViewBottom);
        }

        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            int emptyLibraryTextViewLeft = (width - emptyLibraryTextViewAlternative.getMeasuredWidth()) / 2;

            // Puts the text's vertical centre, not its top, at that fraction of the height. For
            // example, 1800 px gives 687, so a 100 px text starts at 637.
            int emptyLibraryTextViewTop = (int) (height * 0.381966011231047) - emptyLibraryTextViewAlternative.getMeasuredHeight() / 2;

            int emptyLibraryTextViewRight = emptyLibraryTextViewLeft + emptyLibraryTextViewAlternative.getMeasuredWidth();

            int emptyLibraryTextViewBottom = emptyLibraryTextViewTop + emptyLibraryTextViewAlternative.getMeasuredHeight();

            emptyLibraryTextViewAlternative.layout(emptyLibraryTextViewLeft, emptyLibraryTextViewTop, emptyLibraryTextViewRight, emptyLibraryTextViewBottom);
        }

        if (deletionGridView.getVisibility() == VISIBLE){
            // Pinned to the top-left. Its measured height already excludes the bar.
            deletionGridView.layout(0, 0, deletionGridView.getMeasuredWidth(), deletionGridView.getMeasuredHeight());
        }

        // Returning here skips both labels too, since they are hidden together with the bar in
        // setDiskSpaceInformation.
        if (spaceViewProgressBar.getVisibility() == GONE){
            return;
        }

        int progressBarLeft = 0;

        int progressBarRight = progressBarLeft + spaceViewProgressBar.getMeasuredWidth();

        // The bar sits flush with the bottom edge, in exactly the strip the grid left free.
        int progressBarTop = height - spaceViewProgressBar.getMeasuredHeight();

        int progressBarBottom = height;

        spaceViewProgressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);

        // The total label is inset 10 dp from the left and centred vertically on the bar.
        int totalSpaceTextViewLeft = Utils.convertDpToPx(getContext(), 10);

        int totalSpaceTextViewTop = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - totalSpaceTextView.getMeasuredHeight()) / 2;

        int totalSpaceTextViewRight = totalSpaceTextViewLeft + totalSpaceTextView.getMeasuredWidth();

        int totalSpaceTextViewBottom = totalSpaceTextViewTop + totalSpaceTextView.getMeasuredHeight();

        totalSpaceTextView.layout(totalSpaceTextViewLeft, totalSpaceTextViewTop, totalSpaceTextViewRight, totalSpaceTextViewBottom);

        // The free label is right-aligned 10 dp from the right edge, so its left edge is computed
        // back from its width.
        int freeSpaceTextViewRight = width - Utils.convertDpToPx(getContext(), 10);

        int freeSpaceTextViewLeft = freeSpaceTextViewRight - freeSpaceTextView.getMeasuredWidth();

        int freeSpaceTextViewTop = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - freeSpaceTextView.getMeasuredHeight()) / 2;

        int freeSpaceTextViewBottom = freeSpaceTextViewTop + freeSpaceTextView.getMeasuredHeight();

        freeSpaceTextView.layout(freeSpaceTextViewLeft, freeSpaceTextViewTop, freeSpaceTextViewRight, freeSpaceTextViewBottom);
    }
}
