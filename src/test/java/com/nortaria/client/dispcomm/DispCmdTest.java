package com.nortaria.client.dispcomm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseApp;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the dispatch command popup (push 183), its answer (cmd 07), timeout and background alarm. */
@RunWith(RobolectricTestRunner.class)
public class DispCmdTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        DispSteps.freshProcess();
        server = TestUtil.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainDispTaskActivity start(ActivityController<MainDispTaskActivity> c) throws Exception {
        MainDispTaskActivity act = c.get();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).size() == 7));
        return act;
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The command pops over the list with its countdown and alarm; two taps on accept report 1. */
    @Test
    public void acceptedCommandIsReported() throws Exception {
        MainDispTaskActivity act = start(DispSteps.login(server, "1002", 1, MainDispTaskActivity.class));
        DispSteps.command(3, 6, 2);
        View pop = DispSteps.cmdPopup();
        assertNotNull(pop);
        assertEquals("靠桥", DispSteps.text(pop, R.id.TEXT_DSPT_COMMAND));
        assertEquals("103A", DispSteps.text(pop, R.id.TEXT_DSPT_BRIDGE));
        assertEquals("CZ3401", DispSteps.text(pop, R.id.TEXT_DSPT_FLIGHT_IN));
        assertEquals("李靠桥", DispSteps.text(pop, R.id.TEXT_DSPT_OPERATOR));
        assertEquals("请处理任务(60)", DispSteps.text(pop, R.id.TEXT_DISP_TITLE));
        assertTrue(vibrating());
        TestUtil.idle(1100);
        assertEquals("请处理任务(59)", DispSteps.text(pop, R.id.TEXT_DISP_TITLE));

        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertEquals("再按一次确认接受", ShadowToast.getTextOfLatestToast());
        assertNotNull(DispSteps.cmdPopup());
        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertNull(DispSteps.cmdPopup());
        assertFalse(vibrating());
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(4).contains("6:靠桥:调度接受")));
        assertEquals(1, DispSteps.serverTask(server, 6).getInt("ExcuteResult"));
        assertEquals(2, DispSteps.serverTask(server, 6).getInt("CmdIndex"));
        assertTrue(DispSteps.messages(act).contains(
                "调度指令: 103A 调度指令：【靠桥】 - 已处理，调度接受, 航班：CZ3401/CZ3402, 航线：广州-本场-广州"));
    }

    /** Reject reports 2; a countdown run out sets -1 without a report; a failed report frees the next command. */
    @Test
    public void rejectTimeoutAndFailedReport() throws Exception {
        MainDispTaskActivity act = start(DispSteps.login(server, "1002", 1, MainDispTaskActivity.class));
        DispSteps.command(3, 7, 1);
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_REJECT).performClick();
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_REJECT).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(4).contains("7:撤桥:调度拒绝")));
        assertEquals(2, DispSteps.serverTask(server, 7).getInt("ExcuteResult"));

        // the next command waits 800 ms after the last answer; its countdown is let run out
        TestUtil.idle(900);
        DispSteps.command(4, 8, 1);
        TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null);
        Field tick = DispCmdDlg.class.getDeclaredField("nTickCount");
        tick.setAccessible(true);
        tick.setInt(RecvActivity().mCmdPupop, 2);
        assertTrue(TestUtil.idleUntil(4000, () -> DispSteps.cmdPopup() == null));
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.rows(act).get(5).contains("8:靠桥:回应超时")));
        assertEquals(0, DispSteps.serverTask(server, 8).getInt("ExcuteResult"));

        // the report cannot reach the server: told, the task goes back to 0, the next command still shows
        TestUtil.idle(900);
        DispSteps.command(4, 9, 1);
        TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null);
        server.stop();
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "调度确认失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.rows(act).get(5).contains("9:撤桥:未调度")));
        DispSteps.command(8, 10, 1);
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
    }

    private static DispCmdHelper RecvActivity() {
        return com.nortaria.client.main.RecvActivity.mCmdHelper;
    }

    /** In the background a command rings and notifies first; opening the app pops it; unanswered it times out. */
    @Test
    public void backgroundCommandAlarmsThenPopsOrTimesOut() throws Exception {
        ActivityController<MainDispTaskActivity> c = DispSteps.login(server, "1002", 1, MainDispTaskActivity.class);
        MainDispTaskActivity act = start(c);
        c.pause().stop();
        assertTrue(TestUtil.idleUntil(2000, () -> GseApp.isRunningBackground));

        DispSteps.command(3, 6, 2);
        assertNull(DispSteps.cmdPopup());
        assertTrue(vibrating());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("调度指令，请及时处理", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        c.start().resume();
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(4).contains("6:靠桥:调度接受")));

        TestUtil.idle(900);
        c.pause().stop();
        assertTrue(TestUtil.idleUntil(2000, () -> GseApp.isRunningBackground));
        DispSteps.command(3, 7, 1);
        assertTrue(vibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(vibrating());
        assertTrue(DispSteps.rows(act).get(4).contains("7:撤桥:回应超时"));
        assertEquals(0, DispSteps.serverTask(server, 7).getInt("ExcuteResult"));
    }
}
