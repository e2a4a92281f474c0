/*
 * Checks the message page fed by push broadcasts: rows grouped under time separators, the unread
 * dot, the receivers' export flags and scrolling to the newest row. Each test logs in and then
 * resets the static MessgInfo.nCurrentTimeStamp, which lives for the whole run and decides when a
 * new separator is made. rows renders each adapter row either as a separator placeholder or as
 * title:content, so expectations don't depend on the clock. flight builds a new-flight push whose
 * CmbID and flight number a test chooses.
 */
package com.nortaria.client.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.chrt.MainChrtActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message page fed by pushes, its time separators and the unread dot. */
@RunWith(RobolectricTestRunner.class)
public class MainMessTest extends StandInTestBase {
    /**
     * Set anew by the login before each test.
     */
    private Activity act;

    @Before
    public void setUp() throws Exception {
        act = TestUtil.login(server, "50001", 500, MainChrtActivity.class).get();
        MessgInfo.nCurrentTimeStamp = 0;   // no separator made yet in this run of the app
    }

    private int dot() {
        // Compared with the View visibility constants.
        return act.findViewById(R.id.TEXT_SYSNAV_UNREAD_DOT).getVisibility();
    }

    private ListView list() {
        // The message fragment's list, found through the flight test's page helper.
        return (ListView) MainFligTest.page(act, MainMessFragment.class).findViewById(R.id.LISTVIEW_MAIN);
    }

    /** Each row as the adapter draws it: a separator (its time HH:mm), or a message's title and content. */
    private String rows() {
        ListView lv = list();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // A separator is reduced to [HH:mm] when its text has two-digit hours and minutes,
            // otherwise to [?], so the format is checked but not the time.
            if (row.findViewById(R.id.LAYOUT_ITEM_TYPE_TIME).getVisibility() == View.VISIBLE)
                sb.append(((TextView) row.findViewById(R.id.TEXT_ITEM_TIME_SPLIT)).getText()
                        .toString().matches("\\d\\d:\\d\\d") ? "[HH:mm] " : "[?] ");
            else
                sb.append(((TextView) row.findViewById(R.id.TEXT_ITEM_MESS_BRIDGE)).getText()).append(':')
                        .append(((TextView) row.findViewById(R.id.TEXT_ITEM_MESS_CONTENT)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * A 160 (new flight) push at stand 101 with the given CmbID and arrival flight number; the
     * other fields are fixed or blank.
     */
    private static String flight(int cmbid, String no) {
        return "{\"head\":{\"msg\":160},\"body\":{\"CmbID\":" + cmbid + ",\"CraftType\":\"A320\",\"CraftNo\":\"B-90\","
                + "\"InFlightID\":\"X\",\"OutFlightID\":\"\",\"InFlightNo\":\"" + no + "\",\"OutFlightNo\":\"\","
                + "\"FlightSiteType\":0,\"FlightSite\":\"101\",\"BridgeName\":\"\",\"AirLine\":\"西安-本场\","
                + "\"ArriveTime\":\"\",\"LeaveTime\":\"\",\"InFlightState\":\"\",\"OutFlightState\":\"\"}}";
    }

    /** Pushes on another page light the dot; the page lists them under a time, a new time after 5 minutes. */
    @Test
    public void pushedMessagesListedWithUnreadDot() throws Exception {
        // The dot starts hidden; a flight push and a lost-connection broadcast, received while
        // another page is shown, make it visible.
        assertEquals(View.INVISIBLE, dot());
        TestUtil.push(flight(60, "CA60"));
        Intent lost = new Intent("com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT");
        lost.putExtra("KEY_MESSAGE_CONNECT", false);
        // The false connect extra turns into the system message row expected below.
        act.sendBroadcast(lost);
        TestUtil.idle(100);
        assertEquals(View.VISIBLE, dot());

        act.findViewById(R.id.LAYOUT_SYSNAV_MESS).performClick();
        TestUtil.idle(100);
        // Opening the message page hides the dot again.
        assertEquals(View.INVISIBLE, dot());
        // Both events sit under one separator, in arrival order.
        assertEquals("[HH:mm] 航班信息:新增航班信息 - 航班: CA60，航线: 西安-本场 系统消息:连接已断开", rows());

        MessgInfo.nCurrentTimeStamp -= MessgInfo.TIME_SPLIT;   // five minutes pass
        TestUtil.push(flight(61, "CA61"));
        TestUtil.push(flight(62, "CA62"));
        // Pushes arriving while the page is open leave the dot hidden.
        assertEquals(View.INVISIBLE, dot());
        // Only the first of the two later pushes opens a new separator; the second comes within
        // TIME_SPLIT of it.
        assertEquals("[HH:mm] 航班信息:新增航班信息 - 航班: CA60，航线: 西安-本场 系统消息:连接已断开 [HH:mm]"
                + " 航班信息:新增航班信息 - 航班: CA61，航线: 西安-本场 航班信息:新增航班信息 - 航班: CA62，航线: 西安-本场", rows());
    }

    /** The page's and the screen's push receivers take this app's broadcasts only (registered not exported). */
    @Test
    public void receiversTakeOnlyThisAppsBroadcasts() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(act.getApplication()).getRegisteredReceivers()) {
            // Counts the receivers that filter either push action; each must be registered with
            // RECEIVER_NOT_EXPORTED, and there must be exactly two.
            if (w.intentFilter.hasAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE")
                    || w.intentFilter.hasAction("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH")) {
                assertTrue(w.toString(), (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                n++;
            }
        }
        assertEquals(2, n);
    }

    /** Opening the page after many messages, and a message arriving while it is open, show the newest. */
    @Test
    public void scrolledToNewest() throws Exception {
        for (int i = 0; i < 400; i++) {
            // Sent straight as broadcasts, each carrying a serialized MessgInfo, before the page
            // has been opened.
            Intent intent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
            Bundle bundle = new Bundle();
            bundle.putSerializable("MESSAGE_MESSAGE_OBJ", new MessgInfo("系统消息", "m" + i));
            intent.putExtras(bundle);
            act.sendBroadcast(intent);
        }
        TestUtil.idle(100);
        act.findViewById(R.id.LAYOUT_SYSNAV_MESS).performClick();
        TestUtil.idle(100);
        ListView lv = list();
        // 400 messages under one separator make 401 rows, so last visible index 400 means the list
        // is at its end.
        assertEquals(400, lv.getLastVisiblePosition());
        TestUtil.push(flight(60, "CA60"));
        // A push while the page is open adds one row, and the list follows it to index 401.
        assertEquals(401, lv.getLastVisiblePosition());
    }
}
