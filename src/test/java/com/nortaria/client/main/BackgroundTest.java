/*
 * One test logs in as operator 1001, waits for the push socket to connect and then sends the
 * activity to the background. While it is stopped, the server pushes a dispatch command. The test
 * checks the running notice, GseApp's background flag, and the command notice with vibration. It
 * then checks that coming back clears every notice and shows the command popup. tearDown destroys
 * the activity and waits up to 5 s for the server's push clients to drop to zero.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.dispcomm.MainDispTaskFragment;
import com.nortaria.client.receiver.PushSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static com.nortaria.client.receiver.PushSteps.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Going to the background, a dispatch command pushed meanwhile, and coming back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends StandInTestBase {
    private ActivityController<? extends Activity> main;

    @After
    public void tearDown() throws Exception {
        // main stays null when the test fails before login, and then only the wait for clients
        // runs.
        if (main != null)
            main.pause().stop().destroy();
        TestUtil.idleUntil(5000, () -> server.pushClients() == 0);
    }

    /**
     * Collects the EXTRA_TEXT of every notification; String.valueOf turns a missing text into
     * "null".
     */
    private static List<String> notifications() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        List<String> out = new ArrayList<>();
        for (Notification n : nm.getAllNotifications())
            out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return out;
    }

    @Test
    public void dispatchInBackgroundAlarmsAndWakeupOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestUtil.freshLifecycleTracker();
        main = TestUtil.login(server, "1001", 1, MainDispTaskActivity.class);
        MainActivity act = (MainActivity) main.get();
        assertTrue(PushSteps.startSockService());
        // Waits for one push client, the connection message and a non-empty task list, so that the
        // later push finds a connected, loaded screen.
        assertTrue(TestUtil.idleUntil(5000, () -> server.pushClients() == 1
                && messages(act).contains("系统消息 连接已建立") && !MainDispTaskFragment.mDataList.isEmpty()));

        main.pause().stop();   // Home pressed
        assertTrue(TestUtil.idleUntil(2000, () -> notifications()
                .contains(app.getString(R.string.app_name) + " - 正在运行")));
        assertTrue(GseApp.isRunningBackground);

        // Message 183 carries a command for card 1, index 2, in the server's head/body format.
        server.push("{\"head\":{\"msg\":183,\"errorcode\":0,\"errormsg\":\"\"},"
                + "\"body\":{\"CmbID\":1,\"CmdIndex\":2,\"TaskID\":1,\"ExcuteResult\":0}}");
        Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(TestUtil.idleUntil(3000, () -> notifications().contains("调度指令，请及时处理")
                && shadowOf(vib).isVibrating()));
        // While the activity is stopped the popup flag stays false; the command is announced only
        // by the notice and the vibration.
        assertFalse(DispCmdHelper.isCmdPopShowing);

        main.restart().resume();   // back to the app
        TestUtil.idle(200);
        // Coming back removes both the running notice and the command notice.
        assertEquals(0, notifications().size());
        assertFalse(GseApp.isRunningBackground);
        assertTrue(DispCmdHelper.isCmdPopShowing);
    }
}
