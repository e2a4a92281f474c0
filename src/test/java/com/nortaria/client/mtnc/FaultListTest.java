/*
 * Exercises the maintenance main list, its status tabs, the search screen, returning from a detail
 * screen, and refresh; each test starts from Mtnc.startMain, which returns once the list has rows.
 * Tab and search assertions follow the UI action with no idling, so both filter rows that are
 * already loaded. In the back-button test the detail screen's result is handed to the main screen
 * with receiveResult, because Robolectric does not deliver it by itself.
 */
package com.nortaria.client.mtnc;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fault list (cmd 7A, paged), its tabs, refresh, and FaultSearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class FaultListTest extends StandInTestBase {

    /** Both 7A pages arrive newest first; tabs filter them; search finds a bridge's faults. */
    @Test
    public void listTabsAndSearch() throws Exception {
        MainMtncActivity act = Mtnc.startMain(server);
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        // Both pages together give 11 rows, newest first: 101B at 09:35 on top and 101A at the
        // bottom.
        assertEquals(11, lv.getAdapter().getCount());
        assertEquals("登机桥101B", Mtnc.text(lv, 0, R.id.TEXT_MAINTAIN_BRIDGE));
        // The adapter binds the time with a leading space.
        assertEquals(" 09:35:00", Mtnc.text(lv, 0, R.id.TEXT_MAINTAIN_TIME));
        assertEquals("自动调平失效", Mtnc.text(lv, 0, R.id.TEXT_MAINTAIN_SPEC));
        assertEquals("登机桥101A", Mtnc.text(lv, 10, R.id.TEXT_MAINTAIN_BRIDGE));
        assertEquals("已解除", Mtnc.text(lv, 10, R.id.TEXT_MAINTAIN_STATUS));

        TabLayout tabs = act.findViewById(R.id.TABLAYOUT_FAULT_MAIN);
        tabs.getTabAt(1).select();
        // The second tab keeps the 8 open faults and the third tab keeps the other 3; 8 + 3 = 11,
        // so the two tabs split the full list by status.
        assertEquals(8, lv.getAdapter().getCount());
        for (int i = 0; i < 8; i++)
            assertEquals("未解除", Mtnc.text(lv, i, R.id.TEXT_MAINTAIN_STATUS));
        tabs.getTabAt(2).select();
        assertEquals(3, lv.getAdapter().getCount());
        tabs.getTabAt(0).select();
        assertEquals(11, lv.getAdapter().getCount());

        act.findViewById(R.id.LAYOUT_BTN_GOTO_SEARCH).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(FaultSearchActivity.class.getName(), next.getComponent().getClassName());
        FaultSearchActivity search = Robolectric.buildActivity(FaultSearchActivity.class, next).setup().get();
        ListView found = search.findViewById(R.id.LISTVIEW_MAIN);
        SearchView sv = search.findViewById(R.id.SEARCHVIEW_MAIN);
        // Submitting "101A" leaves 3 rows; clearing the text without submitting restores all 11,
        // so the filter follows text changes.
        sv.setQuery("101A", true);
        assertEquals(3, found.getAdapter().getCount());
        for (int i = 0; i < 3; i++)
            assertEquals("登机桥101A", Mtnc.text(found, i, R.id.TEXT_MAINTAIN_BRIDGE));
        sv.setQuery("", false);
        assertEquals(11, found.getAdapter().getCount());

        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        next = shadowOf(search).getNextStartedActivity();
        assertEquals(FaultDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail intent carries the whole FaultInfo, serialized under "FAULT_INFO_OBJ"; EV011
        // is the newest fault.
        assertEquals("EV011", ((FaultInfo) next.getSerializableExtra("FAULT_INFO_OBJ")).strEventID);
    }

    /** Leaving an open fault by the title's back button must not mark it relieved; refresh does not double the rows; a stopped server is told. */
    @Test
    public void backRefreshAndFailure() throws Exception {
        MainMtncActivity act = Mtnc.startMain(server);
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent open = shadowOf(act).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(FaultDetailActivity.class, open).setup().get();
        // Lets the detail screen finish loading before it is left.
        TestUtil.idle(300);
        detail.findViewById(R.id.BTN_SYS_TITLE_LEFT).performClick();
        assertTrue(detail.isFinishing());
        // Hands the finished screen's result code and intent back to the list, so the list's
        // result handling runs.
        shadowOf(act).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The row keeps its open status after the back button.
        assertEquals("未解除", Mtnc.text(lv, 0, R.id.TEXT_MAINTAIN_STATUS));

        act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("刷新");
        TestUtil.idle(800);
        // After the refresh answers, the count is still 11, so refresh replaces the rows instead
        // of appending.
        assertEquals(11, lv.getAdapter().getCount());

        server.stop();
        act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("刷新");
        assertTrue(TestUtil.idleUntil(5000, () -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
    }
}
