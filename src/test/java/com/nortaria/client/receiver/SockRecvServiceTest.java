/*
 * Tests the TCP push link. connect() logs in, starts SockRecvService through PushSteps, and waits
 * until the server sees one push client and the main screen shows the connected message and task
 * data. The tests then push frames with server.push and read the message list. tearDown destroys
 * the screen and waits for the server's client count to drop to zero, releasing the link before
 * the next test. headerInTwoSegments bypasses the network: it feeds a split frame into the private
 * mInput and calls the private readBuffer by reflection.
 */
package com.nortaria.client.receiver;

import android.app.Activity;
import android.view.View;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.dispcomm.MainDispTaskFragment;
import com.nortaria.client.main.MainActivity;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.List;

import static com.nortaria.client.receiver.PushSteps.flightState;
import static com.nortaria.client.receiver.PushSteps.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The TCP push link the main screen starts when login reports UseLongcn. */
@RunWith(RobolectricTestRunner.class)
public class SockRecvServiceTest extends StandInTestBase {
    private ActivityController<? extends Activity> main;

    @After
    public void tearDown() throws Exception {
        if (main != null)
            main.pause().stop().destroy();   // as on logout: the link is released
        // The wait is capped at 5 s and its result is not asserted, so teardown never fails a
        // test.
        TestUtil.idleUntil(5000, () -> server.pushClients() == 0);
    }

    private MainActivity connect() throws Exception {
        main = TestUtil.login(server, "1001", 1, MainDispTaskActivity.class);
        MainActivity act = (MainActivity) main.get();
        assertTrue(PushSteps.startSockService());
        // Exactly one client means the service connected once and registered.
        assertTrue(TestUtil.idleUntil(5000, () -> server.pushClients() == 1
                && messages(act).contains("系统消息 连接已建立")
                && !MainDispTaskFragment.mDataList.isEmpty()));
        return act;
    }

    /** Registered, a pushed frame with Chinese text reaches the task page and message list; the answered heartbeat keeps the link. */
    @Test
    public void pushReachesOpenScreenAndHeartbeatKeepsLink() throws Exception {
        MainActivity act = connect();
        assertEquals(View.GONE, act.findViewById(R.id.LAYOUT_CONNECT_STATUS).getVisibility());
        server.push(flightState("催促登机"));
        String shown = "调度信息 101A 出港航班 CA1202，信息更新，航班状态: 催促登机";
        assertTrue(TestUtil.idleUntil(3000, () -> messages(act).contains(shown)));

        TestUtil.idle(16000);   // first heartbeat after 10 s, its answer awaited up to 5 s
        // After the heartbeat window, the link must still be up, with no disconnect message and
        // the same single client.
        assertFalse(messages(act).contains("系统消息 连接已断开"));
        assertEquals(1, server.pushClients());
        server.push(flightState("登机结束"));
        assertTrue(TestUtil.idleUntil(3000, () -> messages(act).contains(shown.replace("催促登机", "登机结束"))));
    }

    /** The stand-in restarts: the unanswered heartbeat drops the link, the bar shows and closes on tap, the link comes back on a new socket, the old one closed. */
    @Test
    public void droppedLinkShowsBarAndReconnects() throws Exception {
        MainActivity act = connect();
        // The ports are saved so the restarted server listens on the same addresses the client
        // reconnects to.
        int http = server.getHttpPort(), web = server.getWebPort(), push = server.getPushPort();
        // Keeps the first socket from the service's private field, to check later that it was
        // closed.
        Socket old = (Socket) TestUtil.fieldValue(PushSteps.service, "mClient");
        server.stop();
        server = StubServer.start("stubs/server/data", "127.0.0.1", http, web, push);
        View bar = act.findViewById(R.id.LAYOUT_CONNECT_STATUS);
        // 17 s is longer than the 16 s a heartbeat and its answer can take, so the drop has time
        // to register.
        assertTrue(TestUtil.idleUntil(17000, () -> bar.getVisibility() == View.VISIBLE));
        List<String> msgs = messages(act);
        assertEquals("系统消息 连接已断开", msgs.get(msgs.size() - 1));
        act.findViewById(R.id.IMGBTN_CONN_CLOSE).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        assertTrue(TestUtil.idleUntil(5000, () -> server.pushClients() == 1));
        assertTrue(old.isClosed());
        // The reconnect adds a new connected message as the latest entry.
        assertTrue(TestUtil.idleUntil(1000, () -> messages(act).get(messages(act).size() - 1).equals("系统消息 连接已建立")));
        server.push(flightState("到达"));
        assertTrue(TestUtil.idleUntil(3000, () -> messages(act).get(messages(act).size() - 1).endsWith("航班状态: 到达")));
    }

    /** A frame whose header TCP delivers in two segments is read whole. */
    @Test
    public void headerInTwoSegments() throws Exception {
        SockRecvService svc = Robolectric.buildService(SockRecvService.class).create().get();
        String body = flightState("到达");
        // The frame is "GSE@0012#", then the UTF-8 byte length of the body as 8 zero-padded
        // digits, then the body. The length counts bytes, not characters: the two Chinese
        // characters in the body take 3 bytes each.
        byte[] frame = (String.format("GSE@0012#%08d", body.getBytes("UTF-8").length) + body).getBytes("UTF-8");
        // SequenceInputStream returns at most what remains of its current stream per read, so the
        // first read yields only the 9-byte prefix, and the length digits arrive in a second read.
        TestUtil.field(SockRecvService.class, "mInput").set(svc, new SequenceInputStream(
                new ByteArrayInputStream(frame, 0, 9), new ByteArrayInputStream(frame, 9, frame.length - 9)));
        Method read = SockRecvService.class.getDeclaredMethod("readBuffer");
        read.setAccessible(true);
        // readBuffer has to combine both reads into the full header and body.
        assertEquals(body, read.invoke(svc));
    }
}
