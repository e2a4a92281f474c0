/*
 * Runs a background heartbeat loop as a started service: a start command launches a thread that
 * waits one interval, calls LoginClient.HeartBeat, and repeats every 100 s while the static
 * isServiceRunnable flag is true. Each heartbeat reply is checked for an errorcode, either under
 * "head" or at the top level. A nonzero code, an unparsable reply or a failed request raises
 * offlinecount, and a good reply resets it. Once the count passes 3, every further failure calls
 * OfflineLogin, and only a successful login result brings the count back to 0. If the flag is
 * false when the thread starts, run skips the sleep and the loop and returns at once.
 */
package com.nortaria.client.okhttp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nortaria.client.util.GseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NetService extends Service implements Runnable
{
    private static final String TAG = "GSETAG";
    /**
     * Interval in seconds; run multiplies it by 1000 because svrSleep takes milliseconds.
     */
    public static final int HEART_BEAT_SEC = 100; //100s
    /**
     * Only stop signal for the thread: clearing it ends the loop and cuts any running svrSleep
     * short within about 10 ms.
     */
    public static boolean isServiceRunnable = false;
    /**
     * Consecutive failed heartbeats, written both by the heartbeat callbacks and by the login
     * callback in OfflineLogin.
     */
    private int offlinecount = 0;
    private Thread mThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NetService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "NetService onStartCommand");
        // One heartbeat thread at a time: a start command while it runs starts no other. It loops
        // until isServiceRunnable is false.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new Thread(this);
            mThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Asks LoginClient to log in again. A failed login leaves the count above 3, so the next
     * failed beat calls this again.
     */
    protected void OfflineLogin() {
        LoginClient.Login(new LoginClient.ILoginListener() {
            @Override
            public void onLoginResult(int loginerror, int backcode) {
                if(loginerror == LoginClient.ERROR_CODE_CONNSERVICE_SUCCESS) {
                    offlinecount = 0;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "NetService onDestroy");
    }

    @Override
    public void run()
    {
        // The first beat is sent only after one full interval, not at start.
        svrSleep(HEART_BEAT_SEC*1000);

        while(isServiceRunnable) {
            LoginClient.HeartBeat( new DisposeDataListener(){
                @Override
                public void onSuccess(Object responseObj, Object Extra)
                {
                    String strResp = (String)responseObj;
                    boolean isRtnError = false;
                    try {
                        JSONObject jsonData = new JSONObject(strResp);
                        Log.d(TAG, "HeartBeat onSuccess: result=" + jsonData.toString());
                        int errorcode;
                        JSONObject jsonhead;
                        if (jsonData.has("head")) {
                            jsonhead = jsonData.getJSONObject("head");
                            errorcode = jsonhead.getInt("errorcode");
                        } else
                            errorcode = jsonData.getInt("errorcode");
                        // Both {"head":{"errorcode":0}} and {"errorcode":0} count as success; a
                        // reply without errorcode throws JSONException and is counted as a failure
                        // below.
                        if (errorcode != 0) isRtnError = true;
                    } catch (JSONException ex) {
                        isRtnError = true;
                        Log.d(TAG, "HeartBeat JSONException: " + ex.toString());
                    }
                    if (isRtnError) {
                        offlinecount++;
                    } else {
                        offlinecount = 0;
                    }
                    // The fourth failure in a row (count 4) starts the first login attempt, and
                    // each later failure retries while the count stays above 3.
                    if(offlinecount > 3){
                        OfflineLogin();
                    }
                }

                @Override
                public void onFailure(Object responseObj, Object Extra)
                {
                    offlinecount++;
                    if(offlinecount > 3){
                        OfflineLogin();
                    }
                }
            });

            // The loop does not look at the beat's result, so the next beat always follows another
            // full interval.
            svrSleep(HEART_BEAT_SEC*1000);
        }
        Log.d(TAG,"[NetService] Thread running exit !");
    }

    /**
     * Waits in 10 ms steps, rounding up: 100000 ms gives 10000 steps, 5 ms gives 1, 0 gives none.
     * It returns early as soon as isServiceRunnable goes false.
     */
    protected void svrSleep(long time) {
        time = (time+9)/10;
        while (isServiceRunnable && (--time)>=0)
        {
            GseUtil.sleep(10);
        }
    }
}
