/*
 * Exercises the take-charge flight list for departments 11 to 13 against the test server. Tests
 * set the stand list in the CLIENTSHARED preferences before login as "*"-terminated names such as
 * "101*102*", so the first load is already filtered. rows() renders each row as "in/out:in-state",
 * the form the assertions compare. Covered here are the stand drawer and the departed-flight
 * switch (both saved to preferences), pushes 160 to 162, row taps that start TakeChargeActivity
 * with a FlightInfo under FLIGHT_OBJ, the search screen, and failures after server.stop().
 */
package com.nortaria.client.disptakecomm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.FlightInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flight list of departments 11-15, its stands, pushes and the flight search. */
@RunWith(RobolectricTestRunner.class)
public class TakeCommTest extends StandInTestBase {
    /**
     * Used both to read and write preferences and, through its shadow, to catch the activities the
     * app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passing a null convertView makes the adapter inflate each row fresh, so rows can be read
     * without laying out the ListView. An empty in-state leaves nothing after the colon, as in
     * "/MU2505:".
     */
    static List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView in = row.findViewById(R.id.TEXT_ITEM_FLIGHT_IN), ou = row.findViewById(R.id.TEXT_ITEM_FLIGHT_OU);
            TextView stIn = row.findViewById(R.id.TEXT_ITEM_FSTATUS_IN);
            l.add(in.getText() + "/" + ou.getText() + ":" + stIn.getText());
        }
        return l;
    }

    /**
     * findViewsWithText matches case-insensitive substrings, so the exact-text check keeps "101"
     * from also matching a longer stand name. It also skips views with that text that are not
     * check boxes. A missing stand fails the test with its name.
     */
    private static CheckBox standBox(View root, String stand) {
        List<View> found = new ArrayList<>();
        // The raw cast is needed because findViewsWithText takes ArrayList<View>. It works at
        // runtime because found really is an ArrayList.
        root.findViewsWithText((ArrayList<View>) (List) found, stand, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(stand))
                return (CheckBox) v;
        throw new AssertionError("no stand box " + stand);
    }

    @Test
    public void flightsAtChosenStandsFollowPushesAndOpenCharges() throws Exception {
        // commit() writes synchronously, so the stands are stored before login reads them.
        app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit()
                .putString("PARAM_SITE_LIST_TAKECOM", "101*102*").commit();
        Activity main = TestUtil.login(server, "11001", 11, MainTakeCommActivity.class).get();
        assertTrue(main instanceof MainTakeCommActivity);
        ListView lv = main.findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() == 4));
        assertEquals("[CA1201/CA1202:到达, MU2301/MU2302:到达, CA1501/:--, HU7801/HU7802:--]", rows(lv).toString());

        // The stands drawer: drop 102, add 201 (whose only flight has departed).
        TestUtil.menu(main, R.id.action_sitefav);
        View nav = main.findViewById(R.id.LAYOUT_RIGHT_NAV_CONTENT);
        // Clicking toggles each box: 102 goes off and 201 goes on. After OK, the saved list reads
        // "101*201*".
        standBox(nav, "102").performClick();
        standBox(nav, "201").performClick();
        nav.findViewById(R.id.BTN_FILTER_OK).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() == 3));
        assertEquals("101*201*", app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getString("PARAM_SITE_LIST_TAKECOM", ""));
        assertEquals("[CA1201/CA1202:到达, /MU2505:, CA1501/:--]", rows(lv).toString());

        // Hide departed flights, kept in the settings.
        ((Switch) main.findViewById(R.id.SWITCH_SHOWFLIGHT)).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getBoolean("PARAM_CHECK_HIDE_FLIGHT", false));

        // Pushes: 161 state change, 160 a new flight, 162 a removal.
        TestUtil.push("{\"head\":{\"msg\":161},\"body\":{\"CmbID\":4,\"FlightID\":\"F4A\",\"KeyName\":\"GSE_KFlightState\",\"KeyValue\":\"到达\"}}");
        String fl = "{\"CmbID\":9,\"CraftType\":\"A320\",\"CraftNo\":\"B-6009\",\"InFlightID\":\"F9A\",\"OutFlightID\":\"\","
                + "\"InFlightNo\":\"CA1909\",\"OutFlightNo\":\"\",\"FlightSiteType\":0,\"FlightSite\":\"101\",\"BridgeName\":\"101B\","
                + "\"AirLine\":\"大连-本场\",\"ArriveTime\":\"2000-01-01 23:00:00\",\"LeaveTime\":\"\",\"InFlightState\":\"\",\"OutFlightState\":\"\"}";
        TestUtil.push("{\"head\":{\"msg\":160},\"body\":{\"flightinfolist\":[" + fl + "]}}");
        TestUtil.push("{\"head\":{\"msg\":162},\"body\":{\"CmbID\":1}}");
        assertEquals("[CA1909/:--, CA1501/:到达]", rows(lv).toString());

        // A row opens the charge screen for that flight.
        shadowOf(lv).performItemClick(1);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(TakeChargeActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(4, ((FlightInfo) it.getSerializableExtra("FLIGHT_OBJ")).nCmbID);
    }

    @Test
    public void failedFlightLoadIsToldAndListStaysEmpty() throws Exception {
        app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit()
                .putString("PARAM_SITE_LIST_TAKECOM", "101*").commit();
        Activity main = TestUtil.login(server, "12001", 12, MainTakeCommActivity.class).get();
        ListView lv = main.findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() == 2));
        // The list is shown loaded with 2 flights first, so the later empty list proves the failed
        // refresh cleared it.
        server.stop();
        TestUtil.menu(main, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> "加载失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void searchByCraftAndFlightNumber() throws Exception {
        Activity main = TestUtil.login(server, "13001", 13, MainTakeCommActivity.class).get();
        main.findViewById(R.id.LAYOUT_BTN_GOTO_SEARCH).performClick();
        Intent it = shadowOf(app).getNextStartedActivity();
        // Robolectric does not launch started activities, so the search screen is built from the
        // intent the main screen produced.
        TakeSearchActivity search = Robolectric.buildActivity(TakeSearchActivity.class, it).setup().get();
        SearchView sv = search.findViewById(R.id.SEARCHVIEW_MAIN);
        ListView lv = search.findViewById(R.id.LISTVIEW_MAIN);

        // Submitted queries go to the server: "B-6001" matches one flight by craft number, and
        // "CA1" matches CA1201/CA1202 and CA1501.
        sv.setQuery("B-6001", true);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() == 1));
        sv.setQuery("CA1", true);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() == 2));
        assertEquals("[CA1201/CA1202:到达, CA1501/:--]", rows(lv).toString());

        shadowOf(lv).performItemClick(1);
        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals(TakeChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(4, ((FlightInfo) charge.getSerializableExtra("FLIGHT_OBJ")).nCmbID);

        // An empty query, even unsubmitted, clears the list at once.
        sv.setQuery("", false);
        assertEquals(0, lv.getAdapter().getCount());

        // With the server gone both queries fail: the wait ends and the list stays empty.
        server.stop();
        sv.setQuery("CA1", true);
        TestUtil.idle(1500);
        assertEquals(0, lv.getAdapter().getCount());
        // waitDlg is read by reflection to check that the progress dialog was dismissed after the
        // failed request.
        assertFalse(((android.app.ProgressDialog) TestUtil.fieldValue(search, "waitDlg")).isShowing());
    }
}
