/*
 * Handles JPush operation results. A tag result with error code 0 and at least one tag counts as
 * finished registration: pending AliasHelper retries are cancelled, and a MessgInfo system message
 * is broadcast as a serializable extra. Any other tag result calls AliasHelper.postTags. That
 * starts a delayed tag request whose result comes back here, so the two classes retry until
 * success or deletePushReg. Connection changes are re-broadcast with the boolean under
 * "KEY_MESSAGE_CONNECT".
 */
package com.nortaria.client.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.nortaria.client.comm.MessgInfo;

import java.util.Set;

public class JPushErrorReceiver extends JPushMessageReceiver {
    private static final String TAG = "GSETAG";

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        int errorCode = jPushMessage.getErrorCode();
        Set<String> tags = jPushMessage.getTags();
        Log.d(TAG, "onTagOperatorResult: jPushMessage getErrorCode=" + errorCode+", getTags size="+(tags != null ? tags.size() : 0));
        // Null or empty tags count as failure even when the error code is 0, so such a result also
        // leads to another attempt.
        if(errorCode == 0 && tags != null && tags.size() != 0) {
            Log.d(TAG, "JPushErrorReceiver: jPush set tags success!!!");
            AliasHelper.removePost();
            Intent msgIntent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
            Bundle bundle = new Bundle();
            // The title and text of this message are fixed and carry no data from the JPush
            // result.
            MessgInfo messgInfo = new MessgInfo("系统消息", "系统初始化完成");
            bundle.putSerializable("MESSAGE_MESSAGE_OBJ", messgInfo);
            msgIntent.putExtras(bundle);
            context.sendBroadcast(msgIntent);
        } else {
            //set tags
            AliasHelper.postTags();
        }
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        super.onConnected(context, isConnected);
        Log.d(TAG, "[JPushErrorReceiver] onConnected: isConnect=" + isConnected);
        // SockRecvService uses the same action and key for its socket link, so listeners see both
        // connection states alike.
        Intent msgIntent = new Intent("com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT");
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_MESSAGE_CONNECT", isConnected);
        msgIntent.putExtras(bundle);
        context.sendBroadcast(msgIntent);
    }
}
