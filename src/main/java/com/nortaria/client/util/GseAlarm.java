/*
 * A static alert helper that shares one ringtone, one vibrator and a running flag across all
 * calls. init must run first; until mContext is set, start and once do nothing. start sets
 * isRunning, starts a looping vibration and posts mRepeatRunnable, which replays the sound every
 * REPEAT_INTERVAL while isRunning holds. stop clears the flag, removes the runnable and silences
 * both. The GseStatic sound flag is read on every tick, and the vibrate flag only when a vibration
 * begins.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.nortaria.client.main.GseStatic;

/**
 * 提示音和震动。声音用系统默认的通知铃声，震动用系统震动器；
 * 分别受 GseStatic.isAlarmSoundEnabled 和 GseStatic.isVibrateEnabled 控制。
 * start() 持续提示直到 stop()，once() 只提示一次。
 */
public class GseAlarm {
    private static final String TAG = "GSETAG";
    private static final long REPEAT_INTERVAL = 3000;                    //持续提示时的检查间隔-ms
    /**
     * Android vibration patterns start with an off time and then alternate on and off durations in
     * milliseconds.
     */
    private static final long[] VIBRATE_REPEAT = {0, 800, 1200};        //持续震动：震800ms，停1200ms
    private static final long[] VIBRATE_ONCE = {0, 300, 200, 300};      //单次震动：震两下

    private static Context mContext = null;
    private static Ringtone mRingtone = null;
    private static Vibrator mVibrator = null;
    private static boolean isRunning = false;
    /**
     * Uses the main looper, so repeat ticks run on the main thread whichever thread called start.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 持续提示时，铃声播放完后重新播放。
     */
    private static final Runnable mRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning)
                return;
            if (GseStatic.isAlarmSoundEnabled)
                playSound();
            // The tick reschedules itself. playSound skips a ringtone that is still playing, so a
            // sound longer than 3 s is not cut off.
            mHandler.postDelayed(mRepeatRunnable, REPEAT_INTERVAL);
        }
    };

    public static void init(Context context) {
        mContext = context.getApplicationContext();
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 播放系统默认通知铃声（正在播放时不重复）。设备没有可用铃声时不发声。
     */
    private static void playSound() {
        try {
            // The ringtone is created once and reused, so isPlaying can tell whether the last play
            // is still running.
            if (mRingtone == null && mContext != null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (uri != null)
                    mRingtone = RingtoneManager.getRingtone(mContext, uri);
            }
            if (mRingtone != null && !mRingtone.isPlaying())
                mRingtone.play();
        } catch (RuntimeException e) {
            Log.d(TAG, "GseAlarm playSound: " + e.toString());
        }
    }

    /**
     * 开始持续提示（声音和/或震动），直到 stop()。
     */
    public static synchronized void start() {
        if (mContext == null) {
            Log.d(TAG, "GseAlarm.start: not initialized");
            return;
        }
        // Clearing any earlier run first means repeated start calls never stack two repeat loops
        // or vibrations.
        stop();
        isRunning = true;
        // Repeat index 1 loops from the 800 ms pulse, so the pattern runs 800 ms on and 1200 ms
        // off without the leading zero delay.
        if (GseStatic.isVibrateEnabled && mVibrator != null)
            mVibrator.vibrate(VIBRATE_REPEAT, 1);
        mHandler.post(mRepeatRunnable);
    }

    public static synchronized void stop() {
        isRunning = false;
        mHandler.removeCallbacks(mRepeatRunnable);
        try {
            if (mRingtone != null && mRingtone.isPlaying())
                mRingtone.stop();
        } catch (RuntimeException e) {
            Log.d(TAG, "GseAlarm stop: " + e.toString());
        }
        if (mVibrator != null)
            mVibrator.cancel();
    }

    /**
     * 提示一次。正在持续提示时不打断它。
     */
    public static synchronized void once() {
        // During a continuous alert this returns at once, so it neither restarts the sound nor
        // replaces the looping vibration.
        if (mContext == null || isRunning)
            return;
        if (GseStatic.isAlarmSoundEnabled)
            playSound();
        // Repeat -1 plays the pattern once: two 300 ms pulses, 200 ms apart.
        if (GseStatic.isVibrateEnabled && mVibrator != null)
            mVibrator.vibrate(VIBRATE_ONCE, -1);
    }
}
