/*
 * Drives a location-based check-in button: it reads a target point from a site string, listens to
 * Baidu location fixes, and moves a status value that sets the button background, tip icon and tip
 * text. startLocat stores the task ids and calls commStart, which either marks the card finished,
 * reports a bad target, or registers this listener and starts the location client. Each fix
 * measures the distance to the target; three fixes in a row inside or outside 30 m enable or
 * disable check-in. A check-in needs two taps within 2 s, then sendLocateCardCommtask posts the
 * request and maps the server reply to success or failure.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.comm.SiteInfo;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

//=====================================================================
//定位签到控制类
//=====================================================================
public class LocateCardUtil extends BDAbstractLocationListener implements View.OnClickListener
{
    //***************************************************************************************
    public enum eLocate
    {
        eOrgerror,      //目标位置异常
        eDisabled,      //未到达指定位置，未签到
        eEnabled,       //已到达指定位置，可以签到了
        eSuccess,       //签到成功
        eFailure,       //签到失败
        eProgress,      //正在提交签到
        eFinished,      //签到已完成
        eNodispatch,    //任务未调度
    }

    //***************************************************************************************
    private static final String TAG = "GSETAG";
    /**
     * Compared with strict less-than in onReceiveLocation, so a fix exactly 30.0 m away counts as
     * out of range.
     */
    public static final double MAX_FLSITE_IDENTIFY_DISTANCE = 30.0;     //flsiteid标识距离阀值（单位：米）

    private TextView mTxtButton;
    private ImageView mImgLocateTip;
    private TextView mTxtLocateTip;
    private TextView mTxtPoint;

    private Context mContext;
    /**
     * Written only by setStatus(eLocate), which keeps this field and the views in step; onClick
     * reads it through setClickToast, and onReceiveLocation reads it so eEnabled cannot replace
     * eFailure or eProgress.
     */
    private eLocate eLocateStatus;                                  //定位状态

    private LocationClient mLocClient;                              //百度定位控制
    private SiteInfo mSiteInfo = null;                              //签到目标点下灌信息
    private int nCombID = 0;                                        //任务编号
    private int nTaskID = 0;                                        //下灌任务编号
    /**
     * Also shown in the eDisabled tip text; before the first fix it is 0, so the constructor's
     * setStatus(eDisabled) shows "(0m)".
     */
    private double dbCurDistance;                                   //当前定位位置距离目标点距离（单位：米）

    /**
     * Null until commStart finds usable coordinates; onReceiveLocation measures every fix against
     * it.
     */
    private LatLng mDestPoint = null;
    private Handler mHandler = new Handler();
    /**
     * True between the first and second tap of a check-in; cleared either by
     * mConfirmCancelRunnable after 2 s or by the second tap.
     */
    private boolean isConfirmed = false;
    private Runnable mConfirmCancelRunnable = new Runnable()       //取消重复操作功能（防抖）
    {
        public void run()
        {
            isConfirmed = false;
        }
    };
    /**
     * Consecutive in-range fixes; an out-of-range fix sets it back to 0, and commStart resets it
     * before starting the client.
     */
    private int nLocateSuccCount = 0;
    /**
     * Consecutive out-of-range fixes; an in-range fix sets it back to 0.
     */
    private int nLocateDisaCount = 0;

    //***************************************************************************************
    public LocateCardUtil(Context context, View v) {
        mContext = context;

        mTxtButton = (TextView) v.findViewById(R.id.BTN_LOCATECARD);
        mImgLocateTip = (ImageView) v.findViewById(R.id.IMG_LOCATECARD_STATUS);
        mTxtLocateTip = (TextView) v.findViewById(R.id.TEXT_LOCATECARD_STATUS);
        mTxtPoint = (TextView) v.findViewById(R.id.TEXT_LOCATECARD_POINT);

        // Runs before any fix, so the disabled tip starts with the default distance of 0.
        setStatus(eLocate.eDisabled);
        mTxtButton.setOnClickListener(this);

        mLocClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);            //打开GPS
        option.setCoorType("bd09ll");       //设置坐标类型为：bd09ll
        // Asks for a fix every 1000 ms, so the three-fix rule takes about three seconds in or out
        // of range before the state changes.
        option.setScanSpan(1000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);      //高精度
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);
    }

    //***************************************************************************************
    @Override
    public void onClick(View v)
    {
        if (v.getId() == mTxtButton.getId()) {
            // Shows a toast for blocking states and returns the current state; only eEnabled and
            // eFailure pass, so a failed check-in can be retried.
            eLocate status = setClickToast();
            if (status != eLocate.eEnabled && status != eLocate.eFailure)
                return;

            // The first tap arms the confirmation and schedules its reset in 2000 ms; a second tap
            // inside that window cancels the reset and sends. Example: taps at 0 s and 1.5 s send;
            // taps at 0 s and 2.5 s only arm again.
            if (!isConfirmed) {
                Toast.makeText(mContext, "再按一次确认签到", Toast.LENGTH_SHORT).show();
                isConfirmed = true;
                mHandler.postDelayed(mConfirmCancelRunnable, 2000);
            } else {
                mHandler.removeCallbacks(mConfirmCancelRunnable);
                isConfirmed = false;
                this.sendLocateCardCommtask();
            }
        }
    }

    //***************************************************************************************
    public void startLocat(int cmbid, int taksid, int cardstatus, String flsite)
    {
        nCombID = cmbid;
        nTaskID = taksid;

        commStart(cardstatus, flsite);
    }

    //***************************************************************************************
    protected void commStart(int cardstatus, String flsite)
    {
        Log.d(TAG, "commStart: flsite=" + flsite);
        // With cardstatus 1 the location client is never started and the button stays rejected by
        // onClick.
        if (cardstatus == 1) {  //当前定位卡片之前已完成签到
            setStatus(eLocate.eFinished);
            return;
        }

        // A null result leaves the client stopped and shows eOrgerror.
        mSiteInfo = GseUtil.getFlsiteInfo(flsite);
        if (mSiteInfo == null) {
            setStatus(eLocate.eOrgerror);        //获取签到目标点信息失败
        } else {
            // An empty value or the literal string "0" for either coordinate counts as missing.
            if (GseUtil.isEmpty(mSiteInfo.strLat) || GseUtil.isEmpty(mSiteInfo.strLng)
                    || mSiteInfo.strLat.equals("0") || mSiteInfo.strLng.equals("0")) {
                setStatus(eLocate.eOrgerror);    //目标点坐标缺失，无法定位
            } else {
                //开始定位
                double dbLat = Double.parseDouble(mSiteInfo.strLat);
                // Double.parseDouble throws NumberFormatException for a non-numeric coordinate,
                // and it propagates out of commStart.
                double dbLng = Double.parseDouble(mSiteInfo.strLng);
                Log.d(TAG, "startLocat: DestPoint dbLat=" + dbLat + ", dbLng=" + dbLng);
                mDestPoint = new LatLng(dbLat, dbLng);

                // The listener is registered before start so the first fix reaches
                // onReceiveLocation, and the success count is zeroed so in-range fixes from an
                // earlier run do not count.
                mLocClient.registerLocationListener(this);       //注册百度定位监听函数
                this.nLocateSuccCount = 0;
                mLocClient.start();
            }
        }
    }

    //***************************************************************************************
    public void stopLocat()
    {
        // Called after a successful check-in; the status shown is left unchanged.
        mLocClient.stop();
    }

    //***************************************************************************************
    @Override
    public void onReceiveLocation(BDLocation location)
    {
        if (location == null) return;
        Log.d(TAG, "onReceiveLocation: [#" + location.getLocType() + "]:" + location.getLocTypeDescription());
        Log.d(TAG, "onReceiveLocation: Lat=" + location.getLatitude() + ", Lng=" + location.getLongitude());

        //计算距离
        LatLng sourceLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Distance in meters between the target and this fix.
        dbCurDistance = LocateCardUtil.getDistace(mDestPoint, sourceLatLng);
        // Six decimal places, so a latitude of 39.9 is shown as 39.900000.
        DecimalFormat df = new DecimalFormat("0.000000");
        mTxtPoint.setText("坐标[#" + location.getLocType() + "]："
                + df.format(location.getLatitude()) + ", " + df.format(location.getLongitude()));

        // Three in-range fixes in a row enable check-in; three out-of-range fixes in a row disable
        // it. Fixes in between leave the state unchanged. In range, a failed check-in and one in
        // flight keep their state.
        if (dbCurDistance < MAX_FLSITE_IDENTIFY_DISTANCE) {
            this.nLocateDisaCount = 0;
            // Example with one fix per second at 12, 40, 10, 11 and 9 m: the 40 m fix zeroes the
            // count, so eEnabled is set only on the fifth fix, the third in range in a row.
            this.nLocateSuccCount++;
            //增加已定位到的提示
            if (this.nLocateSuccCount >= 3
                    && eLocateStatus != eLocate.eFailure && eLocateStatus != eLocate.eProgress) {
                setStatus(eLocate.eEnabled);
            }
        } else {
            this.nLocateSuccCount = 0;
            this.nLocateDisaCount++;
            // This branch applies in any state, including eProgress and eFailure; each further
            // out-of-range fix calls setStatus(eDisabled) again, which refreshes the distance in
            // the tip.
            if (this.nLocateDisaCount >= 3) {
                setStatus(eLocate.eDisabled);
            }
        }
    }

    //***************************************************************************************
    public eLocate getStatus()
    {
        return eLocateStatus;
    }

    //***************************************************************************************
    public eLocate setClickToast()
    {
        // States with no message here (eEnabled, eSuccess, eFailure, eNodispatch) show no toast;
        // onClick still rejects eSuccess and eNodispatch without a message.
        String strMsg = "";
        if (eLocateStatus == eLocate.eOrgerror) {
            strMsg = "目标位置异常，无法签到";
        } else if (eLocateStatus == eLocate.eDisabled) {
            strMsg = "未到达指定位置，无法签到";
        } else if (eLocateStatus == eLocate.eProgress) {
            strMsg = "正在提交签到，请稍候..";
        } else if (eLocateStatus == eLocate.eFinished) {
            strMsg = "签到已完成";
        }

        if (!GseUtil.isEmpty(strMsg)) {
            Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
        }

        return eLocateStatus;
    }

    //***************************************************************************************
    public void setStatus(eLocate status, String strMsg)
    {
        // Writes the default texts first; for eFailure the given message then replaces the tip,
        // and for any other state strMsg is ignored.
        setStatus(status);

        if (status == eLocate.eFailure) {
            mTxtLocateTip.setText(strMsg);
        }
    }

    //***************************************************************************************
    public void setStatus(eLocate status)
    {
        // Each of the eight states sets a button background, tip icon and tip text; the click
        // listener stays attached in every state, so a disabled look only changes the drawable and
        // onClick does the gating.
        eLocateStatus = status;
        if (status == eLocate.eOrgerror) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_disabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_error);
            mTxtLocateTip.setText("目标位置异常，无法签到");

        } else if (status == eLocate.eDisabled) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_disabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_disabled);
            String strDis = "";
            // Example: 1500.7 m shows "(>1km)"; 999.9 m shows "(999m)" because the cast truncates;
            // exactly 1000 m shows "(1000m)".
            if (dbCurDistance > 1000) {
                strDis = "(>1km)";
            } else {
                strDis = "(" + (int) dbCurDistance + "m)";
            }
            mTxtLocateTip.setText("未到达指定位置，无法签到" + strDis);

        } else if (status == eLocate.eEnabled) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_enabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_enabled);
            mTxtLocateTip.setText("已到达指定位置，请签到");

        } else if (status == eLocate.eSuccess) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_enabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_enabled);
            mTxtLocateTip.setText("签到成功");

        } else if (status == eLocate.eFailure) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_enabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_fail);
            mTxtLocateTip.setText("签到失败，请稍后再试");

        } else if (status == eLocate.eProgress) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_disabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_progress);
            mTxtLocateTip.setText("正在提交签到，请稍候..");

        } else if (status == eLocate.eFinished) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_disabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_enabled);
            mTxtLocateTip.setText("签到已完成");

        } else if (status == eLocate.eNodispatch) {
            mTxtButton.setBackgroundResource(R.drawable.selector_roundbutton_disabled);
            mImgLocateTip.setImageResource(R.drawable.ic_locatecard_disabled);
            mTxtLocateTip.setText("任务未调度，无法签到");

        }
    }

    //***************************************************************************************
    public void sendLocateCardCommtask()
    {
        // Setting eProgress first makes onClick reject further taps and stops onReceiveLocation
        // from switching to eEnabled while the request runs.
        setStatus(eLocate.eProgress);       //显示签到进度提示

        //向服务端发送定位签到数据
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_LOCATECARD);
        params.put("operatorno", GseStatic.operatorno);   //操作者编号
        params.put("cardid", "");     //定位卡片无ID
        // The ids go out as decimal strings; they are 0 if startLocat was never called.
        params.put("cmbid", "" + nCombID);
        params.put("taskid", "" + nTaskID);

        CommonOkHttpClient.get(params, new DisposeDataListener()
        {
            @Override
            public void onSuccess(Object responseObj, Object userdata) {
                Log.d(TAG, "[LocateCardUtil] onSuccess: responseObj=" + responseObj);
                try {
                    // Expects a String body with a head object holding errorcode; a missing field
                    // or bad JSON lands in the catch below and shows eFailure.
                    JSONObject json = new JSONObject((String) responseObj);
                    JSONObject head = json.getJSONObject("head");
                    int errorcode = head.getInt("errorcode");
                    if (errorcode == 0) {
                        //已接收到上传的数据，服务端异步处理，通知前端刷新
                        JSONObject body = json.getJSONObject("body");
                        int type = body.getInt("type");
                        Log.d(TAG, "onSuccess: sendBroadcast  type=" + type);

                        // Only body type 7 counts as success; any other type with errorcode 0
                        // leaves the status at eProgress.
                        if (type == 7) {
                            // The client is stopped before eSuccess is set so later fixes cannot
                            // switch the status to eDisabled.
                            stopLocat();
                            setStatus(eLocate.eSuccess);
                            //更新到"消息"界面
                            String strMsg = "[" + GseStatic.operatorname + "] 任务签到成功";
                            Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("MESSAGE_MESSAGE_OBJ", new MessgInfo("签到信息", strMsg));
                            intent.putExtras(bundle);
                            mContext.sendBroadcast(intent);

                            //通知【下灌】页面签到成功
                            Intent intentOper = new Intent(NfcHelper.MESSAGE_RECEIVED_ACTION_NFC);
                            intentOper.putExtra(NfcHelper.KEY_MESSAGE_COMBID, nCombID);
                            intentOper.putExtra(NfcHelper.KEY_MESSAGE_TASKID, nTaskID);
                            // Card status 1 is the same value commStart treats as already checked
                            // in, so a receiver that restarts this card gets eFinished.
                            intentOper.putExtra(NfcHelper.KEY_MESSAGE_CARDSTATUS, 1);
                            mContext.sendBroadcast(intentOper);
                        }

                    } else {
                        // getString throws JSONException when errormsg is absent, and the catch
                        // then shows the default failure text.
                        String errmsg = head.getString("errormsg");
                        setStatus(eLocate.eFailure, errmsg);
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "JSONException - " + e.toString());
                    setStatus(eLocate.eFailure);
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object userdata) {
                // A transport failure shows eFailure, which onClick accepts, so the user can tap
                // twice again to retry.
                setStatus(eLocate.eFailure);
            }
        });
    }

    //***************************************************************************************
    public static double getDistace(LatLng source, LatLng dest)
    {
        // Returns meters and is compared against MAX_FLSITE_IDENTIFY_DISTANCE in
        // onReceiveLocation.
        return DistanceUtil.getDistance(source, dest);
    }
}
