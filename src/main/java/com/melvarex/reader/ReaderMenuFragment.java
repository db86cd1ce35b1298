/*
 * Shows the reader's full-screen menu dialog and turns its button presses into other reader
 * dialogs or into changes of reading options. newInstance packs the menu flags into the arguments
 * bundle. onViewCreated reads them, finds the activity, its parent layout and the reader view
 * controller, and hands the view a callback. The callback relies on those fields, so it works only
 * once onViewCreated has run. Confirmed options are applied to the controller only where they
 * differ, saved to the default shared preferences and reported through ReaderEventsManager.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

public class ReaderMenuFragment extends AppCompatDialogFragment {

    /**
     * These three preference keys are package-visible so other reader classes can read the saved
     * options.
     */
    static final String TWIN_VIEW_PREF_NAME = "twin_view_activated";
    static final String NIGHT_MODE_PREF_NAME = "night_mode_activated";
    static final String SINGLE_PAGE_PREF_NAME = "single_page_activated";
    /**
     * Argument keys used only between newInstance and onViewCreated.
     */
    private static final String HAS_TABLE_OF_CONTENTS = "has_table_of_contents";
    private static final String SEARCH_ENABLED = "search_enabled";
    private static final String HAS_INDEXES = "has_indexes";
    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;
    private ReaderMenuView readerMenuView;
    private SharedPreferences.Editor preferencesEditor;
    private ReaderActivity readerActivity;
    private ReaderParentLayout readerParentLayout;
    private boolean documentHasIndexes;
    private ReaderEventsManager readerEventsManager;
    /**
     * Every branch uses fields set in onCreate or onViewCreated, so the view must not call it
     * before then.
     */
    private final ReaderMenuView.ReaderMenuViewCallback readerMenuViewCallback = new ReaderMenuView.ReaderMenuViewCallback() {
        @Override
        public void onHomeButtonClicked() {
            readerActivity.finishActivity();
        }

        @Override
        public void onSearchButtonClicked() {
           // A document with indexes gets the search result list dialog; otherwise the parent
           // layout opens its animated search view.
           if(documentHasIndexes) {
               ReaderSearchListFragment
                       .newInstance()
                       .show(getParentFragmentManager(), "reader_search_list_fragment");
           } else {
               readerParentLayout.openReaderSearchViewAnimated(true);
           }
            // dismissAllowingStateLoss still closes the menu when the activity state has already
            // been saved, where dismiss would throw.
            dismissAllowingStateLoss();
        }

        @Override
        public void onBookmarksButtonClicked() {
            ReaderBookmarksFragment
                    .newInstance()
                    .show(getParentFragmentManager(), "reader_bookmarks_fragment");

            dismissAllowingStateLoss();
        }

        @Override
        public void onTableOfContentsButtonClicked() {
            ReaderTableOfContentsFragment
                    .newInstance()
                    .show(getParentFragmentManager(), "reader_table_of_contents_fragment");

            dismissAllowingStateLoss();
        }

        @Override
        public void onRailwayButtonClicked() {
            RailwayFragment
                    .newInstance()
                    .show(getParentFragmentManager(), "reader_railway_fragment");

            dismissAllowingStateLoss();
        }

        @Override
        public void onToggleOptionsButtonClicked() {
            // The options panel opens inside the menu without dismissing it, and the choice comes
            // back through onReaderOptionsConfirmed.
            readerMenuView.displayReaderOptionsDialog(
                    readerViewController.isNightModeActivated(),
                    readerViewController.isTwinViewEnabled(),
                    isSinglePageModeAvailable(),
                    readerViewController.isSinglePageInLandscapeActivated());
        }

        // Single page is offered only when the controller allows it and the device is in
        // landscape, so in portrait it is always false.
        private boolean isSinglePageModeAvailable() {
            return readerViewController.isSinglePageModeAvailable() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public void onReaderOptionsConfirmed(ReaderMenuView.ReaderOptions readerOptions) {
            // if the switched option are different from the current ones then notify the readerViewController to refresh the reader with the selected options
            if (readerOptions.isNightModeActivated != readerViewController.isNightModeActivated()) {
                readerViewController.setNightModeActivated(readerOptions.isNightModeActivated, true);
            }

            if (readerOptions.isTwinViewActivated != readerViewController.isTwinViewEnabled()) {
                readerViewController.setTwinViewEnabled(readerOptions.isTwinViewActivated);
                // Controller and parent layout are both updated so that they stay in step.
                readerParentLayout.setTwinViewEnabled(readerOptions.isTwinViewActivated);
            }

            // In portrait the single-page choice is not applied to the controller, but it is still
            // saved to preferences below.
            if (isSinglePageModeAvailable() && (readerOptions.isSinglePageActivated != readerViewController.isSinglePageInLandscapeActivated())) {
                readerViewController.toggleSinglePageMode(true, readerOptions.isSinglePageActivated);
                readerDataHolder.clearPreviousPageStack();
            }

            // All three choices are saved, changed or not; the editor was created once in
            // onViewCreated, and apply writes asynchronously.
            preferencesEditor
                    .putBoolean(NIGHT_MODE_PREF_NAME, readerOptions.isNightModeActivated)
                    .putBoolean(TWIN_VIEW_PREF_NAME, readerOptions.isTwinViewActivated)
                    .putBoolean(SINGLE_PAGE_PREF_NAME, readerOptions.isSinglePageActivated)
                    .apply();

            // The tag is sent on every confirm, even when no option changed.
            readerEventsManager.tagReaderOptions(
                    readerOptions.isNightModeActivated,
                    readerOptions.isTwinViewActivated,
                    readerOptions.isSinglePageActivated);

            dismissAllowingStateLoss();
        }

        @Override
        public void onCloseMenuButtonClicked() {
            dismissAllowingStateLoss();
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so state has to travel
     * in the arguments.
     */
    public ReaderMenuFragment() {

    }

    /**
     * The flags go into the arguments bundle so they survive recreation, where plain fields would
     * be lost.
     */
    public static ReaderMenuFragment newInstance(ReaderMenuOptions readerMenuOptions) {
        ReaderMenuFragment readerMenuFragment = new ReaderMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(SEARCH_ENABLED, readerMenuOptions.isSearchEnabled);
        arguments.putBoolean(HAS_INDEXES, readerMenuOptions.documentHasIndexes);
        arguments.putBoolean(HAS_TABLE_OF_CONTENTS, readerMenuOptions.hasTableOfContents);
        readerMenuFragment.setArguments(arguments);
        return readerMenuFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        // getReaderEventsManager leaves the ids as they are, so the options tag carries nothing
        // the reader has not already set.
        readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_menu_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //make the menu dialog slightly translucent
        requireDialog().getWindow().getAttributes().alpha = 0.90f;

        readerActivity = (ReaderActivity) requireActivity();
        readerParentLayout = readerActivity.getReaderParentLayout();
        // The cast requires the fragment in reader_fragment_layout to be a ReaderViewController.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // requireArguments throws if no arguments were set, so create this fragment through
        // newInstance; missing keys read as false.
        Bundle arguments = requireArguments();
        boolean searchEnabled = arguments.getBoolean(SEARCH_ENABLED, false);
        documentHasIndexes = arguments.getBoolean(HAS_INDEXES, false);
        boolean enableTableOfContentsButton = arguments.getBoolean(HAS_TABLE_OF_CONTENTS, false);
        preferencesEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();

        // The root of reader_menu_layout must be a ReaderMenuView for this cast to hold.
        readerMenuView = (ReaderMenuView) view;
        ReaderMenuView.ReaderMenuViewAdapter adapter = new ReaderMenuView.ReaderMenuViewAdapter();
        adapter.isSearchEnabled = searchEnabled;
        adapter.isTableOfContentsEnabled = enableTableOfContentsButton;
        readerMenuView.fillViewWithData(adapter);
        readerMenuView.setMenuViewCallback(readerMenuViewCallback);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the slide animation when the dialog is first created.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the window animation while paused so that no slide plays when the window is
        // hidden and shown again with the activity.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    //restore the slide animation after a short delay
    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null){
            // The 500 ms delay lets the dialog reappear without the slide, and the getDialog check
            // covers a dialog that is gone by the time the action runs.
            requireView().postDelayed(()->{
                if(getDialog() != null) {
                    requireDialog().getWindow()
                            .setWindowAnimations(R.style.DialogAnimationSlide);
                }
            },500);
        }
    }

    /**
     * Plain holder that the caller fills and passes to newInstance; any flag left unset is false.
     */
    public static class ReaderMenuOptions {
        public boolean isSearchEnabled;
        public boolean documentHasIndexes;
        public boolean hasTableOfContents;
    }
}
