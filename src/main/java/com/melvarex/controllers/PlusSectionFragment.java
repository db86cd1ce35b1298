/*
 * Shows a menu built from the shared data holder's category list and sends each tap either to a
 * restore-purchases dialog or to the generic UI action dispatcher. onViewCreated flattens the
 * categories into one row list, with a header row for each titled category followed by its items.
 * The tap callback maps a row position back to a menu item by recounting in the same order, so the
 * two loops must stay in step. The fragment is registered with EventBus from onCreate to onDestroy
 * and passes billing events to a shared OnBillingEventAction only while resumed.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.PlusOptionView;
import com.melvarex.views.plus.PlusSectionView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlusSectionFragment extends Fragment {

    private PlusSectionView plusSectionView;
    /**
     * Kept from onViewCreated so that tap positions are resolved against the same list that built
     * the rows.
     */
    private List<PlusSectionCategory> plusSectionCategoryList;
    private OnBillingEventAction onBillingEventAction;
    private WorkerFragment workerFragment;

    /**
     * Receives a row position from the view. Header rows and out-of-range positions resolve to
     * null, and those taps are ignored.
     */
    private final PlusSectionView.PlusSectionViewCallback plusSectionViewCallback = position -> {
        final PlusSectionCategory.PlusSectionMenuItem plusSectionMenuItem =
                getSelectedMenuItemFromListAtIndex(position);
        if (plusSectionMenuItem != null) {
            showDetailViewByActionType(plusSectionMenuItem);
        }
    };

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so the subscription covers the whole fragment lifetime. It is
        // matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
        workerFragment = WorkerFragment.getWorkerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        plusSectionView = (PlusSectionView) inflater.inflate(
                R.layout.plus_section_layout,
                container,
                false
        );

        // Toolbar scrolling is turned off on tablets and in portrait. Only a phone in landscape
        // keeps the scroll flags from the layout.
        final boolean isTabletOrPortrait =
                getResources().getBoolean(R.bool.deviceIsATablet) ||
                        getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_PORTRAIT;
        if (isTabletOrPortrait) {
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)
                    plusSectionView.findViewById(R.id.toolbar).getLayoutParams();
            // A value of zero clears every scroll flag, so the toolbar stays fixed while the
            // content scrolls.
            params.setScrollFlags(0);
        }
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);
        return plusSectionView;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        plusSectionCategoryList = GenericMagDataHolder.getSharedInstance()
                .getPlusSectionCategoryList();

        final List<PlusOptionView.PlusOptionViewAdapter> adapterDataList = new ArrayList<>();
        for (final PlusSectionCategory plusSectionCategory : plusSectionCategoryList) {
            final PlusOptionView.PlusOptionViewAdapter categoryTitleAdapter =
                    new PlusOptionView.PlusOptionViewAdapter();
            categoryTitleAdapter.headerTitle = plusSectionCategory.getTitle();
            categoryTitleAdapter.isHeader = true;

            // An untitled category gets no header row. getSelectedMenuItemFromListAtIndex skips
            // its counter step under the same test, which keeps the positions aligned.
            if (!Utils.isEmptyString(categoryTitleAdapter.headerTitle)) {
                adapterDataList.add(categoryTitleAdapter);
            }

            for (final PlusSectionCategory.PlusSectionMenuItem plusSectionMenuItem :
                    plusSectionCategory.getPlusSectionMenuItemList()) {
                final PlusOptionView.PlusOptionViewAdapter menuItemAdapter =
                        new PlusOptionView.PlusOptionViewAdapter();
                menuItemAdapter.iconURL = plusSectionMenuItem.iconUrl;
                menuItemAdapter.optionTitle = plusSectionMenuItem.title;
                adapterDataList.add(menuItemAdapter);
            }
        }
        plusSectionView.fillViewWithData(adapterDataList);

        // onBillingEventReceived uses this only while the fragment is resumed, and resume comes
        // after this point.
        onBillingEventAction = new OnBillingEventAction(requireContext());
        // If a purchase restore is already running when the view is built, the in-progress message
        // is shown right away.
        if (workerFragment.isBillingRestoring()) {
            onBillingEventAction.showRestorationInProgressMessage(plusSectionView);
        }
    }

    /**
     * Positions are counted as the list is built: a header slot for each category with a title,
     * then the category's items. With titled categories of 2 and 3 items, index 0 (a header) gives
     * null, 1–2 give the first category's items, 3 gives null, 4–6 give the second category's
     * items, and 7 or more gives null.
     */
    private PlusSectionCategory.PlusSectionMenuItem getSelectedMenuItemFromListAtIndex(final int index) {
        int counter = 0;
        for (final PlusSectionCategory plusSectionCategory : plusSectionCategoryList) {
            // A titled category takes one position for its header row
            if (!Utils.isEmptyString(plusSectionCategory.getTitle())) {
                counter++;
            }
            for (final PlusSectionCategory.PlusSectionMenuItem plusSectionMenuItem :
                    plusSectionCategory.getPlusSectionMenuItemList()) {
                // Post-increment compares before it advances, so each item uses up one position
                // whether it matches or not.
                if (index == counter ++) {
                    return plusSectionMenuItem;
                }
            }
        }
        return null;
    }

    private void showDetailViewByActionType(final PlusSectionCategory.PlusSectionMenuItem plusSectionMenuItem) {
        if (plusSectionMenuItem.action.getActionType() == UIAction.UIActionType.RESTORE_PURCHASES) {
            // While a restore is in progress the tap does nothing, so a second restore dialog is
            // never offered.
            if (!workerFragment.isBillingRestoring()) {
                onBillingEventAction.showRestoreDialog(R.string.restore_dialog_message, plusSectionView);
            }
        } else {
            // The item's title is passed as the "fullscreen_fragment" parameter before the action
            // is dispatched.
            plusSectionMenuItem.action.addParameter("fullscreen_fragment", plusSectionMenuItem.title);
            UIActionManager.performUIAction(requireContext(), plusSectionMenuItem.action);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(final BillingEvent billingEvent) {
        // Billing events that arrive while the fragment is paused or stopped are dropped, not
        // queued.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, plusSectionView);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
