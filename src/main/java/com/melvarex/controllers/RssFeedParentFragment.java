/*
 * Fragment that shows a view pager with one page per RSS feed in the shared data holder. It opens
 * on the feed whose title was given to newInstance, or on the title saved in the instance state.
 * Page titles and page fragments both come from rssFeedList in the same order, so position i
 * always means feed i.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.adapters.ViewPagerFragmentAdapter;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.RssFeed;
import com.melvarex.views.rss.RssFeedParentLayout;

import java.util.ArrayList;
import java.util.List;

public class RssFeedParentFragment extends Fragment {

    /**
     * Returns a new instance of this fragment for the given rss feed title.
     */
    @SuppressWarnings("SameParameterValue")
    public static RssFeedParentFragment newInstance(String rssFeedTitle) {
        RssFeedParentFragment fragment = new RssFeedParentFragment();
        Bundle args = new Bundle();
        // The "title" key is shared with onSaveInstanceState and onViewCreated.
        args.putString("title", rssFeedTitle);
        fragment.setArguments(args);
        return fragment;
    }

    private List<RssFeed> rssFeedList;
    private RssFeedParentLayout rssFeedParentLayout;
    private String selectedRssFeedTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This empty list is replaced by the holder's list in onViewCreated.
        rssFeedList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rssFeedParentLayout = (RssFeedParentLayout) inflater.inflate(
                R.layout.rss_feed_parent_layout, container, false);
        return rssFeedParentLayout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // This saves the title set in onViewCreated; changing pages does not update it.
        outState.putString("title", selectedRssFeedTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rssFeedList = GenericMagDataHolder.getSharedInstance().getRssFeedList();
        // Saved state takes precedence over the arguments. requireArguments throws if the fragment
        // was built without newInstance.
        selectedRssFeedTitle = savedInstanceState != null ?
                savedInstanceState.getString("title") : requireArguments().getString("title");
        List<String> nameList = new ArrayList<>();
        for (RssFeed rssFeed : rssFeedList) {
            nameList.add(rssFeed.getTitle());
        }
        // The layout gets the feed titles in list order, the same order the pager pages use.
        rssFeedParentLayout.fillViewWithData(nameList);
        setUpViewPager();
    }

    private void setUpViewPager() {
        ViewPagerFragmentAdapter viewPagerFragmentAdapter =
                new ViewPagerFragmentAdapter(getChildFragmentManager());
        // Creates the list fragment of the feed shown at the given page
        viewPagerFragmentAdapter.setViewPagerFragmentDelegate(
                position -> RssFeedListFragment.newInstance(rssFeedList.get(position).getTitle()));
        // If no feed title matches, for example when the title is null, the pager starts on page
        // 0. With duplicate titles the last match wins, so matches at 1 and 3 give index 3.
        int index = 0;
        for (int i = 0; i < rssFeedList.size(); i++) {
            RssFeed rssFeed = rssFeedList.get(i);
            viewPagerFragmentAdapter.addFragmentTitle(rssFeed.getTitle());
            if (TextUtils.equals(rssFeed.getTitle(), selectedRssFeedTitle)) {
                index = i;
            }
        }
        // The adapter is set before setCurrentItem so the requested page exists when selected.
        rssFeedParentLayout.getViewPager().setAdapter(viewPagerFragmentAdapter);
        rssFeedParentLayout.getViewPager().setCurrentItem(index);
    }
}
