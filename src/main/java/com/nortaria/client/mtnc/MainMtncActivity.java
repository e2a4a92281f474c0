/*
 * Sets up the main screen on top of MainActivity. It puts a MainMtncFragment on the first
 * ViewPager page, sets that page's navigation icons and title, and hands clicks on the system menu
 * to the fragment. Navigation changes and push messages are passed to MainActivity's handlers
 * first.
 */
package com.nortaria.client.mtnc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragmentAdapter;

public class MainMtncActivity extends MainActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentMain = new MainMtncFragment();

        // 设置ViewPager适配器
        mMainFragments.add(0, mFragmentMain);

        MainFragmentAdapter fragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), mMainFragments);
        mMainViewPager.setAdapter(fragmentAdapter);

        initLayout(R.drawable.ic_nav_main_normal, R.drawable.ic_nav_main_active, getResources().getString(R.string.sys_fragment_title_mtnc));

        // The cast requires MainMtncFragment to implement PopupMenu.OnMenuItemClickListener;
        // otherwise it throws ClassCastException.
        this.setSysMenu(R.menu.sysmenu_mtnc, (PopupMenu.OnMenuItemClickListener)mFragmentMain);
    }


    @Override
    public void onNavSelectedChange(int index){
        super.onNavSelectedChange(index);
    }



    @Override
    public void onJPushReceive(Context context, Intent intent) {

        super.onJPushReceive(context, intent);

        if ( "com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH".equals(intent.getAction())) {

            boolean isCurrent = isActivityForeground;

        } else if ( "com.nortaria.client.MESSAGE_RECEIVED_ACTION_CUSTOMER".equals(intent.getAction())) {

            boolean isCurrent = isActivityForeground;
        }

    }


}
