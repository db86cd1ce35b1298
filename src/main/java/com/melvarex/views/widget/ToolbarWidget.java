/*
 * A white MaterialToolbar that moves between three states: plain, a single delete action, and a
 * dark deletion mode with a back arrow, select, deselect and delete-all actions and a count in the
 * delete-all title. Menu clicks and navigation clicks go through two listeners that only
 * setUpInitialMenu attaches, so that method must be called before clicks do anything, and both
 * report to a delegate held through a weak reference. The stored title and delete-button flag let
 * a state be redrawn after the menu has been cleared.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melvarex.lemondedumulticoque.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.lang.ref.WeakReference;

/**
 * A fully customizable Toolbar View
 */
public class ToolbarWidget extends MaterialToolbar {

    private String toolbarTitle;
    private boolean isDeleteButtonVisible;

    /**
     * The delegate is held weakly so the toolbar does not keep it alive; initView seeds an empty
     * reference so get() can be called before any delegate is set.
     */
    private WeakReference<ToolbarWidgetDelegate> toolbarWidgetDelegateWeakReference;

    /**
     * Interface used to communicate with ToolbarWidget
     */
    public interface ToolbarWidgetDelegate {

        void onDeleteMenuVisible(boolean isVisible);

        void onSelectAllButtonClicked();

        void onDeselectAllButtonClicked();

        void onDeleteAllButtonClicked();
    }

    public ToolbarWidget(Context context) {
        super(context);
        initView();
    }

    public ToolbarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ToolbarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * method to handle menus selection in ToolbarWidget
     */
    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = menuItem -> {

        // With no live delegate, every item, the delete button included, is left unhandled and the
        // toolbar does not change.
        if (toolbarWidgetDelegateWeakReference.get() == null) return false;

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_delete) {

            showDeletionMenu();
            return true;

        } else if (itemId == R.id.action_delete_all) {

            toolbarWidgetDelegateWeakReference.get().onDeleteAllButtonClicked();
            return true;

        } else if (itemId == R.id.action_select_all) {

            toolbarWidgetDelegateWeakReference.get().onSelectAllButtonClicked();
            return true;

        } else if (itemId == R.id.action_deselect_all) {

            toolbarWidgetDelegateWeakReference.get().onDeselectAllButtonClicked();
            return true;
        }

        return false;
    };

    /**
     * method to handle click on navigation button
     */
    private final View.OnClickListener onClickListener = view -> {

        // A navigation icon is set only by configureDeletionMenu here, so this click leaves
        // deletion mode: the toolbar is redrawn with the single delete button and the delegate is
        // told the deletion menu is hidden. When deletion is not allowed, the click does nothing.
        if (isDeleteButtonVisible) {

            getMenu().clear();
            setNavigationIcon(null);
            setTitle(toolbarTitle);
            inflateMenu(R.menu.toolbar_delete_menu);
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

            if (toolbarWidgetDelegateWeakReference.get() == null) return;

            toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(false);
        }
    };

    private void initView() {
        toolbarWidgetDelegateWeakReference = new WeakReference<>(null);
    }

    /**
     * method to draw a plain ToolbarWidget
     */
    public void setUpInitialMenu() {

        getMenu().clear();
        setTitle(toolbarTitle);
        setOnMenuItemClickListener(onMenuItemClickListener);
        setNavigationOnClickListener(onClickListener);
        setNavigationIcon(null);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * method called to set toolbarWidget title
     *
     * @param toolbarTitle title of toolbarWidget
     */
    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    /**
     * method called to set if deletion button is visible or not
     *
     * @param deleteButtonVisible if delete button is visible or not
     */
    public void setDeleteButtonVisible(boolean deleteButtonVisible) {
        isDeleteButtonVisible = deleteButtonVisible;
    }

    /**
     * method called to draw a ToolbarWidget with a single button : delete
     */
    public void showDeletionMenuButton() {

        // Clearing first keeps the delete item from being added twice, and leaves an empty menu
        // when deletion is not allowed.
        getMenu().clear();

        if (isDeleteButtonVisible) {
            inflateMenu(R.menu.toolbar_delete_menu);
        }
    }

    /**
     * method called to hide the deletion menu and restore the plain ToolbarWidget
     */
    public void hideDeletionMenu() {

        getMenu().clear();
        setTitle(toolbarTitle);
        setNavigationIcon(null);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * method called to set the title of delete button
     */
    public void setDeleteMenuTitle(int selectionCount) {
        // The delete-all item exists only while the deletion menu is inflated, so in other states
        // this call changes nothing.
        MenuItem itemDelete = getMenu().findItem(R.id.action_delete_all);

        if (itemDelete != null) {
            itemDelete.setTitle(getResources().getString(R.string.menu_delete_all, selectionCount));
        }
    }

    /**
     * method called to add delegate methods
     *
     * @param toolbarWidgetDelegate methods to be implemented
     */
    public void setToolbarWidgetDelegate(ToolbarWidgetDelegate toolbarWidgetDelegate) {
        this.toolbarWidgetDelegateWeakReference = new WeakReference<>(toolbarWidgetDelegate);
    }

    private void showDeletionMenu() {

        // Entering deletion mode from the delete button always starts the count at 0.
        configureDeletionMenu(0);

        if (toolbarWidgetDelegateWeakReference.get() == null) return;

        toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(true);
    }

    /**
     * Redraws deletion mode with a new count; for example, 3 puts 3 into the delete-all title.
     * Unlike the private overload, it does not notify the delegate.
     */
    public void showDeletionMenu(int selectionCount) {

        configureDeletionMenu(selectionCount);
    }

    private void configureDeletionMenu(int selectionCount) {

        setTitle(null);
        getMenu().clear();
        inflateMenu(R.menu.toolbar_delete_activated_menu);
        setNavigationIcon(R.drawable.ic_arrow_back_white);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));

        MenuItem itemDelete = getMenu().findItem(R.id.action_delete_all);
        // There is no null check: toolbar_delete_activated_menu, inflated just above, must contain
        // action_delete_all, or this line throws.
        itemDelete.setTitle(getResources().getString(R.string.menu_delete_all, selectionCount));
    }
}
