/*
 * Popup that shows one release dispatch command, counts down from CMD_REPLY_TIMES seconds and
 * reports the answer through mOnCmdResult: 1 for accept, 2 for reject, -1 when the count runs out.
 * show fills the views, starts the alarm and a one-second Timer whose task posts
 * mTockCountRunnable to mHandler; onDismiss stops the alarm and cancels the timer. Each button
 * needs a second press within two seconds, tracked by two flags that mConfirmRunnable clears.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.main.GseApp;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.PupopBaseDlg;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DispCmdFangxDlg extends PupopBaseDlg implements View.OnClickListener {

    private static final String TAG = "GSETAG";

    /**
     * Seconds the user gets to answer; show resets nTickCount to this value.
     */
    public static final int CMD_REPLY_TIMES = 60;

    private TextView mTextTitle = null;
    private TextView mTextFlsite = null;
    private LinearLayout mLayoutFlsite = null;
    private TextView mTextBridge = null;
    private LinearLayout mLayoutBridge = null;
    private LinearLayout mLayoutIn = null;
    private LinearLayout mLayoutOu = null;
    private Button mBtnReject = null;
    private Button mBtnAccept = null;
    private TextView mTextCmd = null;
    private TextView mTextAirLine = null;
    private TextView mTextTimeIn = null;
    private TextView mTextTimeOu = null;
    private TextView mTextFlightIn = null;
    private TextView mTextFlightOu = null;

    private CmdDispFangxInfo mDispCmd = null;
    private int nTickCount = 0;

    private Handler mHandler = new Handler();

    private Timer mTimer = null;

    /**
     * Runs once per tick on mHandler's thread. If the app is in the background the popup closes
     * and the command goes to the matched entry's sendDispatchCmd instead, with no result
     * reported. Otherwise the count drops and is shown with two digits, 5 as "05"; the tick that
     * reaches 0 closes the popup and reports -1.
     */
    private Runnable mTockCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (GseApp.isRunningBackground) {
                Dismiss();
                mDispCmd.mFangxInfo.sendDispatchCmd(mContext);
                return;
            }

            nTickCount--;
            DecimalFormat decimalFormat = new DecimalFormat("00");
            mTextTitle.setText("请处理任务(" + decimalFormat.format(nTickCount) + ")");
            if (nTickCount <= 0) {
                Dismiss();

                if (mOnCmdResult != null) {
                    mOnCmdResult.onCmdResult(-1, mDispCmd);
                }
            }
        }
    };

    // 接受拒绝双重验证。
    private boolean isRejectConfirm = false;
    private boolean isAcceptConfirm = false;
    /**
     * Fires two seconds after a first press and clears both flags, so a later press starts the
     * confirmation over.
     */
    private Runnable mConfirmRunnable = new Runnable() {
        @Override
        public void run() {
            isRejectConfirm = false;
            isAcceptConfirm = false;
        }
    };

    public static DispCmdFangxDlg instance(DispCmdHelper.OnCmdResult listener) {
        return new DispCmdFangxDlg(R.layout.showdispcmdtask, false, listener);
    }

    public DispCmdFangxDlg(int nLayoutID, boolean after, DispCmdHelper.OnCmdResult listener) {
        super(nLayoutID, after, true, listener);
    }

    @Override
    public void show(Activity activity, Object data) {
        super.show(activity, data);

        mTextTitle = (TextView) shareView.findViewById(R.id.TEXT_DISP_TITLE);
        mTextFlsite = (TextView) shareView.findViewById(R.id.TEXT_DSPT_FLSITE);
        mTextBridge = (TextView) shareView.findViewById(R.id.TEXT_DSPT_BRIDGE);
        mLayoutIn = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_FLIGHT_IN);
        mLayoutOu = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_FLIGHT_OU);
        mTextTimeIn = (TextView) shareView.findViewById(R.id.TEXT_DSPT_TIME_IN);
        mTextTimeOu = (TextView) shareView.findViewById(R.id.TEXT_DSPT_TIME_OU);
        mTextFlightIn = (TextView) shareView.findViewById(R.id.TEXT_DSPT_FLIGHT_IN);
        mTextFlightOu = (TextView) shareView.findViewById(R.id.TEXT_DSPT_FLIGHT_OU);
        mTextCmd = (TextView) shareView.findViewById(R.id.TEXT_DSPT_COMMAND);
        mTextAirLine = (TextView) shareView.findViewById(R.id.EDIT_DSPT_AIRLINE);
        mBtnReject = (Button) shareView.findViewById(R.id.BTN_DSPT_REJECT);
        mBtnAccept = (Button) shareView.findViewById(R.id.BTN_DSPT_ACCEPT);
        mLayoutFlsite = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_FLSITE);
        mLayoutBridge = (LinearLayout) shareView.findViewById(R.id.LAYOUT_DISP_BRIDGE);

        mBtnReject.setOnClickListener(this);
        mBtnAccept.setOnClickListener(this);

        CmdDispFangxInfo dispCmd = (CmdDispFangxInfo) data;

        // A non-empty bridge value shows the bridge row and hides the stand row; otherwise the
        // stand row is shown with strFlsite.
        if (!GseUtil.isEmpty(dispCmd.strBridge)) {
            mTextBridge.setText(dispCmd.strBridge);
            mLayoutBridge.setVisibility(View.VISIBLE);
            mLayoutFlsite.setVisibility(View.GONE);
        } else {
            mTextFlsite.setText(dispCmd.strFlsite);
            mLayoutFlsite.setVisibility(View.VISIBLE);
            mLayoutBridge.setVisibility(View.GONE);
        }

        mTextCmd.setText(dispCmd.strCommand);
        mTextAirLine.setText(dispCmd.strAirLine);

        // Inbound and outbound rows are hidden when their flight number is empty, so a command for
        // one leg shows only that row.
        if (GseUtil.isEmpty(dispCmd.strFlightNoIn)) {
            mLayoutIn.setVisibility(View.GONE);
        } else {
            mLayoutIn.setVisibility(View.VISIBLE);
            mTextFlightIn.setText(dispCmd.strFlightNoIn);
            mTextTimeIn.setText(GseUtil.shortTime(dispCmd.strTimeIn));
        }

        if (GseUtil.isEmpty(dispCmd.strFlightNoOu)) {
            mLayoutOu.setVisibility(View.GONE);
        } else {
            mLayoutOu.setVisibility(View.VISIBLE);
            mTextFlightOu.setText(dispCmd.strFlightNoOu);
            mTextTimeOu.setText(GseUtil.shortTime(dispCmd.strTimeOu));
        }

        mDispCmd = dispCmd;

        // The count is reset on every show, so reusing the dialog for a new command starts again
        // from the full 60 seconds.
        nTickCount = CMD_REPLY_TIMES;

        mTextTitle.setText("请处理任务(" + CMD_REPLY_TIMES + ")");

        GseAlarm.start();

        // A timer left from an earlier show is cancelled first so only one timer drives the
        // counter.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "DispCmdBridgePopupDlg run: nTickCount=" + nTickCount);
                // TimerTask runs on the timer's own thread; posting to mHandler moves the
                // countdown and its view updates onto the handler's looper.
                mHandler.post(mTockCountRunnable);
            }
        }, 1000, 1000);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();

        Log.d(TAG, "onDismiss");

        GseAlarm.stop();

        // Cancelling the timer stops further ticks once the popup is dismissed.
        mTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTN_DSPT_REJECT:
                // Pressing reject drops a pending accept confirmation and its scheduled reset;
                // only a second reject press before the reset fires dismisses and reports 2.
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
                        mOnCmdResult.onCmdResult(2, mDispCmd);
                    }
                }
                break;

            case R.id.BTN_DSPT_ACCEPT:
                isRejectConfirm = false;
                mHandler.removeCallbacks(mConfirmRunnable);
                // Same two-press rule as reject, reporting 1 on the second press.
                if (!isAcceptConfirm) {
                    isAcceptConfirm = true;
                    Toast.makeText(mContext, "再按一次确认接受", Toast.LENGTH_SHORT).show();
                    mHandler.postDelayed(mConfirmRunnable, 2000);
                } else {
                    isAcceptConfirm = false;
                    Dismiss();

                    if (mOnCmdResult != null) {
                        mOnCmdResult.onCmdResult(1, mDispCmd);
                    }
                }
                break;

            default:
                break;
        }
    }

}
