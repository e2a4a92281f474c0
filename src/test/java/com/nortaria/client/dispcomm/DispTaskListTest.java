/*
 * Drives operator 1001's dispatch task list against the test server and checks it by reading rows
 * back with DispSteps.rows. Each row shows the bridge, craft number, sign state and flight state,
 * then one "id:task:result" entry per task. Pushes go in through DispSteps.push, and their effect
 * is read on the same activity. Server state is changed behind the screen's back with TestUtil.ask
 * and the app's GseStatic.sessionid, so a change only shows once the list reloads. DispTestBase
 * starts a fresh process before each test and ends it after.
 */
package com.nortaria.client.dispcomm;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The task list of departments 1-3 (cmd 78, paged), refresh and the pushes it follows. */
@RunWith(RobolectricTestRunner.class)
public class DispTaskListTest extends DispTestBase {
    /**
     * Kept as a controller, not only as the activity, so refreshReloadAndFailedRequest can pause
     * and resume the screen's lifecycle.
     */
    private ActivityController<MainDispTaskActivity> c;
    private MainDispTaskActivity act;

    @Before
    public void setUp() throws Exception {
        // JUnit runs superclass @Before methods first, so freshProcess has already run and the
        // list opens in a clean process.
        c = DispSteps.taskList(server, "1001", 1, 7);
        act = c.get();
    }

    /** Bridge operator 1001 logs in: the department's 12 tasks come over two pages, one row per flight and bridge. */
    @Test
    public void listLoadsEveryPage() {
        // The 12 tasks fill 7 rows because tasks of one flight at one bridge share a row: tasks 1
        // and 3 of B-6001 both sit at 101A. The same flight is split when it uses two bridges,
        // giving 101A and 101B rows for B-6001.
        assertEquals(Arrays.asList(
                "101A B-6001 未签名 登机 | 1:靠桥:调度结束 3:撤桥:未调度",
                "101B B-6001 未签名 登机 | 2:靠桥:调度结束",
                "102A B-5002 未签名 正在值机 | 4:靠桥:调度接受 5:撤桥:未调度",
                "102B B-5002 未签名 正在值机 | 12:靠桥:调度拒绝",
                "103A B-1003 未签名  | 6:靠桥:回应超时 7:撤桥:未调度",
                "101A B-8004 未签名  | 8:靠桥:未调度 9:撤桥:未调度",
                "102A B-2008 未签名  | 10:靠桥:未调度 11:撤桥:未调度"), DispSteps.rows(act));
    }

    /** Pushes 181, 182, 12 and 196 change the rows they name, each split row of a flight included. */
    @Test
    public void pushesUpdateTheList() {
        // The new task 20 lands on the 103A row of B-1003, after its tasks 6 and 7, as row 4's
        // assertion shows.
        DispSteps.newTask(20, "撤桥", "1001", 0, "");
        DispSteps.push("{\"head\":{\"msg\":182},\"body\":{\"CmbID\":1,\"TaskID\":3}}");
        // One state push for flight F1D must reach both rows of card 1 (101A and 101B), since the
        // card is split over two bridges.
        DispSteps.push("{\"head\":{\"msg\":12},\"body\":{\"CmbID\":1,\"FlightID\":\"F1D\","
                + "\"KeyName\":\"GSE_KFlightState\",\"KeyValue\":\"登机结束\"}}");
        // Likewise, Signed on card 2 flips both its 102A and 102B rows to signed.
        DispSteps.push("{\"head\":{\"msg\":196},\"body\":{\"CmbID\":2,\"Signed\":1}}");
        List<String> rows = DispSteps.rows(act);
        assertEquals("101A B-6001 未签名 登机结束 | 1:靠桥:调度结束", rows.get(0));
        assertEquals("101B B-6001 未签名 登机结束 | 2:靠桥:调度结束", rows.get(1));
        assertEquals("102A B-5002 已签名 正在值机 | 4:靠桥:调度接受 5:撤桥:未调度", rows.get(2));
        assertEquals("102B B-5002 已签名 正在值机 | 12:靠桥:调度拒绝", rows.get(3));
        assertEquals("103A B-1003 未签名  | 6:靠桥:回应超时 7:撤桥:未调度 20:撤桥:未调度", rows.get(4));
        assertTrue(DispSteps.messages(act).contains("调度信息: 101A删除调度任务：撤桥, 航班：CA1201/CA1202，航线: 北京-本场-北京"));

        // a new flight's two tasks at one bridge: each is told once
        DispSteps.push("{\"head\":{\"msg\":181,\"errorcode\":0},\"body\":{\"CmbID\":9,\"CraftNo\":\"B-9009\",\"CraftType\":\"A320\","
                + "\"AirLine\":\"上海-本场\",\"FlightSite\":\"103\",\"FlightSiteType\":0,\"InFlightID\":\"F9A\","
                + "\"InFlightNo\":\"MU9001\",\"ArriveTime\":\"\",\"InFlightState\":\"\",\"OutFlightID\":\"\","
                + "\"OutFlightNo\":\"\",\"LeaveTime\":\"\",\"OutFlightState\":\"\",\"TaskInfo\":["
                + "{\"TaskID\":21,\"TaskTypeID\":1,\"TaskName\":\"靠桥\",\"BridgeID\":\"B103A\",\"BridgeName\":\"103A\","
                + "\"OperatorNo\":\"1001\",\"OperatorName\":\"\",\"CmdIndex\":1,\"ExcuteResult\":0,\"SendTime\":\"\"},"
                + "{\"TaskID\":22,\"TaskTypeID\":2,\"TaskName\":\"撤桥\",\"BridgeID\":\"B103A\",\"BridgeName\":\"103A\","
                + "\"OperatorNo\":\"1001\",\"OperatorName\":\"\",\"CmdIndex\":1,\"ExcuteResult\":0,\"SendTime\":\"\"}]}}");
        // Both new tasks are at bridge 103A. Each MU9001 message is cut at its first full-width
        // comma, so the list shows one message per task, in task order, with no repeats.
        List<String> told = new ArrayList<>();
        for (String m : DispSteps.messages(act))
            if (m.contains("MU9001"))
                told.add(m.substring(0, m.indexOf('，')));
        assertEquals(Arrays.asList("调度信息: 103A新增调度任务：靠桥", "调度信息: 103A新增调度任务：撤桥"), told);
    }

    /** Refresh and push 123 reload what the server now holds; 123 waits while the screen is away; a dead server is told. */
    @Test
    public void refreshReloadAndFailedRequest() throws Exception {
        // Task 8's result is changed only on the server, so row 5 (B-8004 at 101A, tasks 8 and 9)
        // shows it only after the refresh reloads.
        TestUtil.ask(server, GseStatic.sessionid, "cmd=07&CmbID=4&TaskID=8&CmdIndex=1&ExcuteResult=1");
        TestUtil.menu(act, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(5).contains("8:靠桥:调度接受")));

        // While the screen is paused, push 123 must not reload: after 300 ms task 9 still reads
        // unscheduled. The reload runs only after resume, and the list keeps its 7 rows.
        TestUtil.ask(server, GseStatic.sessionid, "cmd=07&CmbID=4&TaskID=9&CmdIndex=1&ExcuteResult=2");
        c.pause();
        DispSteps.push("{\"head\":{\"msg\":123},\"body\":{}}");
        TestUtil.idle(300);
        assertTrue(DispSteps.rows(act).get(5).contains("9:撤桥:未调度"));
        c.resume();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).size() == 7
                && DispSteps.rows(act).get(5).contains("9:撤桥:调度拒绝")));

        // With the server stopped, refresh shows the failure toast and empties the list to 0 rows
        // instead of keeping stale ones.
        server.stop();
        TestUtil.menu(act, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, DispSteps.rows(act).size());
    }
}
