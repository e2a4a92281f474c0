/*
 * Runs the dispatch-task variant of the main screen. It places MainDispTaskFragment first in the
 * inherited page list and routes pushed dispatch messages and command results to that fragment and
 * to the message list. It also drives an NfcHelper from the activity lifecycle, listening only
 * between onResume and onPause.
 */
package com.nortaria.client.dispcomm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragmentAdapter;
import com.nortaria.client.util.NfcHelper;

public class MainDispTaskActivity extends MainActivity
{
    protected NfcHelper mNfcHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("GSETAG", "onCreate: {MainDispTaskActivity}");

        mFragmentMain = new MainDispTaskFragment();
        // Inserted at index 0, before the adapter is built, so that it becomes the first page.
        mMainFragments.add(0, mFragmentMain);

        MainFragmentAdapter mainFragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), mMainFragments);
        mMainViewPager.setAdapter(mainFragmentAdapter);

        initLayout(R.drawable.ic_nav_main_normal, R.drawable.ic_nav_main_active, getResources().getString(R.string.sys_fragment_title_disp));
        // The cast requires MainDispTaskFragment to implement the menu click listener.
        setSysMenu(R.menu.sysmenu_disp, (PopupMenu.OnMenuItemClickListener)mFragmentMain);

        mNfcHelper = new NfcHelper(this, NfcHelper.NFC_TYPE_MLST);
        mNfcHelper.setNfcParams("", 0);
    }

    @Override
    public void onNavSelectedChange(int selectPage)
    {
        super.onNavSelectedChange(selectPage);
    }

    @Override
    public void onJPushReceive(Context context, Intent intent)
    {
        super.onJPushReceive(context, intent);

        if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH".equals(intent.getAction()))
        {
            String message = intent.getStringExtra("MESSAGE_JPUSH");
            ((MainDispTaskFragment)mFragmentMain).updateDispMessage(message);
        }
        else if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT".equals(intent.getAction()))
        {
            DispCmdInfo cmdinfo = (DispCmdInfo) intent.getSerializableExtra("KEY_MESSAGE_CMD_RESULT_OBJ");
            // The command result is copied into nExcuteResult before the fragment is updated, so
            // the fragment receives it in that field.
            cmdinfo.nExcuteResult = cmdinfo.nCmdResult;

            Log.d("GSETAG", "MainDispBridgeActivity onJPushReceive: nExcuteResult=" + cmdinfo.nExcuteResult);

            ((MainDispTaskFragment)mFragmentMain).updateCmdResult(cmdinfo);

            // Each command result is also recorded in the message list under a dispatch-command
            // title.
            MessgInfo messg = new MessgInfo("调度指令", cmdinfo.strMessage);
            mFragmentMess.insertMessginfo(messg);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Android delivers a new intent before onResume, where recvNfc is then called.
        mNfcHelper.setIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mNfcHelper.stopListener();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Listening restarts on every resume and stops on every pause, so it covers only the time
        // the activity is in the foreground.
        mNfcHelper.startListener();
        mNfcHelper.recvNfc();
    }
}
