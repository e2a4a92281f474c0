/*
 * Base class for a centered popup that shows the progress and outcome of an NFC card swipe.
 * Subclasses must inflate the layout and assign the popup, views and button before show is called,
 * because this class uses them without creating them. show dims the host Activity window and opens
 * the popup, setNfcStatus switches between a spinner and a result image, and startExitCounting
 * runs a once-per-second countdown on the button that ends in Dismiss. Every dismissal reaches
 * onDismiss, which restores the window.
 */
package com.nortaria.client.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortaria.client.cgo.R;

public class NfcPopBaseDlg implements PopupWindow.OnDismissListener, View.OnClickListener {
    public static final String TAG = "GSETAG";
    public static final int NFC_STATUS_READY = 0;
    public static final int NFC_STATUS_WAIT = 1;
    public static final int NFC_STATUS_SUCCESS = 2;
    public static final int NFC_STATUS_FAIL = 3;
    /**
     * Countdown start value: with 3, the button shows 3, 2, 1 and 0, and the popup closes about
     * three seconds after counting begins.
     */
    protected static final int MAX_TICK_COUNT=3;

    /**
     * Set by the status logic: false only after SUCCESS, true after READY or FAIL, and left
     * unchanged while waiting.
     */
    public boolean  isSwipeEnable = false;
    public String   strCardID = "";
    public  Context mContext;
    protected View  shareView = null;
    protected PopupWindow mShowDlg = null;
    protected ProgressBar progressbar;
    protected TextView  mTxtPromt = null;
    protected TextView  mTxtCardId = null;
    protected ImageView imgView = null;
    protected Button    sucbutton = null;
    /**
     * Seconds left in the countdown, -1 until startExitCounting sets it.
     */
    protected int       curtickcount=-1;

    /**
     * Created on the constructing thread, so each countdown tick runs on that thread's looper.
     */
    protected Handler handler = new Handler();
    // 倒计时结束后自动关闭弹窗
    private Runnable mExitCountRunnable=new Runnable() {
        @Override
        public void run() {
            sucbutton.setText("确定(" + curtickcount + ")");
            curtickcount--;
            // Reschedules itself while the count is still zero or more, so (0) is the last label
            // shown before Dismiss.
            if(curtickcount>=0){
                handler.postDelayed(mExitCountRunnable, 1000);
            }else{
                Dismiss();
            }
        }
    };

    public NfcPopBaseDlg(Context context) {
        mContext = context;
    }

    public void  setParams(String cmbid, int taskid){

    }

    public void show(int status, String cardid ) {
        strCardID = cardid;
        // A countdown left from the last showing must not close this one.
        handler.removeCallbacks(mExitCountRunnable);
        // 设置背景颜色变暗
        Window window = ((Activity) mContext).getWindow();
        // mContext must be an Activity; this alpha applies to the whole host window and is reset
        // to 1 in onDismiss.
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.3f;
        window.setAttributes(params);
        ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The popup is anchored on the root of its own view, so shareView must already be set.
        mShowDlg.showAtLocation(shareView.getRootView(), Gravity.CENTER, 0, 0);
        sucbutton.setText("确定");
    }

    protected void  startExitCounting(int tickcount){
        curtickcount= tickcount;
        // Removing any pending tick first keeps a single chain running, so a restart cannot make
        // the count drop twice per second.
        handler.removeCallbacks(mExitCountRunnable);
        handler.post(mExitCountRunnable);
    }

    public void Dismiss() {
        if (mShowDlg != null) {
            mShowDlg.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        Window window = ((Activity) mContext).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1f;
        window.setAttributes(params);
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onClick(View view) {
        Dismiss();
    }

    public void  setNfcStatus(int nNfcStatus, String strTxtPrompt, String cardid){
        setNfcStatus(nNfcStatus, strTxtPrompt);
        mTxtCardId.setText(cardid);
    }

    /**
     * Any status other than WAIT takes the result branch; a value outside the four constants shows
     * the image but leaves the previous picture.
     */
    public void  setNfcStatus(int nNfcStatus, String strTxtPrompt){
        if(nNfcStatus== NFC_STATUS_WAIT){
            imgView.setVisibility(View.GONE);
            progressbar.setVisibility(View.VISIBLE);
            sucbutton.setVisibility(View.GONE);
        }else{
            imgView.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
            sucbutton.setVisibility(View.VISIBLE);
            if(nNfcStatus==NFC_STATUS_SUCCESS)
                imgView.setImageResource(R.mipmap.nfc_success);
            else if(nNfcStatus==NFC_STATUS_FAIL)
                imgView.setImageResource(R.mipmap.nfc_fail);
            else if(nNfcStatus==NFC_STATUS_READY)
                imgView.setImageResource(R.mipmap.nfc_ready);
        }

        // For WAIT, this second pass leaves the button INVISIBLE, keeping its layout space,
        // instead of GONE.
        if(nNfcStatus== NFC_STATUS_WAIT){
            sucbutton.setVisibility(View.INVISIBLE);
        }else{
            sucbutton.setVisibility(View.VISIBLE);
            if(nNfcStatus==NFC_STATUS_SUCCESS)
                isSwipeEnable=false;
            else
                isSwipeEnable=true;
        }
        mTxtPromt.setText(strTxtPrompt);
    }
}
