/*
 * Static helpers for the device location setting. isOpen reads the provider state from
 * LocationManager, and openGPS sends the user to the system location settings screen.
 */
package com.nortaria.client.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

/**
 * 设备定位开关的检查与设置。
 */
public class GpsUtil {
    private static final String TAG = "GSETAG";

    /**
     * GPS 或网络定位任一打开即认为定位已打开。
     */
    public static boolean isOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service there is no provider to ask, so location counts as off.
        if (lm == null)
            return false;
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * 打开系统的定位设置界面，由用户开启定位。
     */
    public static void openGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // On a device with no location settings screen this only writes a log line.
            Log.d(TAG, "openGPS: " + e.toString());
        }
    }
}
