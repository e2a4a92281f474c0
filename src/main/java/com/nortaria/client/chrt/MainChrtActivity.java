/*
 * Builds a main activity whose first page is a MainChrtFragment. It puts the fragment at the front
 * of the inherited fragment list, gives that list to a new pager adapter, and sets the chart
 * icons, title and system menu.
 */
package com.nortaria.client.chrt;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragmentAdapter;

public class MainChrtActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //添加统计图 Fragment
        mFragmentMain = new MainChrtFragment();

        // Inserted at index 0 so it becomes the first page. This must happen before the adapter is
        // built from mMainFragments.
        mMainFragments.add(0, mFragmentMain);
        // 设置适配器对象
        MainFragmentAdapter fragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), mMainFragments);
        mMainViewPager.setAdapter(fragmentAdapter);

        initLayout(R.drawable.ic_nav_chrt_normal, R.drawable.ic_nav_chrt_active, getResources().getString(R.string.sys_fragment_title_chrt));
        // The cast works because MainChrtFragment implements PopupMenu.OnMenuItemClickListener.
        setSysMenu(R.menu.sysmenu_chrt, (PopupMenu.OnMenuItemClickListener)mFragmentMain);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onNavSelectedChange(int tabIndex) {
        super.onNavSelectedChange(tabIndex);
    }

}
