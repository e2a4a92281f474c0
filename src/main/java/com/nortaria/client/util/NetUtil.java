/*
 * Checks whether a host is reachable by running one system ping on a worker thread and reporting
 * the result once to a listener. connect schedules a 25 s timeout on the handler and starts the
 * thread; the ping result travels back as a Message, and whichever arrives first, result or
 * timeout, calls the listener. isSkip is the shared flag that silences the other path. The Handler
 * is created with no Looper argument, so each instance has to be built on a thread that has a
 * Looper, and callbacks run on that thread.
 */
package com.nortaria.client.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

//=============================================================================================
// 检测网络是否可用类
//=============================================================================================
public class NetUtil implements Runnable
{
    //*********************************************************************************************
    public interface OnConnectListener
    {
        void onConnect(boolean isConnected);
    }

    //*********************************************************************************************
    private final static String TAG = "GSETAG";

    private OnConnectListener mListener;
    private String strHost;
    private int nPort;
    /**
     * Set by the timeout; once true, run does not send its message and handleMessage returns
     * early, so the listener is called once.
     */
    public boolean isSkip = false;

    private Runnable mSkipRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mSkipRunnable run: skip...");
            isSkip = true;
            // A timeout counts as unreachable.
            mListener.onConnect(false);
        }
    };

    //*********************************************************************************************
    public NetUtil(String strHost, int nPort){
        this.strHost = strHost;
        this.nPort = nPort;
    }

    //*********************************************************************************************
    public void connect(OnConnectListener listener) {
        mListener = listener;
        // Posted before the thread starts so even a ping that never exits ends in onConnect(false)
        // after 25 s.
        mHandler.postDelayed(mSkipRunnable, 25000);     //设置超时跳过
        new Thread(this).start();
    }

    //*********************************************************************************************
    @Override
    public void run(){
        Log.d(TAG, "[NetUtil] run: start ping...");
        Message message = new Message();
        // arg1 is 0 for reachable and 1 otherwise; it starts at 1 so any path that does not reach
        // the status-0 branch reports failure.
        message.arg1 = 1;

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ping -c 1 -i 0.2 -W 2 " + strHost);
            int status = process.waitFor();
            Log.d(TAG, "[NetUtil] run: status=" + status);
            // ping exits with 0 when a reply arrived; any other exit status counts as unreachable.
            if (status == 0) {
                message.arg1 = 0;
            } else {
                message.arg1 = 1;
            }

        } catch (IOException e) {
            message.arg1 = 1;
            Log.d(TAG, "[NetUtil] run: IOException=" + e.toString());

        } catch (InterruptedException e) {
            message.arg1 = 1;
            Log.d(TAG, "[NetUtil] run: InterruptedException=" + e.toString());
        } finally {
            // Closes the process's streams, and ends it if an interrupt left it running.
            if (process != null)
                process.destroy();
        }

        // Checked here and again in handleMessage, because the timeout can fire after this check
        // but before the message is handled.
        if (!isSkip) {
            mHandler.sendMessage(message);
        }
    }

    //*********************************************************************************************
    private Handler mHandler = new Handler() {
        // Runs on the Looper of the thread that created this NetUtil, so the listener is called on
        // that thread.
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: msg.arg1=" + msg.arg1);
            // Cancels the pending timeout so it cannot call the listener a second time.
            mHandler.removeCallbacks(mSkipRunnable);

            if (isSkip) {
                return;
            }

            if (msg.arg1 == 0) {
                mListener.onConnect(true);
            } else {
                mListener.onConnect(false);
            }
        }
    };

    //*********************************************************************************************
    public static void isHostAvailable(String strHost, int nPort, OnConnectListener listener) {
        // Builds a new checker on each call; an instance is one-shot because isSkip is never
        // reset.
        new NetUtil(strHost, nPort).connect(listener);
    }
}
