// Stand-in for the JPush Android client SDK (JPushInterface), written for this project: only the
// calls the app makes. There is no push server behind it. It keeps the push state and the tag set
// of this process, and reports each operation to the app's JPushMessageReceiver subclass by a
// broadcast in the app's package (JPushMessageReceiver.ACTION_RECEIVE_MESSAGE):
// init/resumePush report onConnected(true), stopPush onConnected(false), tag operations
// onTagOperatorResult with the tag set held afterwards, alias operations onAliasOperatorResult.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {

    private static final String TAG = "JPushInterface";

    private static boolean isDebug = false;
    private static boolean isInited = false;
    private static boolean isStopped = false;
    private static final Set<String> sTags = new HashSet<String>();

    public static void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public static void init(Context context) {
        log("init");
        isInited = true;
        if (!isStopped) {
            sendConnected(context, true);
        }
    }

    public static void resumePush(Context context) {
        log("resumePush");
        if (isStopped) {
            isStopped = false;
            if (isInited) {
                sendConnected(context, true);
            }
        }
    }

    public static void stopPush(Context context) {
        log("stopPush");
        if (!isStopped) {
            isStopped = true;
            sendConnected(context, false);
        }
    }

    /**
     * The sequence is ignored in every call of this stub and no result carries it; the real SDK
     * returns it in the JPushMessage of the callback.
     */
    public static void setTags(Context context, int sequence, Set<String> tags) {
        log("setTags " + tags);
        synchronized (sTags) {
            sTags.clear();
            if (tags != null) sTags.addAll(tags);
        }
        sendTagResult(context);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        log("deleteTags " + tags);
        synchronized (sTags) {
            if (tags != null) sTags.removeAll(tags);
        }
        sendTagResult(context);
    }

    /**
     * The alias is only logged, not stored or returned; the real SDK registers it for the device
     * and reports it back in the result.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        log("setAlias " + alias);
        sendAliasResult(context);
    }

    public static void deleteAlias(Context context, int sequence) {
        log("deleteAlias");
        sendAliasResult(context);
    }

    private static void sendTagResult(Context context) {
        ArrayList<String> tags;
        synchronized (sTags) {
            tags = new ArrayList<String>(sTags);
        }
        Intent intent = makeIntent(context, JPushMessageReceiver.KIND_TAG);
        intent.putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putStringArrayListExtra(JPushMessageReceiver.EXTRA_TAGS, tags);
        context.sendBroadcast(intent);
    }

    private static void sendAliasResult(Context context) {
        Intent intent = makeIntent(context, JPushMessageReceiver.KIND_ALIAS);
        intent.putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0);
        context.sendBroadcast(intent);
    }

    private static void sendConnected(Context context, boolean connected) {
        Intent intent = makeIntent(context, JPushMessageReceiver.KIND_CONNECTED);
        intent.putExtra(JPushMessageReceiver.EXTRA_CONNECTED, connected);
        context.sendBroadcast(intent);
    }

    private static Intent makeIntent(Context context, String kind) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushMessageReceiver.EXTRA_KIND, kind);
        return intent;
    }

    private static void log(String msg) {
        if (isDebug) Log.d(TAG, msg);
    }
}
