/*
 * A FragmentPagerAdapter over lists held by the caller. getItem returns the fragment at a position
 * and getPageTitle the title at the same index, so the two lists are matched by position.
 */
package com.nortaria.client.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的通用 Fragment 适配器，页标题（供 TabLayout 使用）取自 titles。
 */
public class CommonFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments;
    private List<String> mTitles;

    public CommonFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    public CommonFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        this(fm, fragments, null);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null fragment list gives an empty pager.
        return mFragments == null ? 0 : mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With no titles, or with fewer titles than fragments, the affected pages have no title.
        if (mTitles == null || position < 0 || position >= mTitles.size())
            return null;
        return mTitles.get(position);
    }
}
