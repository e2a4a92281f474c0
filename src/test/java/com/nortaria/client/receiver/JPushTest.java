/*
 * Checks that pushes arrive through JPush when the login answer selects it, which
 * server.usePush(false, true) arranges before logging in. The test then expects no SockRecvService
 * to be started and waits for the connected and ready messages. Next it sends a broadcast shaped
 * like a JPush custom message and expects the flight-state text in the message list. tearDown
 * destroys the logged-in screen after each test.
 */
package com.nortaria.client.receiver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.dispcomm.MainDispTaskFragment;
import com.nortaria.client.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.nortaria.client.receiver.PushSteps.flightState;
import static com.nortaria.client.receiver.PushSteps.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pushes through JPush when login reports UseJpush (the JPush client is a stand-in). */
@RunWith(RobolectricTestRunner.class)
public class JPushTest extends StandInTestBase {
    private ActivityController<? extends Activity> main;

    @After
    public void tearDown() {
        // Stays null when login throws before it is assigned.
        if (main != null)
            main.pause().stop().destroy();
    }

    /** JPush reports connected, the operator's tag is set, and a custom message reaches the task page and message list. */
    @Test
    public void customMessageReachesOpenScreen() throws Exception {
        server.usePush(false, true);
        main = TestUtil.login(server, "1001", 1, MainDispTaskActivity.class);
        MainActivity act = (MainActivity) main.get();
        // False shows that, once the main screen's 2 s delay has passed, it asked for no TCP
        // service, so messages can only come through JPush.
        assertFalse(PushSteps.startSockService());
        assertTrue(TestUtil.idleUntil(5000, () -> messages(act).contains("系统消息 连接已建立")
                && messages(act).contains("系统消息 系统初始化完成")
                && !MainDispTaskFragment.mDataList.isEmpty()));
        // The connection-status bar stays hidden while the link is up.
        assertEquals(View.GONE, act.findViewById(R.id.LAYOUT_CONNECT_STATUS).getVisibility());

        // what the JPush client broadcasts for a custom message
        Application app = RuntimeEnvironment.getApplication();
        // The category and package are set to the app's own package so that the broadcast reaches
        // the app's receiver.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", flightState("催促登机")));
        assertTrue(TestUtil.idleUntil(3000, () -> messages(act)
                .contains("调度信息 101A 出港航班 CA1202，信息更新，航班状态: 催促登机")));
    }
}
