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
 * The bookmarks tab: a toolbar titled bookmarks over a BookmarksFragment, which has no toolbar of
 * its own.
 */
public class BookmarksParentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tab_parent_layout, container, false);
        ToolbarWidget toolbarWidget = layout.findViewById(R.id.toolbar);
        toolbarWidget.setToolbarTitle(getString(R.string.bookmarks));
        toolbarWidget.setUpInitialMenu();
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated fragment gets its child back from the child fragment manager.
        if (getChildFragmentManager().findFragmentById(R.id.content_layout) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, new BookmarksFragment())
                    .commit();
        }
    }
}
