// Stand-in for the Baidu Map SDK (SDKInitializer), written for this project: only the members the
// app uses. The real SDK checks the app's Baidu key (a licence) with Baidu's server; this stand-in
// has no licence to grant, so the check always fails: initialize() sends the app, in its own
// package, the SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR broadcast with error code
// KEY_CHECK_REFUSED. The OK broadcast is never sent.
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;

public class SDKInitializer {

    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "permission check error";
    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_OK = "permission check ok";
    // int extra of the ERROR broadcast
    public static final String SDK_BROADTCAST_INTENT_EXTRA_INFO_KEY_ERROR_CODE = "error_code";

    // key check refused: stand-in
    private static final int KEY_CHECK_REFUSED = -1;

    public static void initialize(Context context) {
        Intent intent = new Intent(SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
        intent.setPackage(context.getPackageName());
        intent.putExtra(SDK_BROADTCAST_INTENT_EXTRA_INFO_KEY_ERROR_CODE, KEY_CHECK_REFUSED);
        context.sendBroadcast(intent);
    }
}
