/*
 * Shows a dialog of search options seeded from an int array and reports the user's choice back.
 * The factory stores the array in the arguments, onCreateView inflates the layout and wires the
 * view's callback, and onViewCreated passes the stored array to that view. Confirm forwards the
 * selected ids to the registered callback, if it can still be reached, and then dismisses, while
 * cancel only dismisses. The callback is held weakly, so the caller must keep its own reference to
 * it.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.search.SearchOptionsPopupView;

import java.lang.ref.WeakReference;

public class SearchOptionsPopup extends AppCompatDialogFragment {
    /**
     * Key name for search options
     */
    private static final String SEARCH_OPTIONS = "search_options";
    /**
     * Callback during search option selection
     */
    private WeakReference<SearchOptionsPopupCallback> searchOptionsPopupCallbackWeakReference;

    /**
     * Main view
     */
    private SearchOptionsPopupView searchOptionsPopupView;

    /**
     * Factory method to build this popup with options array
     * @param arrayWithSelectedOption Consist of indexes of selected options
     * @return SearchOptionsPopup following parameters
     */
    public static SearchOptionsPopup newInstance(int[] arrayWithSelectedOption) {
        // The options go into the arguments rather than a field, so they are restored if the
        // system recreates the fragment.
        SearchOptionsPopup searchOptionsPopup = new SearchOptionsPopup();
        Bundle bundle = new Bundle();
        bundle.putIntArray(SEARCH_OPTIONS, arrayWithSelectedOption);

        searchOptionsPopup.setArguments(bundle);
        return searchOptionsPopup;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_options_popup_layout, container);

        searchOptionsPopupView = root.findViewById(R.id.popup_view);
        // The callback is wired before the view is returned, so it is in place before any button
        // can be clicked.
        searchOptionsPopupView.setSearchOptionsPopupViewCallback(searchOptionsPopupViewCallback);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = requireArguments();
        // This is null if the fragment was not built through newInstance, and the null is passed
        // to the view unchanged.
        int[] searchOptions = bundle.getIntArray(SEARCH_OPTIONS);
        searchOptionsPopupView.setSearchOptions(searchOptions);
    }

    /**
     * Public method to register callback for clicking search options
     * @param searchOptionsPopupCallback The callback
     */
    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback searchOptionsPopupCallback) {
        // This reference is not saved in the arguments, so after recreation no callback is set
        // until the caller registers one again.
        searchOptionsPopupCallbackWeakReference = new WeakReference<>(searchOptionsPopupCallback);
    }

    /**
     * Callback for when the options are selected in this popup
     */
    public interface SearchOptionsPopupCallback {
        /**
         * @param selectedOptions The options selected in the popup
         */
        void onSearchOptionsSelected(int[] selectedOptions);
    }

    /**
     * Callback
     */
    private final SearchOptionsPopupView.SearchOptionsPopupViewCallback searchOptionsPopupViewCallback = new SearchOptionsPopupView.SearchOptionsPopupViewCallback() {
        @Override
        public void onConfirmButtonClicked(int[] selectedOptionsId) {
            // If no callback was registered, or it has been garbage collected, the selection is
            // dropped, but the dialog still closes.
            if (searchOptionsPopupCallbackWeakReference != null && searchOptionsPopupCallbackWeakReference.get() != null) {
                searchOptionsPopupCallbackWeakReference.get().onSearchOptionsSelected(selectedOptionsId);
            }

            dismiss();
        }

        @Override
        public void onCancelButtonClicked() {
            dismiss();
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested here, before the fragment gives the dialog its content,
        // since window features must be requested before content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss lets the popup open after state is saved, though it may then not
            // be restored.
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException ise){
            // A failed show is only printed, so the caller gets no signal that the popup never
            // appeared.
            ise.printStackTrace();
        }
    }
}
