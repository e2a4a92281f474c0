/*
 * Robolectric tests drive MainDispFngxngActivity against the inherited server, opening the release
 * list through Dept8 and feeding it JSON pushes with TestUtil.push. They read the rows, the popup
 * and the cards the server stores to check each outcome. The dispatch tests follow one command
 * from push 07 to its popup, countdown and vibration, then through the double tap that sends cmd
 * 07. The result is checked both on the row and in the server's card. Private helpers build the
 * push 07 JSON, parse the countdown out of the popup title and find the text of the latest
 * broadcast message.
 */
package com.nortaria.client.fngxng;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.util.PupopBaseDlg;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's release cards, their pushes and the dispatch popup (push 07, cmd 07). */
@RunWith(RobolectricTestRunner.class)
public class MainDispFngxngTest extends StandInTestBase {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from a new tracker. Several tests pause and
        // stop the activity, and the next test should not begin in that state.
        TestUtil.freshLifecycleTracker();
    }

    /** The list loads from cmd 78 and follows pushes 09 (delete), 78 (add), 0C (update) and 7B (reload). */
    @Test
    public void releaseListFollowsPushes() throws Exception {
        // The list opens with four cards. Deleting card 6 leaves 3 rows, and adding it back brings
        // the count to 4 again.
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        View r2 = Dept8.row(act, 2);
        assertEquals("机位102", TestUtil.text(r2, R.id.TEXT_ITEM_TASK_BRIDGE));
        assertEquals("未调度", TestUtil.text(r2, R.id.TEXT_ITEM_DISP_STATUS));
        assertEquals("调度接受", TestUtil.text(Dept8.row(act, 1), R.id.TEXT_ITEM_DISP_STATUS));

        // Card 6 is read from the server before it is deleted, so the same JSON can be sent again
        // as the add push.
        JSONObject card6 = Dept8.serverCard(server, 6);
        TestUtil.push("{\"msg\":\"09\",\"CmbID\":6}");
        assertEquals(3, Dept8.rowCount(act));
        assertNull(Dept8.row(act, 6));
        // put changes msg inside card6 itself, so the next line sends the same 78 push a second
        // time.
        TestUtil.push(card6.put("msg", "78").toString());
        TestUtil.push(card6.toString());      // a repeated add adds no second row
        assertEquals(4, Dept8.rowCount(act));
        assertEquals("机位202", TestUtil.text(Dept8.row(act, 6), R.id.TEXT_ITEM_TASK_BRIDGE));

        // Push 0C carries the card, the flight and one key/value pair; the value appears in row
        // 2's TEXT_ITEM_TASK_FSTATUS_OU.
        TestUtil.push("{\"msg\":\"0C\",\"CmbID\":2,\"FlightID\":\"F2D\",\"KeyName\":\"GSE_KFlightState\",\"KeyValue\":\"登机结束\"}");
        assertEquals("登机结束", TestUtil.text(Dept8.row(act, 2), R.id.TEXT_ITEM_TASK_FSTATUS_OU));
        // The update also broadcasts a message built from the stand, the flight number and the new
        // state, which lastMessage reads back.
        assertEquals("机位102 出港航班 MU2302，信息更新，航班状态: 登机结束", lastMessage());

        // Card 3 is deleted and push 7B reloads the list. The wait ends when row 3 comes back from
        // the server's data, and the extra 300 ms idle gives later rows time to arrive before the
        // count is checked as 4.
        TestUtil.push("{\"msg\":\"09\",\"CmbID\":3}");
        TestUtil.push("{\"msg\":\"7B\"}");
        TestUtil.idleUntil(3000, () -> Dept8.row(act, 3) != null);
        TestUtil.idle(300);
        assertEquals(4, Dept8.rowCount(act));
        assertEquals("机位103", TestUtil.text(Dept8.row(act, 3), R.id.TEXT_ITEM_TASK_BRIDGE));
    }

    /** Push 07 pops the command up with its countdown and alarm; two taps on accept send cmd 07. */
    @Test
    public void dispatchCommandAccepted() throws Exception {
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        command(3, 2, "F3A");
        View pop = Dept8.popup();
        // The countdown starts at 60 at most, and more than 50 seconds must remain when it is
        // read.
        int left = secondsLeft(pop);
        assertTrue(left > 50 && left <= 60);
        assertEquals("103", TestUtil.text(pop, R.id.TEXT_DSPT_FLSITE));
        assertEquals("CZ3401", TestUtil.text(pop, R.id.TEXT_DSPT_FLIGHT_IN));
        assertEquals("机务放行", TestUtil.text(pop, R.id.TEXT_DSPT_COMMAND));
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Waits for the title to drop below the first reading, which shows that the countdown is
        // running.
        assertTrue(TestUtil.idleUntil(3000, () -> secondsLeft(pop) < left));

        // The first tap only arms accept and shows a prompt toast; the popup stays open until the
        // second tap.
        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertEquals("再按一次确认接受", ShadowToast.getTextOfLatestToast());
        assertNotNull(Dept8.popup());
        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        // The second tap closes the popup and stops the vibration; the row only changes once the
        // reply arrives below.
        assertNull(Dept8.popup());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertTrue(TestUtil.idleUntil(5000, () -> "调度接受".equals(TestUtil.text(Dept8.row(act, 3), R.id.TEXT_ITEM_DISP_STATUS))));
        // The server's card 3 now holds 1 in InExcuteResult and the index 2 that push 07 carried.
        JSONObject card = Dept8.serverCard(server, 3);
        assertEquals(1, card.getInt("InExcuteResult"));
        assertEquals(2, card.getInt("InCmdIndex"));
    }

    /**
     * Reject needs its second tap within 2 s; a popup left to count down times out locally; in the
     * background the alarm and a notice stand in for the popup until 60 s pass; a failed cmd 07 says so
     * and the popup comes back on resume.
     */
    @Test
    public void dispatchCommandRejectedTimedOutOrUnsent() throws Exception {
        ActivityController<MainDispFngxngActivity> c = Dept8.openReleaseList(server);
        MainDispFngxngActivity act = c.get();
        command(2, 1, "F2D");
        View pop = Dept8.popup();
        pop.findViewById(R.id.BTN_DSPT_REJECT).performClick();
        assertEquals("再按一次确认拒绝", ShadowToast.getTextOfLatestToast());
        // 2.1 s passes, which is longer than the 2 s window. The next tap therefore counts as a
        // first tap again, and the popup stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pop.findViewById(R.id.BTN_DSPT_REJECT).performClick();
        assertNotNull(Dept8.popup());
        pop.findViewById(R.id.BTN_DSPT_REJECT).performClick();
        assertNull(Dept8.popup());
        assertTrue(TestUtil.idleUntil(5000, () -> "调度拒绝".equals(TestUtil.text(Dept8.row(act, 2), R.id.TEXT_ITEM_DISP_STATUS))));
        // A reject is stored as 2 in card 2's OutExcuteResult, where the accept above stored 1.
        assertEquals(2, Dept8.serverCard(server, 2).getInt("OutExcuteResult"));

        // the countdown runs out (skipped on to its last second)
        command(6, 1, "F6A");
        // The popup dialog is reached by reflection through the fragment and its helper. Setting
        // its tick count to 1 leaves one second before the local timeout.
        Object helper = TestUtil.fieldValue(TestUtil.fieldValue(act, "mFragmentMain"), "mDispHelper");
        Object dlg = TestUtil.fieldValue(helper, "mCmdPupop");
        TestUtil.field(dlg.getClass(), "nTickCount").setInt(dlg, 1);
        assertTrue(TestUtil.idleUntil(3000, () -> Dept8.popup() == null));
        assertEquals("回应超时", TestUtil.text(Dept8.row(act, 6), R.id.TEXT_ITEM_DISP_STATUS));
        // After the local timeout, the server's card 6 still reads 0.
        assertEquals(0, Dept8.serverCard(server, 6).getInt("InExcuteResult"));

        // in the background
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // With the activity stopped no popup shows; the vibration and the notification take its
        // place.
        command(1, 3, "F1A");
        assertNull(Dept8.popup());
        assertTrue(shadowOf(vibrator()).isVibrating());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("调度指令，请及时处理", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // 61 s passes the 60 s window, so the vibration stops and row 1 shows the timeout status
        // without the popup ever having opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals("回应超时", TestUtil.text(Dept8.row(act, 1), R.id.TEXT_ITEM_DISP_STATUS));
        c.start().resume();
        TestUtil.idle(100);
        // A command that timed out in the background does not pop up when the activity resumes.
        assertNull(Dept8.popup());

        // cmd 07 fails: the server is gone
        command(3, 2, "F3A");
        // The server is stopped after the push has arrived but before the answer is tapped, so the
        // cmd 07 that follows fails.
        server.stop();
        View pop3 = Dept8.popup();
        pop3.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        pop3.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "调度确认失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(Dept8.popup());
        // Pausing and resuming brings back the popup for card 3, whose answer never reached the
        // server.
        c.pause().resume();
        TestUtil.idle(100);
        assertEquals("103", TestUtil.text(Dept8.popup(), R.id.TEXT_DSPT_FLSITE));
        // close it, so that its countdown ends with this test
        Object helperNow = TestUtil.fieldValue(TestUtil.fieldValue(act, "mFragmentMain"), "mDispHelper");
        ((PupopBaseDlg) TestUtil.fieldValue(helperNow, "mCmdPupop")).Dismiss();
    }

    /** A command come in the background and accepted on return keeps its answer when its 60 s pass. */
    @Test
    public void backgroundCommandAnsweredInTime() throws Exception {
        ActivityController<MainDispFngxngActivity> c = Dept8.openReleaseList(server);
        // The command arrives while the activity is stopped, so its popup first shows after the
        // resume below.
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        command(3, 2, "F3A");
        c.start().resume();
        TestUtil.idle(100);
        View pop = Dept8.popup();
        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        pop.findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "调度接受".equals(TestUtil.text(Dept8.row(c.get(), 3), R.id.TEXT_ITEM_DISP_STATUS))));
        // Once the 60 s window has passed, the accepted status is still there; the timeout does
        // not replace an answer already given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("调度接受", TestUtil.text(Dept8.row(c.get(), 3), R.id.TEXT_ITEM_DISP_STATUS));
    }

    /** A card deleted (push 09) while its daily-task picker is open: the pick opens nothing. */
    @Test
    public void cardDeletedWhileTaskPickerOpen() throws Exception {
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        // Tapping row 1 opens the daily-task picker, and the delete push for that card arrives
        // while the picker is showing.
        Dept8.tapRow(act, 1);
        View pop = Dept8.popup();
        TestUtil.push("{\"msg\":\"09\",\"CmbID\":1}");
        pop.findViewById(R.id.RADIO_OPTION_DAILY_DT).performClick();
        pop.findViewById(R.id.BTN_DAILY_OK).performClick();
        assertNull(Dept8.popup());
        assertNull(Dept8.started());
    }

    /** Push 07: a dispatch command for the card's flight. */
    private static void command(int cmbId, int index, String flightId) {
        // The push is built by string concatenation. Time is always empty and Cmd always 4, so
        // only the card, index and flight vary between calls.
        TestUtil.push("{\"msg\":\"07\",\"CmbID\":" + cmbId + ",\"CmdIndex\":" + index + ",\"FlightID\":\""
                + flightId + "\",\"Time\":\"\",\"Cmd\":\"4\"}");
    }

    /** The countdown in the popup's title "请处理任务(NN)". */
    private static int secondsLeft(View pop) {
        String t = TestUtil.text(pop, R.id.TEXT_DISP_TITLE);
        // Fails with the title itself as the message when it does not match. For "请处理任务(57)",
        // stripping every non-digit leaves 57.
        assertTrue(t, t.matches("请处理任务\\(\\d+\\)"));
        return Integer.parseInt(t.replaceAll("\\D", ""));
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static String lastMessage() {
        // Scans the application's broadcasts from newest to oldest and returns the content of the
        // latest one with the message action, or null when none was sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE".equals(sent.get(i).getAction()))
                return ((MessgInfo) sent.get(i).getSerializableExtra("MESSAGE_MESSAGE_OBJ")).strContent;
        return null;
    }
}
