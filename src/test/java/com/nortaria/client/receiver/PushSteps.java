package com.nortaria.client.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MainMessFragment;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the push tests: start the push services the main screen asked for, read the message list. */
public final class PushSteps {
    private PushSteps() {
    }

    /** The SockRecvService last started by startSockService. */
    public static SockRecvService service;

    /** Lets the main screen's 2 s delay pass and starts SockRecvService if it was asked for; false if not. */
    public static boolean startSockService() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Application app = RuntimeEnvironment.getApplication();
        boolean started = false;
        for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
            if (svc.getComponent().getClassName().equals(SockRecvService.class.getName())) {
                service = Robolectric.buildService(SockRecvService.class, svc).create().startCommand(0, 1).get();
                started = true;
            }
        }
        return started;
    }

    /** The message page's entries, each as "title content". */
    public static List<String> messages(MainActivity act) {
        List<String> out = new ArrayList<>();
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainMessFragment) {
                ListAdapter ad = ((ListView) f.getView().findViewById(R.id.LISTVIEW_MAIN)).getAdapter();
                for (int i = 0; i < ad.getCount(); i++) {
                    MessgInfo m = (MessgInfo) ad.getItem(i);
                    if (m.nType == 1)
                        out.add(m.strBridge + " " + m.strContent);
                }
            }
        }
        return out;
    }

    /** A flight-state change for the seed's CmbID 1 outbound flight (push 12), as the server sends it. */
    public static String flightState(String state) {
        return "{\"head\":{\"msg\":12,\"errorcode\":0,\"errormsg\":\"\"},\"body\":{\"CmbID\":1,\"FlightID\":\"F1D\","
                + "\"KeyName\":\"GSE_KFlightState\",\"KeyValue\":\"" + state + "\"}}";
    }
}
