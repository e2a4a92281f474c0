/*
 * Hosts two chart pages, flight overview and delay statistics, in a ViewPager tied to a TabLayout.
 * Loading is lazy. The first page's initialLoadData is posted after the view is created, and each
 * tab selection calls initialLoadData on its page. The refresh menu item calls loadData on the
 * page whose tab is selected. When this fragment is chosen in the main pager, it sets the
 * activity's title and menu, with itself as the menu listener.
 */
package com.nortaria.client.chrt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;
import com.nortaria.client.util.CommonFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainChrtFragment extends MainFragment
        implements PopupMenu.OnMenuItemClickListener, TabLayout.OnTabSelectedListener {

    private FragmentActivity mContext;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    // 航班总览和延误统计
    private ChrtOverallFragment mChrtOverallFragment;
    private ChrtDelayedFragment mChrtDelayedFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity. The pager's pages go to this fragment's child
        // fragment manager, so they are kept and restored with this fragment.
        mContext = (FragmentActivity) context;
    }

    public MainChrtFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once. On later calls the saved view is detached from its old parent
        // and returned again.
        if (null == mFragmentView) {
            mFragmentView = inflater.inflate(R.layout.fragment_main_chrt, container, false);

            mTabLayout = (TabLayout) mFragmentView.findViewById(R.id.TABLAYOUT_CHART);
            mViewPager = (ViewPager) mFragmentView.findViewById(R.id.VIEWPAGER_CHART);

            List<String> titles = new ArrayList<String>();
            titles.add("航班总览");
            titles.add("延误统计");

            mChrtOverallFragment = ChrtOverallFragment.newInstance();
            mChrtDelayedFragment = ChrtDelayedFragment.newInstance();

            //新建一个 Fragment 列表, 存放ChildFragment
            List<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(mChrtOverallFragment);
            fragments.add(mChrtDelayedFragment);

            //创建viewpager的adapter
            CommonFragmentAdapter mAdapter = new CommonFragmentAdapter(getChildFragmentManager(), fragments, titles);
            // titles and fragments are in the same order, so tab 0 is the overview page and tab 1
            // the delay page.
            mViewPager.setAdapter(mAdapter);

            //绑定 viewpager
            mTabLayout.setupWithViewPager(mViewPager);
            // This listener adds page loading on top of the tab-to-page syncing set up by
            // setupWithViewPager.
            mTabLayout.addOnTabSelectedListener(this);

            //通过handler异步执行
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    //第一次进来为第一个tab，需要自己初始化
                    mChrtOverallFragment.initialLoadData();
                }
            });

        } else {
            // 已经创建了 直接加载
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMainFragmentSelected(boolean isSelect) {
        super.onMainFragmentSelected(isSelect);
        // Only selection updates the activity. Deselection does nothing beyond the superclass
        // call.
        if(isSelect) {
            ((MainActivity) mContext).setSysTitle(getResources().getString(R.string.sys_fragment_title_chrt));
            ((MainActivity) mContext).setSysMenu(R.menu.sysmenu_chrt, this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Any selected position other than 0 refreshes the delay page. The method returns
                // false for every item.
                int nCurIdx = mTabLayout.getSelectedTabPosition();
                if (nCurIdx == 0) {
                    mChrtOverallFragment.loadData();
                } else {
                    mChrtDelayedFragment.loadData();
                }
                break;
        }
        return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each selection calls initialLoadData on the chosen page. Position 0 maps to the overview
        // page and any other position to the delay page.
        int nIndex = tab.getPosition();
        if (nIndex == 0) {
            mChrtOverallFragment.initialLoadData();
        } else {
            mChrtDelayedFragment.initialLoadData();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Reselecting a tab does not reload. Only the refresh menu item forces a new load.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

}
