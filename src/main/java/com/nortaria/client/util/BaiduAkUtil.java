/*
 * Runs the Baidu map SDK key check with retries and reports one final status. start registers
 * mReceiver for the two result broadcasts and calls check, which arms a timeout and calls
 * SDKInitializer.initialize. An error broadcast or the timeout goes to retryOrFinish, which checks
 * again while attempts remain. A success broadcast or the last failure goes to finish.
 * isRegistered marks a check in progress: once it is false, finish and retryOrFinish do nothing,
 * so a late broadcast or timeout cannot report a second time.
 */
package com.nortaria.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;

/**
 * 百度地图SDK的AK（开发者密钥）校验。
 * SDKInitializer.initialize() 会进行校验，并以广播通知结果：
 * SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK 或 ..._PERMISSION_CHECK_ERROR。
 * 校验失败或无应答时重试，全部失败后回调非0状态。
 */
public class BaiduAkUtil {
    private static final String TAG = "GSETAG";

    private static final int BDAK_STATUS_OK = 0;         //校验通过
    private static final int BDAK_STATUS_ERROR = 1;      //校验失败（SDK报告错误）
    private static final int BDAK_STATUS_TIMEOUT = 2;    //校验无应答

    private static final long CHECK_TIMEOUT = 10 * 1000;   //每次校验等待结果的时间-ms

    public interface OnBdakListener {
        void onBdak(int status);
    }

    private final Context mContext;
    /**
     * Uses the main looper, so the timeout runs on the main thread, the same thread that delivers
     * broadcasts to a receiver registered without a handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnBdakListener mListener = null;
    /**
     * Attempts still allowed. check counts it down before each attempt.
     */
    private int nRetryLeft = 0;
    private boolean isRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BaiduAkUtil onReceive: " + action);
            if (SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK.equals(action)) {
                finish(BDAK_STATUS_OK);
            } else if (SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR.equals(action)) {
                retryOrFinish(BDAK_STATUS_ERROR);
            }
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "BaiduAkUtil: no answer");
            retryOrFinish(BDAK_STATUS_TIMEOUT);
        }
    };

    public BaiduAkUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 开始校验，最多校验 retries 次（至少1次）。结果在主线程回调 listener.onBdak：0 通过，非0 失败。
     * 正在校验时再次调用会放弃前一次校验。
     */
    public void start(OnBdakListener listener, int retries) {
        stopCheck();
        mListener = listener;
        // Example with retries 3: check brings the count to 2; failures retry with 1 and then 0
        // left, and the third failure finishes with that failure's status. Zero or negative
        // retries still give one attempt.
        nRetryLeft = Math.max(retries, 1);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK);
        filter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
        // The receiver is registered before the first initialize call, so a result broadcast sent
        // straight away still arrives.
        mContext.registerReceiver(mReceiver, filter);
        isRegistered = true;

        check();
    }

    private void check() {
        nRetryLeft--;
        // Removing the old timeout first keeps at most one pending, so each attempt gets a full
        // 10-second wait.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, CHECK_TIMEOUT);
        SDKInitializer.initialize(mContext);
    }

    private void retryOrFinish(int status) {
        if (!isRegistered)
            return;
        if (nRetryLeft > 0) {
            Log.d(TAG, "BaiduAkUtil: status=" + status + ", retry left=" + nRetryLeft);
            check();
        } else {
            finish(status);
        }
    }

    private void finish(int status) {
        if (!isRegistered)
            return;
        // The listener is saved before stopCheck clears it and is called after the receiver is
        // gone, so the callback can call start again.
        OnBdakListener listener = mListener;
        stopCheck();
        Log.d(TAG, "BaiduAkUtil: finished, status=" + status);
        if (listener != null)
            listener.onBdak(status);
    }

    private void stopCheck() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (isRegistered) {
            isRegistered = false;
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // 未注册
            }
        }
        mListener = null;
    }
}
