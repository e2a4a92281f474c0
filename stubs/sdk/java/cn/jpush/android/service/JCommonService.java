// Stand-in for the JPush Android client SDK (JCommonService), written for this project: an empty
// Service, so the app's PushService subclass and its manifest entry resolve. No push connection
// is kept by this stand-in.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
