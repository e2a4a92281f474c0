/*
 * Application entry point that initialises the map SDK, the alarm and the foreground tracker, and
 * fills the static mAirComList from the aircom XML resource. On API 28 and later it first runs
 * closeAndroidPDialog. The airline map is only read while it is empty.
 */
package com.nortaria.client.main;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseAlarm;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class GseApp extends Application {
    private static final String TAG = "GSETAG";

    /**
     * Written by GseActivityLifeCb: it becomes true once the delayed background check confirms,
     * and false on each tracked resume.
     */
    public static boolean isRunningBackground = false;


    @Override
    public void onCreate() {
        super.onCreate();

        //百度SDK初始化
        SDKInitializer.initialize(getApplicationContext());

        Log.d(TAG, "GseApp Build.VERSION.SDK_INT="+ Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 28){
            closeAndroidPDialog();
        }

        Log.d(TAG, "Application onCreate!!!");

        JPushInterface.setDebugMode(false);
        GseAlarm.init(this);//启动闹钟
        GseActivityLifeCb.init(this); //监听程序前后台切换

        if (mAirComList.isEmpty()) {
            XmlResourceParser parser = getResources().getXml(R.xml.aircom);
            try {
                int type = parser.getEventType();
                // Walks every parser event, and only plane start tags add an entry. Entries are
                // keyed by attribute index rather than name, so attribute order in the XML
                // matters, and a repeated code keeps the last name.
                while(type!=XmlResourceParser.END_DOCUMENT){
                    if(type == XmlResourceParser.START_TAG){
                        if(parser.getName().equals("plane")){
                            mAirComList.put(parser.getAttributeValue(0),parser.getAttributeValue(1)); // COMCODE,COMNAME
                        }
                    }
                    type = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Also runs after a parse error, because neither catch returns.
            parser.close();
        }
    }


    /**
     * 解决 非 SDK接口 弹窗提示
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // Marks the hidden-API warning as already shown on the current ActivityThread instance
            // for this process.
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it is shared across the process and outlives the Application instance. It is
     * initialised when the class loads, which happens before onCreate reads it.
     */
    public static Map<String, String> mAirComList = new HashMap<String, String>();


}
