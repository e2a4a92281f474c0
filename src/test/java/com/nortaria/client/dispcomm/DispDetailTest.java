package com.nortaria.client.dispcomm;

import android.view.View;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J18: the task detail, re-opening a pending command from it, and the GPS check-in at the stand (cmd 57). */
@RunWith(RobolectricTestRunner.class)
public class DispDetailTest {
    private StubServer server;
    private ActivityController<MainDispTaskActivity> main;

    @Before
    public void setUp() throws Exception {
        DispSteps.freshProcess();
        server = TestUtil.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void loginAs1002() throws Exception {
        main = DispSteps.login(server, "1002", 1, MainDispTaskActivity.class);
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(main.get()).size() == 7));
    }

    /** Task 6 at stand 103 opened from the list; standing at the stand, two taps check in. */
    @Test
    public void detailShowsTaskAndChecksInAtTheStand() throws Exception {
        DispSteps.gpsAt(30.50201, 114.20471);
        loginAs1002();
        DispDetailCommonActivity det = DispSteps.openTask(main, 6, DispDetailCommonActivity.class).get();
        View v = det.findViewById(R.id.LAYOUT_DISPDETAIL_TASK).getRootView();
        assertEquals("靠桥", DispSteps.text(v, R.id.TEXT_DISPDETAIL_TASKNAME));
        assertEquals("李靠桥", DispSteps.text(v, R.id.TEXT_DISPDETAIL_OPERATOR));
        assertEquals("未刷卡", DispSteps.text(v, R.id.TEXT_DISPDETAIL_CARD));
        assertEquals("回应超时", DispSteps.text(v, R.id.TEXT_DISPDETAIL_RESULT));
        assertEquals("调度确认", DispSteps.text(v, R.id.BTN_DETAIL_DISP));
        assertEquals("A321 B-1003 103 103A", DispSteps.text(v, R.id.TEXT_DISPDETAIL_CRAFTYPE) + " "
                + DispSteps.text(v, R.id.TEXT_DISPDETAIL_CRAFNO) + " " + DispSteps.text(v, R.id.TEXT_DISPDETAIL_FLSITE)
                + " " + DispSteps.text(v, R.id.TEXT_DISPDETAIL_BRIDGE));
        assertEquals("CZ3401 前方起飞 CZ3402", DispSteps.text(v, R.id.TEXT_DISPDETAIL_FLIGHTNO_IN) + " "
                + DispSteps.text(v, R.id.TEXT_DISPDETAIL_STATUS_IN) + " " + DispSteps.text(v, R.id.TEXT_DISPDETAIL_FLIGHTNO_OU));

        assertTrue(TestUtil.idleUntil(6000, () -> "已到达指定位置，请签到".equals(DispSteps.text(v, R.id.TEXT_LOCATECARD_STATUS))));
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertEquals("再按一次确认签到", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "签到成功".equals(DispSteps.text(v, R.id.TEXT_LOCATECARD_STATUS))));
        assertEquals("已刷卡", DispSteps.text(v, R.id.TEXT_DISPDETAIL_CARD));
        assertEquals(1, DispSteps.serverTask(server, 6).getInt("WorkCard"));
        assertEquals(View.VISIBLE, DispSteps.taskView(main.get(), 6).findViewById(R.id.IMG_CARD_TASK_STATUS).getVisibility());
    }

    /** A timed-out command is re-opened from its detail within 15 minutes of its send time; other tasks are refused. */
    @Test
    public void pendingCommandReopensFromDetail() throws Exception {
        loginAs1002();
        DispSteps.command(4, 8, 1);
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
        Field tick = DispCmdDlg.class.getDeclaredField("nTickCount");
        tick.setAccessible(true);
        tick.setInt(RecvActivity.mCmdHelper.mCmdPupop, 1);
        assertTrue(TestUtil.idleUntil(3000, () -> DispSteps.rows(main.get()).get(5).contains("8:靠桥:回应超时")));

        ActivityController<DispDetailCommonActivity> c = DispSteps.openTask(main, 8, DispDetailCommonActivity.class);
        View v = c.get().findViewById(R.id.LAYOUT_DISPDETAIL_TASK).getRootView();
        String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
        assertTrue(DispSteps.text(v, R.id.TEXT_DISPDETAIL_TIME), DispSteps.text(v, R.id.TEXT_DISPDETAIL_TIME).startsWith(today));
        v.findViewById(R.id.BTN_DETAIL_DISP).performClick();
        assertTrue(TestUtil.idleUntil(2000, () -> DispSteps.cmdPopup() != null));
        assertSame(c.get(), RecvActivity.mCmdHelper.mContext);
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        DispSteps.cmdPopup().findViewById(R.id.BTN_DSPT_ACCEPT).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.serverTask(server, 8).getInt("ExcuteResult") == 1));
        c.pause().stop().destroy();
        main.restart().resume();

        // a command sent 20 minutes ago can no longer be confirmed; an answered one neither
        String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 20 * 60000));
        DispSteps.push("{\"head\":{\"msg\":181,\"errorcode\":0},\"body\":{\"CmbID\":3,\"CraftNo\":\"B-1003\","
                + "\"CraftType\":\"A321\",\"AirLine\":\"广州-本场-广州\",\"FlightSite\":\"103\",\"FlightSiteType\":0,"
                + "\"InFlightID\":\"F3A\",\"InFlightNo\":\"CZ3401\",\"ArriveTime\":\"\",\"InFlightState\":\"\","
                + "\"OutFlightID\":\"F3D\",\"OutFlightNo\":\"CZ3402\",\"LeaveTime\":\"\",\"OutFlightState\":\"\","
                + "\"TaskInfo\":[{\"TaskID\":21,\"TaskTypeID\":2,\"TaskName\":\"撤桥\",\"BridgeID\":\"B103A\","
                + "\"BridgeName\":\"103A\",\"OperatorNo\":\"1002\",\"OperatorName\":\"李靠桥\",\"CmdIndex\":1,"
                + "\"ExcuteResult\":-1,\"SendTime\":\"" + old + "\"}]}}");
        for (int task : new int[]{21, 4}) {
            TestUtil.idle(900);
            c = DispSteps.openTask(main, task, DispDetailCommonActivity.class);
            View d = c.get().findViewById(R.id.LAYOUT_DISPDETAIL_TASK).getRootView();
            assertEquals(task == 4 ? "无调度" : "调度确认", DispSteps.text(d, R.id.BTN_DETAIL_DISP));
            d.findViewById(R.id.BTN_DETAIL_DISP).performClick();
            TestUtil.idle(200);
            assertEquals("当前无调度指令", ShadowToast.getTextOfLatestToast());
            assertNull(DispSteps.cmdPopup());
            c.pause().stop().destroy();
            main.restart().resume();
        }
    }

    /** Away from the stand the check-in is refused; with the server down it fails and can be retried. */
    @Test
    public void checkInRefusedAwayAndFailsWithoutServer() throws Exception {
        DispSteps.gpsAt(30.50650, 114.20470);
        loginAs1002();
        View v = DispSteps.openTask(main, 6, DispDetailCommonActivity.class).get()
                .findViewById(R.id.LAYOUT_DISPDETAIL_TASK).getRootView();
        assertTrue(TestUtil.idleUntil(6000, () -> DispSteps.text(v, R.id.TEXT_LOCATECARD_STATUS).matches("未到达指定位置，无法签到\\(50\\dm\\)")));
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertEquals("未到达指定位置，无法签到", ShadowToast.getTextOfLatestToast());

        DispSteps.gpsAt(30.50205, 114.20470);
        assertTrue(TestUtil.idleUntil(6000, () -> "已到达指定位置，请签到".equals(DispSteps.text(v, R.id.TEXT_LOCATECARD_STATUS))));
        server.stop();
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "签到失败，请稍后再试".equals(DispSteps.text(v, R.id.TEXT_LOCATECARD_STATUS))));
        v.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertEquals("再按一次确认签到", ShadowToast.getTextOfLatestToast());
    }
}
