/*
 * Shows today's dispatch schedule as a list of flight rows, each holding task elements, and keeps
 * that list current. Rows are fetched page by page from the server into the static mDataList. The
 * list adapter reads mDataList directly, so each change to it is followed by notifyDataSetChanged,
 * often after a sort. Tapping a row or a task icon records the selection and opens a detail
 * activity; an OK result from that activity marks the row as signed. Push messages routed through
 * updateDispMessage, NFC broadcasts and command results edit rows in place. A reload requested
 * while the page is not resumed is held back until setResume.
 */
package com.nortaria.client.dispcomm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.nortaria.client.device.DispDetailDeviceActivity;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the system menu, list row clicks and task-icon clicks; icon views
 * reaching onClick must carry the task ID as their tag.
 */
public class MainDispTaskFragment extends MainFragment
        implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
    // 显示列表界面
    protected ListView mListView;
    // 适配器
    protected TaskListAdapter mAdapter;
    // 任务明细Intent
    protected Intent mDetailIntent;
    // 当前选择的航班信息
    protected TaskInfo mSelectedTaskInfo = null;
    // 当前选择的任务信息
    protected TaskElem mSelectedTaskElem = null;
    // 显示加载信息对话框
    protected ProgressDialog waitDlg = null;
    // 列出列表
    public static List<TaskInfo> mDataList = new ArrayList<TaskInfo>();
    // 每次读取记录行数
    public static final int DATA_REQUEST_NUM = 10;
    // 当前选择页时，是否需要重新刷新数据
    protected boolean isStartToReload = false;
    // 起始记录index
    private int mStartPos = 0;
    /**
     * 点击任务图标回调
     */
    private Handler.Callback mHandlerCall = new Handler.Callback() {
        // A message with what == 1 is read as arg1 = task ID and opens that task's detail page.
        // Returning false leaves the message unconsumed, so the Handler's own handleMessage still
        // runs.
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 1) {
                // 进入详情页面
                int nTaskID = msg.arg1;
                navToDetail(nTaskID);
            }
            return false;
        }
    };

    private Runnable mRunnableNavDetail = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == mFragmentView) {
            // The view, list, detail intent, adapter, NFC receiver and dialog are built only on
            // this first pass. Later calls reuse the cached view, so this setup runs once per
            // fragment instance.
            mFragmentView = inflater.inflate(R.layout.fragment_main_disp, container, false);
            mListView = (ListView) mFragmentView.findViewById(R.id.LISTVIEW_MAIN);
            mListView.setOnItemClickListener(this);

            // 初始用户界面
            if (GseStatic.logindept == GseStatic.USER_DEPT_DEVICE) {
                // 初始化跳转到设备明细页面
                mDetailIntent = new Intent(getContext(), DispDetailDeviceActivity.class);
            } else {
                // 初始化跳转到任务明细页面
                mDetailIntent = new Intent(getContext(), DispDetailCommonActivity.class);
            }

            // 创建适配器
            mAdapter = new TaskListAdapter(mContext, mDataList);
            mListView.setAdapter(mAdapter);
            mAdapter.setOnTaskItemClickeListener(this);

            // 注册NFC消息
            IntentFilter mFilter = new IntentFilter();
            // The receiver is registered only on the first pass, which matches the single
            // unregister in onDestroy.
            mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            mFilter.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC");
            // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED limits the receiver to
            // broadcasts sent from within this app.
            if (Build.VERSION.SDK_INT >= 33)
                mContext.registerReceiver(mNfcBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                mContext.registerReceiver(mNfcBroadcastReceiver, mFilter);

            // 初始设置系统标题
            ((MainActivity)mContext).setSysTitle(getCurTitle());

            waitDlg = new ProgressDialog(mContext);
            waitDlg.setTitle("请稍候");
            // 第一次启动先清空老的数据，装载数据
            mStartPos = 0;
            // mDataList is static and may still hold rows from an earlier instance. Clearing it
            // and resetting mStartPos makes the first page start from position 0.
            mDataList.clear();
            loadData();
        } else {
            // 缓存的parent要移除，否则会crash
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            // A reused view may still be attached to its previous container, and Android throws if
            // a view that has a parent is added again, so it is detached first.
            if (parent != null) {
                parent.removeView(mFragmentView);
            }
        }

        return mFragmentView;
    }

    /**
     * 根据登录部门取标题
     */
    protected String getCurTitle() {
        if (GseStatic.logindept == GseStatic.USER_DEPT_BRIDGE) {
            return getResources().getString(R.string.sys_fragment_title_bridge);
        } else if (GseStatic.logindept == GseStatic.USER_DEPT_DEVICE) {
            return getResources().getString(R.string.sys_fragment_title_device);
        } else if (GseStatic.logindept == GseStatic.USER_DEPT_WHEELC) {
            return getResources().getString(R.string.sys_fragment_title_wheelc);
        }
        // An unknown department falls back to its number as text; for example, a value of 7 yields
        // the title "7".
        return "" + GseStatic.logindept;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // After the base cleanup, the NFC receiver registered on the first onCreateView is removed
        // from mContext.
        super.onDestroy();
        // 解除注册NFC
        mContext.unregisterReceiver(mNfcBroadcastReceiver);
    }

    @Override
    public void onMainFragmentSelected(boolean isSelected) {
        super.onMainFragmentSelected(isSelected);

        // Each time the page is selected it takes back the shared title and menu. It also re-sorts
        // the rows, because some push handlers, such as deletion, change mDataList without
        // sorting.
        if (isSelected) {
            // 设置标题
            ((MainActivity)mContext).setSysTitle(getCurTitle());
            // 设置主菜单
            ((MainActivity)mContext).setSysMenu(R.menu.sysmenu_disp, this);

            // 重新规划排序
            TaskInfo.sortList(mDataList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("GSETAG", "disp onMenuItemClick: " + item.getItemId());
        // Refresh drops all rows and pages again from position 0. The method returns false whether
        // or not the item was handled.
        if (item.getItemId() == R.id.action_refresh) {
            // 清空老的数据，重新装载数据
            mDataList.clear();
            mStartPos = 0;
            loadData();
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        Log.d("GSETAG", "onItemClick: i=" + i);

        // The row position indexes mDataList directly, which holds because the adapter was built
        // over this same list. The element extra is explicitly null, so the detail page opens for
        // the whole flight row.
        mSelectedTaskInfo = mDataList.get(i);
        Bundle taskbundle = new Bundle();
        taskbundle.putSerializable("DISP_TASKINFO_OBJ", mSelectedTaskInfo);
        taskbundle.putSerializable("DISP_TASKELEM_OBJ", null);
        mDetailIntent.putExtras(taskbundle);
        // onActivityResult checks request code 0 before it sets the signed flag.
        startActivityForResult(mDetailIntent, 0);
        ((Activity)mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onClick(View v) {
        // Task-icon views must carry an Integer tag holding the task ID. A missing tag or a tag of
        // another type makes this cast or unboxing throw.
        int nTaskID = (int) v.getTag();
        Log.d("GSETAG", "onClick: nTaskID=" + nTaskID);
        navToDetail(nTaskID);
    }

    /**
     * 查找任务并保存为当前选择，跳转到详情页面
     * @param nTaskID
     */
    protected void navToDetail(int nTaskID) {
        // The selection is cleared first, so an unmatched ID leaves nothing selected and opens no
        // page.
        mSelectedTaskInfo = null;
        mSelectedTaskElem = null;
        for (TaskInfo taskInfo : mDataList) {
            boolean bFind = false;
            // Rows are scanned in list order, and the search stops at the first element with the
            // ID; bFind carries the hit out of the inner loop.
            for (TaskElem elem : taskInfo.mTaskElemList) {
                if (nTaskID == elem.nTaskID) {
                    mSelectedTaskInfo = taskInfo;
                    mSelectedTaskElem = elem;
                    bFind = true;
                    break;
                }
            }
            if (bFind) {
                break;
            }
        }

        if (null != mSelectedTaskElem) {
            // 有找到
            Bundle taskbundle = new Bundle();
            // Both the row and the matched element go to the detail page, whereas a row tap sends
            // the element as null.
            taskbundle.putSerializable("DISP_TASKINFO_OBJ", mSelectedTaskInfo);
            taskbundle.putSerializable("DISP_TASKELEM_OBJ", mSelectedTaskElem);
            mDetailIntent.putExtras(taskbundle);
            startActivityForResult(mDetailIntent, 0);
            ((Activity)mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 0 counts. The selected row is then shown as charge-signed
        // (nSigned = 1) with no server round trip.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

            // mSelectedTaskInfo can be null if a delete message for its flight combination arrived
            // while the detail page was open.
            if (null != mSelectedTaskInfo) {
                // 置收费签字标志
                mSelectedTaskInfo.nSigned = 1;
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void setResume(boolean isResumed) {
        super.setResume(isResumed);

        // A reload held back by updateDispMessage runs here once. The flag is cleared before
        // loading, so later resumes do not reload again.
        if (isResumed && isStartToReload) {
            isStartToReload = false;
            // 清空重新加载
            mDataList.clear();
            mStartPos = 0;
            loadData();
        }
    }

    //**************************************************************************************************************************
    //**************************************************************************************************************************
    /**
     * 接收发给我的广播，如果匹配到任务，置标识状态
     */
    private BroadcastReceiver mNfcBroadcastReceiver = new BroadcastReceiver() {
        // Sets nCardStatus = 1 on the first element whose task ID matches the broadcast. An intent
        // without the extra looks up task ID 0, and when nothing matches, nothing changes.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC".equals(action)) {
                int nTaskID = intent.getIntExtra("KEY_MESSAGE_TASKID", 0);
                Log.d("GSETAG", "NfcBroadcastReceiver onReceive: taskId=" + nTaskID);

                // 遍历查找taskID
                boolean bFind = false;
                for (TaskInfo taskInfo : mDataList) {
                    for (TaskElem elem : taskInfo.mTaskElemList) {
                        if (elem.nTaskID == nTaskID) {
                            elem.nCardStatus = 1;
                            //通知数据变化
                            mAdapter.notifyDataSetChanged();
                            bFind = true;
                            break;
                        }
                    }
                    if (bFind) {
                        break;
                    }
                }
            }
        }
    };

    //*****************************************************数据加载**********************************************************
    //*****************************************************数据加载**********************************************************
    //*****************************************************数据加载**********************************************************
    /**
     * 异步加载数据
     */
    protected void loadData() {
        // The dialog is shown again for each page request but stays open across pages. It is
        // dismissed only when paging ends or a request fails.
        waitDlg.setMessage("正在加载任务列表..");
        waitDlg.show();

        // The schedule is requested for the device's current local date in yyyy-MM-dd form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //创建请求参数
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_GETSCHEDULE_SEND);
        params.put("date", simpleDateFormat.format(new Date()));
        // mStartPos acts as a record-ID cursor rather than a row count: each later page starts one
        // past the largest ID of the previous page.
        params.put("startpos",  "" + mStartPos);
        params.put("requestnum", "" + DATA_REQUEST_NUM);

        // 发送get异步请求
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responsObj, Object objExtra) {
                // 解析Json串并显示
                GseException gseExp = TaskInfo.jsonToArray((String) responsObj, mDataList);
                // jsonToArray appends the parsed rows to mDataList, so pages accumulate. Any error
                // code other than 0 ends paging.
                if (gseExp.getEcode() == 0) {
                    // A short page means no more data. With DATA_REQUEST_NUM at 10, a page of 7
                    // rows stops here. A full page of 10 whose largest ID is 57 asks next for
                    // startpos 58. When the total is an exact multiple of 10, paging ends only
                    // after a later page returns fewer than 10.
                    if(gseExp.getListsize() < DATA_REQUEST_NUM){
                        // 已经到底
                        Log.d("GSETAG", "onSuccess: finished loading!!!");
                        waitDlg.dismiss();

                        // 重新排序
                        TaskInfo.sortList(mDataList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // 继续下一波
                        mStartPos = gseExp.getnMaxid() + 1;
                        // The next page is fetched from inside this callback, so this chain
                        // requests one page at a time.
                        loadData();
                    }
                } else {
                    // 失败
                    waitDlg.dismiss();
                    // 重新排序
                    TaskInfo.sortList(mDataList);
                    // Rows already loaded from earlier pages are still sorted and shown after an
                    // error code.
                    mAdapter.notifyDataSetChanged();

                    // The server's error message is shown only when nothing at all has been
                    // loaded.
                    if (mDataList.size() == 0) {
                        Toast.makeText(mContext, gseExp.getEmsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object objExtra) {
                // 设置错误信息
                Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                // A request failure keeps, sorted, whatever pages arrived before it.
                waitDlg.dismiss();
                // 重新排序
                TaskInfo.sortList(mDataList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    //*****************************************************数据加载**********************************************************
    //*****************************************************数据加载**********************************************************
    //*****************************************************数据加载**********************************************************




    //*****************************************************命令下发收费确认**********************************************************
    //*****************************************************命令下发收费确认**********************************************************
    //*****************************************************命令下发收费确认**********************************************************

    /**
     * 监测执行结果
     * @param dispCmd
     */
    public void updateCmdResult(DispCmdInfo dispCmd) {
        // 查找任务
        for (TaskInfo taskInfo : mDataList) {
            // The break leaves only the element loop. Later rows are still scanned, so each row
            // whose elements contain the task ID gets the new result.
            for(int i=0; i < taskInfo.mTaskElemList.size(); i++){
                TaskElem taskElem = taskInfo.mTaskElemList.get(i);
                if (taskElem.nTaskID == dispCmd.nTaskID) {
                    // 刷新数据
                    taskElem.nExcuteResult = dispCmd.nCmdResult;
                    Log.d("GSETAG", "updateCmdResult: nExcuteResult=" + taskElem.nExcuteResult);
                    mAdapter.notifyDataSetChanged();
                    // 提前退出
                    break;
                }
            }
        }
    }

    /**
     * 消息统一处理
     * @param strMessage
     */
    public void updateDispMessage(String strMessage) {
        try {
            // Messages are dispatched on the integer head.msg, and unknown types are ignored. A
            // message with no head or no msg is dropped after its stack trace is printed.
            JSONObject content = new JSONObject(strMessage);

            JSONObject head = content.getJSONObject("head");
            int nType = head.getInt("msg");
            if (nType == Cmd.PUSHRECV_CMD_SMS_NEWTASK) {
                // 新增调度消息
                MsgAddDispInfo(strMessage);
            } else if (nType == Cmd.PUSHRECV_CMD_SMS_DELTASK) {
                // 删除调度信息
                MsgDelDispInfo(strMessage);
            } else if (nType == Cmd.PUSHRECV_CMD_SMS_UPDATEFLIGHTINFO) {
                // 更新调度信息
                MsgUpdateDispInfo(strMessage);
            } else if (nType == Cmd.PUSHRECV_CMD_SMS_RELOADDATA) {
                // 重新加载任务列表
                if (isFragmentResumed) {
                    // 需要马上重新加载
                    mDataList.clear();
                    // Reloading happens at once only while the page is resumed; otherwise
                    // isStartToReload hands the reload to setResume. The user is notified in both
                    // cases.
                    mStartPos = 0;
                    loadData();
                } else {
                    // 需要显示后重新加载，延时加载
                    isStartToReload = true;
                }
                // 需要消息显示
                ((MainActivity) mContext).sendToMessageFragment("系统消息", "重新加载数据");
            } else if (nType == Cmd.PUSHRECV_CMD_SMS_NOTIFYCHARGESIGNED) {
                // 收费签字状态变更消息
                Log.d("GSETAG", "updateDispMessage: updateSignStatus message=\r\n" + strMessage);
                updateSignStatus(strMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //*****************************************************新增调度信息**********************************************************
    //*****************************************************新增调度信息**********************************************************
    //*****************************************************新增调度信息**********************************************************
    /**
     * 新增调度信息
     * @param strMessage
     */
    protected void MsgAddDispInfo(String strMessage) {
        Log.d("GSETAG", "MsgAddDispInfo: " + strMessage);
        List<TaskInfo> listAdd = new ArrayList<TaskInfo>();
        // jsonTaskCommonAdd merges the message into mDataList and fills listAdd with the rows it
        // added. An empty listAdd means nothing is new, so no notice, sort or redraw follows.
        TaskInfo.jsonTaskCommonAdd(mDataList, strMessage, listAdd);

        if (listAdd.size() == 0) {
            return;
        }

        // 通知桥位
        for(TaskInfo taskInfo : listAdd) {
            // One notice is posted per task element, so a new row arriving with two tasks posts
            // two messages.
            for (TaskElem taskElem : taskInfo.mTaskElemList) {
                String strContent = "";
                strContent = taskInfo.strBridgeSite + "新增调度任务：" + taskElem.strTaskName;
                strContent += "，  航班：" + taskInfo.getFlightNo() +  "，航线: " + taskInfo.strAirLine;
                ((MainActivity) mContext).sendToMessageFragment("调度信息", strContent);
            }
        }

        // New rows are added without sorting, so the list is re-sorted before the redraw.
        TaskInfo.sortList(mDataList);
        mAdapter.notifyDataSetChanged();
    }

    //*****************************************************删除调度信息**********************************************************
    //*****************************************************删除调度信息**********************************************************
    //*****************************************************删除调度信息**********************************************************
    private void MsgDelDispInfo(String strMessage) {
        // 解析出被提出的任务ID，进行处理之
        int nFlightCmbId = 0;
        int nTaskID = 0;
        // CmbID and TaskID must both parse; if either fails, nothing is removed.
        try {
            JSONObject content = new JSONObject(strMessage);
            JSONObject body = content.getJSONObject("body");
            nFlightCmbId = body.getInt("CmbID");
            nTaskID = body.getInt("TaskID");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("GSETAG", "Delschedule item parse fail!!! ");
            return;
        }
        // 查找任务
        TaskInfo taskInfo = null;
        TaskElem taskElem = null;
        // The break leaves only the element loop, and later rows are still scanned. If several
        // rows match, the last match is the one removed.
        for (TaskInfo info : mDataList) {
            for(TaskElem elem : info.mTaskElemList) {
                if (nFlightCmbId == info.nCmbID && nTaskID == elem.nTaskID) {
                    taskInfo = info;
                    taskElem = elem;
                    break;
                }
            }
        }

        if (taskInfo != null) {

            // The selection is dropped whenever it belongs to the same flight combination, even if
            // a different task of that flight was deleted.
            if (null != mSelectedTaskInfo && mSelectedTaskInfo.nCmbID == nFlightCmbId) {
                mSelectedTaskInfo = null;
                mSelectedTaskElem = null;
            }

            String strContent = "";
            strContent = taskInfo.strBridgeSite + "删除调度任务：" + taskElem.strTaskName;
            strContent += ", 航班：" + taskInfo.getFlightNo() +  "，航线: " + taskInfo.strAirLine;
            ((MainActivity) mContext).sendToMessageFragment("调度信息", strContent);

            // 删除之
            taskInfo.mTaskElemList.remove(taskElem);
            // Removing a row's last task removes the row itself. The remaining rows keep their
            // order, and no sort is done here.
            if (taskInfo.mTaskElemList.size() == 0) {
                mDataList.remove(taskInfo);
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    //*****************************************************更新调度信息**********************************************************
    //*****************************************************更新调度信息**********************************************************
    //*****************************************************更新调度信息**********************************************************

    /**
     * 更新调度信息，KeyName为航班状态、调度状态或以Time结尾的时间项
     * @param strMessage
     */
    public void MsgUpdateDispInfo(String strMessage) {
        int nFlightCmbId = 0;
        String strFlightId = "";
        String strKeyName = "";
        String strKeyValue = "";
        try {
            JSONObject content = new JSONObject(strMessage);
            JSONObject body = content.getJSONObject("body");
            nFlightCmbId = body.getInt("CmbID");
            strFlightId = body.getString("FlightID");
            strKeyName = body.getString("KeyName");
            strKeyValue = body.getString("KeyValue");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GSETAG", "MsgUpdateDispInfo: e="+e.toString());
            return;
        }

        String strContent = "";

        // Each row with the CmbID is updated, because one flight combination can appear as several
        // rows. The notice text is built from the first matching row only.
        for (TaskInfo taskInfo : mDataList) {
            if (nFlightCmbId != taskInfo.nCmbID) {
                continue;
            }

            // 找到对应航班（按桥口拆分的各行都要更新）
            String strFlight;
            String strInfo;
            // FlightID picks the inbound or the outbound leg, and KeyName then picks the field.
            // GSE_KFlightState sets the leg's state and may raise an alarm. GSE_KDispatchState
            // changes nothing but still yields a notice. Any key ending in Time sets the leg's
            // time.
            if (strFlightId.equals(taskInfo.strFlightIDIn)) {
                strFlight = "进港航班 " + taskInfo.strFlightNoIn;
                if (strKeyName.equals("GSE_KFlightState")) {
                    taskInfo.strFStateIn = strKeyValue;
                    strInfo = "航班状态: " + strKeyValue;
                    AlarmByUpdateInfo(strKeyValue);
                } else if (strKeyName.equals("GSE_KDispatchState")){
                    strInfo = "";
                } else if (strKeyName.endsWith("Time")) {
                    // GSE_KArrTime,	GSE_KDepTime
                    taskInfo.strTimeIn = strKeyValue;
                    strInfo = "时间: " + strKeyValue;
                } else {
                    // An unrecognised KeyName ends the whole loop, not just this row. If no notice
                    // text was built before that, the message is logged as unmatched.
                    break;
                }
            } else if (strFlightId.equals(taskInfo.strFlightIDOu)) {
                strFlight = "出港航班 " + taskInfo.strFlightNoOu;
                if (strKeyName.equals("GSE_KFlightState")) {
                    taskInfo.strFStateOu = strKeyValue;
                    strInfo = "航班状态: " + strKeyValue;
                    AlarmByUpdateInfo(strKeyValue);
                } else if (strKeyName.equals("GSE_KDispatchState")){
                    strInfo = "";
                } else if (strKeyName.endsWith("Time")) {
                    // GSE_KArrTime,	GSE_KDepTime
                    taskInfo.strTimeOu = strKeyValue;
                    strInfo = "时间: " + strKeyValue;
                } else {
                    break;
                }
            } else {
                // A CmbID match whose FlightID fits neither leg still builds a notice, with empty
                // flight and info text, and so is reported as an update.
                strFlight = "";
                strInfo = "";
            }
            if (GseUtil.isEmpty(strContent))
                strContent = taskInfo.strBridgeSite + " " + strFlight + "，信息更新，" + strInfo;
        }

        // Sorting, redraw and the notice happen only when some text was built, that is, when at
        // least one row matched before any break.
        if (!GseUtil.isEmpty(strContent)) {
            TaskInfo.sortList(mDataList);
            mAdapter.notifyDataSetChanged();
            ((MainActivity) mContext).sendToMessageFragment("调度信息", strContent);
        } else {
            Log.d("GSETAG", "MsgUpdateDispInfo: no flight matched!!!" );
        }
    }

    /**
     * 数据签字状态更新
     * @param strMessage
     */
    public void updateSignStatus(String strMessage) {
        int nCmbId = 0;
        int nSigned = 0;
        try {
            JSONObject content = new JSONObject(strMessage);
            JSONObject body = content.getJSONObject("body");
            nCmbId = body.getInt("CmbID");
            nSigned = body.getInt("Signed");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GSETAG", "updateSignStatus: e="+e.toString());
            return;
        }

        String strContent = "";
        for (TaskInfo taskInfo : mDataList) {
            // Each row with the CmbID takes the new signed value; the notice text comes from the
            // first such row.
            if (taskInfo.nCmbID == nCmbId) {
                taskInfo.nSigned = nSigned;
                if (GseUtil.isEmpty(strContent))
                {
                    strContent = "收费签字，航班：" + taskInfo.getFlightNo();
                    strContent += ", 机号：" + taskInfo.strPlaneNo;
                    strContent += ", 航线：" + taskInfo.strAirLine;
                }
            }
        }

        // 强制更新
        mAdapter.notifyDataSetChanged();
        // The adapter is redrawn even when no row matched; only the notice depends on a match.
        if (!GseUtil.isEmpty(strContent)) {
            ((MainActivity) mContext).sendToMessageFragment("收费信息", strContent);
        } else {
            Log.d("GSETAG", "updateSignStatus: No cmbid matched!!! cmbid="+nCmbId);
        }
    }

    /**
     * 根据状态更新信息报警
     * @param strStatus
     */
    public void AlarmByUpdateInfo(String strStatus) {
        // Only these three exact flight-state strings sound the alarm, once per call; any other
        // state is silent.
        if (strStatus.equals("登机结束") ||
                strStatus.equals("催促登机") ||
                strStatus.equals("到达")) {
            GseAlarm.once();
        }
    }
}
