/*
 * Base activity that turns pushed dispatch messages into a one-at-a-time command flow. Receivers
 * registered in onCreate feed onJPushReceive, which parses the message and hands it to
 * createCommand. createCommand announces the new command to the message list, queues it, and posts
 * the handle runnable. In the foreground that runnable shows the head command at once. In the
 * background it raises an alarm and a notification and arms a timeout that rejects the command; an
 * app wakeup cancels the timeout and shows the command instead. updateCmdResult, called from the
 * helper's callback or from the timeout, clears the busy flag, broadcasts the result and schedules
 * the next command.
 */
package com.nortaria.client.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.dispcomm.DispCmdInfo;
import com.nortaria.client.fngxng.CmdDispFangxHelper;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.NotifyUtil;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class RecvActivity extends AppCompatActivity {
    public static final String TAG = "GSETAG";
    /**
     * Static, so a single helper is shared by every RecvActivity instance and outlives any one of
     * them; once it exists, it is reused without rechecking the department.
     */
    public static DispCmdHelper mCmdHelper;
    protected BroadcastReceiver mJPushBroadcastReceiver;
    protected BroadcastReceiver mAppWakeupReceiver;
    //调度指令处理
    protected Handler mHandler = new Handler();
    /**
     * True between this activity's onResume and onPause.
     */
    public boolean isActivityForeground = true;
    /**
     * Commands wait here in arrival order; the head stays queued while it waits in the background,
     * and it is removed when shown or rejected.
     */
    protected Queue<DispCmdInfo> mCmdQueue = new LinkedList<>();
    public static final int MAX_CMD_QUEUE_SIZE = 5;

    public static CmdDispFangxHelper mCmdFangxHelper;

    // 调度指令处理
    private boolean isCmdHandling = false;
    /**
     * Starts the head command only when none is in progress; a push that arrives while one is
     * showing stays queued until updateCmdResult reposts this runnable.
     */
    private Runnable mHandleNextCmdRunnable = new Runnable() {
        @Override
        public void run() {
            if (isCmdHandling) {
                //还有指令在处理时，暂时什么都不做
                android.util.Log.d(TAG, "run: isCmdHandling=" + isCmdHandling);
            } else {
                if (mCmdQueue.size() > 0) {
                    isCmdHandling = true;
                    // peek, not poll: the command stays queued so the timeout or onAppWakeup can
                    // take it later.
                    DispCmdInfo exeCmd = mCmdQueue.peek();
                    if (GseApp.isRunningBackground) {
                        //在后台
                        GseAlarm.start();
                        NotifyUtil.show(0, "调度指令，请及时处理");
                        // Any earlier timeout is cancelled so that only one is pending.
                        mHandler.removeCallbacks(mBackgroudTimeoutRunnable);
                        // The deadline is measured from the command's own timestamp, not from now.
                        // For example, with a 60000 ms limit and a command stamped 15000 ms ago,
                        // the delay is 45000 ms. A deadline already past gives a negative delay,
                        // which Handler treats as zero.
                        long delay = GseStatic.CMD_TIMEOUT_BGCOUNT_TIME - System.currentTimeMillis() + exeCmd.nCurTimeStamp;
                        mHandler.postDelayed(mBackgroudTimeoutRunnable,
                                delay);
                    } else {
                        //在前台
                        mCmdQueue.poll();
                        // In the foreground the command leaves the queue before it is shown;
                        // isCmdHandling stays true until a result comes back through
                        // updateCmdResult.
                        mCmdHelper.showCmdPop(exeCmd);
                    }
                }
            }
        }
    };
    private Runnable mBackgroudTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // On timeout the head command is rejected with result -1 and reported like any other
            // result, which also schedules the next command.
            isCmdHandling = false;
            GseAlarm.stop();
            //在后台超过60秒没有被用户启动查看，则自动拒绝指令
            if (mCmdQueue.size() > 0) {
                DispCmdInfo exeCmd = mCmdQueue.poll();
                exeCmd.setResult(-1);
                updateCmdResult(exeCmd);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //接收推送广播
        mJPushBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onJPushReceive(context, intent);
            }
        };
        IntentFilter receiverFilterJPush = new IntentFilter();
        receiverFilterJPush.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        receiverFilterJPush.addAction("com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT");
        receiverFilterJPush.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH");
        receiverFilterJPush.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CUSTOMER");
        // This activity sends this action itself from updateCmdResult; onJPushReceive ignores it
        // because only the JPUSH action is handled.
        receiverFilterJPush.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mJPushBroadcastReceiver, receiverFilterJPush, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mJPushBroadcastReceiver, receiverFilterJPush);
        //接收后台唤醒广播
        mAppWakeupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAppWakeup(context, intent);
            }
        };
        IntentFilter receiverFilterAppWakeup = new IntentFilter();
        receiverFilterAppWakeup.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        receiverFilterAppWakeup.addAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_APP_WAKEUP");
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mAppWakeupReceiver, receiverFilterAppWakeup, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mAppWakeupReceiver, receiverFilterAppWakeup);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityForeground = true;
    }

    //唤醒时，将队列中的指令弹出显示
    protected void onAppWakeup(Context context, Intent intent) {
        //用户启动App，取消后台超时处理
        mHandler.removeCallbacks(mBackgroudTimeoutRunnable);
        // The command is shown straight from the queue without checking isCmdHandling, which stays
        // set from the background branch until a result arrives.
        if (mCmdQueue.size() > 0) {
            DispCmdInfo exeCmd = mCmdQueue.poll();
            if (exeCmd != null) {
                mCmdHelper.showCmdPop(exeCmd);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending runnables are removed so neither the queue runner nor the timeout fires after
        // destruction; the static helper is kept.
        mHandler.removeCallbacks(mHandleNextCmdRunnable);
        mHandler.removeCallbacks(mBackgroudTimeoutRunnable);
        unregisterReceiver(mJPushBroadcastReceiver);
        unregisterReceiver(mAppWakeupReceiver);
    }

    public void onJPushReceive(Context context, Intent intent) {
        if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH".equals(intent.getAction())) {
            String strMsg = intent.getStringExtra("MESSAGE_JPUSH");
            try {
                JSONObject jsonC = new JSONObject(strMsg);
                JSONObject jsonHead = jsonC.getJSONObject("head");
                // head.msg selects the push type and only dispatch tasks are handled; any missing
                // field throws JSONException, which is only logged.
                int nCommandAction = jsonHead.getInt("msg");
                if (Cmd.PUSHRECV_CMD_SMS_DISPATCHTASK == nCommandAction) {
                    if (mCmdHelper == null) {
                        // A helper is created only for USER_DEPT_BRIDGE, USER_DEPT_DEVICE and
                        // USER_DEPT_WHEELC; USER_DEPT_FNGXNG passes on without one, and any other
                        // department drops the message.
                        if (GseStatic.logindept == GseStatic.USER_DEPT_BRIDGE || GseStatic.logindept == GseStatic.USER_DEPT_DEVICE || GseStatic.logindept == GseStatic.USER_DEPT_WHEELC) {
                            mCmdHelper = new DispCmdHelper();
                        } else if (GseStatic.logindept == GseStatic.USER_DEPT_FNGXNG) {
                            //继续交由createCommand处理
                        } else {
                            android.util.Log.d(TAG, "onJPushReceive: Unhandled department for dispatch: " + GseStatic.logindept);
                            return;
                        }
                    }
                    createCommand(strMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                android.util.Log.d(TAG, "onJPushReceive: JSONException=" + e.toString());
            }
        } else if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CUSTOMER".equals(intent
                .getAction())) {
        }
    }

    public void createCommand(String recv) {
        // Without a helper nothing can build the command, so the message is dropped silently.
        if (mCmdHelper == null) return;
        DispCmdInfo cmd = mCmdHelper.createCommand(recv, new OnRecvCmdResult() {
            @Override
            public void onCmdUpdateResult(DispCmdInfo rtCmd) {
                //更新指令结果
                android.util.Log.d(TAG, "onCmdUpdateResult: rtCmd.nCmdResult=" + rtCmd.nCmdResult);
                updateCmdResult(rtCmd);
            }
        });
        // A null from the helper means the message produced no command, so nothing is announced or
        // queued.
        if (cmd == null) {
            return;
        }
        sendToMessageFragment("调度指令", cmd.strMessage);

        mCmdQueue.offer(cmd);
        // The runnable is posted rather than run directly, so handling starts after this broadcast
        // callback returns.
        mHandler.post(mHandleNextCmdRunnable);
    }

    public void updateCmdResult(DispCmdInfo obj) {
        // The flag is cleared first so the next run can start; the 800 ms delay leaves a gap
        // between one popup closing and the next appearing.
        isCmdHandling = false;
        android.util.Log.d(TAG, "updateCmdResult: obj=" + obj);
        android.util.Log.d(TAG, "updateCmdResult: obj.nCmdResult=" + obj.nCmdResult);
        // 广播通知结果
        Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT");
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_MESSAGE_CMD_RESULT_OBJ", obj);
        intent.putExtras(bundle);
        sendBroadcast(intent);

        mHandler.postDelayed(mHandleNextCmdRunnable, 800);
    }

    public void sendToMessageFragment(String bridge, String Content) {
        MessgInfo mmg = new MessgInfo(bridge, Content);
        //发送广播
        Intent intent = new Intent(
                "com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
        Bundle bundle = new Bundle();
        bundle.putSerializable("MESSAGE_MESSAGE_OBJ", mmg);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    // 指令弹窗显示时禁止响应BACK键按下的事件
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && DispCmdHelper.isCmdPopShowing) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Callback passed to the helper in createCommand; a shown command reports its outcome through
     * it to updateCmdResult.
     */
    public interface OnRecvCmdResult {
        void onCmdUpdateResult(DispCmdInfo obj);
    }
}
