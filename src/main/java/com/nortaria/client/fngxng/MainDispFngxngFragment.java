/*
 * Keeps the list of Fangx tasks on screen and in step with the server. The list lives in the
 * static mDataList, which the adapter shows directly, so each change is followed by
 * notifyDataSetChanged. Rows arrive from an HTTP load (cmd 78), from pushed messages routed
 * through updateDispMessage (add, delete, update, reload, dispatch command) and from NFC
 * broadcasts that set a card status. Tapping a row or finishing a Bulu entry goes through
 * handleItem, which either sends a dispatch command or picks a daily task and opens
 * FangxWorkcardActivity. onCreateView must run first, since it builds the adapter, dialogs and
 * receiver that the other methods use.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseApp;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.NotifyUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDispFngxngFragment extends MainFragment implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener, FangxDailySelectDlg.OnDailySelectedListener
{
    /**
     * Static, so the rows outlive this fragment instance; the adapter holds this same list object,
     * so every add, remove or clear must be followed by notifyDataSetChanged before the view is
     * right again.
     */
    public static List<FangxInfo> mDataList = new ArrayList<FangxInfo>();
    protected ListView mListView;
    protected FangxListAdapter mAdapter;
    /**
     * The row being acted on, set by a row tap or a Bulu entry; a delete (09) for its CmbID resets
     * it to null, which onDailyTaskSelected checks.
     */
    protected FangxInfo mSelectedFangxInfo = null;
    protected FangxDailySelectDlg mFangxDailySelectDlg = null;           // 选择本班任务对话框
    private FangxBuluDlg mFangxBuluDlg;
    private FangxLocateCardDlg mFangxLocateCardDlg;

    /**
     * Created once in onCreateView and shared with FangxBuluDlg, so loadData and the Bulu flow
     * show and dismiss the same dialog.
     */
    protected ProgressDialog waitDlg = null;

    /**
     * Request code for the workcard screen; onActivityResult only passes the result on to the
     * superclass.
     */
    public static final int REQUEST_CODE_WORKCARD = 10;
    /**
     * A no-argument Handler uses the looper of the thread that builds the fragment; it runs the
     * one-second Bulu delay and the background command timeout.
     */
    private Handler mHandler = new Handler();


    /**
     * Built on the first 07 message and then reused.
     */
    private CmdDispFangxHelper mDispHelper = null;
    /**
     * The latest dispatch command; the timeout runnable and setResume both read it.
     */
    private CmdDispFangxInfo mCmdInfo = null;
    /**
     * True from the moment a command is created until its result arrives or the timeout fires;
     * while true, each resume shows the command popup again.
     */
    private boolean isCmdHandling = false;
    /**
     * Posted only when a command arrives while the app is in the background; if no answer comes in
     * time it marks the command -1 and copies the result onto the matching row.
     */
    private Runnable mBackgroudTimeoutRunnable = new Runnable()
    {
        @Override
        public void run() {

            isCmdHandling = false;
            GseAlarm.stop();
            mCmdInfo.setResult(-1);     // 超时，设为失败
            updateCmdResult(mCmdInfo);
        }
    };

    /**
     * Set when a reload (7B) arrives while the fragment is not resumed; setResume clears it and
     * reloads.
     */
    protected boolean isStartToReload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built once and cached. Later calls only detach it from its old parent so it
        // can be attached again. The receiver registration, dialog setup and first load therefore
        // happen only once, and onDestroy undoes the registration.
        if (null == mFragmentView) {
            mFragmentView = inflater.inflate(R.layout.fragment_main_disp, container, false);

            mListView = (ListView)mFragmentView.findViewById(R.id.LISTVIEW_MAIN);
            mListView.setOnItemClickListener(this);

            mAdapter = new FangxListAdapter(mContext, mDataList);
            mListView.setAdapter(mAdapter);

            // listener for button click on itemView.
            mAdapter.setOnTaskItemClickeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's button handler reads the row's FangxInfo from the clicked
                    // view's tag.
                    FangxInfo fx = (FangxInfo)v.getTag();
                    Log.d("GSETAG", "onClick: TaskItemClickeListener fx.nCmbID=" + fx.nCmbID + ", AirLine=" + fx.strAirLine);

                    FangxLocateCardDlg.FangxLocParam param = new FangxLocateCardDlg.FangxLocParam();

                    Log.d("GSETAG", "onClick: fx.nCardStatus=" + fx.nCardStatus);
                    param.nCombID = fx.nCmbID;
                    param.nCardst = fx.nCardStatus;
                    param.strFlsite = fx.strFlightSite;
                    // The locate-card dialog is created further down in this same first pass,
                    // before any row can be clicked.
                    mFangxLocateCardDlg.show(getActivity(), param);
                }
            });

            // first instance for CreateView(), register NFC-Brocast-Receiver
            IntentFilter intentFilter = new IntentFilter();
            // A high priority puts this receiver ahead of lower-priority receivers of the same
            // ordered broadcast.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC");
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                mContext.registerReceiver(mNfcBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                mContext.registerReceiver(mNfcBroadcastReceiver, intentFilter);
            }


            ((MainActivity)mContext).setSysTitle(getCurTitle());
            // The dialogs and waitDlg must exist before loadData, which shows waitDlg straight
            // away.
            mFangxDailySelectDlg = FangxDailySelectDlg.instance(this);
            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");

            // The list is cleared first so the screen starts empty until the reply arrives.
            mDataList.clear();
            loadData();

            // The Bulu dialog gets the shared waitDlg and the listener below, which adds the new
            // row and opens it.
            mFangxBuluDlg = FangxBuluDlg.instance(waitDlg, mOnBuluListener);
            mFangxLocateCardDlg = FangxLocateCardDlg.instance();
        }
        else {
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }

    protected String getCurTitle() {
        return getResources().getString(R.string.sys_fragment_title_fngxng);
    }

    /**
     * Shows the wait dialog, then requests cmd 78 for today's date in "yyyy-MM-dd" form. A reply
     * replaces mDataList, so a 7B reload does not list each card twice.
     */
    protected void loadData()
    {
        // Shown before the request and dismissed in both callbacks, so the dialog closes whether
        // the load succeeds or fails.
        waitDlg.setMessage("正在加载放行任务列表..");
        waitDlg.show();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // 请求后台数据，显示在界面
        RequestParams params = new RequestParams();
        params.put("cmd", "78");
        // Only today's tasks are requested; for example a load on 5 March 2024 sends
        // date=2024-03-05.
        params.put("date", sdf.format(new Date()));

        CommonOkHttpClient.get(params, new DisposeDataListener(){
            @Override
            public void onSuccess(Object responseObj, Object cmdcode) {
                waitDlg.dismiss();
                mDataList.clear();
                FangxInfo.jsonToArray((String)responseObj, mDataList);
                FangxInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Object reasonObj, Object cmdcode) {
                waitDlg.dismiss();
                Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                // On failure the list keeps what it already holds, which is empty after a refresh,
                // and is only re-sorted.
                FangxInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * After a Bulu entry is submitted, the new row is added and sorted, then opened one second
     * later as if it had been tapped.
     */
    private FangxBuluDlg.OnBuluListener mOnBuluListener = new FangxBuluDlg.OnBuluListener() {
        @Override
        public void onBulu(FangxInfo fx) {
            mDataList.add(fx);
            FangxInfo.sortList(mDataList);
            mAdapter.notifyDataSetChanged();
            waitDlg.setMessage("提交成功，正进入工作单..");
            waitDlg.show();

            // The selection is set before the delay, so handleItem acts on the new row when the
            // runnable runs.
            mSelectedFangxInfo = fx;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitDlg.dismiss();
                    handleItem();
                }
            }, 1000);
        }
    };


    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the single registration made when the view was first built.
        mContext.unregisterReceiver(mNfcBroadcastReceiver);
    }

    @Override
    public void onMainFragmentSelected(boolean selected)
    {
        super.onMainFragmentSelected(selected);

        // When this tab becomes current it takes over the title and menu and re-sorts, so changes
        // made while it was hidden show in order.
        if (selected) {
            ((MainActivity) mContext).setSysTitle(getCurTitle());
            ((MainActivity) mContext).setSysMenu(R.menu.sysmenu_disp_fangx, this);

            FangxInfo.sortList(mDataList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Refresh empties the list before reloading, so rows removed on the server do not stay
        // behind.
        if (item.getItemId() == R.id.action_refresh) {
            mDataList.clear();
            loadData();
        }
        else if (item.getItemId() == R.id.action_bulu) {
            // Opens the Bulu dialog with no starting row; a submitted entry comes back through
            // mOnBuluListener.
            mFangxBuluDlg.show(getActivity(), null);
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mDataList directly; this works because the adapter shows that same
        // list.
        mSelectedFangxInfo = mDataList.get(position);
        handleItem();
    }

    protected void handleItem()
    {
        // Needs mSelectedFangxInfo to be set. A row that can be dispatched sends its command; any
        // other row goes to a daily task, picked by the user unless only one exists.
        if (mSelectedFangxInfo.isCanDispatch()) {   // 可调度时直接发送调度指令
            mSelectedFangxInfo.sendDispatchCmd(mContext);
        }
        else {
            // With exactly one task the picker is skipped; with zero or several the picker is
            // shown with the list as it is.
            if (mSelectedFangxInfo.mTaskList.size() == 1) // 只有一项任务，直接本班任务界面
                onDailyTaskSelected(mSelectedFangxInfo.mTaskList.get(0));
            else
                mFangxDailySelectDlg.show(getActivity(), mSelectedFangxInfo.mTaskList);
        }
    }


    /**
     * An empty selection, or one whose card was deleted meanwhile, is ignored. The chosen task is
     * stored on the selected item before that item is serialized into the intent, so the workcard
     * screen receives it.
     */
    @Override
    public void onDailyTaskSelected(String dailyTask) {
        // dailyTask为空时不处理; nor when a 09 delete cleared the selection while the picker was open
        if (GseUtil.isEmpty(dailyTask) || mSelectedFangxInfo == null) return;
        mSelectedFangxInfo.strTaskType = dailyTask;
        Log.d("GSETAG", "onDailyTaskSelected: dailyTask=" + dailyTask);

        // 打开“放行工作单”界面，进行后面的处理
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("DISP_TASKINFO_OBJ", mSelectedFangxInfo);
        Intent mIntent = new Intent(mContext, FangxWorkcardActivity.class);
        mIntent.putExtras(mBundle);
        // The workcard's result comes back through onActivityResult, which only passes it to the
        // superclass.
        startActivityForResult(mIntent, REQUEST_CODE_WORKCARD);
        ((Activity)mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setResume(boolean isResumed)
    {
        super.setResume(isResumed);
        // Runs a reload that a 7B message deferred while the fragment was in the background.
        if (isResumed && isStartToReload) {
            isStartToReload = false;
            loadData();
        }

        // come back to foreground, and there was a cmd pop msg.
        if (isResumed && isCmdHandling) {
            // The popup is shown again on every resume until the command is answered or times out.
            mDispHelper.showCmdPop(mCmdInfo);
        }
    }

    /**
     * Finds the first row whose CmbID matches the command and copies the command's nCmdResult into
     * its nExeRslt; if no row matches, nothing changes.
     */
    public void updateCmdResult(CmdDispFangxInfo dispCmd)
    {
        Log.d("GSETAG", "updateCmdResult: dispCmd.nExcuteResult=" + dispCmd.nExcuteResult);
        for (FangxInfo fx : mDataList) {
            if (fx.nCmbID == dispCmd.nCmbID) {
                fx.nExeRslt = dispCmd.nCmdResult;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void updateDispMessage(String dispInfo) {

        try {
            JSONObject jsonObj = new JSONObject(dispInfo);
            // A message without "msg" throws JSONException, which is caught below and only logged.
            String msgType = jsonObj.getString("msg");

            if (msgType.equals("78"))
            {
                MsgAddDispInfo(dispInfo);   // 新增放行调度
            }
            else if (msgType.equals("09"))
            {
                MsgDelDispInfo(dispInfo);   // 删除放行调度
            }
            else if (msgType.equals("0C"))
            {
                MsgUpdateDispInfo(dispInfo);   // 更新放行调度
            }
            else if (msgType.equals("7B"))
            {
                // Reloads now if the fragment is resumed, otherwise on the next resume through
                // isStartToReload.
                if (isFragmentResumed)  loadData();
                else isStartToReload = true;
                ((MainActivity)mContext).sendToMessageFragment("系统消息", "重新加载数据");
            }
            else if (msgType.equals("07"))
            {
                // 关闭所有弹出框
                if (mFangxBuluDlg.isShowing()) mFangxBuluDlg.Dismiss();
                // A dispatch command first closes any open dialog, so the command popup is not
                // hidden behind them.
                if (mFangxDailySelectDlg.isShowing()) mFangxDailySelectDlg.Dismiss();
                if (mFangxLocateCardDlg.isShowing()) mFangxLocateCardDlg.Dismiss();

                Log.d("GSETAG", "[MainDispFngxngFragment] updateDispMessage: STR_CMD_DISPATCH message=" + dispInfo);

                // 构建调度指令处理类
                if (mDispHelper == null)
                    mDispHelper = new CmdDispFangxHelper(mContext);

                // 已经有命令消息在显示了，不再继续！
                if (mDispHelper.isShowing()) {
                    // While a command popup is showing, a new command is dropped, not queued.
                    Log.d("GSETAG", "updateDispMessage: cmd isShowing, return..");
                    return;
                }

                // 创建调度命令！
                mCmdInfo = mDispHelper.createCommand(dispInfo, new CmdDispFangxHelper.OnFangxCmdResult(){
                    @Override
                    public void onCmdUpdateResult(CmdDispFangxInfo cmdInfo) {
                        // Clearing the flag stops setResume from reshowing the popup, and the
                        // background timeout is dropped so it cannot overwrite the answer; the
                        // result is then broadcast as a serialized object.
                        isCmdHandling = false;
                        mHandler.removeCallbacks(mBackgroudTimeoutRunnable);
                        Log.d("GSETAG", "updateCmdResult: obj.nCmdResult=" + cmdInfo.nCmdResult);

                        Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("KEY_MESSAGE_CMD_RESULT_OBJ", cmdInfo );
                        intent.putExtras(bundle);
                        mContext.sendBroadcast(intent);
                    }
                });
                // createCommand may return null; then the message is ignored and no state changes.
                if (mCmdInfo != null) {
                    isCmdHandling = true;
                    // In the background the user is alerted by the alarm and a notification, and a
                    // timeout is armed; in the foreground the popup is shown at once.
                    if (GseApp.isRunningBackground) {
                        GseAlarm.start();
                        NotifyUtil.show(0, "调度指令，请及时处理");
                        mHandler.removeCallbacks(mBackgroudTimeoutRunnable);
                        // The timeout falls 60 s after the command's nCurTimeStamp, read as
                        // milliseconds: a command stamped 15,000 ms ago gets a delay of 60,000 −
                        // 15,000 = 45,000 ms, and one already older than 60 s gets a negative
                        // delay and runs at once.
                        long delay = 60 * 1000L - System.currentTimeMillis() + mCmdInfo.nCurTimeStamp;
                        mHandler.postDelayed(mBackgroudTimeoutRunnable, delay);   // 到点后开始超时runnable
                    }
                    else {
                        mDispHelper.showCmdPop(mCmdInfo);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GSETAG", "updateDispMessage: e=" + e.toString());
        }
    }

    /**
     * Adds a row from an 08-style push (msg 78): a message that initData rejects, or whose CmbID
     * is already listed, is dropped without any notice to the message fragment.
     */
    protected void MsgAddDispInfo(String strDispInfo)
    {
        FangxInfo newFx = new FangxInfo();
        if (!newFx.initData(strDispInfo))
            return;

        // 新插入时，可能已经有了，检查一下。
        for (FangxInfo fx : mDataList) {
            if (fx.nCmbID == newFx.nCmbID)
                return;
        }

        String strChangeInfo = "机位" + newFx.strFlightSite + "新增调度任务，航班：" + newFx.getFlightNo() + "，航线: " + newFx.strAirLine;
        ((MainActivity)mContext).sendToMessageFragment("调度信息", strChangeInfo);

        mDataList.add(newFx);
        FangxInfo.sortList(mDataList);  // 重新排序
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the first row whose CmbID matches. An unknown CmbID does nothing, and a parse
     * failure returns before anything changes.
     */
    private void MsgDelDispInfo(String strDispInfo)
    {
        FangxInfo fx = null;
        int nCmbID = 0;

        try {
            JSONObject jsonObj = new JSONObject(strDispInfo);
            nCmbID = jsonObj.getInt("CmbID");

            // 这里是：原来就存在的，要判断一下
            for (int i = 0; i < mDataList.size(); i++) {
                FangxInfo item = mDataList.get(i);
                if (item.nCmbID == nCmbID) {
                    fx = item;
                    break;
                }
            }
        }

        catch(JSONException e) {
            e.printStackTrace();
            Log.v("GSETAG", "Delschedule item parse fail!!! ");
            return ;
        }

        if (fx != null) {
            // Dropping the selection makes a daily-task pick that is still open for this row do
            // nothing.
            if (mSelectedFangxInfo != null && mSelectedFangxInfo.nCmbID == nCmbID)
                mSelectedFangxInfo = null;

            final String strChangeInfo = "机位" + fx.strFlightSite + "删除调度任务，, 航班：" + fx.getFlightNo() + "，航线: " + fx.strAirLine;
            ((MainActivity)mContext).sendToMessageFragment("调度信息", strChangeInfo);

            mDataList.remove(fx);
            mAdapter.notifyDataSetChanged();
        }
    }


    // 服务器更新消息：
    // {"msg":"0C","CmbID":...,"FlightID":...,"KeyName":...,"KeyValue":...}
    public void MsgUpdateDispInfo(String strDispInfo)
    {
        // Defaults used only for logging; any missing field throws and the method returns before
        // touching the list.
        int nCmbID = 0;
        String strFlgId = "";
        String strUpKey = "";
        String strUpVal = "";

        try {
            JSONObject jsonObj = new JSONObject(strDispInfo);
            nCmbID = jsonObj.getInt("CmbID");
            strFlgId = jsonObj.getString("FlightID");
            strUpKey = jsonObj.getString("KeyName");
            strUpVal = jsonObj.getString("KeyValue");
        }

        catch(JSONException e) {
            e.printStackTrace();
            Log.d("GSETAG", "[MainDispFngxngFragment] MsgUpdateDispInfo: e=" + e.toString());
            return ;
        }

        Log.d("GSETAG", "[MainDispFngxngFragment] nCmbID=" + nCmbID);
        Log.d("GSETAG", "[MainDispFngxngFragment] strUpKey=" + strUpKey);
        Log.d("GSETAG", "[MainDispFngxngFragment] strUpVal=" + strUpVal);

        String strInOrOut = "";
        String strSubKey = "";  // 对应的keyname

        String strChangeInfo = "";

        // Only the first row with the CmbID is updated. FlightID chooses the inbound or outbound
        // fields; if it matches neither, strInOrOut stays empty, but GSE_KDailyTask and Complete
        // are still applied below.
        for (FangxInfo fx : mDataList) {
            if (nCmbID != fx.nCmbID)
                continue;

            // 找到调度任务行，检查是进港，还是出港
            if (strFlgId.equals(fx.strFlightIDIn)){
                strInOrOut = "进港航班 " + fx.strFlightNoIn;

                // 	航班状态
                if (strUpKey.equals("GSE_KFlightState")) {
                    fx.strFStateIn = strUpVal;
                    strSubKey = "航班状态: " + strUpVal;
                    AlarmByUpdateInfo(strUpVal);
                }
                else if (strUpKey.equals("GSE_KDispatchState")) {
                    // A dispatch-state change stores nothing and adds no detail, yet the change
                    // notice below is still sent.
                    strSubKey = "";
                }
                else if (strUpKey.endsWith("Time")) {
                    fx.strTimeIn= strUpVal;
                    strSubKey = "时间: " + strUpVal;
                }
            }
            else if (strFlgId.equals(fx.strFlightIDOu)) {
                strInOrOut = "出港航班 " + fx.strFlightNoOu;

                if (strUpKey.equals("GSE_KFlightState")) {
                    fx.strFStateOu = strUpVal;
                    strSubKey = "航班状态: " + strUpVal;
                    AlarmByUpdateInfo(strUpVal);
                }
                else if (strUpKey.equals("GSE_KDispatchState")) {
                    strSubKey = "";
                }
                else if (strUpKey.endsWith("Time")) {
                    fx.strTimeOu= strUpVal;
                    strSubKey = "时间: " + strUpVal;
                }
            }

            // 任务状态有变化了，需要重新加载任务列表
            if (strUpKey.equals("GSE_KDailyTask")) {
                fx.setTaskList(strUpVal);
                strSubKey = "航班日检：" + strUpVal;
            }
            // 飞机检查任务完成
            else if (strUpKey.equals("Complete")) {
                fx.nJwCheckComplete = GseUtil.parseInt(strUpVal);
                Log.d("GSETAG", "MsgUpdateDispInfo: Complete!!!!! fx.nJwCheckComplete=" + fx.nJwCheckComplete);
                strSubKey = "飞机检查任务完成！";
            }
            // Always starts with fixed text, so it is non-empty whenever a row matched the CmbID,
            // even for an unknown key.
            strChangeInfo = "机位" + fx.strFlightSite + " " + strInOrOut + "，信息更新，" + strSubKey;
            break;
        }

        // Empty only when no row had the CmbID; then the list is not re-sorted and no notice is
        // sent.
        if (!GseUtil.isEmpty(strChangeInfo)) {
            FangxInfo.sortList(mDataList);  // 重新排序
            mAdapter.notifyDataSetChanged();
            ((MainActivity) mContext).sendToMessageFragment("调度信息", strChangeInfo);
        }
        else {
            Log.d("GSETAG", "MsgUpdateDispInfo: no flight matched!!!");
        }
    }



    public void updateSignStatus(String signinfo)
    {
    }


    public void AlarmByUpdateInfo(String strUpVal)
    {
        // Sounds the alarm once for three flight-state values; any other state is silent.
        if (strUpVal.equals("登机结束")
                || strUpVal.equals("催促登机")
                || strUpVal.equals("到达")   ) {
            GseAlarm.once();
        }
    }


    // Receives the NFC card status and updates the matching task row.
    private BroadcastReceiver mNfcBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC".equals(action))
            {
                // A missing extra reads as 0; only the first row with the CmbID gets the new card
                // status.
                int nCmbID = intent.getIntExtra("KEY_MESSAGE_COMBID", 0);
                Log.d("GSETAG", "NfcBroadcastReceiver onReceive: nCmbID=" + nCmbID);

                int cardstatus = intent.getIntExtra("MESSAGE_CARDSTATUS", 0);
                for (FangxInfo fx : mDataList) {
                    if (nCmbID == fx.nCmbID) {
                        fx.nCardStatus = cardstatus;
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    };

}
