/*
 * Builds and posts system notifications through one lazily created shared instance reached by the
 * static `show` and `cancel` methods. On Android 8.0 and later the constructor registers the
 * `default` channel that every builder targets; on older versions priority is set on each builder
 * instead. The `NotificationManager` and each builder come from the current context supplied by
 * `GseActivityLifeCb`, and the manager is cached after it is first resolved. Plain notifications
 * use ID 1 or a caller-given ID, while progress notifications use ID 0, so a new notification
 * replaces an earlier one with the same ID.
 */
package com.nortaria.client.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseActivityLifeCb;

public class NotifyUtil {
    /**
     * android 8.0 消息通道 ID
     */
    public static final String CHANNEL_ID = "default";
    private static final String TAG = "GSETAG";
    /**
     * android 8.0 消息通道名称
     */
    private static final String CHANNEL_NAME = "运行调度通知";
    /**
     * android 8.0 消息通道描述
     */
    private static final String CHANNEL_DESCRIPTION = "this is default channel!";
    /**
     * Created on the first call to `get()` and reused by every later static call.
     */
    private static NotifyUtil instance;
    /**
     * Cached on the first successful lookup; it stays null while there is no current context.
     */
    private NotificationManager mManager;


    /**
     * On Android 8.0 and later, the channel is registered as soon as the instance is built.
     */
    public NotifyUtil() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel();
    }

    /**
     * android 8.0以上版本，创建适配渠道
     */
    private void createNotificationChannel()
    {
        // Default importance sets how intrusive this channel's notifications are on 8.0 and later,
        // where it takes the place of per-notification priority.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.canBypassDnd();//可否绕过，请勿打扰模式
        notificationChannel.enableLights(true);//闪光
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏显示通知
        notificationChannel.setLightColor(Color.RED);//指定闪光是的灯光颜色
        notificationChannel.canShowBadge();//桌面launcher消息角标
        notificationChannel.enableVibration(true);//是否允许震动
        notificationChannel.getAudioAttributes();//获取系统通知响铃声音配置
        notificationChannel.getGroup();//获取通知渠道组
        notificationChannel.setBypassDnd(true);//设置可以绕过，请勿打扰模式
        notificationChannel.setVibrationPattern(new long[]{100, 100, 200});//震动的模式，震3次，第一次100，第二次100，第三次200毫秒
        notificationChannel.shouldShowLights();//是否会闪光

        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Returns null when no context is current and leaves the cache empty, so the lookup is tried
     * again on the next call.
     */
    private NotificationManager getManager()
    {
        if (mManager == null)
        {
            Context current = GseActivityLifeCb.getCurrentContext();
            if (current == null)
            {
                return null;
            }
            mManager = (NotificationManager) current
                    .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * 发送通知
     *
     * @param title   标题
     * @param content 内容
     */
    public void sendNotification(String title, String content) {

        // Fixed ID 1 means each call replaces the previous notification sent this way.
        NotificationCompat.Builder nb = getNotification(title, content);
        getManager().notify(1, nb.build());
    }

    /**
     * 获取一个通知
     */
    private NotificationCompat.Builder getNotification(String title, String content) {

        Context context = GseActivityLifeCb.getCurrentContext();
        //PendingIntent点击通知后所跳转的页面
        Intent intent = new Intent(context, context.getClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with `FLAG_UPDATE_CURRENT` reuses and updates one pending intent rather
        // than creating a new one on each call.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;  //获取一个Notification构造器
        // Priority is set only below 8.0; on newer systems the builder is tied to the channel,
        // whose importance applies instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//Android 8.0 及以上
        {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);//获取一个Notification构造器
            builder.setPriority(NotificationCompat.PRIORITY_MAX);//设置最高的优先级(Android 8.0以下)
        }
        builder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)//设置点击后的操作
                .setSmallIcon(R.mipmap.ic_notification)//设置小图标(状态栏图标)
                .setWhen(System.currentTimeMillis())//设置创建通知的事件
                .setAutoCancel(true);//自动消失。
        return builder;
    }

    /**
     * 发送通知
     *
     * @param title   标题
     * @param content 内容
     */
    public void sendNotification(int notifyId, String title, String content) {
        // A notification posted again with the same `notifyId` replaces the one already shown.
        NotificationCompat.Builder nb = getNotification(title, content);
        getManager().notify(notifyId, nb.build());
    }

    /**
     * 发送通知且使用默认标题
     */
    public void sendNotification(int notifyId, String content) {
        // Uses the app name as the title.
        NotificationCompat.Builder nb = getNotification(GseActivityLifeCb.getCurrentContext().getResources()
                .getString(R.string.app_name), content);
        getManager().notify(notifyId, nb.build());
    }

    /**
     * 发送进度通知
     *
     * @param progress 下载进度
     */
    public void sendNotificationProgress(String title, String content, int progress, PendingIntent intent) {
        // ID 0 keeps the progress notification apart from plain notifications posted with ID 1.
        NotificationCompat.Builder nb = getNotificationProgress(title, content, progress, intent);
        getManager().notify(0, nb.build());
    }

    /**
     * 得到一个进度条通知
     */
    private NotificationCompat.Builder getNotificationProgress(String title, String content, int progress, PendingIntent intent) {
        Context context = GseActivityLifeCb.getCurrentContext();
        NotificationCompat.Builder builder;  //获取一个Notification构造器
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//Android 8.0 及以上
        {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);//获取一个Notification构造器
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);//设置默认优先级(Android 8.0以下)
        }

        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_notification));
        // Only values from 1 to 99 draw a bar out of 100; for example, 45 shows the bar at 45 of
        // 100. Any value of 0 or less, or 100 or more, removes the bar and replaces the content
        // text with the completion message.
        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, false);
            builder.setContentText("下载完成");
        }

        builder.setAutoCancel(true);// 点击消失
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(intent);
        return builder;
    }


    /**
     * 消除所有消息
     */
    public void cancelNotify() {
        // Does nothing when the manager was never resolved.
        if (mManager != null) {
            mManager.cancelAll();
        }
    }

    /**
     * Creates the shared instance on first use, which on 8.0 and later also registers the channel.
     */
    private static NotifyUtil get()
    {
        if (instance == null)
        {
            instance = new NotifyUtil();
        }
        return instance;
    }
    /**
     * Posts `content` under the given ID with the default app-name title.
     */
    public static void show(int notifyId, String content)
    {
        get().sendNotification(notifyId, content);
    }

    /**
     * 消除所有消息
     */
    public static void cancel() {
        get().cancelNotify();
    }
}
