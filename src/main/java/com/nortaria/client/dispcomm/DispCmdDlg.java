/*
 * Shows an incoming dispatch command in a popup, plays an alert sound and gives the user a fixed
 * number of seconds to answer. show fills the views from a DispCmdInfo, then starts a Timer whose
 * background task posts one tick per second to mHandler. Each tick counts down the title and, at
 * zero, dismisses the popup and reports a timeout through mOnCmdResult. Accept and reject each
 * need a second press within 2 seconds, after which the dialog dismisses and reports the choice.
 * onDismiss stops the sound, cancels the timer, drops any queued tick and clears
 * DispCmdHelper.isCmdPopShowing.
 */
package com.nortaria.client.dispcomm;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseApp;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.PupopBaseDlg;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于处理任务调度的返回
 * */
public class DispCmdDlg extends PupopBaseDlg implements View.OnClickListener {
    /**
     * This is the countdown length in ticks; one tick arrives per second, so 60 gives about a
     * minute before a timeout is reported.
     */
    public static final int CMD_REPLY_TIMES = 60;
    private static final String TAG = "GSETAG";
    private TextView mTextTitle, mTextFlsite, mTextOperat, mTextCmd, mTextAirLine;
    private LinearLayout mLayoutIn, mLayoutOu, mLayoutFlsite, mLayoutBridge;
    private TextView mTextFlightIn, mTextTimeIn, mTextFlightOu, mTextTimeOu, mTextBridge;
    private Button mBtnReject, mBtnAccept;
    private DispCmdInfo mDispCmd;
    private Timer mTimer;
    /**
     * Only the ticks posted to mHandler change this counter; the timer thread just logs it.
     */
    private int nTickCount = 0;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the dialog, so
     * ticks and confirm resets run on that thread, where the views can be touched.
     */
    private Handler mHandler = new Handler();
    private Runnable mTockCountRunnable = new Runnable() {
        @Override
        public void run() {
            // While the app is in the background, the first tick ends the popup and sends the
            // dispatch command through the task element; no timeout is reported.
            if (GseApp.isRunningBackground) {// 应用在后台时关闭弹窗，直接发送调度指令
                Dismiss();
                if (mDispCmd.mTaskElem != null) {
                    mDispCmd.mTaskElem.sendDispatchCmd(mContext);
                }
                return;
            }

            // The counter is decremented before it is shown, so the first tick after 1 s shows 59.
            // DecimalFormat 00 pads single digits, so 5 shows as 05. After 60 ticks the counter
            // reaches 0, and the popup dismisses and reports a timeout.
            nTickCount--;
            DecimalFormat myformat = new DecimalFormat("00");
            mTextTitle.setText("请处理任务(" + myformat.format(nTickCount) + ")");
            if (nTickCount <= 0) {
                Dismiss();
                if (mOnCmdResult != null) {
                    mOnCmdResult.onCmdResult(Cmd.ITEM_STATUS_NVAL_TIMEOUT, mDispCmd);
                }
            }
        }
    };

    /**
     * Each flag is set by the first press of its button and cleared after 2 s by mConfirmRunnable,
     * by pressing the other button, or by the confirming second press.
     */
    private boolean isRejectConfirm = false;
    private boolean isAcceptConfirm = false;

    private Runnable mConfirmRunnable = new Runnable() {
        @Override
        public void run() {
            isRejectConfirm = false;
            isAcceptConfirm = false;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    public DispCmdDlg(int layoutID, boolean canOutTouch, DispCmdHelper.OnCmdResult cmdResult) {
        super(layoutID, canOutTouch, true, cmdResult);
    }

    public static DispCmdDlg instance(DispCmdHelper.OnCmdResult cmdResult) {
        return new DispCmdDlg(R.layout.showdispcmdtask, false, cmdResult);
    }

    @Override
    public void show(Activity act, Object param) {
        Log.d(TAG, "[DispCmdTaskDlg] show: activity=" + String.valueOf(act.getClass()));
        super.show(act, param);

        mTextTitle = (TextView) shareView.findViewById(R.id.TEXT_DISP_TITLE);
        mTextOperat = (TextView) shareView.findViewById(R.id.TEXT_DSPT_OPERATOR);   // 操作员
        mTextFlsite = (TextView) shareView.findViewById(R.id.TEXT_DSPT_FLSITE);     // 机位
        mTextBridge = (TextView) shareView.findViewById(R.id.TEXT_DSPT_BRIDGE);     // 桥位

        mLayoutIn = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_FLIGHT_IN);  // layout进港
        mLayoutOu = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_FLIGHT_OU);  // layout出港
        mTextTimeIn = (TextView) shareView.findViewById(R.id.TEXT_DSPT_TIME_IN);    // text 进港时间
        mTextTimeOu = (TextView) shareView.findViewById(R.id.TEXT_DSPT_TIME_OU);    // text 出港时间

        mTextFlightIn = (TextView) shareView.findViewById(R.id.TEXT_DSPT_FLIGHT_IN);    // text 进港航班
        mTextFlightOu = (TextView) shareView.findViewById(R.id.TEXT_DSPT_FLIGHT_OU);    // text 出港航班
        mTextCmd = (TextView) shareView.findViewById(R.id.TEXT_DSPT_COMMAND);       // 调度指令
        mTextAirLine = (TextView) shareView.findViewById(R.id.EDIT_DSPT_AIRLINE);   // 航线

        mBtnReject = (Button) shareView.findViewById(R.id.BTN_DSPT_REJECT);   // 拒绝
        mBtnAccept = (Button) shareView.findViewById(R.id.BTN_DSPT_ACCEPT);   // 接受

        mLayoutFlsite = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_FLSITE);
        mLayoutBridge = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_BRIDGE);

        mBtnReject.setOnClickListener(this);
        mBtnAccept.setOnClickListener(this);

        // param must be a DispCmdInfo; any other type fails this cast.
        DispCmdInfo dispInfo = (DispCmdInfo) param;
        mTextOperat.setText(GseStatic.operatorname);

        // A non-empty bridge shows the bridge row and hides the stand row; otherwise the stand row
        // is shown. Exactly one of the two is visible.
        if (!GseUtil.isEmpty(dispInfo.strBridge)) {
            mTextBridge.setText(dispInfo.strBridge);
            mLayoutBridge.setVisibility(View.VISIBLE);
            mLayoutFlsite.setVisibility(View.GONE);
        } else {
            mTextFlsite.setText(dispInfo.strFlsite);
            mLayoutFlsite.setVisibility(View.VISIBLE);
            mLayoutBridge.setVisibility(View.GONE);
        }

        mTextCmd.setText(dispInfo.strCommand);
        mTextAirLine.setText(dispInfo.strAirLine);

        // An empty flight number hides the whole inbound section, including its time.
        if (GseUtil.isEmpty(dispInfo.strFlightNoIn)) {
            mLayoutIn.setVisibility(View.GONE);
        } else {
            mLayoutIn.setVisibility(View.VISIBLE);
            mTextFlightIn.setText(dispInfo.strFlightNoIn);
            mTextTimeIn.setText(GseUtil.shortTime(dispInfo.strTimeIn));
        }

        if (GseUtil.isEmpty(dispInfo.strFlightNoOu)) {
            mLayoutOu.setVisibility(View.GONE);
        } else {
            mLayoutOu.setVisibility(View.VISIBLE);
            mTextFlightOu.setText(dispInfo.strFlightNoOu);
            mTextTimeOu.setText(GseUtil.shortTime(dispInfo.strTimeOu));
        }

        // mDispCmd is stored before the timer starts because the tick and click handlers read it.
        mDispCmd = dispInfo;
        // The counter is reset on every show, so reusing the dialog restarts the full countdown.
        nTickCount = CMD_REPLY_TIMES;
        mTextTitle.setText("请处理任务(" + CMD_REPLY_TIMES + ")");
        GseAlarm.start();//开始提示音


        //创建定时器
        mTimer = new Timer();
        // The first tick comes after 1 s and then one every 1 s. The TimerTask runs on the Timer's
        // own thread, so it only posts to mHandler instead of touching views.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "DispCmdBridgePopupDlg run: nTickCount=" + nTickCount);

                mHandler.post(mTockCountRunnable);//更新UI
            }
        }, 1000, 1000);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        Log.d(TAG, "[DispCmdTaskDlg] onDismiss");
        // The flag is cleared here, so it resets on every way the popup closes: a timeout, an
        // answer or the background path.
        DispCmdHelper.isCmdPopShowing = false;//是否正在显示
        GseAlarm.stop();//停止提示音
        // Stops new ticks and drops one already posted to mHandler.
        mTimer.cancel();//结束这个定时循环任务
        mHandler.removeCallbacks(mTockCountRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTN_DSPT_ACCEPT: //确认接收

                // Pressing accept disarms reject. For example, a first press arms accept and shows
                // a toast; a second press 1.5 s later dismisses and reports acceptance. A second
                // press after 2.5 s finds the flag already cleared and just arms it again.
                isRejectConfirm = false;
                mHandler.removeCallbacks(mConfirmRunnable);

                if (!isAcceptConfirm) {
                    isAcceptConfirm = true;
                    Toast.makeText(mContext, "再按一次确认接受", Toast.LENGTH_SHORT).show();
                    mHandler.postDelayed(mConfirmRunnable, 2000);
                } else {
                    isAcceptConfirm = false;
                    // The dialog dismisses before the result is reported, so the callback runs
                    // with the timer already cancelled and the alarm stopped.
                    Dismiss();
                    if (mOnCmdResult != null) {
                        mOnCmdResult.onCmdResult(Cmd.ITEM_STATUS_NVAL_ACCPT, mDispCmd);//接受
                    }
                }
                break;

            case R.id.BTN_DSPT_REJECT:  //拒绝

                // This mirrors the accept path: pressing reject disarms accept and restarts the
                // 2-second window for reject.
                isAcceptConfirm = false;
                mHandler.removeCallbacks(mConfirmRunnable);

                if (!isRejectConfirm) {
                    isRejectConfirm = true;
                    Toast.makeText(mContext, "再按一次确认拒绝", Toast.LENGTH_SHORT).show();
                    mHandler.postDelayed(mConfirmRunnable, 2000);
                } else {
                    isRejectConfirm = false;
                    Dismiss();
                    if (mOnCmdResult != null) {
                        mOnCmdResult.onCmdResult(Cmd.ITEM_STATUS_NVAL_REJCT, mDispCmd);//拒绝
                    }
                }
                break;
        }
    }
}
