/*
 * Collects incoming messages into a list and tracks whether any arrived while the tab was not
 * showing. A broadcast receiver registered when the view is first built takes the MessgInfo
 * carried by each matching intent and hands it to insertMessginfo, which may first add a default
 * MessgInfo and then appends the message. While the fragment is resumed the list scrolls to the
 * newest entry; otherwise MainActivity is told there are unread messages, and setResume clears
 * that state on the next resume. The receiver is unregistered in onDestroy.
 */
package com.nortaria.client.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;

import java.util.ArrayList;
import java.util.List;

public class MainMessFragment extends MainFragment {

    private List<MessgInfo> mDataList = new ArrayList<>();
    private ListView mListView = null;
    private MessListAdapter mAdapter = null;
    protected BroadcastReceiver mGseBroadcastReceiver;
    /**
     * True from a message arriving while the fragment is not resumed until the next resume.
     */
    public boolean isShowUnread = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_main_mess, container, false);
            mListView = (ListView)mFragmentView.findViewById(R.id.LISTVIEW_MAIN);
            // Replaces the list made at field initialisation, so the adapter and insertMessginfo
            // share this one.
            mDataList = new ArrayList<>();
            mAdapter = new MessListAdapter(mContext,mDataList);
            mListView.setAdapter(mAdapter);

            // Created only on the first onCreateView because the view is cached, so each fragment
            // holds one receiver, which onDestroy removes.
            mGseBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    insertMessginfo(context, intent);
                }
            };


            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
            // From API 33 a context-registered receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED takes only this app's broadcasts, and older versions take no
            // flag.
            if (Build.VERSION.SDK_INT >= 33)
                mContext.registerReceiver(mGseBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                mContext.registerReceiver(mGseBroadcastReceiver, intentFilter);
        }
        else {
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if(parent != null)
                parent.removeView(mFragmentView);
        }
        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(mGseBroadcastReceiver);
    }

    public void onMainFragmentSelected(boolean bSelected){
        super.onMainFragmentSelected(bSelected);
        if(bSelected) {
            ((MainActivity) mContext).setSysTitle(getResources().getString(R.string.sys_fragment_title_mess));
            ((MainActivity) mContext).showSysBtnRight(false);
        }
    }

    /**
     * On resume, scrolls to the newest entry and clears the unread state; the null check covers a
     * call made before the view exists.
     */
    public void setResume(boolean bResume){
        super.setResume(bResume);
        if(isFragmentResumed){
            if(mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mAdapter.getCount() - 1);
            }
            isShowUnread = false;
            if(mContext != null) {
                ((MainActivity)mContext).setMessgUnread(false);
            }
        }
    }

    public void insertMessginfo(Context context, Intent intent){
        // Only the message action is handled; the extra is cast to MessgInfo.
        if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE".equals(intent.getAction())) {
              MessgInfo inInfo = (MessgInfo) intent.getSerializableExtra("MESSAGE_MESSAGE_OBJ");
              insertMessginfo(inInfo);
        }
    }

    public void insertMessginfo(MessgInfo inInfo){
        Log.d("GSETAG","MainMessFragment insertMessginfo=" + inInfo.strContent);
        // When isCurrentNewTime returns true, a default MessgInfo is placed before the new
        // message.
        if(MessgInfo.isCurrentNewTime()){
            MessgInfo messTime = new MessgInfo();
            mDataList.add(messTime);
        }
        mDataList.add(inInfo);
        mAdapter.notifyDataSetChanged();
        // When resumed, the list jumps to the newest entry; otherwise the unread flag is set here
        // and on MainActivity.
        if(isFragmentResumed){
            mAdapter.notifyDataSetChanged();
            mListView.setSelection(mAdapter.getCount() - 1);
        }
        else{
            isShowUnread = true;
            if(mContext != null) {
                ((MainActivity)mContext).setMessgUnread(true);
            }
        }
    }
}
