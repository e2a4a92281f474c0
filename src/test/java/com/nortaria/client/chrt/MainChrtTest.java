package com.nortaria.client.chrt;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainChrtTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        Activity act = TestUtil.login(server, "50001", 500);
        assertNotNull(act);
        System.out.println("ACT " + act.getClass());
        TestUtil.idle(3000);
        View v = act.findViewById(R.id.VIEWPAGER_CHART);
        System.out.println("pager " + v);
        PieChart chart = act.findViewById(R.id.PIECHART_FLIGHT);
        System.out.println("chart " + chart + " " + (chart == null ? "" : chart.getCenterText() + " " + chart.getData()));
        ListView lv = act.findViewById(R.id.LISTVIEW_CHART_DATA);
        System.out.println("list " + (lv == null ? "" : lv.getAdapter().getCount() + " children " + lv.getChildCount()));
        System.out.println("dialog " + TestUtil.clickDialog(act));
    }
}
