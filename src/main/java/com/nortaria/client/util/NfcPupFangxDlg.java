/*
 * Popup for a card swipe that sends only the card ID and operator number, reads a flat JSON reply,
 * and closes itself with the countdown whatever the outcome. READY and FAIL only show their state
 * and start counting, while any other status shows the spinner and sends the request. On success,
 * the reply's type picks the label and may set the shared on-duty flag. The text is then handed to
 * RecvActivity for its message view, and a release swipe that carries a cmbid also sends an NFC
 * broadcast.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcPupFangxDlg extends NfcPopBaseDlg {

    public NfcPupFangxDlg(Context context) {
        super(context);
        // Uses the same layout and the same non-focusable, content-sized popup setup as the
        // general dialog, with its dismiss and click handling routed to the base class.
        shareView = LayoutInflater.from(context).inflate(R.layout.shownfc, null);
        mShowDlg = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mShowDlg.setOutsideTouchable(false);
        mShowDlg.setFocusable(false);
        mShowDlg.setTouchable(true);
        mShowDlg.update();
        mShowDlg.setOnDismissListener(this);

        progressbar = (ProgressBar)shareView.findViewById(R.id.PROGR_NFC_WAIT);
        mTxtPromt  = (TextView)shareView.findViewById(R.id.TEXT_NFCTIP);
        imgView  = (ImageView)shareView.findViewById(R.id.IMG_NFC_RESULT);
        mTxtCardId  = (TextView)shareView.findViewById(R.id.TEXT_NFCCARDID);
        sucbutton = (Button)shareView.findViewById(R.id.BTN_NFC_SUCCESS_CONFIRM);
        sucbutton.setOnClickListener(this);
    }

    @Override
    public void show(int status, String cardid) {
        super.show( status, cardid);
        Log.d(TAG, "[NfcPupFangxDlg] show: cardid=" + cardid);

        if (status == NfcPopBaseDlg.NFC_STATUS_FAIL) {
            setNfcStatus(NFC_STATUS_FAIL, "刷卡失败");
            startExitCounting(MAX_TICK_COUNT);
        } else if(status == NFC_STATUS_READY ){
            setNfcStatus(NFC_STATUS_READY, "请刷卡");
            startExitCounting(MAX_TICK_COUNT);
        }else {
            setNfcStatus(NFC_STATUS_WAIT, "正在处理..");

            //cmd=60&operatorno=001&cardid=001
            RequestParams params = new RequestParams();
            params.put("cmd", Cmd.STR_CMD_NFC);
            params.put("operatorno", GseStatic.operatorno);
            params.put("cardid", cardid);
            Log.d(TAG, "show: cardid="+cardid);
            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    Log.d(TAG, "NfcPupFangxDlg onSuccess: responseObj=" + responseObj);
                    try {
                        JSONObject jsonObject = new JSONObject( (String) responseObj);
                        // errorcode, type and the optional cmbid all sit at the top level of the
                        // reply, not under head and body.
                        int tcode = jsonObject.getInt("errorcode");
                        if(tcode==0){
                            int taskType = jsonObject.getInt("type");
                            int cmbid = 0;
                            String taskName="";
                            // cmbid stays 0 when the reply omits it, and a 0 value later
                            // suppresses the broadcast.
                            if( jsonObject.has("cmbid") ) {
                                cmbid = jsonObject.getInt("cmbid");
                            }

                            // Types 5 and 6 also set GseStatic.onduty to 1 and 0; an unlisted type
                            // gets a label carrying its number.
                            if(taskType==1)
                                taskName = "开桥";
                            else if(taskType==2)
                                taskName = "撤桥";
                            else if(taskType==3)
                                taskName = "机务放行";
                            else if(taskType==4)
                                taskName = "离岗";
                            else if(taskType==5){
                                taskName = "上班";
                                GseStatic.onduty=1;
                            }
                            else if(taskType==6){
                                GseStatic.onduty=0;
                                taskName = "下班";
                            }
                            else
                                taskName = "未知["+taskType+"]";

                            taskName = "["+GseStatic.operatorname+"] "+taskName+"刷卡成功";
                            setNfcStatus(NFC_STATUS_SUCCESS, taskName);

                            //更新消息状态
                            ((RecvActivity)mContext).sendToMessageFragment("刷卡信息",taskName);

                            Log.d(TAG, "onSuccess: sendBroadcast  type="+taskType+", nCmbID="+cmbid );
                            // Only type 3 with a nonzero cmbid broadcasts, with card status fixed
                            // at 1; type 3 with cmbid 0 updates the prompt and message but sends
                            // nothing.
                            if(taskType==3){
                                if(cmbid!=0) {
                                    Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_NFC");
                                    intent.putExtra("KEY_MESSAGE_COMBID", cmbid);
                                    intent.putExtra("MESSAGE_CARDSTATUS", 1);
                                    mContext.sendBroadcast(intent);
                                }
                            }
                        }else {
                            // The server code appears in the prompt, for example errorcode 5 shows
                            // as [#5].
                            setNfcStatus(NFC_STATUS_FAIL , "刷卡失败[#"+tcode+"]，请稍后重试");
                        }
                    }catch (JSONException e){
                        Log.d(TAG, "JSONException - " + e.toString() );
                        setNfcStatus(NFC_STATUS_FAIL, "刷卡失败[#F]，请稍后重试");
                    }
                    Log.d(TAG, "onSuccess: start to count...");
                    // This runs after a success, a server error or a parse failure alike, so every
                    // reply closes the popup about three seconds later.
                    startExitCounting(MAX_TICK_COUNT);
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    setNfcStatus(NFC_STATUS_FAIL, "刷卡失败，请稍后重试");
                    // Request failures close after the same countdown.
                    startExitCounting(MAX_TICK_COUNT);
                }
            });
        }
    }
}
