/*
 * Exercises the dispatch command flow for operator 1002 of department 1. A push 183 built by
 * DispSteps.command raises a popup over the task list, with a countdown in its title and the
 * vibrator running. The two-tap answer is reported to the server, and the test then checks the
 * list row, the server's record and the message page. The background test pauses and stops the
 * list so that GseApp.isRunningBackground turns true. It then checks the vibrator and notification
 * shadows before bringing the list back, or before letting the countdown run out.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dispatch command popup (push 183), its answer (cmd 07), countdown and background alarm. */
@RunWith(RobolectricTestRunner.class)
public class DispCmdTest extends DispTestBase {
    /**
     * The task list from setUp. act is the activity whose rows and messages are read.
     */
    private ActivityController<MainDispTaskActivity> c;
    private MainDispTaskActivity act;

    @Before
    public void setUp() throws Exception {
        // Logs in and fails setup unless 7 rows show within 5 s.
        c = DispSteps.taskList(server, "1002", 1, 7);
        act = c.get();
    }

    /**
     * True while the shadowed system vibrator runs. The tests treat this as the command alarm's
     * state.
     */
    private static boolean ringing() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The command pops over the list with its countdown and alarm; two taps on accept report 1. */
    @Test
    public void acceptedCommandIsReported() throws Exception {
        // A command for flight CmbID 3, task 6, command index 2.
        DispSteps.command(3, 6, 2);
        View pop = DispSteps.cmdPopup();
        assertEquals("靠桥 103A CZ3401 李靠桥", TestUtil.text(pop, R.id.TEXT_DSPT_COMMAND) + " "
                + TestUtil.text(pop, R.id.TEXT_DSPT_BRIDGE) + " " + TestUtil.text(pop, R.id.TEXT_DSPT_FLIGHT_IN)
                + " " + TestUtil.text(pop, R.id.TEXT_DSPT_OPERATOR));
        assertTrue(ringing());
        // After 1.1 s of looper time one tick has passed, so the title shows 59 seconds left.
        TestUtil.idle(1100);
        assertEquals("请处理任务(59)", TestUtil.text(pop, R.id.TEXT_DISP_TITLE));

        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        // The first tap only asks for a second one; the popup stays.
        assertEquals("再按一次确认接受", ShadowToast.getTextOfLatestToast());
        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        // The second tap closes the popup and stops the alarm.
        assertNull(DispSteps.cmdPopup());
        assertFalse(ringing());
        // The fifth row, index 4, lists task 6; it shows accepted once the report returns.
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(4).contains("6:靠桥:调度接受")));
        // Accept is stored as 1, and the command index 2 from the push is kept.
        assertEquals(1, DispSteps.serverTask(server, 6).getInt("ExcuteResult"));
        assertEquals(2, DispSteps.serverTask(server, 6).getInt("CmdIndex"));
        assertTrue(DispSteps.messages(act).contains(
                "调度指令: 103A 调度指令：【靠桥】 - 已处理，调度接受, 航班：CZ3401/CZ3402, 航线：广州-本场-广州"));
    }

    /** Reject reports 2; a countdown run out sets -1 unreported; a failed report still lets the next command show. */
    @Test
    public void rejectTimeoutAndFailedReport() throws Exception {
        DispSteps.command(3, 7, 1);
        // Two taps on reject, which is stored as 2.
        DispSteps.answer(R.id.BTN_DSPT_REJECT);
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(4).contains("7:撤桥:调度拒绝")));
        assertEquals(2, DispSteps.serverTask(server, 7).getInt("ExcuteResult"));

        TestUtil.idle(900);   // the next command waits 800 ms after an answer
        DispSteps.command(4, 8, 1);
        // countdownEnds sets the tick count to 1, so the timeout comes within seconds instead of a
        // minute.
        DispSteps.countdownEnds();
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.rows(act).get(5).contains("8:靠桥:回应超时")));
        // The server keeps 0 for task 8 even though the row shows the timeout status.
        assertEquals(0, DispSteps.serverTask(server, 8).getInt("ExcuteResult"));

        TestUtil.idle(900);
        DispSteps.command(4, 9, 1);
        // Not asserted: this only waits for the popup before the server is stopped.
        TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null);
        server.stop();
        DispSteps.answer(R.id.BTN_DSPT_ACCEPT);
        // With the server down, the accept report fails and the retry toast shows.
        assertTrue(TestUtil.idleUntil(5000, () -> "调度确认失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
        // A failed report must not leave the popup blocked: a new command for task 10 must still
        // show.
        DispSteps.command(8, 10, 1);
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
    }

    /** In the background a command rings and notifies first; opening the app pops it; unanswered it times out. */
    @Test
    public void backgroundCommandAlarmsThenPopsOrTimesOut() throws Exception {
        // Leaving the list lets the lifecycle tracker flag the app as in the background.
        c.pause().stop();
        assertTrue(TestUtil.idleUntil(2000, () -> GseApp.isRunningBackground));
        DispSteps.command(3, 6, 2);
        // In the background no popup shows, but the vibrator runs and a notification is posted.
        assertNull(DispSteps.cmdPopup());
        assertTrue(ringing());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("调度指令，请及时处理", String.valueOf(shadowOf(nm).getNotification(0).extras
                .getCharSequence(Notification.EXTRA_TEXT)));

        // Bringing the list to the front shows the pending command's popup.
        c.start().resume();
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
        DispSteps.answer(R.id.BTN_DSPT_ACCEPT);
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(4).contains("6:靠桥:调度接受")));

        TestUtil.idle(900);
        c.pause().stop();
        assertTrue(TestUtil.idleUntil(2000, () -> GseApp.isRunningBackground));
        DispSteps.command(3, 7, 1);
        assertTrue(ringing());
        // Idles 61 s with nobody answering, past the 60-second countdown that the first test's
        // title implies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(ringing());
        // The timed-out command stops the alarm and shows as timed out, while the server keeps 0.
        assertTrue(DispSteps.rows(act).get(4).contains("7:撤桥:回应超时"));
        assertEquals(0, DispSteps.serverTask(server, 7).getInt("ExcuteResult"));
    }
}
