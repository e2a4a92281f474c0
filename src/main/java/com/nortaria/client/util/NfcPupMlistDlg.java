/*
 * Shows an NFC card popup that loads the tasks linked to a card from the server and lets the user
 * tick some of them to submit. `show` fetches the card's flight details and up to three tasks, and
 * fills three fixed `Task` rows in the inflated layout. The shared click listener then toggles
 * rows or collects the ticked ones into `mListSelected`. `uploadData` sends that queue one request
 * at a time and takes the head off only after a success. Two panels are swapped on the same view:
 * `LAYOUT_NFC_CARD` holds the status and prompt, and `LAYOUT_NFC_CONTENT` holds the flight and
 * task list.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcPupMlistDlg extends NfcPopBaseDlg {

    /**
     * One of the three fixed task rows in the layout, pairing its views with the server IDs that
     * are needed to submit that task.
     */
    protected class Task
    {
        public LinearLayout mLayout;
        public TextView mTxtTask;
        public TextView mTxtBridge;
        public CheckBox mCheck;

        public int nCmbID;
        public int nTaskID;
        public int nTaskTypeID;
        public String strOperatorNo;

        /**
         * Resolves the row's views from `shareView`, so it must run after the layout is inflated,
         * and hides the row until a loaded task fills it.
         */
        public Task(int lid, int tid, int bid, int cid)
        {
            mLayout = (LinearLayout) shareView.findViewById(lid);
            mTxtTask = (TextView) shareView.findViewById(tid);
            mTxtBridge = (TextView) shareView.findViewById(bid);
            mCheck = (CheckBox) shareView.findViewById(cid);
            mLayout.setVisibility(View.GONE);
        }
    };

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Stored by `setParams` from the caller's combination ID and task ID.
     */
    public String strCmbID;
    public int nTaskID = 0;
    /**
     * Stays null until the first successful load, and is rebuilt as three new rows on every later
     * successful load.
     */
    public Task[] mTasks = null;
    /**
     * Number of rows actually filled by the last load, from 0 to 3, and the bound of the loop that
     * collects ticked rows.
     */
    public int nTaskCount = 0;
    /**
     * Queue of ticked tasks still waiting to be submitted; `uploadData` always submits element 0
     * and removes it once the server accepts it.
     */
    public List<Task> mListSelected = new ArrayList<>();


    /**
     * Builds a non-focusable popup that outside touches do not close, and registers this object to
     * hear its dismissal.
     */
    public NfcPupMlistDlg(Context context) {
        super(context);
        shareView=LayoutInflater.from(context).inflate(R.layout.shownfcmlist, null);
        mShowDlg = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mShowDlg.setOutsideTouchable(false);
        mShowDlg.setFocusable(false);
        mShowDlg.setTouchable(true);
        mShowDlg.update();
        mShowDlg.setOnDismissListener(this);

        progressbar = (ProgressBar)shareView.findViewById(R.id.PROGR_NFC_WAIT);
        mTxtPromt = (TextView)shareView.findViewById(R.id.TEXT_NFCTIP);
        imgView = (ImageView) shareView.findViewById(R.id.IMG_NFC_RESULT);
        mTxtCardId = (TextView) shareView.findViewById(R.id.TEXT_NFCCARDID);
        sucbutton = (Button) shareView.findViewById(R.id.BTN_NFC_CANCEL);
        sucbutton.setOnClickListener(onClickListener);
    }

    /**
     * Only records the values; no request is made here.
     */
    @Override
    public void setParams(String cmbid, int taskid)
    {
        strCmbID = cmbid;
        nTaskID = taskid;
    }

    /**
     * Starts from the status panel with the content panel hidden, whatever the mode, so the task
     * list from an earlier card is never shown first.
     */
    @Override
    public void show(int mode, final String cardid)
    {
        super.show(mode, cardid);

        Log.d("GSETAG", "[NfcPupCommnDlg] show: cardid=" + cardid);
        shareView.findViewById(R.id.LAYOUT_NFC_CARD).setVisibility(View.VISIBLE);
        shareView.findViewById(R.id.LAYOUT_NFC_CONTENT).setVisibility(View.GONE);

        // mode: 3 = failed, 0 = waiting for card, otherwise load tasks for the card
        if (mode == NFC_STATUS_FAIL){
            setNfcStatus(NFC_STATUS_FAIL, "刷卡失败", cardid);
        }
        else if(mode == NFC_STATUS_READY){
            setNfcStatus(NFC_STATUS_READY,"请刷卡");
        }
        else
        {
            // Any mode other than fail or ready shows the waiting state and asks the server for
            // the tasks bound to `cardid` under the logged-in operator.
            setNfcStatus(NFC_STATUS_WAIT, "正在加载，请稍候..");
            RequestParams params = new RequestParams();
            params.put("cmd", Cmd.STR_CMD_GETTASK_BY_NFC);
            params.put("OperatorNo", GseStatic.operatorno);
            params.put("CardID", cardid);
            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    Log.d("GSETAG", "NfcPupMlistDlg onSuccess: responseObj b=" + responseObj);
                    try
                    {
                        JSONObject rObj = new JSONObject((String)responseObj);
                        JSONObject header = rObj.getJSONObject("head");
                        int errCode = header.getInt("errorcode");
                        // A header `errorcode` of 0 means the body carries `NfcCardTaskInfo`; any
                        // other code shows the header's `errormsg` as a failure.
                        if (errCode == 0) {
                            JSONObject body = rObj.getJSONObject("body");
                            JSONObject taskInfo = body.getJSONObject("NfcCardTaskInfo");
                            int nCmbid = taskInfo.getInt("CmbID");
                            ((TextView)shareView.findViewById(R.id.TEXT_NFC_FLSITE)).setText(taskInfo.getString("FlightSite"));
                            ((TextView)shareView.findViewById(R.id.TEXT_NFC_CRAFTNO)).setText(taskInfo.getString("CraftNo"));

                            String strFlightNo = taskInfo.getString("InFlightNo");
                            // An empty inbound flight number hides the whole inbound section, so a
                            // departure-only stand shows just the outbound row.
                            if (GseUtil.isEmpty(strFlightNo))
                            {
                                shareView.findViewById(R.id.LAYOUT_FLIGHT_IN).setVisibility(View.GONE);
                            }
                            else {
                                shareView.findViewById(R.id.LAYOUT_FLIGHT_IN).setVisibility(View.VISIBLE);
                                ((TextView)shareView.findViewById(R.id.TEXT_NFC_FLIGHT_IN)).setText(strFlightNo);
                                ((TextView)shareView.findViewById(R.id.TEXT_NFC_TIME_IN)).setText(GseUtil.shortDtime(taskInfo.getString("ArriveTime")));
                            }


                            strFlightNo = taskInfo.getString("OutFlightNo");
                            if (GseUtil.isEmpty(strFlightNo))
                            {
                                shareView.findViewById(R.id.LAYOUT_FLIGHT_OU).setVisibility(View.GONE);
                            }
                            else {
                                shareView.findViewById(R.id.LAYOUT_FLIGHT_OU).setVisibility(View.VISIBLE);
                                ((TextView)shareView.findViewById(R.id.TEXT_NFC_FLIGHT_OU)).setText(strFlightNo);
                                ((TextView)shareView.findViewById(R.id.TEXT_NFC_TIME_OU)).setText(GseUtil.shortDtime(taskInfo.getString("LeaveTime")));
                            }


                            ((TextView)shareView.findViewById(R.id.TEXT_NFC_AIRLINE)).setText(taskInfo.getString("AirLine"));

                            // Creating new rows hides all three through the `Task` constructor, so
                            // rows left visible by a previous card disappear before the new tasks
                            // are filled in.
                            mTasks = new Task[3];
                            mTasks[0] =  new Task(R.id.LAYOUT_TAKS_ITEM_1, R.id.TEXT_TASKNAME_1, R.id.TEXT_TASK_BRIDGE_1, R.id.CHECK_TASK_1);
                            mTasks[1] =  new Task(R.id.LAYOUT_TAKS_ITEM_2, R.id.TEXT_TASKNAME_2, R.id.TEXT_TASK_BRIDGE_2, R.id.CHECK_TASK_2);
                            mTasks[2] =  new Task(R.id.LAYOUT_TAKS_ITEM_3, R.id.TEXT_TASKNAME_3, R.id.TEXT_TASK_BRIDGE_3, R.id.CHECK_TASK_3);
                            nTaskCount = 0;
                            JSONArray taskarray = taskInfo.getJSONArray("TaskInfo");
                            // Fills at most three rows. For example, five tasks from the server
                            // fill rows 1 to 3 and set `nTaskCount` to 3, while two tasks leave
                            // row 3 hidden and set it to 2.
                            for(int i=0;taskarray!=null && i<taskarray.length() && i<3;i++)
                            {
                                JSONObject taskObj = taskarray.getJSONObject(i);
                                mTasks[i].mLayout.setVisibility(View.VISIBLE);
                                mTasks[i].nCmbID = nCmbid;
                                mTasks[i].nTaskID = taskObj.getInt("TaskID");
                                mTasks[i].nTaskTypeID = taskObj.getInt("TaskTypeID");
                                mTasks[i].strOperatorNo = taskObj.getString("OperatorNo");
                                String strTaskName = taskObj.getString("TaskName");
                                String strOperatrorName = taskObj.getString("OperatorName");

                                // A task ID of 0 shows the bare task name; any other ID appends
                                // the operator name in brackets.
                                if (mTasks[i].nTaskID == 0)
                                {
                                    mTasks[i].mTxtTask.setText(strTaskName);
                                }
                                else {
                                    mTasks[i].mTxtTask.setText(strTaskName + "(" + strOperatrorName + ")");
                                }
                                mTasks[i].mTxtBridge.setText(taskObj.getString("BridgeName"));
                                mTasks[i].mCheck.setChecked(false);
                                nTaskCount += 1;
                            }

                            // Switches to the content panel and only then wires the row and button
                            // clicks, so those taps are handled once the rows hold data.
                            shareView.findViewById(R.id.LAYOUT_NFC_CARD).setVisibility(View.GONE);
                            shareView.findViewById(R.id.LAYOUT_NFC_CONTENT).setVisibility(View.VISIBLE);
                            shareView.findViewById(R.id.LAYOUT_TAKS_ITEM_1).setOnClickListener(onClickListener);
                            shareView.findViewById(R.id.LAYOUT_TAKS_ITEM_2).setOnClickListener(onClickListener);
                            shareView.findViewById(R.id.LAYOUT_TAKS_ITEM_3).setOnClickListener(onClickListener);
                            shareView.findViewById(R.id.BTN_NFC_TASK_NEG).setOnClickListener(onClickListener);
                            shareView.findViewById(R.id.BTN_NFC_TASK_POS).setOnClickListener(onClickListener);

                        }
                        else
                        {
                            String errmsg = header.getString("errormsg");
                            setNfcStatus(NFC_STATUS_FAIL, errmsg, cardid);
                        }

                    }
                    catch (JSONException e) {
                        // A missing key or a malformed reply is shown as a failure with the `[#F]`
                        // marker, which keeps it apart from a network failure.
                        Log.d("GSETAG", "JSONException - " + e.toString());
                        String errmsg = "获取数据失败[#F]";
                        setNfcStatus(NFC_STATUS_FAIL, errmsg, cardid);
                    }
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {

                    // A transport failure gives the same message without the marker.
                    String errmsg = "获取数据失败";
                     setNfcStatus(NFC_STATUS_FAIL, errmsg, cardid);
                }
            });
        }

    }

    /**
     * Serves the cancel button, both task buttons and the three row layouts, and tells them apart
     * by view ID.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.BTN_NFC_CANCEL)
            {
                Dismiss();
            }
            else if (v.getId() == R.id.BTN_NFC_TASK_NEG)
            {
                Dismiss();

            }
            else if (v.getId() == R.id.LAYOUT_TAKS_ITEM_1)
            {
                // A row whose operator number matches the logged-in operator cannot be ticked; a
                // toast is shown instead, so the user cannot select their own handed-over task.
                if (GseStatic.operatorno.equals(mTasks[0].strOperatorNo))
                {
                    Toast.makeText(mContext, "该任务已经完成交接", Toast.LENGTH_SHORT).show();
                }
                else {
                    CheckBox mCheck = (CheckBox) shareView.findViewById(R.id.CHECK_TASK_1);
                    mCheck.setChecked(!mCheck.isChecked());
                }
            }
            else if (v.getId() == R.id.LAYOUT_TAKS_ITEM_2)
            {
                if (GseStatic.operatorno.equals(mTasks[1].strOperatorNo))
                {
                    Toast.makeText(mContext, "该任务已经完成交接", Toast.LENGTH_SHORT).show();
                }
                else {
                    CheckBox mCheck = (CheckBox) shareView.findViewById(R.id.CHECK_TASK_2);
                    mCheck.setChecked(!mCheck.isChecked());
                }
            }
            else if (v.getId() == R.id.LAYOUT_TAKS_ITEM_3)
            {
                if (GseStatic.operatorno.equals(mTasks[2].strOperatorNo))
                {
                    Toast.makeText(mContext, "该任务已经完成交接", Toast.LENGTH_SHORT).show();
                }
                else {
                    CheckBox mCheck = (CheckBox) shareView.findViewById(R.id.CHECK_TASK_3);
                    mCheck.setChecked(!mCheck.isChecked());
                }
            }
            else if (v.getId() == R.id.BTN_NFC_TASK_POS)
            {
                // Rebuilds the queue from the checkboxes on every press, so tasks that failed
                // earlier but are still ticked are queued again.
                mListSelected.clear();
                for(int i=0;i<nTaskCount;i++)
                {
                    if ( mTasks[i].mCheck.isChecked())
                    {
                        mListSelected.add(mTasks[i]);
                    }
                }
                // With nothing ticked, the user stays on the list and only a toast is shown.
                if ( mListSelected.size() == 0)
                {
                    Toast.makeText(mContext, "未选择任务", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Returns to the status panel in the waiting state before the first submission
                    // starts.
                    shareView.findViewById(R.id.LAYOUT_NFC_CARD).setVisibility(View.VISIBLE);
                    shareView.findViewById(R.id.LAYOUT_NFC_CONTENT).setVisibility(View.GONE);
                    setNfcStatus(NFC_STATUS_WAIT, "正在提交，请稍候..");

                    uploadData();
                }
            }
        }
    };

    // Submits the first selected task; on success continues with the remaining ones
    public void uploadData()
    {
        // Requires a non-empty queue, since `get(0)` throws on an empty list. Both callers make
        // sure at least one task remains.
        Task mItem = mListSelected.get(0);

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_SETTASK_BY_NFC);
        params.put("OperatorNo", GseStatic.operatorno);
        // Uses the base class's `strCardID` instead of the `cardid` that was passed to `show`.
        params.put("CardID", strCardID);
        params.put("TaskTypeID", ""+ mItem.nTaskTypeID);
        params.put("CmbID", ""+ mItem.nCmbID);
        params.put("DeptID", ""+ GseStatic.logindept);
        params.put("TaskID", ""+ mItem.nTaskID);
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                Log.d("GSETAG", "NfcPupMlistDlg [STR_CMD_SETTASK_BY_NFC]: responseObj b=" + responseObj);
                try
                {
                    JSONObject rObj = new JSONObject((String)responseObj);
                    JSONObject header = rObj.getJSONObject("head");
                    int errCode = header.getInt("errorcode");
                    if (errCode == 0) {
                        // Removing the head only on success lets the chain stop at the first
                        // rejected task. For example, with three ticked tasks and the second
                        // rejected, the first is removed, two stay queued, and the remaining
                        // requests are not sent.
                        mListSelected.remove(0);

                        if (mListSelected.size() == 0)
                        {
                             setUploadResult(true, "提交成功");

                            // Waits 600 ms after the success toast before closing the popup.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Dismiss();
                                }
                            }, 600);
                        }
                        else {
                            // Each further request starts from the previous request's success
                            // callback, so submissions never overlap.
                            uploadData();
                        }
                    }
                    else
                    {
                        // The server error code is added to the message, because `errormsg` is not
                        // read on this path.
                        String errmsg = "提交失败#"+ errCode;
                        setUploadResult(false, errmsg);
                    }

                }
                catch (JSONException e) {
                    String errmsg = "提交失败[#F]";
                    setUploadResult(false, errmsg);
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object obj) {
                String errmsg = "提交失败";
                setUploadResult(false, errmsg);
            }
        });


    }

    /**
     * On success shows the task list again, and on failure shows the status panel; in both cases
     * the message is shown as a short toast.
     */
    protected void setUploadResult(boolean bSuc, String msg)
    {
        shareView.findViewById(R.id.LAYOUT_NFC_CARD).setVisibility(bSuc ? View.GONE : View.VISIBLE);
        shareView.findViewById(R.id.LAYOUT_NFC_CONTENT).setVisibility(bSuc ? View.VISIBLE : View.GONE);
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

}
