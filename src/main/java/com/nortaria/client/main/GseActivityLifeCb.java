/*
 * Tracks whether the app is in the foreground by watching activity resume and pause events,
 * ignoring the five start-up and login screens. A pause schedules a check CHECK_DELAY ms later,
 * and a resume cancels it, so moving from one activity to the next does not count as going to the
 * background. When the check confirms a move to the background, it sets GseApp.isRunningBackground
 * and shows a running notification. On return it cancels notifications and broadcasts a wake-up
 * intent. init must run, as GseApp.onCreate does, before get is used.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.NotifyUtil;

public class GseActivityLifeCb implements Application.ActivityLifecycleCallbacks {
    public static final long CHECK_DELAY = 500;
    public static final String TAG = "GSETAG_FOREG";

    private static GseActivityLifeCb instance;
    /**
     * foreground is the last confirmed state. paused is set by each tracked pause and cleared by a
     * resume or a destroy, and the delayed check acts only when both are true.
     */
    private boolean foreground = false,paused = true;
    private Handler handler = new Handler();
    private Runnable check;
    /**
     * Starts as the application context, then holds the last resumed tracked activity; it is used
     * for the wake-up broadcast and the notification text.
     */
    private Context mContext;

    public static GseActivityLifeCb init(Application application){
        // Only the first call registers the callbacks; later calls return the same instance.
        if (instance == null) {
            instance = new GseActivityLifeCb();
            instance.mContext = application.getApplicationContext();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static GseActivityLifeCb get(){
        if (instance == null){
            throw new IllegalStateException(
                    "Foreground is not initialised - invoke "
                            + "at least once with parameterised init/get");
        }
        return instance;
    }

    public static Context getCurrentContext(){
        // Returns null before init; after a tracked resume, this is an activity rather than the
        // application context.
        return (null == instance)? null:instance.mContext;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity.getClass().equals(WelcomeActivity.class) ||
                activity.getClass().equals(LoginActivity.class)||
                activity.getClass().equals(VerifyActivity.class)||
                activity.getClass().equals(ServerCfgActivity.class)||
                activity.getClass().equals(LoginCfgActivity.class))
            return;

        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        GseApp.isRunningBackground = false;
        mContext = activity;

        // Removes a pending check left by the previous pause; for example, a pause at 0 ms
        // followed by the next activity's resume at 120 ms keeps foreground true.
        if (check != null) handler.removeCallbacks(check);

        if(wasBackground){
            NotifyUtil.cancel();

            Intent wakeup = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_APP_WAKEUP");
            mContext.sendBroadcast(wakeup);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(activity.getClass().equals(WelcomeActivity.class) ||
                activity.getClass().equals(LoginActivity.class)||
                activity.getClass().equals(VerifyActivity.class)||
                activity.getClass().equals(ServerCfgActivity.class)||
                activity.getClass().equals(LoginCfgActivity.class))
            return;

        paused = true;

        if (check != null) handler.removeCallbacks(check);

        // 延迟确认是否真正进入后台
        handler.postDelayed(check = new Runnable(){
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    GseApp.isRunningBackground = true;

                    NotifyUtil.show(GseStatic.NOTIFICATION_ID_APPRUNNING,mContext.getResources().getString(R.string.app_name) + " - 正在运行");
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clearing paused makes a pending check skip its work.
        paused = false;
        NotifyUtil.cancel();
        // getSuperclass matches activities whose direct parent class is MainActivity. Their
        // destruction resets the shared login state held in GseStatic.
        if (activity.getClass().getSuperclass().equals(MainActivity.class)){
            Log.d(TAG, "[GseActivityLifeCb] onActivityDestroyed: EXIT APP !!!!");
            GseStatic.systemstatus = GseStatic.SYSSTATUS_INVALID;
            GseStatic.jpushalias = "";
            GseStatic.mOrgList.clear();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }


}
