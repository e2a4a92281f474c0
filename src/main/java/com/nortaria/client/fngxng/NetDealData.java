/*
 * Sends queued command packages over HTTP on a single background thread. Add queues a package and
 * starts the loop if it is not already running; run reads the head without removing it, posts it
 * with FangxOkHttpClient.postJstr, waits 100 ms and repeats. A package leaves the queue only when
 * a reply arrives with errorcode 0, so until that reply comes back the same head is posted again
 * on every pass. The loop stops when the queue is empty or after StopWork, and the next Add starts
 * it again.
 */
package com.nortaria.client.fngxng;

import android.util.Log;

import com.nortaria.client.okhttp.DisposeDataListener;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络发送指令数据线程
 */
public class NetDealData implements Runnable {
    private static final String TAG = "GSETAG";

    /**
     * A single-thread executor, so at most one run loop executes at a time.
     */
    private ExecutorService mExecutor;//线程池
    /**
     * Volatile so that a change made by Add, StopWork or the loop is seen at once by the other
     * thread.
     */
    private volatile boolean isThreadLoop;//线程循环标志

    /**
     * LinkedList is not synchronized by itself; the add, remove and head read all take this
     * object's lock.
     */
    protected Queue<HttpStreamPackage> mPackQueue = new LinkedList<HttpStreamPackage>(); //将要发送的指令

    public NetDealData() {

        this.mExecutor = Executors.newSingleThreadExecutor();
        isThreadLoop = false;
    }

    //处理将要发送的指令
    synchronized public void Add(HttpStreamPackage data) {

        this.mPackQueue.offer(data);

        Log.d(TAG, "[NetDealData] Add: mPackQueue.size()=" + mPackQueue.size());

        // Called while holding the lock, so checking and setting isThreadLoop in start cannot
        // interleave with the loop's own reset of the flag.
        start();         //线程启动
    }

    synchronized public void Del(HttpStreamPackage data) {
        // Removes by equals, so it works even after the package has moved from the head.
        mPackQueue.remove(data);
    }

    //退出发送
    public void StopWork() {
        // The loop finishes its current send and pause, then exits at the next check; queued
        // packages stay for the next Add.
        isThreadLoop = false;
    }

    @Override
    public void run() {
        Log.d(TAG, "[NetDealData] run: isThreadLoop=" + isThreadLoop);

        // The loop ends once the queue is empty and resets the flag, so the next Add starts a
        // fresh run. The head is read and the flag reset under Add's lock, so a package added
        // just as the loop ends is not left unsent.
        while (isThreadLoop) {
            Log.d(TAG, "[NetDealData] run: mPackQueue.size()=" + mPackQueue.size());

            HttpStreamPackage hsp;
            synchronized (this) {
                hsp = mPackQueue.peek();
                if (null == hsp) isThreadLoop = false;
            }
            if (null != hsp) {
                SendData(hsp);

                try{
                    // Spaces the posts 100 ms apart, which also gives a reply time to remove the
                    // head before it is sent again.
                    Thread.sleep(100);
                }catch(Exception e ){
                }
            }
            else {
                Log.d(TAG, "[NetDealData] run: mPackQueue is empty");
                break;
            }
        }
        Log.d(TAG, "[NetDealData] run: Thread exit...");
    }

    public void start() {
        Log.d(TAG, "start: 111");
        // A running loop picks up the new package itself, so a second run is not queued.
        if (isThreadLoop) {
            return;
        }
        Log.d(TAG, "start: 222");

        isThreadLoop = true;
        mExecutor.execute(this);
    }

    //Http发送指令数据接口
    public Boolean SendData(HttpStreamPackage data) {
        Log.d(TAG, "[NetDealData] SendData: !!!");

        // The package is passed as the last argument and comes back as cmdcode in the callbacks,
        // which is how the reply finds the package it must delete.
        FangxOkHttpClient.postJstr(data.GetCmd(), data.GetContent(),
                new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj, Object cmdcode) {
                        Log.d(TAG, "[NetDealData] SendData" + responseObj);

                        int errorcode = 0;
                        JSONObject jsonObj;

                        try {
                            jsonObj = new JSONObject((String)responseObj);
                            errorcode = jsonObj.getInt("errorcode");

                            if (0 == errorcode) {
                                // Only errorcode 0 removes the package; any other code or
                                // unreadable JSON leaves it queued to be sent again.
                                NetDealData.this.Del((HttpStreamPackage)cmdcode);
                                Log.d(TAG, "send success, recved errorcode == 0, del data.");
                            } else {
                                Log.d(TAG, "send fail, recved errorcode=" + errorcode);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "json parse http return string failed." );
                        }

                    }

                    @Override
                    public void onFailure(Object reasonObj, Object cmdcode) {
                    }
                }, data);

        // Returns true whatever happens, because the send result arrives later in the callbacks.
        return true;
    }
}
