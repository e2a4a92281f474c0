/*
 * Drives the statistics screen under Robolectric after a login as department 500, reading the pie
 * chart and the list that each tab fills from the server's answer. setUp logs in before every
 * test. tab finds a tab's fragment by its pager tag, and slices and rows each turn a chart or a
 * list into one line that can be compared. Both tests wait for the chart's data before reading
 * anything, because loading finishes asynchronously.
 */
package com.nortaria.client.chrt;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.DispSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The statistics screen of department 500, overall and delay tabs (cmd 96). */
@RunWith(RobolectricTestRunner.class)
public class MainChrtTest extends StandInTestBase {
    /**
     * Set anew by the login before each test.
     */
    private Activity act;

    @Before
    public void setUp() throws Exception {
        act = TestUtil.login(server, "50001", 500, MainChrtActivity.class).get();
    }

    private View tab(int pos) {
        // Pager pages are tagged "android:switcher:<pager id>:<position>", so 0 is the overall tab
        // and 1 the delay tab; a page not yet created yields null and getView then throws.
        return DispSteps.page(act, MainChrtFragment.class).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.VIEWPAGER_CHART + ":" + pos).getView();
    }

    /**
     * The center title, then each slice as label=value, where the label is looked up by the
     * entry's x index and the value is cut to int; entry order is kept, so expectations also check
     * slice order.
     */
    private static String slices(PieChart chart) {
        StringBuilder sb = new StringBuilder(chart.getCenterText());
        for (Entry e : chart.getData().getDataSet().getEntries())
            sb.append(' ').append(chart.getData().getXVals().get(e.getXIndex())).append('=').append((int) e.getVal());
        return sb.toString();
    }

    private static String rows(View tab) {
        ListView lv = tab.findViewById(R.id.LISTVIEW_CHART_DATA);
        StringBuilder sb = new StringBuilder();
        // Rows are drawn through getView with no recycled view, so rows off screen are read too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            sb.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('=')
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Each tab asks for its own chart type and shows it as a pie (big and small slices alternating) and a list. */
    @Test
    public void overallAndDelayTabsLoadTheirFigures() throws Exception {
        assertEquals(MainChrtActivity.class, act.getClass());
        PieChart overall = tab(0).findViewById(R.id.PIECHART_FLIGHT);
        assertTrue(TestUtil.idleUntil(5000, () -> overall.getData() != null));
        // The chart's order differs from the list's: slices alternate big and small (4,1,2,1),
        // while the list gives 2,4,1,1.
        assertEquals("航班总览 未到达=4 延误=1 已到达=2 已起飞=1", slices(overall));
        assertEquals("已到达=2 未到达=4 已起飞=1 延误=1", rows(tab(0)));

        TabLayout tabs = act.findViewById(R.id.TABLAYOUT_CHART);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        PieChart delay = tab(1).findViewById(R.id.PIECHART_FLIGHT);
        assertTrue(TestUtil.idleUntil(5000, () -> delay.getData() != null));
        // A zero-sized category still appears in both the chart and the list.
        assertEquals("延误统计 正常=7 延误30分钟以上=0 延误30分钟内=1", slices(delay));
        assertEquals("正常=7 延误30分钟内=1 延误30分钟以上=0", rows(tab(1)));
    }

    /** A refresh that fails says so, ends the wait and leaves the list empty, as its adapter is. */
    @Test
    public void refreshWithServerStopped() throws Exception {
        PieChart overall = tab(0).findViewById(R.id.PIECHART_FLIGHT);
        assertTrue(TestUtil.idleUntil(5000, () -> overall.getData() != null));
        // Stopping after the first load makes the refresh request fail.
        server.stop();
        TestUtil.menu(act, R.id.action_refresh);
        assertTrue(TestUtil.idleUntil(5000, () -> "加载失败".equals(ShadowToast.getTextOfLatestToast())));
        // The wait dialog the refresh opened must be closed again after the failure.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        ListView lv = tab(0).findViewById(R.id.LISTVIEW_CHART_DATA);
        assertEquals(0, lv.getAdapter().getCount());
        // Checking the ListView's own count as well as the adapter's shows the view caught up with
        // the emptied adapter.
        assertEquals(0, lv.getCount());
    }
}
