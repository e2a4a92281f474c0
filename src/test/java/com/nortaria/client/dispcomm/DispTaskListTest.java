package com.nortaria.client.dispcomm;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16: the dispatch task list of departments 1-3 (cmd 78), refresh and the pushes it follows. */
@RunWith(RobolectricTestRunner.class)
public class DispTaskListTest {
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

    /** Operator 1001 logs in to the bridge department: all 12 tasks arrive over two pages of cmd 78. */
    @Test
    public void listLoadsEveryPage() throws Exception {
        MainDispTaskActivity act = DispSteps.login(server, "1001", 1, MainDispTaskActivity.class).get();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).size() == 7));
        assertEquals(Arrays.asList(
                "101A B-6001 未签名 登机 | 1:靠桥:调度结束 3:撤桥:未调度",
                "101B B-6001 未签名 登机 | 2:靠桥:调度结束",
                "102A B-5002 未签名 正在值机 | 4:靠桥:调度接受 5:撤桥:未调度",
                "102B B-5002 未签名 正在值机 | 12:靠桥:调度拒绝",
                "103A B-1003 未签名  | 6:靠桥:回应超时 7:撤桥:未调度",
                "101A B-8004 未签名  | 8:靠桥:未调度 9:撤桥:未调度",
                "102A B-2008 未签名  | 10:靠桥:未调度 11:撤桥:未调度"), DispSteps.rows(act));
    }

    /** Pushes 181, 182, 12 and 196 change the rows they name, every split row of a flight included. */
    @Test
    public void pushesUpdateTheList() throws Exception {
        MainDispTaskActivity act = DispSteps.login(server, "1001", 1, MainDispTaskActivity.class).get();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).size() == 7));

        DispSteps.push("{\"head\":{\"msg\":181,\"errorcode\":0},\"body\":{\"CmbID\":3,\"CraftNo\":\"B-1003\","
                + "\"CraftType\":\"A321\",\"AirLine\":\"广州-本场-广州\",\"FlightSite\":\"103\",\"FlightSiteType\":0,"
                + "\"InFlightID\":\"F3A\",\"InFlightNo\":\"CZ3401\",\"ArriveTime\":\"\",\"InFlightState\":\"前方起飞\","
                + "\"OutFlightID\":\"F3D\",\"OutFlightNo\":\"CZ3402\",\"LeaveTime\":\"\",\"OutFlightState\":\"\","
                + "\"TaskInfo\":[{\"TaskID\":20,\"TaskTypeID\":2,\"TaskName\":\"撤桥\",\"BridgeID\":\"B103A\","
                + "\"BridgeName\":\"103A\",\"OperatorNo\":\"1001\",\"OperatorName\":\"王靠桥\",\"CmdIndex\":0,"
                + "\"ExcuteResult\":0,\"SendTime\":\"\"}]}}");
        DispSteps.push("{\"head\":{\"msg\":182},\"body\":{\"CmbID\":1,\"TaskID\":3}}");
        DispSteps.push("{\"head\":{\"msg\":12},\"body\":{\"CmbID\":1,\"FlightID\":\"F1D\","
                + "\"KeyName\":\"GSE_KFlightState\",\"KeyValue\":\"登机结束\"}}");
        DispSteps.push("{\"head\":{\"msg\":196},\"body\":{\"CmbID\":2,\"Signed\":1}}");
        List<String> rows = DispSteps.rows(act);
        assertEquals("101A B-6001 未签名 登机结束 | 1:靠桥:调度结束", rows.get(0));
        assertEquals("101B B-6001 未签名 登机结束 | 2:靠桥:调度结束", rows.get(1));
        assertEquals("102A B-5002 已签名 正在值机 | 4:靠桥:调度接受 5:撤桥:未调度", rows.get(2));
        assertEquals("102B B-5002 已签名 正在值机 | 12:靠桥:调度拒绝", rows.get(3));
        assertEquals("103A B-1003 未签名  | 6:靠桥:回应超时 7:撤桥:未调度 20:撤桥:未调度", rows.get(4));
        List<String> msgs = DispSteps.messages(act);
        assertTrue(msgs.toString(), msgs.contains("调度信息: 103A新增调度任务：撤桥，  航班：CZ3401/CZ3402，航线: 广州-本场-广州"));
        assertTrue(msgs.toString(), msgs.contains("调度信息: 101A删除调度任务：撤桥, 航班：CA1201/CA1202，航线: 北京-本场-北京"));
        assertTrue(msgs.toString(), msgs.contains("收费信息: 收费签字，航班：MU2301/MU2302, 机号：B-5002, 航线：上海-本场-上海"));
    }

    /** Refresh and push 123 reload from the server; 123 waits while the screen is away; a dead server is told. */
    @Test
    public void refreshReloadAndFailedRequest() throws Exception {
        ActivityController<MainDispTaskActivity> c = DispSteps.login(server, "1001", 1, MainDispTaskActivity.class);
        MainDispTaskActivity act = c.get();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).size() == 7));

        // another operator's answer reaches the server; the refresh menu shows it
        DispSteps.ask(server, "cmd=07&CmbID=4&TaskID=8&CmdIndex=1&ExcuteResult=1");
        DispSteps.menu(act, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).size() == 7
                && DispSteps.rows(act).get(5).contains("8:靠桥:调度接受")));

        // 123 while the screen is paused is kept until it shows again
        DispSteps.ask(server, "cmd=07&CmbID=4&TaskID=9&CmdIndex=1&ExcuteResult=2");
        c.pause();
        DispSteps.push("{\"head\":{\"msg\":123},\"body\":{}}");
        TestUtil.idle(500);
        assertTrue(DispSteps.rows(act).get(5).contains("9:撤桥:未调度"));
        c.resume();
        assertTrue(TestUtil.idleUntil(5000, () -> DispSteps.rows(act).get(5).contains("9:撤桥:调度拒绝")));
        assertTrue(DispSteps.messages(act).contains("系统消息: 重新加载数据"));

        server.stop();
        DispSteps.menu(act, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, DispSteps.rows(act).size());
    }
}
