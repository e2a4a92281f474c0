package com.nortaria.client.fngxng;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Manual entry (cmds C4, C5) and the choice of the daily task that opens the work card. */
@RunWith(RobolectricTestRunner.class)
public class FangxBuluDlgTest extends StandInTestBase {

    /** A flight entered by hand (HU7101, B-3007, today, DT) joins the list and opens its work card. */
    @Test
    public void manualEntryOpensWorkcard() throws Exception {
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        View pop = openBulu(act);
        type(pop, R.id.EDIT_FANGXBULU_PLANENO, "B-3007");
        type(pop, R.id.EDIT_FANGXBULU_FLIGHTNO, "HU7101");
        pickToday(pop);
        pop.findViewById(R.id.RADIO_FANGXBULU_DT).performClick();
        pop.findViewById(R.id.BTN_FANGX_CONFIRM).performClick();

        Intent[] next = new Intent[1];
        assertTrue(TestUtil.idleUntil(5000, () -> (next[0] = Dept8.started()) != null));
        assertNull(Dept8.popup());
        assertEquals(FangxWorkcardActivity.class.getName(), next[0].getComponent().getClassName());
        FangxInfo fx = (FangxInfo) next[0].getSerializableExtra("DISP_TASKINFO_OBJ");
        assertEquals(7, fx.nCmbID);
        assertEquals("jwfx/DT", fx.strTaskType);
        assertEquals(5, Dept8.rowCount(act));
        assertEquals("机位203", TestUtil.text(Dept8.row(act, 7), R.id.TEXT_ITEM_TASK_BRIDGE));
        assertEquals("jwfx/DT", Dept8.serverCard(server, 7).getString("TaskType"));
    }

    /** Each field is checked in turn; a flight the server does not know and a failed request say so; the date is kept. */
    @Test
    public void manualEntryFieldChecks() throws Exception {
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        View pop = openBulu(act);
        View ok = pop.findViewById(R.id.BTN_FANGX_CONFIRM);
        ok.performClick();
        assertEquals("请输入机号", ShadowToast.getTextOfLatestToast());
        type(pop, R.id.EDIT_FANGXBULU_PLANENO, "B-3007");
        ok.performClick();
        assertEquals("请输入航班号", ShadowToast.getTextOfLatestToast());
        type(pop, R.id.EDIT_FANGXBULU_FLIGHTNO, "ZH9101");
        ok.performClick();
        assertEquals("请输入正确的签约航空公司航班号", ShadowToast.getTextOfLatestToast());
        type(pop, R.id.EDIT_FANGXBULU_FLIGHTNO, "HU9999");
        ok.performClick();
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
        pickToday(pop);
        ok.performClick();
        assertEquals("请选择航班任务", ShadowToast.getTextOfLatestToast());
        pop.findViewById(R.id.RADIO_FANGXBULU_HQ).performClick();
        ok.performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "未找到该航班".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(Dept8.popup());

        server.stop();
        ok.performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "提交失败".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(Dept8.popup());
        assertEquals(4, Dept8.rowCount(act));

        // opened again, the form keeps the date chosen and starts with the other fields empty
        pop.findViewById(R.id.BTN_FANGX_CANCEL).performClick();
        View again = openBulu(act);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "|",
                TestUtil.text(again, R.id.EDIT_FANGXBULU_DATE) + "|" + TestUtil.text(again, R.id.EDIT_FANGXBULU_PLANENO));
    }

    /**
     * A card with two daily tasks asks which one (HQ or DT); cancel opens nothing, DT opens its work
     * card. A card still to be dispatched near its time pops the dispatch command up instead.
     */
    @Test
    public void dailyTaskChoice() throws Exception {
        MainDispFngxngActivity act = Dept8.openReleaseList(server).get();
        Dept8.tapRow(act, 1);
        View pop = Dept8.popup();
        assertEquals(View.VISIBLE, pop.findViewById(R.id.RADIO_OPTION_DAILY_HQ).getVisibility());
        assertEquals(View.VISIBLE, pop.findViewById(R.id.RADIO_OPTION_DAILY_DT).getVisibility());
        assertEquals(View.GONE, pop.findViewById(R.id.RADIO_OPTION_DAILY_HH).getVisibility());
        pop.findViewById(R.id.BTN_DAILY_OK).performClick();
        assertEquals("请选择航班任务", ShadowToast.getTextOfLatestToast());
        pop.findViewById(R.id.BTN_DAILY_CANCEL).performClick();
        assertNull(Dept8.popup());
        assertNull(Dept8.started());

        Dept8.tapRow(act, 1);
        View pop2 = Dept8.popup();
        pop2.findViewById(R.id.RADIO_OPTION_DAILY_DT).performClick();
        pop2.findViewById(R.id.BTN_DAILY_OK).performClick();
        Intent next = Dept8.started();
        assertEquals(FangxWorkcardActivity.class.getName(), next.getComponent().getClassName());
        FangxInfo fx = (FangxInfo) next.getSerializableExtra("DISP_TASKINFO_OBJ");
        assertEquals(1, fx.nCmbID);
        assertEquals("jwfx/DT", fx.strTaskType);

        // card 3 waits for dispatch (result -1); its arrival moves to now
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        TestUtil.push("{\"msg\":\"0C\",\"CmbID\":3,\"FlightID\":\"F3A\",\"KeyName\":\"ArriveTime\",\"KeyValue\":\"" + now + "\"}");
        Dept8.tapRow(act, 3);
        TestUtil.idle(100);
        assertNull(Dept8.started());
        assertEquals("103", TestUtil.text(Dept8.popup(), R.id.TEXT_DSPT_FLSITE));
    }

    /** Taps the title bar's menu button and its "补录" item; returns the entry popup. */
    private static View openBulu(MainDispFngxngActivity act) throws Exception {
        TestUtil.menu(act, R.id.action_bulu);
        TestUtil.idle(200);
        return Dept8.popup();
    }

    private static void type(View pop, int id, String text) {
        ((EditText) pop.findViewById(id)).setText(text);
    }

    /** Taps the date field and confirms the picker, which opens on today. */
    private static void pickToday(View pop) {
        pop.findViewById(R.id.EDIT_FANGXBULU_DATE).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idle(50);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((EditText) pop.findViewById(R.id.EDIT_FANGXBULU_DATE)).getText().toString());
    }
}
