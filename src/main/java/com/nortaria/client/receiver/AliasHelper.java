/*
 * Registers this device with JPush, using GseStatic.jpushalias both as the alias and as the only
 * tag. registerPush creates one static instance and posts the tag request to its handler. The
 * static postAlias and postTags methods repeat a request after a delay, and removePost cancels any
 * pending repeats. All three do nothing before registerPush or after deletePushReg. Each runnable
 * reads the alias only when it runs, and skips the JPush call if the alias is empty or the system
 * status is SYSSTATUS_INVALID.
 */
package com.nortaria.client.receiver;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.nortaria.client.main.GseStatic;
import com.nortaria.client.util.GseUtil;

import java.util.HashSet;
import java.util.Set;

public class AliasHelper {
    private static final String TAG = "GSETAG";
    private Context mContext = null;
    /**
     * new Handler() binds to the looper of the thread that builds the instance, so registerPush
     * must run on a looper thread, and both runnables then run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Every JPush call here uses sequence 1, so a result callback cannot tell requests apart by
     * sequence.
     */
    private static final int sequence = 1;
    private static AliasHelper instance = null;
    /**
     * One counter serves both retry paths and is never reset, so the first five retries in total
     * wait 3 s and every later one waits 30 s.
     */
    private long nRegCount = 0;

    public AliasHelper(Context context) {
        mContext = context;
    }

    /**
     * Keeps the first instance and its context; later calls are ignored until deInit clears it.
     */
    protected static void init(Context context) {
        if(instance == null)
            instance = new AliasHelper(context);
    }
    protected static void deInit() {
        instance = null;
    }

    public void setAlias() {
        mHandler.post(mSetAliasRunnable);
    }

    public void setTags() {
        mHandler.post(mSetTagsRunnable);
    }

    public void setAliasByPost() {
        Log.d(TAG, "AliasHelper setAliasByPost=" + GseStatic.jpushalias);
        int msdelay;
        // Counts 0 to 4 give 3000 ms; from the sixth retry on, the delay is 30000 ms.
        if(nRegCount++ < 5)
            msdelay = 3000;
        else
            msdelay = 30000;
        mHandler.postDelayed(mSetAliasRunnable, msdelay);
    }

    public void setTagsByPost() {
        Log.d(TAG, "AliasHelper setTagsByPost=" + GseStatic.jpushalias);
        int msdelay;
        if(nRegCount++ < 5)
            msdelay = 3000;
        else
            msdelay = 30000;
        mHandler.postDelayed(mSetTagsRunnable, msdelay);
    }

    public void removeAliasPost() {
        mHandler.removeCallbacks(mSetAliasRunnable);
    }
    public void removeTagsPost() {
        mHandler.removeCallbacks(mSetTagsRunnable);
    }

    /**
     * The alias is always deleted, but the tag only when an alias value exists to name it.
     */
    public void deleteAliasAndTags() {
        JPushInterface.deleteAlias(mContext, sequence);
        if(!GseUtil.isEmpty(GseStatic.jpushalias)) {
            Set<String> removeTagSet = new HashSet<>();
            removeTagSet.add(GseStatic.jpushalias);
            JPushInterface.deleteTags(mContext, sequence, removeTagSet);
        }
    }

    public static void postAlias() {
        if(instance != null)
            instance.setAliasByPost();
    }
    public static void postTags() {
        if(instance != null)
            instance.setTagsByPost();
    }
    public static void removePost() {
        if(instance != null) {
            instance.removeAliasPost();
            instance.removeTagsPost();
        }
    }

    private Runnable mSetAliasRunnable = new Runnable() {
        @Override
        public void run() {
            if(!GseUtil.isEmpty(GseStatic.jpushalias) && GseStatic.systemstatus != GseStatic.SYSSTATUS_INVALID) {
                Log.d(TAG, "AliasHelper setAlias=" + GseStatic.jpushalias);
                JPushInterface.setAlias(mContext, sequence, GseStatic.jpushalias);
            }
        }
    };

    private Runnable mSetTagsRunnable = new Runnable() {
        @Override
        public void run() {
            if(!GseUtil.isEmpty(GseStatic.jpushalias) && GseStatic.systemstatus != GseStatic.SYSSTATUS_INVALID) {
                Log.d(TAG, "AliasHelper setTags=" + GseStatic.jpushalias);
                Set<String> tagsSet = new HashSet<>();
                tagsSet.add(GseStatic.jpushalias);
                JPushInterface.setTags(mContext, sequence, tagsSet);
            }
        }
    };

    /**
     * Runs setTags at once instead of after a delay; the retries come from JPushErrorReceiver
     * through postTags.
     */
    public static void registerPush(Context context) {
        init(context);
        if(instance != null)
            instance.setTags();
    }

    /**
     * Clears the instance after the deletes, so later postAlias, postTags and removePost calls do
     * nothing until registerPush runs again.
     */
    public static void deletePushReg() {
        if(instance != null)
            instance.deleteAliasAndTags();
        deInit();
    }
}
