/*
 * Main screen for this login type. onCreate puts a MainTakeCommFragment at the front of the
 * inherited pager list and builds the pager adapter from that list. It then sets the navigation
 * icons and title and makes the fragment the system-menu listener. JPush broadcasts go to the base
 * class first, and the message action is then passed to the same fragment.
 */
package com.nortaria.client.disptakecomm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragmentAdapter;

public class MainTakeCommActivity extends MainActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentMain = new MainTakeCommFragment();
        // Index 0 makes the flight fragment the first pager page, and the adapter below is built
        // from the list only after this insert.
        mMainFragments.add(0, mFragmentMain);

        MainFragmentAdapter mainfragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), mMainFragments);
        mMainViewPager.setAdapter(mainfragmentAdapter);//为ViewPager设置适配器

        super.initLayout(R.drawable.ic_nav_main_normal, R.drawable.ic_nav_main_active,
                getResources().getString(R.string.sys_fragment_title_disp));

        // The fragment handles the system-menu clicks itself, so it must implement
        // PopupMenu.OnMenuItemClickListener or this cast fails.
        super.setSysMenu(R.menu.sysmenu_flig, (PopupMenu.OnMenuItemClickListener)mFragmentMain);
    }

    @Override
    public void onNavSelectedChange(int mindex){
        super.onNavSelectedChange(mindex);
    }

    @Override

    public void onJPushReceive(Context context, Intent intent) {
        super.onJPushReceive(context, intent);
        // Only the raw JSON text is handed on; the fragment reads head.msg to decide whether to
        // add, update or delete rows.
        if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH".equals(intent.getAction())) {
            String strMsg = intent.getStringExtra("MESSAGE_JPUSH");
            ((MainTakeCommFragment) mFragmentMain).jpushReveiver(strMsg);
        } else if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT".equals(intent.getAction())) {
            // 指令结果无需处理
        }
    }


}
