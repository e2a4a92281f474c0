package com.nortaria.client.mtnc;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stands with their bridges and devices (cmd 50), restarting a bridge (51) or its computer (52). */
@RunWith(RobolectricTestRunner.class)
public class MtncDeviceTest extends StandInTestBase {

    private static ActivityController<MtncDeviceActivity> openDevices(StubServer server) throws Exception {
        MainMtncActivity main = Mtnc.startMain(server);
        main.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("设备状态");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MtncDeviceActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MtncDeviceActivity> c = Robolectric.buildActivity(MtncDeviceActivity.class, next).setup();
        final ListView lv = c.get().findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getChildCount() > 0));
        return c;
    }

    /** Four more stands like 103 in the stand-in, ten in all: a full page of 10 and an empty one. Returns its store. */
    @SuppressWarnings("unchecked")
    private static Object addStands(StubServer server) throws Exception {
        Object store = TestUtil.fieldValue(server, "store");
        List<JSONObject> sites = (List<JSONObject>) TestUtil.fieldValue(store, "sites");
        for (int i = 7; i <= 10; i++)
            sites.add(new JSONObject(sites.get(2).toString()).put("FSiteID", String.format("%02d", i)));
        return store;
    }

    /** Taps refresh while the stand-in is busy (its store held), so the pages come after; returns the wait dialog. */
    private static Dialog refreshHeld(MtncDeviceActivity act, Object store) {
        synchronized (store) {
            act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
            Mtnc.tapMenu("刷新");
            return ShadowDialog.getLatestDialog();
        }
    }

    /** Taps row i of the stand list, then device d of its nested list. */
    private static void tapDevice(ListView lv, int i, int d) {
        lv.performItemClick(lv.getChildAt(i), i, i);
        TestUtil.idle(100);
        ListView devs = lv.getChildAt(i).findViewById(R.id.LISTVIEW_DEVICE);
        assertEquals(View.VISIBLE, devs.getVisibility());
        devs.performItemClick(devs.getChildAt(d), d, d);
        TestUtil.idle(50);
    }

    /** Stands without devices are left out; a stand expands to its bridges and devices; restarting an offline bridge brings it online after refresh. */
    @Test
    public void standsAndRestart() throws Exception {
        MtncDeviceActivity act = openDevices(server).get();
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        assertEquals(3, lv.getAdapter().getCount());
        View row = lv.getChildAt(1);
        assertEquals("102机位", text(row, R.id.TEXT_ITEM_FLSITE_NAME));
        assertEquals("2/4", text(row, R.id.TEXT_ITEM_ONLINE));
        assertEquals("登机桥102A  桥载电源  桥载空调  登机桥102B  ", text(row, R.id.TEXT_ITEM_DETAIL));

        tapDevice(lv, 1, 3);
        ListView devs = lv.getChildAt(1).findViewById(R.id.LISTVIEW_DEVICE);
        assertEquals(4, devs.getChildCount());
        assertEquals("登机桥102B", text(devs.getChildAt(3), R.id.TEXT_ITEM_DEVICE_NAME));
        assertEquals("离线", text(devs.getChildAt(3), R.id.TEXT_ITEM_DEVICE_ONLINE));
        assertEquals("登机桥102A", text(devs.getChildAt(2), R.id.TEXT_ITEM_DEVICE_BRIDGE));
        Mtnc.tapMenu("重启设备");
        assertTrue(TestUtil.idleUntil(5000, () -> "指令发送成功".equals(ShadowToast.getTextOfLatestToast())));

        act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("刷新");
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getChildCount() == 3
                && "3/4".equals(text(lv.getChildAt(1), R.id.TEXT_ITEM_ONLINE))));

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        TestUtil.idle(100);
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.TEXT_ITEM_DETAIL).getVisibility());
        assertEquals(View.VISIBLE, lv.getChildAt(2).findViewById(R.id.LISTVIEW_DEVICE).getVisibility());
    }

    /** With the server stopped a restart reports failure and a refresh says the request failed. */
    @Test
    public void stoppedServer() throws Exception {
        MtncDeviceActivity act = openDevices(server).get();
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        server.stop();
        tapDevice(lv, 0, 0);
        Mtnc.tapMenu("重启程序");
        assertTrue(TestUtil.idleUntil(5000, () -> "指令发送失败".equals(ShadowToast.getTextOfLatestToast())));

        act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("刷新");
        assertTrue(TestUtil.idleUntil(5000, () -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Ten stands load in two pages after a refresh; the list is told of each page as it lands. */
    @Test
    public void refreshOverTwoPages() throws Exception {
        MtncDeviceActivity act = openDevices(server).get();
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        Dialog wait = refreshHeld(act, addStands(server));
        assertTrue(TestUtil.idleUntil(5000, () -> {
            assertEquals(lv.getAdapter().getCount(), lv.getCount());
            return !wait.isShowing();
        }));
        assertEquals(7, lv.getAdapter().getCount());
    }

    /** The screen destroyed while its stands load takes the wait dialog with it, and the pages that come after show none. */
    @Test
    public void destroyedWhileLoading() throws Exception {
        ActivityController<MtncDeviceActivity> c = openDevices(server);
        Object store = addStands(server);
        Dialog wait;
        synchronized (store) {
            wait = refreshHeld(c.get(), store);
            assertTrue(wait.isShowing());
            c.pause().stop().destroy();
            assertFalse(wait.isShowing());
        }
        TestUtil.idle(1000);
        assertFalse(wait.isShowing());
    }
}
