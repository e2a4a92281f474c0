/*
 * Holds one dispatch task element parsed from server JSON, together with its command result,
 * card-swipe status and send time. initData fills it from a task object. isCanDispatch uses the
 * result and the send time to decide whether a command may still be dispatched. sendDispatchCmd
 * wraps the task's IDs in a JSON message and broadcasts it within the app. Being Serializable lets
 * the element travel in Bundle extras to detail pages.
 */
package com.nortaria.client.dispcomm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskElem implements Serializable {

    private static final String TAG = "GSETAG";

    // 任务ID
    public int nTaskID;
    // 任务类型ID
    public int nTaskTypeID;
    // 调度ID
    public int nCmbID;
    // 任务名称
    public String strTaskName;
    // 桥位ID
    public String strBridgeID;
    // 桥位名称
    public String strBridgeName;
    // 操作编码
    public String strOperatorNo;
    // 操作员名称
    public String strOperatorName;


    // 命令指令ID
    public int nCmdIndex;
    // 原始命令
    public String strSrcCmd;
    // 指令执行结果（-1：正在执行，0：执行成功，其他数字执行失败）
    public int nExcuteResult;
    // 刷卡状态(0：未刷卡，1：已刷卡)
    public int nCardStatus = 0;
    // 发送时间
    public String strSendTime;

    // 项目更新的时间戳
    public long nCurTimeStamp = 0;

    /**
     * 初始子任务数据
     * @param jsonTask
     * @return
     */
    public boolean initData(JSONObject jsonTask) {

        // Each key except WorkCard is required. The first missing or mistyped key ends parsing
        // with false and leaves the fields set before it in place. nCmbID is not read here and
        // keeps whatever value it already had.
        try {
            nTaskID = jsonTask.getInt("TaskID");
            nTaskTypeID = jsonTask.getInt("TaskTypeID");
            strTaskName = jsonTask.getString("TaskName");
            strBridgeID = jsonTask.getString("BridgeID");
            strBridgeName = jsonTask.getString("BridgeName");
            strOperatorNo = jsonTask.getString("OperatorNo");
            strOperatorName = jsonTask.getString("OperatorName");
            nCmdIndex = jsonTask.getInt("CmdIndex");
            nExcuteResult = jsonTask.getInt("ExcuteResult");
            // Without WorkCard, nCardStatus keeps its current value, which is 0 on a new object.
            if (jsonTask.has("WorkCard")) {
                nCardStatus = jsonTask.getInt("WorkCard");
            }
            strSendTime = jsonTask.getString("SendTime");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "TaskElem: e="+e.toString());
            return false;
        }

        return true;
    }

    public void updateDisp() {
        nCurTimeStamp = System.currentTimeMillis();
    }

    protected String toJsonMessage() {
        JSONObject jsonContent = new JSONObject();
        try {
            JSONObject jsonHead = new JSONObject();
            jsonHead.put("errorcode", 0);
            jsonHead.put("errormsg", "");
            // The message uses the same head/body layout that updateDispMessage parses, with the
            // type in head.msg. ExcuteResult is always sent as 0, whatever the element holds.
            jsonHead.put("msg", Cmd.PUSHRECV_CMD_SMS_DISPATCHTASK);
            jsonContent.put("head", jsonHead);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("TaskID", nTaskID);
            jsonBody.put("CmbID", nCmbID);
            jsonBody.put("CmdIndex", nCmdIndex);
            jsonBody.put("ExcuteResult", 0);
            jsonBody.put("OperatorNo", strOperatorNo);
            jsonContent.put("body", jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonContent.toString();
    }

    /**
     * 发送调度命令
     * @param context
     */
    public void sendDispatchCmd(Context  context) {
        String strMessage = toJsonMessage();

        // The JSON goes out as an app broadcast under the JPUSH action, carried in the
        // MESSAGE_JPUSH extra.
        Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH");
        intent.putExtra("MESSAGE_JPUSH", strMessage);
        context.sendBroadcast(intent);
    }

    /**
     * 判断是否可调度
     * 正在执行且发送调度时间未超过15分钟才可调度
     * @return
     */
    public boolean isCanDispatch() {

        // Only a result of -1 (still executing) can dispatch. The parsed send time overwrites
        // nCurTimeStamp. If parsing fails, the old value stays; with the initial 0 the elapsed
        // time is huge and the answer is false. For example, a command sent 5 minutes ago gives
        // about 300000 ms and can dispatch only if CMD_TIMEOUT_TIME is larger than that.
        if (nExcuteResult == -1) {
            //正在执行

            // 取发送时间
            Date date = GseUtil.getDateFromString(strSendTime);
            if (null != date) {
                nCurTimeStamp = date.getTime();
            }

            // 15分钟内可调度
            long nDelTime = System.currentTimeMillis() - nCurTimeStamp;
            if (nDelTime >= GseStatic.CMD_TIMEOUT_TIME) {
                return false;
            } else {
                return true;
            }
        } else {
            //已结束
            return false;
        }
    }
}
