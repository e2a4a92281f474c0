package com.nortaria.client.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter for the main pages. It reads the caller's list, so pages must be added before the
 * adapter is set on the ViewPager.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

    private List<MainFragment> mFragments;

    public MainFragmentAdapter(FragmentManager fm, List<MainFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
