/*
 * Main screen for the dispatch release role, built on MainActivity. onCreate puts
 * MainDispFngxngFragment first in the pager, sets the bottom navigation and the pop-up menu, and
 * creates an NfcHelper. Push broadcasts either update that fragment's task data or record a
 * command result, which is also added to the message list. NFC listening follows the activity
 * lifecycle: it starts in onResume, stops in onPause, and each new intent is handed to the helper.
 */
package com.nortaria.client.fngxng;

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

public class MainDispFngxngActivity extends MainActivity {

    protected NfcHelper mNfcHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 任务界面
        mFragmentMain = new MainDispFngxngFragment();
        // Inserted at index 0, so the task fragment becomes the first pager page and the later
        // casts of mFragmentMain hold.
        mMainFragments.add(0, mFragmentMain);
        MainFragmentAdapter mainAdapter = new MainFragmentAdapter( getSupportFragmentManager(), mMainFragments );
        this.mMainViewPager.setAdapter( mainAdapter );

        //  底部按钮
        initLayout(R.drawable.ic_nav_main_normal, R.drawable.ic_nav_main_active,
                getResources().getString(R.string.sys_fragment_title_disp) );

        // popMenu
        setSysMenu(R.menu.sysmenu_disp_fangx, (PopupMenu.OnMenuItemClickListener)mFragmentMain );

        // NFC
        mNfcHelper = new NfcHelper(this, 0);
        mNfcHelper.setNfcParams("",0);
    }

    @Override
    public void onNavSelectedChange(int id)
    {
        super.onNavSelectedChange(id);
    }

    @Override
    public void onJPushReceive(Context context, Intent intent)
    {
        super.onJPushReceive(context, intent);
        if("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH".equals(intent.getAction()))
        {
            String message = intent.getStringExtra("MESSAGE_JPUSH");
            Log.d("GSETAG", "[MainDispFangxActivity] onJPushReceive: " + message);

            ((MainDispFngxngFragment)mFragmentMain).updateDispMessage(message);  // 更新任务数据
          }
        else
        if("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT".equals(intent.getAction()))   // 调度指令的结果
        {
            // The broadcast must carry a CmdDispFangxInfo under this key; if it is missing, the
            // null causes a failure on the next line.
            CmdDispFangxInfo cmdInfo = (CmdDispFangxInfo)intent.getSerializableExtra("KEY_MESSAGE_CMD_RESULT_OBJ");

            // Copies the command result into nExcuteResult before the fragment reads it, so the
            // fragment sees the server's result.
            cmdInfo.nExcuteResult = cmdInfo.nCmdResult;
            Log.d("GSETAG",  "MainDispFangxActivity onJPushReceive: nExcuteResult="+cmdInfo.nExcuteResult );

            // 更新调度指令的结果
           ((MainDispFngxngFragment)mFragmentMain).updateCmdResult(cmdInfo);

            MessgInfo msgInfo = new MessgInfo("调度指令", cmdInfo.strMessage);
            mFragmentMess.insertMessginfo(msgInfo);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mNfcHelper.setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNfcHelper.stopListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mNfcHelper is created in onCreate, which always runs before onResume, so it is non-null
        // here and in onPause.
        mNfcHelper.startListener();
        mNfcHelper.recvNfc();
    }

}
