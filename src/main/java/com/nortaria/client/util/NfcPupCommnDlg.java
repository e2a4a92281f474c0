/*
 * Popup for a general card swipe that shows the swipe state and, for a swipe in progress, asks the
 * server to record it. show picks the path by status: FAIL and READY only set the view and start
 * the auto-close countdown. Any other status shows the spinner and sends the card ID with the
 * operator number and the cmbid and task ID stored by setParams. The reply's type chooses the
 * success label, may change the shared on-duty flag, and is broadcast as a message. Task swipes
 * also send an NFC broadcast carrying the task ID.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcPupCommnDlg  extends NfcPopBaseDlg {
    public int nTaskID=0;
    public String strCmbID;

    public interface OnCloseListener {
        void onClose();
    }

    public NfcPupCommnDlg(Context context) {
        super(context);
        // Inflates the NFC layout with no parent and wraps it in a non-focusable popup sized to
        // its content; the views looked up below are the ones the base class drives.
        shareView = LayoutInflater.from(context).inflate(R.layout.shownfc, null);
        mShowDlg = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mShowDlg.setOutsideTouchable(false);
        mShowDlg.setFocusable(false);
        mShowDlg.setTouchable(true);
        mShowDlg.update();
        // Registering the base class here makes every dismissal restore the host window.
        mShowDlg.setOnDismissListener(this);

        progressbar = (ProgressBar)shareView.findViewById(R.id.PROGR_NFC_WAIT);
        mTxtPromt  = (TextView)shareView.findViewById(R.id.TEXT_NFCTIP);
        imgView  = (ImageView)shareView.findViewById(R.id.IMG_NFC_RESULT);
        mTxtCardId  = (TextView)shareView.findViewById(R.id.TEXT_NFCCARDID);
        sucbutton = (Button)shareView.findViewById(R.id.BTN_NFC_SUCCESS_CONFIRM);
        // A click on the confirm button dismisses the popup through the base class onClick.
        sucbutton.setOnClickListener(this);

    }

    @Override
    public void  setParams(String cmbid, int taskid){
        strCmbID=cmbid;
        nTaskID=taskid;
    }

    @Override
    public void show(int status, final String cardid) {
        super.show( status, cardid);
        Log.d(TAG, "[NfcPupCommnDlg] show: cardid=" + cardid);
        sucbutton.setText("确定");

        if (status == NFC_STATUS_FAIL) {
            setNfcStatus(NFC_STATUS_FAIL, "刷卡失败", cardid);
            startExitCounting(MAX_TICK_COUNT);
        } else if(status == NFC_STATUS_READY ){
            setNfcStatus(NFC_STATUS_READY, "请刷卡");
            startExitCounting(MAX_TICK_COUNT);
        } else{
            // While waiting, the confirm button is hidden until the reply or failure arrives.
            setNfcStatus(NFC_STATUS_WAIT, "正在处理，请稍候..");

            RequestParams params = new RequestParams();
            params.put("cmd", Cmd.STR_CMD_NFC);
            params.put("operatorno", GseStatic.operatorno);
            params.put("cardid", cardid);
            params.put("cmbid",strCmbID);
            // The task ID is sent as text, for example 12 becomes "12".
            params.put("taskid",""+nTaskID);

            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    Log.d(TAG, "NfcActivity onSuccess: responseObj b=" + responseObj);
                    try {
                        // The reply must be a JSON string with a head holding errorcode and, when
                        // that is 0, a body holding type; a missing key or malformed text goes to
                        // the JSONException branch.
                        JSONObject jsonObject = new JSONObject((String) responseObj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        int nErrorCode = head.getInt("errorcode");
                        if (nErrorCode == 0) {
                            JSONObject body = jsonObject.getJSONObject("body");
                            int taskType = body.getInt("type");

                            String taskName = "";
                            // Types 5 and 6 also set the shared GseStatic.onduty to 1 and 0; any
                            // unlisted type gets a fallback label carrying its number, for example
                            // 7 gives one ending in [7].
                            if (taskType == 1)
                                taskName = "任务";
                            else if (taskType == 3)
                                taskName = "上岗";
                            else if (taskType == 4)
                                taskName = "离岗";
                            else if (taskType == 5) {
                                taskName = "上班";
                                GseStatic.onduty=1;
                            } else if (taskType == 6) {
                                taskName = "下班";
                                GseStatic.onduty=0;
                            } else {
                                taskName = "未知类型[" + taskType + "]";
                            }
                            // The label is wrapped with the operator name in brackets before it
                            // and the success suffix after it.
                            taskName = "[" + GseStatic.operatorname + "] " + taskName + "刷卡成功";
                            setNfcStatus(NFC_STATUS_SUCCESS, taskName, cardid);

                            //更新消息状态
                            Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("MESSAGE_MESSAGE_OBJ", new MessgInfo( "刷卡信息",taskName));
                            intent.putExtras(bundle);
                            mContext.sendBroadcast(intent);

                            // Only task swipes, type 1, also go to the NFC action with the stored
                            // task ID and card status 1.
                            if (taskType == 1) {
                                Log.d(TAG, "onSuccess: sendBroadcast  nTaskID=" + nTaskID);
                                intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC");
                                intent.putExtra("KEY_MESSAGE_TASKID", nTaskID);
                                intent.putExtra("MESSAGE_CARDSTATUS", taskType);
                                mContext.sendBroadcast(intent);
                            }
                        } else {
                            String errorMsg = head.getString("errormsg");
                            // The server's errormsg is appended to the failure prompt, and the
                            // card ID is still shown.
                            setNfcStatus(NFC_STATUS_FAIL, "刷卡失败：" + errorMsg, cardid);
                        }
                    }catch (JSONException e){
                        Log.d(TAG, "JSONException - " + e.toString() );
                        setNfcStatus(NFC_STATUS_FAIL, "刷卡失败[#F]，请稍后重试", cardid);
                    }
                    Log.d(TAG, "onSuccess: start to count...");
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    // A request failure shows a generic retry prompt with the card ID.
                    setNfcStatus(NFC_STATUS_FAIL, "刷卡失败，请稍后重试", cardid);
                }
            });
        }
    }
}
