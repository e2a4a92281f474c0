// Stand-in for the JPush Android client SDK (JPushMessageReceiver), written for this project.
// A BroadcastReceiver base: JPushInterface reports results by a broadcast in the app's package
// with the action ACTION_RECEIVE_MESSAGE; onReceive turns it into the callbacks below, which the
// app's subclass overrides. The app's manifest must declare that subclass with this action.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    // Extras of ACTION_RECEIVE_MESSAGE (this stand-in's own format)
    public static final String EXTRA_KIND = "cn.jpush.android.stand_in.KIND";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.stand_in.ERROR_CODE";
    public static final String EXTRA_TAGS = "cn.jpush.android.stand_in.TAGS";
    public static final String EXTRA_CONNECTED = "cn.jpush.android.stand_in.CONNECTED";

    // Values of EXTRA_KIND
    public static final String KIND_TAG = "tag";
    public static final String KIND_ALIAS = "alias";
    public static final String KIND_CONNECTED = "connected";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) return;
        String kind = intent.getStringExtra(EXTRA_KIND);
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        if (KIND_TAG.equals(kind)) {
            ArrayList<String> tagList = intent.getStringArrayListExtra(EXTRA_TAGS);
            Set<String> tags = (tagList != null) ? new HashSet<String>(tagList) : new HashSet<String>();
            onTagOperatorResult(context, new JPushMessage(errorCode, tags));
        } else if (KIND_ALIAS.equals(kind)) {
            onAliasOperatorResult(context, new JPushMessage(errorCode, null));
        } else if (KIND_CONNECTED.equals(kind)) {
            onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }
}
