/*
 * Shows issue covers in a RecyclerView grid and runs a selection mode for deleting them. The cover
 * data list is created once in initView and handed to the recycler adapter. fillViewWithData later
 * refills that same list in place. A long press, or the toolbar's delete menu, turns selection
 * mode on. Taps then toggle check marks instead of going to the callback, and the toolbar's delete
 * action reports the checked positions to the callback. The toolbar widget must be set before data
 * is filled or the grid is pressed, because several paths use it without a null check.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.ToolbarWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DeletionGridView extends FrameLayout {
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private RecyclerView recyclerView;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    /**
     * Held weakly so the grid does not keep its callback alive; get() may return null, and both
     * call sites check for that before calling.
     */
    private WeakReference<DeletionGridViewCallback> mDeletionGridViewCallbackWeakReference;
    private ToolbarWidget mToolbarWidget;
    /**
     * True while check marks are shown; decides whether a tap toggles a cover or is passed on to
     * the callback.
     */
    private boolean deletionModeActivated;

    /**
     * Turns grid touches into selection or navigation, using the adapter position of the touched
     * cover.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(deletionModeActivated){
                setCoverCheckedAtIndex(position);
            }
            else{
                if (mDeletionGridViewCallbackWeakReference.get() != null) {
                    mDeletionGridViewCallbackWeakReference.get().onCoverClickedAtIndex(position);
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            if(!deletionModeActivated){
                // Selection mode is switched on first, which refreshes every cover. The toggle and
                // the menu are posted so they run in a later message, after that refresh has been
                // requested. The menu title count of one is for the pressed cover.
                setDeletionModeActivated(true);
                post(() -> {
                    setCoverCheckedAtIndex(position);
                    mToolbarWidget.showDeletionMenu(1);
                });
            }
        }
    };

    private final ToolbarWidget.ToolbarWidgetDelegate toolbarWidgetDelegate = new ToolbarWidget.ToolbarWidgetDelegate() {
        @Override
        public void onDeleteMenuVisible(boolean deleteMenuVisible) {
            // Keeps selection mode in step with the toolbar: hiding the delete menu turns the mode
            // off and clears every check.
            setDeletionModeActivated(deleteMenuVisible);
        }

        @Override
        public void onDeleteAllButtonClicked() {
            List<Integer> listOfSelectedCoverIndices = new ArrayList<>();

            for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
                IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueCoverViewAdaptersList.get(i);
                if (issueCoverViewAdapter.coverLayerViewAdapter.isChecked) {
                    listOfSelectedCoverIndices.add(i);
                }
            }
            // Descending order lets a receiver remove covers one at a time without shifting the
            // indices still to come; checked positions 1, 2 and 4 are delivered as [4, 2, 1].
            Collections.sort(listOfSelectedCoverIndices, Collections.reverseOrder());
            if (mDeletionGridViewCallbackWeakReference.get() != null) {
                mDeletionGridViewCallbackWeakReference.get().onDeleteButtonClicked(listOfSelectedCoverIndices);
            }
        }

        @Override
        public void onSelectAllButtonClicked() {
            setAllViewsChecked(true);
            // The title count equals the list size because every cover is now checked.
            mToolbarWidget.setDeleteMenuTitle(issueCoverViewAdaptersList.size());
        }

        @Override
        public void onDeselectAllButtonClicked() {
            setAllViewsChecked(false);
            mToolbarWidget.setDeleteMenuTitle(0);
        }

        private void setAllViewsChecked(boolean itChecked) {
            for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
                IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueCoverViewAdaptersList.get(i);
                // Each model entry is updated first. Only covers currently laid out have a view to
                // refill directly; the others return null and take the new state when the range
                // notification below rebinds them.
                issueCoverViewAdapter.coverLayerViewAdapter.checkVisible = true;
                issueCoverViewAdapter.coverLayerViewAdapter.isChecked = itChecked;
                CoverLayerView coverLayerView = getCoverLayerViewAtIndex(i);
                if (coverLayerView != null) {
                    coverLayerView.fillViewWithData(issueCoverViewAdapter.coverLayerViewAdapter);
                }
            }
            issuesVerticalRecyclerAdapter.notifyItemRangeChanged(0, issueCoverViewAdaptersList.size());
        }
    };

    public DeletionGridView(Context context) {
        super(context);
        initView();
    }

    public DeletionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DeletionGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflation attaches the layout to this frame, so the recycler view is then found among
        // its children.
        LayoutInflater.from(getContext()).inflate(R.layout.contents_list_layout, this, true);
        recyclerView = findViewById(R.id.issues_recycler_view);

        // The column count comes from resources, so it can differ between device configurations.
        final int numberOfColumns = getResources().getInteger(R.integer.number_of_columns_for_issues);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numberOfColumns);
        recyclerView.setLayoutManager(gridLayoutManager);

        int elementSpacing = Utils.computeSpacingForIssueGridView(getContext());
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(elementSpacing, EqualSpacingItemDecoration.GRID);
        itemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(itemDecoration);

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // This list object is the one given to the adapter; later updates change its contents
        // rather than replace it.
        issueCoverViewAdaptersList = new ArrayList<>();
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        // Starts with an empty reference so callback lookups return null instead of throwing
        // before a callback is set.
        mDeletionGridViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapterList) {
        // Existing entries are dropped and the new ones copied in, keeping the list instance the
        // adapter was built with.
        if (!this.issueCoverViewAdaptersList.isEmpty()) {
            this.issueCoverViewAdaptersList.clear();
        }
        this.issueCoverViewAdaptersList.addAll(issueCoverViewAdapterList);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
        // The delete button is shown only when there is at least one cover, while the menu button
        // is shown in either case.
        mToolbarWidget.setDeleteButtonVisible(!issueCoverViewAdapterList.isEmpty());
        mToolbarWidget.showDeletionMenuButton();
    }

    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        // A null widget is ignored and leaves any earlier one in place.
        if (toolbarWidget != null) {
            mToolbarWidget = toolbarWidget;
            mToolbarWidget.setToolbarWidgetDelegate(toolbarWidgetDelegate);
        }
    }

    public void setDeletionGridViewCallback(DeletionGridViewCallback deletionGridViewCallback) {
        mDeletionGridViewCallbackWeakReference = new WeakReference<>(deletionGridViewCallback);
    }

    public IssueCoverView getCoverViewAtIndex(int coverIndex) {
        // Returns null when the position has no laid-out view, such as a cover scrolled off
        // screen. The layout manager is set in initView, so the non-null check holds after
        // construction.
        return (IssueCoverView) Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(coverIndex);
    }

    private CoverLayerView getCoverLayerViewAtIndex(int coverIndex) {
        IssueCoverView issueCoverView = getCoverViewAtIndex(coverIndex);
        if (issueCoverView == null) {
            return null;
        }
        return issueCoverView.getCoverLayerView();
    }

    public boolean isDeletionModeActivated() {
        return deletionModeActivated;
    }

    /**
     * Turning the mode on only reveals check boxes and keeps existing checks. Turning it off also
     * clears every check, so a later activation starts with nothing selected.
     */
    private void setDeletionModeActivated(boolean activated) {
        this.deletionModeActivated = activated;
        for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueCoverViewAdaptersList.get(i);
            if (activated) {
                issueCoverViewAdapter.coverLayerViewAdapter.checkVisible = true;
            } else {
                issueCoverViewAdapter.coverLayerViewAdapter.checkVisible = false;
                issueCoverViewAdapter.coverLayerViewAdapter.isChecked = false;
            }
            CoverLayerView coverLayerView = getCoverLayerViewAtIndex(i);
            if (coverLayerView != null) {
                coverLayerView.fillViewWithData(issueCoverViewAdapter.coverLayerViewAdapter);
            }
        }
        issuesVerticalRecyclerAdapter.notifyItemRangeChanged(0, issueCoverViewAdaptersList.size());
    }

    /**
     * Indices come out in ascending position order, unlike the descending list sent by the delete
     * action.
     */
    public int[] getSelectedIndexArray() {
        List<Integer> selectedCoverIndexList = new ArrayList<>();
        for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueCoverViewAdaptersList.get(i);
            if (issueCoverViewAdapter.coverLayerViewAdapter.isChecked) {
                selectedCoverIndexList.add(i);
            }
        }

        int[] selectedIdsArray = new int[selectedCoverIndexList.size()];
        for (int i = 0; i < selectedCoverIndexList.size(); i++) {
            selectedIdsArray[i] = selectedCoverIndexList.get(i);
        }
        return selectedIdsArray;
    }

    /**
     * Each valid index flips that cover's check rather than setting it, on top of any checks kept
     * by activation. Out-of-range indices are skipped, and a repeated index cancels itself. With
     * four covers and input [2, 2, 5], cover 2 ends unchanged and 5 is ignored.
     */
    public void setSelectedIndexList(int[] issueIndexArray) {
        setDeletionModeActivated(true);
        // The flips run in a posted message, after the activation refresh has been requested.
        post(() -> {
            for (int issueIndex : issueIndexArray) {
                if (issueIndex >= 0 && issueIndex < issueCoverViewAdaptersList.size()) {
                    IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueCoverViewAdaptersList.get(issueIndex);
                    issueCoverViewAdapter.coverLayerViewAdapter.isChecked = !issueCoverViewAdapter.coverLayerViewAdapter.isChecked;
                }
            }
            // The count shown is the covers actually checked, not the indices requested.
            mToolbarWidget.showDeletionMenu(getSelectedIndexArray().length);
            issuesVerticalRecyclerAdapter.notifyItemRangeChanged(0, issueCoverViewAdaptersList.size());
        });
    }

    /**
     * Only a cover with a laid-out view can be toggled. The toggle goes through its cover layer
     * view, and the title count is then taken from the model entries.
     */
    private void setCoverCheckedAtIndex(int coverIndex) {
        IssueCoverView issueCoverView = getCoverViewAtIndex(coverIndex);
        if (issueCoverView == null) {
            return;
        }
        CoverLayerView coverLayerView = issueCoverView.getCoverLayerView();
        coverLayerView.setChecked(!coverLayerView.isChecked());
        int selectedIndicesNumber = 0;
        for (IssueCoverView.IssueCoverViewAdapter adapter : issueCoverViewAdaptersList) {
            if (adapter.coverLayerViewAdapter.isChecked) {
                selectedIndicesNumber++;
            }
        }
        mToolbarWidget.setDeleteMenuTitle(selectedIndicesNumber);
    }

    /**
     * Leaves selection mode with all checks cleared, and restores the menu button only when there
     * are covers to delete.
     */
    public void resetView() {
        setDeletionModeActivated(false);
        if (mToolbarWidget != null) {
            mToolbarWidget.hideDeletionMenu();
            if (!issueCoverViewAdaptersList.isEmpty()) {
                mToolbarWidget.showDeletionMenuButton();
            }
        }
    }

    /**
     * Receives plain taps made outside selection mode, and the checked positions in descending
     * order when delete is pressed.
     */
    public interface DeletionGridViewCallback {
        void onCoverClickedAtIndex(Integer coverClickedIndex);
        void onDeleteButtonClicked(List<Integer> indicesForCoversToRemove);
    }
}
