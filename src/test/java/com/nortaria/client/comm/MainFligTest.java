/*
 * Exercises the flights page under Robolectric: a partial flight record, stand choice in the right
 * drawer, pushed changes, refresh, failure, and a long paged list. Each test starts its own
 * server, either the default one or one fed a seed file built in a temporary folder, and tearDown
 * stops whichever is still running. rows and page are package helpers that the message and search
 * tests reuse. box walks the drawer's table of check boxes to find a stand by its label, and
 * openFlights switches to the flights page before a test reads its list.
 */
package com.nortaria.client.comm;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.chrt.MainChrtActivity;
import com.nortaria.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Today's flights at the followed stands, the stand choice, refresh and pushed changes. */
@RunWith(RobolectricTestRunner.class)
public class MainFligTest {
    /**
     * Holds the seed directory of the paged test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until a test starts a server, and set back to null by a test that stops it itself, so
     * tearDown never stops it twice.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** The text of one view of every row, as the list's adapter draws them. */
    static String rows(ListView lv, int textId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so rows out of sight are
            // read as well.
            View row = lv.getAdapter().getView(i, null, lv);
            sb.append(((TextView) row.findViewById(textId)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Root view of the first support fragment that is an instance of cls, or null if none is
     * attached; callers dereference it directly, so a missing page fails with a
     * NullPointerException.
     */
    static View page(Activity act, Class<?> cls) {
        for (Fragment f : ((FragmentActivity) act).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return f.getView();
        return null;
    }

    private static CheckBox box(Activity act, String site) {
        ViewGroup table = act.findViewById(R.id.LAYOUT_SITE_SELECTION_TABLE);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only ViewGroup children are table rows; other children are skipped.
            if (!(table.getChildAt(i) instanceof ViewGroup))
                continue;
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View c = row.getChildAt(j);
                // Hidden cells are passed over; every visible cell is cast to CheckBox.
                if (c.getVisibility() == View.VISIBLE && site.equals(((CheckBox) c).getText().toString()))
                    return (CheckBox) c;
            }
        }
        // An absent stand fails the test here rather than returning null.
        throw new AssertionError("no box " + site);
    }

    private static String favText(Activity act) {
        return ((TextView) act.findViewById(R.id.TEXT_FAVI_TEMS)).getText().toString();
    }

    private static ListView openFlights(Activity act) {
        // The navigation's flights entry; the 300 ms idle lets the fragment attach before page
        // looks it up.
        act.findViewById(R.id.LAYOUT_SYSNAV_FLIG).performClick();
        TestUtil.idle(300);
        return (ListView) page(act, MainFligFragment.class).findViewById(R.id.LISTVIEW_MAIN);
    }

    /** A flight record without its stand and later keys reads as a flight with no legs, not a crash. */
    @Test
    public void recordMissingKeysHasNoLegs() throws Exception {
        DispFlightInfo fi = new DispFlightInfo();
        // Only four keys are given; the assertions show that the missing ones fall back to an
        // empty flight number and status 0 instead of throwing.
        fi.InitData(new JSONObject("{\"CmbID\":7,\"CraftNo\":\"B-90\",\"CraftType\":\"A320\",\"AirLine\":\"西安-本场\"}"));
        assertEquals(7, fi.nCmbID);
        assertEquals("", fi.getFlightNo());
        assertEquals(0, fi.getSignStatus());
    }

    /** Stands 101 and 102 chosen in the right drawer: their flights listed, pushes applied, refresh, failure. */
    @Test
    public void followedStandsListedAndPushesApplied() throws Exception {
        server = TestUtil.startServer();
        Activity act = TestUtil.login(server, "50001", 500, MainChrtActivity.class).get();
        ListView lv = openFlights(act);
        assertEquals("航班", ((TextView) act.findViewById(R.id.TEXT_SYS_TITLE_TEXT)).getText().toString());
        // With no stand followed yet, opening the page shows a toast at once.
        assertEquals("未关注机位", ShadowToast.getTextOfLatestToast());

        TestUtil.menu(act, R.id.action_sitefav);
        // The drawer's label reads this way while nothing is followed.
        assertEquals("暂未关注机位", favText(act));
        box(act, "101").performClick();
        box(act, "102").performClick();
        assertEquals("已关注：101, 102", favText(act));
        act.findViewById(R.id.BTN_FILTER_OK).performClick();
        // Confirming the drawer starts the load; wait until all four flights of stands 101 and 102
        // arrive.
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() == 4));
        assertEquals("B-6001 B-5002 B-8004 B-2008", rows(lv, R.id.TEXT_ITEM_PLANE_NO));
        assertEquals("CA1201 MU2301 CA1501 HU7801", rows(lv, R.id.TEXT_ITEM_FLIGHT_IN));
        page(act, MainFligFragment.class).findViewById(R.id.LAYOUT_BTN_GOTO_SEARCH).performClick();
        assertEquals(FlightSearchActivity.class.getName(), TestUtil.nextScreen());
        // The choice is saved by then, with each stand followed by '*', so 101 and 102 give
        // "101*102*".
        assertEquals("101*102*", act.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getString("PARAM_SITE_LIST_FLIGHT", ""));

        // 160 adds a flight, 161 changes the departure state of CmbID 2, 162 removes CmbID 1
        TestUtil.push("{\"head\":{\"msg\":160},\"body\":{\"CmbID\":50,\"CraftType\":\"A320\",\"CraftNo\":\"B-9050\","
                + "\"InFlightID\":\"F50A\",\"OutFlightID\":\"\",\"InFlightNo\":\"CA9050\",\"OutFlightNo\":\"\","
                + "\"FlightSiteType\":0,\"FlightSite\":\"101\",\"BridgeName\":\"101A\",\"AirLine\":\"北京-本场\","
                + "\"ArriveTime\":\"2000-01-01 06:00:00\",\"LeaveTime\":\"\",\"InFlightState\":\"\",\"OutFlightState\":\"\"}}");
        // Keyed by CmbID 2 and its departure flight id, so only the departure status column
        // changes.
        TestUtil.push("{\"head\":{\"msg\":161},\"body\":{\"CmbID\":2,\"FlightID\":\"F2D\","
                + "\"KeyName\":\"GSE_KFlightState\",\"KeyValue\":\"催促登机\"}}");
        TestUtil.push("{\"head\":{\"msg\":162},\"body\":{\"CmbID\":1}}");
        // B-6001, removed as CmbID 1, has given its place to the pushed B-9050; the count stays
        // four.
        assertEquals("B-9050 B-5002 B-8004 B-2008", rows(lv, R.id.TEXT_ITEM_PLANE_NO));
        // Only two rows show a departure status, the pushed state and "--"; collapsing runs of
        // spaces hides the blank cells of the other rows.
        assertEquals("催促登机 --", rows(lv, R.id.TEXT_ITEM_FSTATUS_OU).replaceAll(" +", " "));

        // refresh reads the server's list again
        TestUtil.menu(act, R.id.action_refresh);
        // Refresh rereads the server's list and drops the pushed changes, so B-6001 leads again.
        assertTrue(TestUtil.idleUntil(5000, () -> rows(lv, R.id.TEXT_ITEM_PLANE_NO).startsWith("B-6001")));
        assertEquals("B-6001 B-5002 B-8004 B-2008", rows(lv, R.id.TEXT_ITEM_PLANE_NO));

        server.stop();
        // Cleared so tearDown does not stop the server again.
        server = null;
        TestUtil.menu(act, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> "加载失败".equals(ShadowToast.getTextOfLatestToast())));
        // A failed refresh empties the list instead of keeping the last rows.
        assertEquals(0, lv.getAdapter().getCount());
    }

    /** 26 flights at one stand come in two pages; the drawer takes at most 30 stands. */
    @Test
    public void pagedListAndThirtyStandLimit() throws Exception {
        File dir = tmp.newFolder();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/data/seed.json").toPath()), StandardCharsets.UTF_8));
        // A private seed: the default seed file plus organisation 3, which holds 31 stands
        // 301..331, and 26 flights, all at stand 301.
        JSONObject org = new JSONObject().put("OrganID", "3").put("OrganName", "货机区")
                .put("OrganDesc", "").put("UpOrganID", "0");
        seed.getJSONArray("orgs").put(org);
        for (int i = 1; i <= 31; i++)
            seed.getJSONArray("sites").put(new JSONObject().put("FSiteID", "3" + i)
                    .put("FlightSite", "" + (300 + i)).put("FSiteName", "").put("OrganID", "3")
                    .put("Latitude", "").put("Longitude", ""));
        JSONArray flights = seed.getJSONArray("flights");
        // Arrival is i/2 hours and 10+i minutes, e.g. i=0 gives "00:10" and i=25 gives "12:35", so
        // B-C100 arrives earliest.
        for (int i = 0; i < 26; i++)
            flights.put(new JSONObject().put("CmbID", 100 + i).put("CraftNo", "B-C" + (100 + i))
                    .put("FlightSite", "301").put("InFlightID", "C" + i).put("InFlightNo", "CK" + i)
                    .put("ArriveTime", String.format("%02d:%02d", i / 2, 10 + i)));
        Files.write(new File(dir, "seed.json").toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(dir.getPath(), "127.0.0.1", 0, 0, 0);

        Activity act = TestUtil.login(server, "50001", 500, MainChrtActivity.class).get();
        ListView lv = openFlights(act);
        TestUtil.menu(act, R.id.action_sitefav);
        // Following stands 301 to 330 reaches the 30-stand limit.
        for (int i = 1; i <= 30; i++)
            box(act, "" + (300 + i)).performClick();
        // A 31st stand is refused with the limit toast.
        box(act, "101").performClick();
        assertEquals("关注个数最多不能超过30个", ShadowToast.getTextOfLatestToast());
        box(act, "102").performClick();     // a second refusal: the count has not slipped
        // Both refused boxes stay unchecked.
        assertTrue(!box(act, "101").isChecked() && !box(act, "102").isChecked());
        act.findViewById(R.id.BTN_FILTER_OK).performClick();

        // After the first 26 rows, the extra 300 ms gives a further page time to arrive, so the
        // exact count of 26 also shows no row came twice.
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() >= 26));
        TestUtil.idle(300);
        String planes = rows(lv, R.id.TEXT_ITEM_PLANE_NO);
        assertEquals(26, lv.getAdapter().getCount());
        for (int i = 0; i < 26; i++)
            assertTrue(planes, planes.contains("B-C" + (100 + i)));
        // B-C100, with the earliest arrival, is expected first.
        assertEquals("B-C100", planes.substring(0, 6));
    }
}
