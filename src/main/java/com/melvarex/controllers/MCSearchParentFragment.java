package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.widget.ToolbarWidget;

/**
 * The search tab: a toolbar showing the tab's title over an MCSearchFragment. Both search titles
 * open this fragment; only the title differs.
 */
public class MCSearchParentFragment extends Fragment {

    /**
     * The title is kept in the arguments, so it survives recreation.
     */
    public static MCSearchParentFragment newInstance(String title) {
        MCSearchParentFragment fragment = new MCSearchParentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tab_parent_layout, container, false);
        ToolbarWidget toolbarWidget = layout.findViewById(R.id.toolbar);
        toolbarWidget.setToolbarTitle(requireArguments().getString("title"));
        toolbarWidget.setUpInitialMenu();
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child is a fragment of MainActivity, which MCSearchFragment needs for its back
        // button delegate. A recreated fragment gets its child back from the child fragment
        // manager.
        if (getChildFragmentManager().findFragmentById(R.id.content_layout) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, new MCSearchFragment())
                    .commit();
        }
    }
}
