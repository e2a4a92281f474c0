/*
 * Dispatches JPush broadcasts by their action. Only custom messages lead to any work: their text
 * is sent on as a broadcast under the app's own action. The registration, notification and
 * connection branches just read an extra and drop it, and opened or rich-push callbacks are
 * ignored.
 */
package com.nortaria.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GseJPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPUSH_GSE";

    public GseJPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // An action outside these branches falls through with nothing done.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            bundle.getString("cn.jpush.android.REGISTRATION_ID");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            //message jpush
            processCustomMessage(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())
                || "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            // nothing to do
        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
        }
    }

    //forward custom message as broadcast
    private void processCustomMessage(Context context, Bundle bundle) {
        // The message may be null; it is forwarded as it is.
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        Log.d(TAG, "@@@@@processCustomMessage: message="+message);
        // SockRecvService broadcasts socket messages under this same action and "MESSAGE_JPUSH"
        // key, so listeners get messages from both push paths the same way.
        Intent msgIntent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH");
        msgIntent.putExtra("MESSAGE_JPUSH", message);
        context.sendBroadcast(msgIntent);
    }
}
