/*
 * Supplies a ViewPager with one page per added title, building each page's fragment through a
 * delegate. The title list alone sets the page count, so titles must be added before the pager
 * asks for its pages.
 */
package com.melvarex.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
    private final List<String> mFragmentTitleList;
    private ViewPagerFragmentDelegate viewPagerFragmentDelegate;

    public void setViewPagerFragmentDelegate(ViewPagerFragmentDelegate viewPagerFragmentDelegate) {
        this.viewPagerFragmentDelegate = viewPagerFragmentDelegate;
    }

    public interface ViewPagerFragmentDelegate {
        Fragment getFragmentForIndex(int index);
    }

    public ViewPagerFragmentAdapter(FragmentManager fm) {
        // With this behavior only the current page's fragment is resumed; the others are held at
        // most in the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentTitleList = new ArrayList<>();
    }

    public void addFragmentTitle(String title) {
        mFragmentTitleList.add(title);
    }


    @Override
    public Fragment getItem(int position) {
        // Without a delegate, an empty Fragment fills the page, so the pager still receives a
        // non-null page.
        return viewPagerFragmentDelegate == null ? new Fragment() : viewPagerFragmentDelegate.getFragmentForIndex(position);
    }

    @Override
    public int getCount() {
        return mFragmentTitleList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
