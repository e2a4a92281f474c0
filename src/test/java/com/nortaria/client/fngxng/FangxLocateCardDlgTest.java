/*
 * Tests the check-in popup that opens from the task part of a release-list row. setUp grants
 * location permissions and enables GPS, and standAt sets the last known GPS fix before the list
 * opens, so the popup's distance check sees that position. tipIs polls the popup's status text.
 * Check-in takes two taps on BTN_LOCATECARD, and success is checked on the row's status image and
 * on the server card's InOptStatus. tearDown closes any popup still showing so it cannot reach the
 * next test.
 */
package com.nortaria.client.fngxng;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locating the card from the release list (LocateCardUtil, cmd 57). */
@RunWith(RobolectricTestRunner.class)
public class FangxLocateCardDlgTest extends StandInTestBase {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        View pop = Dept8.popup();
        if (pop != null)
            pop.findViewById(R.id.BTN_LOCATECARD_CLOSE).performClick();
    }

    private static LocationManager lm() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The phone's position as GPS reports it. */
    private static void standAt(double lat, double lng) {
        // The fix is stamped with the current wall-clock and elapsed-realtime times.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Taps the task part of the card's row; returns the location popup. */
    private static View locate(MainDispFngxngActivity act, int cmbId) {
        // The click goes on LAYOUT_DISP_TASK itself; Dept8.tapRow clicks the row outside this part
        // and does not open the popup.
        Dept8.row(act, cmbId).findViewById(R.id.LAYOUT_DISP_TASK).performClick();
        return Dept8.popup();
    }

    private static boolean tipIs(View pop, String tip) throws Exception {
        // The 8 s limit is longer than the 5 s used elsewhere, leaving time for the several fixes
        // the check-in waits on.
        return TestUtil.idleUntil(8000, () -> tip.equals(TestUtil.text(pop, R.id.TEXT_LOCATECARD_STATUS)));
    }

    /** At stand 102 the check-in opens after three fixes; two taps send cmd 57 and mark the card. */
    @Test
    public void checkInAtTheStand() throws Exception {
        standAt(30.50161, 114.20391);
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        // Card 2 starts not checked in, with its status image INVISIBLE.
        assertEquals(View.INVISIBLE, Dept8.row(act, 2).findViewById(R.id.IMG_CARD_TASK_STATUS).getVisibility());
        View pop = locate(act, 2);
        assertTrue(tipIs(pop, "已到达指定位置，请签到"));
        View btn = pop.findViewById(R.id.BTN_LOCATECARD);
        btn.performClick();
        // The first tap only asks for a second one; nothing is sent yet.
        assertEquals("再按一次确认签到", ShadowToast.getTextOfLatestToast());
        btn.performClick();
        assertTrue(tipIs(pop, "签到成功"));
        assertEquals(View.VISIBLE, Dept8.row(act, 2).findViewById(R.id.IMG_CARD_TASK_STATUS).getVisibility());
        assertEquals(1, Dept8.serverCard(server, 2).getInt("InOptStatus"));
        pop.findViewById(R.id.BTN_LOCATECARD_CLOSE).performClick();
        assertNull(Dept8.popup());
    }

    /** Far from the stand it stays shut; a card already checked in says so; a failed request says so. */
    @Test
    public void checkInRefused() throws Exception {
        // This point is about 0.018° north and 0.026° east of the stand: roughly 2.0 km + 2.5 km
        // at this latitude, about 3.2 km in all, well over the 1 km limit.
        standAt(30.52000, 114.23000);
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        View pop = locate(act, 2);
        assertTrue(tipIs(pop, "未到达指定位置，无法签到(>1km)"));
        pop.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertEquals("未到达指定位置，无法签到", ShadowToast.getTextOfLatestToast());
        pop.findViewById(R.id.BTN_LOCATECARD_CLOSE).performClick();

        // Card 1 is already checked in, so its status text is right there without polling.
        View pop1 = locate(act, 1);
        assertEquals("签到已完成", TestUtil.text(pop1, R.id.TEXT_LOCATECARD_STATUS));
        pop1.findViewById(R.id.BTN_LOCATECARD_CLOSE).performClick();

        standAt(30.50161, 114.20391);
        View pop2 = locate(act, 2);
        assertTrue(tipIs(pop2, "已到达指定位置，请签到"));
        // The server is stopped only after the tip appears, so both taps reach the request. That
        // request fails, and the row's image stays INVISIBLE.
        server.stop();
        pop2.findViewById(R.id.BTN_LOCATECARD).performClick();
        pop2.findViewById(R.id.BTN_LOCATECARD).performClick();
        assertTrue(tipIs(pop2, "签到失败，请稍后再试"));
        assertEquals(View.INVISIBLE, Dept8.row(act, 2).findViewById(R.id.IMG_CARD_TASK_STATUS).getVisibility());
    }
}
