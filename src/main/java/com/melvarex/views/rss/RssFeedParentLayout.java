/*
 * Hosts a toolbar, a tab strip and a pager, and keeps the toolbar title matched to the selected
 * page. fillViewWithData needs the children found in onFinishInflate, so it must run after
 * inflation; it takes one title per page, and getViewPager exposes the pager.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.lemondedumulticoque.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class RssFeedParentLayout extends CoordinatorLayout {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    public RssFeedParentLayout(Context context) {
        super(context);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tabLayout = findViewById(R.id.tab_layout);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
    }

    public void fillViewWithData(final List<String> titles) {
        // On tablets, or in portrait on any device, clearing the scroll flags keeps the toolbar
        // fixed; otherwise the flags set in the layout stay.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.setScrollFlags(0);
        }

        // An empty list leaves the toolbar title as it was.
        if (!titles.isEmpty()) {
            toolbar.setTitle(titles.get(0));
        }

        // With zero or one title there is nothing to switch between, so the tab strip is hidden.
        if (titles.size() <= 1) {
            tabLayout.setVisibility(GONE);
        }

        viewPager = findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        // Extending TabLayoutOnPageChangeListener keeps the tab indicator following the pager
        // while the title is also set; titles.get(position) needs at least as many titles as
        // pages, or it throws IndexOutOfBoundsException.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                toolbar.setTitle(titles.get(position));
            }

        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

}
