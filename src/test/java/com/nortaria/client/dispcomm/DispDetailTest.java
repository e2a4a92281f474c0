/*
 * Covers the common task detail for operator 1002. It checks the fields shown for task 6 and the
 * two-tap GPS check-in at stand 103. It also checks reopening a timed-out command from the
 * detail's dispatch button, within or past the allowed age. Positions are set through the location
 * manager shadow, before login or while a detail is open. The detail's location helper is reached
 * by reflection to capture a fix and replay it during a submit. Details are opened from the list
 * with DispSteps.openTask and closed with back(), which restores the list so another task can be
 * opened.
 */
package com.nortaria.client.dispcomm;

import android.view.View;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.client.util.LocateCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The task detail, re-opening a pending command from it, and the GPS check-in at the stand (cmd 57). */
@RunWith(RobolectricTestRunner.class)
public class DispDetailTest extends DispTestBase {
    /**
     * main is set by login(). det holds the detail last opened by open(), which back() closes.
     */
    private ActivityController<MainDispTaskActivity> main;
    private ActivityController<DispDetailCommonActivity> det;

    private void login() throws Exception {
        // Logs in and waits for exactly 7 rows.
        main = DispSteps.taskList(server, "1002", 1, 7);
    }

    private View open(int taskId) {
        // Returns the decor view, so text lookups cover the whole detail window.
        det = DispSteps.openTask(main, taskId, DispDetailCommonActivity.class);
        return det.get().getWindow().getDecorView();
    }

    /** The back button: the detail closes, the list shows again. */
    private void back() {
        // Pauses the detail before the list restarts, and destroys it only after, in the order
        // Android uses when a top screen finishes.
        det.get().findViewById(R.id.BTN_SYS_TITLE_LEFT).performClick();
        det.pause();
        main.restart().resume();
        det.stop().destroy();
    }

    private String status(View v) {
        return TestUtil.text(v, R.id.TEXT_LOCATECARD_STATUS);
    }

    /** Task 6 at stand 103 opened from the list; standing at the stand, two taps check in; a fix meanwhile keeps it in progress. */
    @Test
    public void detailShowsTaskAndChecksInAtTheStand() throws Exception {
        // Set before login, so the first location request already finds this fix.
        DispSteps.gpsAt(30.50201, 114.20471);
        login();
        View v = open(6);
        StringBuilder sb = new StringBuilder();
        // Joins each field with a trailing space, which is why the expected string ends in one.
        for (int id : new int[]{R.id.TEXT_DISPDETAIL_TASKNAME, R.id.TEXT_DISPDETAIL_OPERATOR, R.id.TEXT_DISPDETAIL_CARD,
                R.id.TEXT_DISPDETAIL_RESULT, R.id.BTN_DETAIL_DISP, R.id.TEXT_DISPDETAIL_CRAFTYPE, R.id.TEXT_DISPDETAIL_CRAFNO,
                R.id.TEXT_DISPDETAIL_FLSITE, R.id.TEXT_DISPDETAIL_BRIDGE, R.id.TEXT_DISPDETAIL_FLIGHTNO_IN,
                R.id.TEXT_DISPDETAIL_STATUS_IN, R.id.TEXT_DISPDETAIL_FLIGHTNO_OU})
            sb.append(TestUtil.text(v, id)).append(' ');
        assertEquals("靠桥 李靠桥 未刷卡 回应超时 调度确认 A321 B-1003 103 103A CZ3401 前方起飞 CZ3402 ", sb.toString());

        // Reflection reaches the fragment's LocateCardUtil and its LocationClient. The extra
        // listener keeps the latest fix so it can be fed back later.
        LocateCardUtil util = (LocateCardUtil) TestUtil.fieldValue(DispSteps.page(det.get(), DispDetailFragment.class), "mLocateCardUtil");
        BDLocation[] fix = new BDLocation[1];
        ((LocationClient) TestUtil.fieldValue(util, "mLocClient")).registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation l) {
                fix[0] = l;
            }
        });
        // Waits up to 6 s for a fix close enough to the stand.
        assertTrue(TestUtil.idleUntil(6000, () -> "已到达指定位置，请签到".equals(status(v))));
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertEquals("再按一次确认签到", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        // Replaying a fix after the confirming tap checks that a location update during the submit
        // leaves the in-progress status as it is.
        util.onReceiveLocation(fix[0]);
        assertEquals("正在提交签到，请稍候..", status(v));
        assertTrue(TestUtil.idleUntil(5000, () -> "签到成功".equals(status(v))));
        assertEquals("已刷卡", TestUtil.text(v, R.id.TEXT_DISPDETAIL_CARD));
        assertEquals(1, DispSteps.serverTask(server, 6).getInt("WorkCard"));
        // The card icon for task 6 also shows on the list, so the list is updated as well as the
        // detail.
        assertEquals(View.VISIBLE, DispSteps.taskView(main.get(), 6).findViewById(R.id.IMG_CARD_TASK_STATUS).getVisibility());
    }

    /** Away from the stand the check-in is refused; with the server down it fails and may be retried. */
    @Test
    public void checkInRefusedAwayAndFailsWithoutServer() throws Exception {
        DispSteps.gpsAt(30.50650, 114.20470);
        login();
        View v = open(6);
        // The shown distance must match the pattern, between 500 and 509 m.
        assertTrue(TestUtil.idleUntil(6000, () -> status(v).matches("未到达指定位置，无法签到\\(50\\dm\\)")));
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        // Out of range, a single tap gives a refusal toast and no request for confirmation.
        assertEquals("未到达指定位置，无法签到", ShadowToast.getTextOfLatestToast());

        DispSteps.gpsAt(30.50205, 114.20470);
        assertTrue(TestUtil.idleUntil(6000, () -> "已到达指定位置，请签到".equals(status(v))));
        // The server stops before the two confirming taps, so the check-in fails.
        server.stop();
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "签到失败，请稍后再试".equals(status(v))));
        // After a failure the button starts over: the next tap asks for confirmation again.
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertEquals("再按一次确认签到", ShadowToast.getTextOfLatestToast());
    }

    /** A timed-out command re-opens from its detail within 15 minutes of its send time; older or answered ones do not. */
    @Test
    public void pendingCommandReopensFromDetail() throws Exception {
        login();
        DispSteps.command(4, 8, 1);
        // Task 8's command is left to time out, so it is pending when the detail opens.
        DispSteps.countdownEnds();

        View v = open(8);
        String time = TestUtil.text(v, R.id.TEXT_DISPDETAIL_TIME);
        // The send time shown starts with today's date; the message names the actual value if it
        // does not.
        assertTrue(time, time.startsWith(new SimpleDateFormat("yyyy-MM-dd ").format(new Date())));
        v.findViewById(R.id.BTN_DETAIL_DISP).performClick();
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
        // The helper now works in the detail's context, so the popup comes from the detail screen
        // rather than the list.
        assertSame(det.get(), RecvActivity.mCmdHelper.mContext);
        DispSteps.answer(R.id.BTN_DSPT_ACCEPT);
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.serverTask(server, 8).getInt("ExcuteResult") == 1));

        back();
        // A send time 20 minutes ago, past the 15-minute window.
        String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 20 * 60000));
        // Task 21 has result -1, as a fresh command push does, but is too old to reopen.
        DispSteps.newTask(21, "撤桥", "1002", -1, old);
        for (int task : new int[]{21, 4}) {
            View d = open(task);
            // Task 4's button label differs from task 21's, yet both taps give the same toast.
            assertEquals(task == 4 ? "无调度" : "调度确认", TestUtil.text(d, R.id.BTN_DETAIL_DISP));
            d.findViewById(R.id.BTN_DETAIL_DISP).performClick();
            TestUtil.idle(300);
            assertEquals("当前无调度指令", ShadowToast.getTextOfLatestToast());
            // Neither task raises a popup.
            assertNull(DispSteps.cmdPopup());
            back();
        }
    }
}
