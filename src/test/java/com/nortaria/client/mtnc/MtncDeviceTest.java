package com.nortaria.client.mtnc;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: stands with their bridges and devices (cmd 50), restarting a bridge (51) or its computer (52). */
@RunWith(RobolectricTestRunner.class)
public class MtncDeviceTest extends StandInTestBase {

    private static MtncDeviceActivity openDevices(StubServer server) throws Exception {
        MainMtncActivity main = Mtnc.startMain(server);
        main.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("设备状态");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MtncDeviceActivity.class.getName(), next.getComponent().getClassName());
        MtncDeviceActivity act = Robolectric.buildActivity(MtncDeviceActivity.class, next).setup().get();
        final ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getChildCount() > 0));
        return act;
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
        MtncDeviceActivity act = openDevices(server);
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
        MtncDeviceActivity act = openDevices(server);
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        server.stop();
        tapDevice(lv, 0, 0);
        Mtnc.tapMenu("重启程序");
        assertTrue(TestUtil.idleUntil(5000, () -> "指令发送失败".equals(ShadowToast.getTextOfLatestToast())));

        act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("刷新");
        assertTrue(TestUtil.idleUntil(5000, () -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
    }
}
