package com.nortaria.client.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.FlightInfo;
import com.nortaria.client.comm.SignActivity;
import com.nortaria.client.device.DispDetailDeviceActivity;
import com.nortaria.client.dispcomm.DispDetailCommonActivity;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.dispcomm.TaskInfo;
import com.nortaria.client.disptakecomm.TakeChargeActivity;
import com.nortaria.client.disptakecomm.MainTakeCommActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charge page of each department's block, its signature and its save, read back after reopening. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent chargeIntent;
    private ActivityController<? extends Activity> shown;
    private static TimeZone zone;

    /**
     * The seed's flights lie at fixed hours of today, and a cleaning's end must lie before the save:
     * the local clock reads midday, whatever the hour, from before the stand-in stamps its seed.
     */
    @BeforeClass
    public static void atMidday() {
        zone = TimeZone.getDefault();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3600000, "Midday"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() throws Exception {
        app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit()
                .putString("PARAM_SITE_LIST_TAKECOM", "101*102*103*").commit();
    }

    /** Logs in to a department 11-15, taps the flight's row and opens the charge screen it asks for. */
    private Activity openFromFlights(int dept, int cmbId) throws Exception {
        Activity main = TestUtil.login(server, dept + "001", dept, MainTakeCommActivity.class).get();
        ListView lv = main.findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() > 0));
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((FlightInfo) lv.getAdapter().getItem(i)).nCmbID == cmbId)
                shadowOf(lv).performItemClick(i);
        chargeIntent = shadowOf(app).getNextStartedActivity();
        return reopen();
    }

    /** Logs in to a dispatch department, taps the task row of the flight and opens its detail screen. */
    private Activity openFromTasks(int dept, int cmbId) throws Exception {
        Activity main = TestUtil.login(server, dept + "001", dept, MainDispTaskActivity.class).get();
        ListView lv = main.findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(5000, () -> lv.getAdapter().getCount() > 0));
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((TaskInfo) lv.getAdapter().getItem(i)).nCmbID == cmbId) {
                shadowOf(lv).performItemClick(i);
                break;
            }
        chargeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return reopen();
    }

    /** Starts the screen again with the same intent and waits for the charge record (B1). */
    private Activity reopen() throws Exception {
        shown = Robolectric.buildActivity(
                Class.forName(chargeIntent.getComponent().getClassName()).asSubclass(Activity.class), chargeIntent)
                .setup();
        Activity act = shown.get();
        assertTrue(TestUtil.idleUntil(5000, () -> act.findViewById(R.id.SCROLLVIEW_MAIN).getVisibility() == View.VISIBLE
                || act.findViewById(R.id.LAYOUT_CHARGE_LOADFAIL).getVisibility() == View.VISIBLE));
        TestUtil.idle(100);
        return act;
    }

    /** Taps the save button and answers the confirmation; returns the toast that ends it. */
    private String save(Activity act) throws Exception {
        ShadowToast.reset();
        act.findViewById(R.id.FABTN_CHARGE_SAVE).performClick();
        String confirm = TestUtil.clickDialog(act);
        if (confirm == null)
            return ShadowToast.getTextOfLatestToast();
        assertEquals("是否确认提交参数", confirm);
        assertTrue(TestUtil.idleUntil(5000, () -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void check(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    private static int checked(Activity act, int section, int group) {
        return ((RadioGroup) act.findViewById(section).findViewById(group)).getCheckedRadioButtonId();
    }

    /** Taps a pick field and the given entry of the list it offers. */
    private static void pick(View field, int index) {
        field.performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(index);
    }

    /** Draws a stroke on the signature pad and confirms; returns the result SignActivity hands back. */
    private ShadowActivity.IntentForResult sign(Activity host, boolean draw, String expectToast) {
        ShadowActivity.IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SignActivity.class.getName(), req.intent.getComponent().getClassName());
        SignActivity s = Robolectric.buildActivity(SignActivity.class, req.intent).setup().get();
        View pad = s.findViewById(R.id.PAINT_SIGN);
        if (draw) {
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
        }
        ShadowToast.reset();
        s.findViewById(R.id.BTN_SIGN_OK).performClick();
        assertEquals(expectToast, ShadowToast.getTextOfLatestToast());
        if (expectToast == null) {
            assertTrue(s.isFinishing());
            shadowOf(host).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        }
        return req;
    }

    @Test
    public void stairsBlockSignsSavesAndReadsBack() throws Exception {
        Activity act = openFromFlights(11, 1);
        assertTrue(act instanceof TakeChargeActivity);
        assertEquals("101", text(act, R.id.TEXT_CHARGE_FLSITE));
        assertEquals("B-6001", text(act, R.id.TEXT_CHARGE_CRAFT_NO));
        assertEquals(4, ((ListView) act.findViewById(R.id.LISTVIEW_CHARGE)).getAdapter().getCount());
        // A device row can be handed on as a Serializable, e.g. in an Intent.
        new ObjectOutputStream(new ByteArrayOutputStream())
                .writeObject(((ListView) act.findViewById(R.id.LISTVIEW_CHARGE)).getAdapter().getItem(0));
        assertEquals("*未签名", text(act, R.id.TEXT_CHARGE_SIGNTIP));

        // Sign: SignActivity, then B2, then the record is read again and its picture fetched (B3).
        act.findViewById(R.id.LAYOUT_CHARGE_NO_SIGN).performClick();
        sign(act, true, null);
        assertTrue(TestUtil.idleUntil(5000, () -> "提交签名成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(TestUtil.idleUntil(5000, () -> act.findViewById(R.id.LAYOUT_CHARGE_NO_SIGN).getVisibility() == View.GONE));
        assertEquals("*已签名，长按签名区域重新签名", text(act, R.id.TEXT_CHARGE_SIGNTIP));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        // Signing again by a long press starts from the last signature, so OK needs no new stroke.
        act.findViewById(R.id.IMG_CHARGE_SIGN).performLongClick();
        assertEquals("请确认重新签名", TestUtil.clickDialog(act));
        ShadowToast.reset();
        ShadowActivity.IntentForResult again = sign(act, false, null);
        assertTrue(again.intent.getBooleanExtra("LOAD_LAST_SIGN", false));
        assertTrue(TestUtil.idleUntil(5000, () -> "提交签名成功".equals(ShadowToast.getTextOfLatestToast())));
        TestUtil.idle(500);

        // GPU time: an end before the start is refused before any question; then saved (B4, BF).
        View ket = act.findViewById(R.id.LAYOUT_CHARGE_KET);
        String day = text(ket, R.id.EDIT_START_DATE_GPU);
        ((EditText) ket.findViewById(R.id.EDIT_START_TIME_GPU)).setText("08:10");
        ((EditText) ket.findViewById(R.id.EDIT_END_TIME_GPU)).setText("08:00");
        assertEquals("结束时间不能早于开始时间", save(act));
        ((EditText) ket.findViewById(R.id.EDIT_END_TIME_GPU)).setText("08:45");
        View skw = act.findViewById(R.id.LAYOUT_CHARGE_SKW);
        pick(skw.findViewById(R.id.EDIT_CHARGE_PERSONS_SKW), 3);
        pick(skw.findViewById(R.id.EDIT_CHARGE_COUNT_SKW), 3);
        assertEquals("参数上传完成", save(act));

        Activity back = reopen();
        View ket2 = back.findViewById(R.id.LAYOUT_CHARGE_KET);
        assertEquals(day, text(ket2, R.id.EDIT_START_DATE_GPU));
        assertEquals("08:10", text(ket2, R.id.EDIT_START_TIME_GPU));
        assertEquals("08:45", text(ket2, R.id.EDIT_END_TIME_GPU));
        assertEquals("3人", text(back.findViewById(R.id.LAYOUT_CHARGE_SKW), R.id.EDIT_CHARGE_PERSONS_SKW));
        assertEquals("1.5小时", text(back.findViewById(R.id.LAYOUT_CHARGE_SKW), R.id.EDIT_CHARGE_COUNT_SKW));
        assertEquals("*已签名，长按签名区域重新签名", text(back, R.id.TEXT_CHARGE_SIGNTIP));
    }

    /** Leaving the screen while the signature is still being sent: the reply is told and nothing breaks. */
    @Test
    public void leavingWhileSignatureUploads() throws Exception {
        Activity act = openFromFlights(11, 1);
        act.findViewById(R.id.LAYOUT_CHARGE_NO_SIGN).performClick();
        sign(act, true, null);
        shown.pause().stop().destroy();
        assertTrue(TestUtil.idleUntil(5000, () -> "提交签名成功".equals(ShadowToast.getTextOfLatestToast())));
        TestUtil.idle(300);
    }

    /** The release count offered by default: 1 for a JD flight on an A330, 2 for JD on other aircraft. */
    @Test
    public void releaseCountOfJdFlights() {
        TaskInfo t = new TaskInfo();
        t.strFlightNoIn = "JD5101";
        t.strFlightNoOu = "";
        t.strAirLine = "海口-本场";
        t.strPlaneType = "A330";
        Flsdef.mTaskInfo = t;
        assertEquals(1, Flsdef.getFangx());
        t.strPlaneType = "A320";
        assertEquals(2, Flsdef.getFangx());
        Flsdef.mTaskInfo = null;
    }

    @Test
    public void passengerServiceBlockNeedsItsCountsAndCannotSign() throws Exception {
        Activity act = openFromFlights(12, 1);
        View lvf = act.findViewById(R.id.LAYOUT_CHARGE_LVF);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        act.findViewById(R.id.LAYOUT_CHARGE_NO_SIGN).performClick();
        assertEquals("无相关权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        check(lvf, R.id.RADIO_BTN_HJL_0);
        ((EditText) lvf.findViewById(R.id.EDIT_CHGITEM_UCN)).setText("");
        assertEquals("请输入备降航班旅客使用候机楼设施使用人数", save(act));
        ((EditText) lvf.findViewById(R.id.EDIT_CHGITEM_UCN)).setText("12");
        ((EditText) lvf.findViewById(R.id.EDIT_CHARGE_COUNT_PSN)).setText("");
        assertEquals("请输入通程值机旅客人数", save(act));
        ((EditText) lvf.findViewById(R.id.EDIT_CHARGE_COUNT_PSN)).setText("30");
        assertEquals("参数上传完成", save(act));

        Activity back = reopen();
        View lvf2 = back.findViewById(R.id.LAYOUT_CHARGE_LVF);
        assertEquals(R.id.RADIO_BTN_HJL_0, checked(back, R.id.LAYOUT_CHARGE_LVF, R.id.RADIOGRP_HJL));
        assertEquals("12", text(lvf2, R.id.EDIT_CHGITEM_UCN));
        assertEquals("30", text(lvf2, R.id.EDIT_CHARGE_COUNT_PSN));
    }

    @Test
    public void waterAndWasteBlockNeedsEveryTruckAndOneUse() throws Exception {
        Activity act = openFromFlights(13, 2);
        View qlw = act.findViewById(R.id.LAYOUT_CHARGE_QLW);
        assertEquals("请选择清水车使用次数", save(act));
        check(qlw, R.id.RADIO_BTN_WST_0);
        check(qlw, R.id.RADIO_BTN_GGT_0);
        assertEquals("请选择污水车使用次数", save(act));
        check(qlw, R.id.RADIO_BTN_SGT_0);
        assertEquals("清水车、垃圾车、污水车至少需要选择一个次数0次以上", save(act));
        check(qlw, R.id.RADIO_BTN_WST_2);
        check(qlw, R.id.RADIO_BTN_SGT_1);
        assertEquals("参数上传完成", save(act));

        Activity back = reopen();
        assertEquals(R.id.RADIO_BTN_WST_2, checked(back, R.id.LAYOUT_CHARGE_QLW, R.id.RADIOGRP_WST));
        assertEquals(R.id.RADIO_BTN_SGT_1, checked(back, R.id.LAYOUT_CHARGE_QLW, R.id.RADIOGRP_SGT));
    }

    @Test
    public void cleaningBlockTakesExactlyOneCleaning() throws Exception {
        Activity act = openFromFlights(14, 2);
        View cln = act.findViewById(R.id.LAYOUT_CHARGE_CLN);
        assertEquals("请选择飞机服务工作内容", save(act));
        check(cln, R.id.RADIO_BTN_ACF_1);
        assertEquals("请输入客机清洁、货机清洁、专机清洁、公务机清洁，其中一项", save(act));
        pick(cln.findViewById(R.id.EDIT_CHARGE_PERSONS_CCG), 3);
        pick(cln.findViewById(R.id.EDIT_CHARGE_COUNT_CCG), 2);
        pick(cln.findViewById(R.id.EDIT_CHARGE_COUNT_SCG), 1);
        assertEquals("客机清洁、货机清洁、专机清洁、公务机清洁，只能提交其中一项", save(act));
        pick(cln.findViewById(R.id.EDIT_CHARGE_COUNT_SCG), 0);
        // Cargo hold cleaning must lie within the flight's times.
        pick(cln.findViewById(R.id.EDIT_CHARGE_PERSONS_CHC), 2);
        ((EditText) cln.findViewById(R.id.EDIT_START_TIME_CHC)).setText("08:00");
        ((EditText) cln.findViewById(R.id.EDIT_END_TIME_CHC)).setText("08:50");
        assertEquals("货舱清洁开始时间不能早于航班到达时间，请重新输入", save(act));
        ((EditText) cln.findViewById(R.id.EDIT_START_TIME_CHC)).setText("08:30");
        assertEquals("参数上传完成", save(act));

        Activity back = reopen();
        View cln2 = back.findViewById(R.id.LAYOUT_CHARGE_CLN);
        assertEquals(R.id.RADIO_BTN_ACF_1, checked(back, R.id.LAYOUT_CHARGE_CLN, R.id.RADIOGRP_ACF));
        assertEquals("3人", text(cln2, R.id.EDIT_CHARGE_PERSONS_CCG));
        assertEquals("2次", text(cln2, R.id.EDIT_CHARGE_COUNT_CCG));
        assertEquals("08:30", text(cln2, R.id.EDIT_START_TIME_CHC));
        assertEquals("2人", text(cln2, R.id.EDIT_CHARGE_PERSONS_CHC));
    }

    @Test
    public void apronBlockSavesOptionsThroughB4AndReadsThemBack() throws Exception {
        Activity act = openFromTasks(1, 1);
        assertTrue(act instanceof DispDetailCommonActivity);
        View qwu = act.findViewById(R.id.LAYOUT_CHARGE_QWU);
        check(qwu, R.id.RADIO_BTN_MTC_1);
        check(qwu, R.id.RADIO_BTN_RLS_2);
        check(act.findViewById(R.id.LAYOUT_CHARGE_CJR), R.id.RADIO_BTN_DPC_2);
        check(act.findViewById(R.id.LAYOUT_CHARGE_YDC), R.id.RADIO_BTN_TPT_3);
        assertEquals("参数上传完成", save(act));

        Activity back = reopen();
        assertEquals(R.id.RADIO_BTN_MTC_1, checked(back, R.id.LAYOUT_CHARGE_QWU, R.id.RADIOGRP_MTC));
        assertEquals(R.id.RADIO_BTN_RLS_2, checked(back, R.id.LAYOUT_CHARGE_QWU, R.id.RADIOGRP_RLS));
        assertEquals(R.id.RADIO_BTN_DPC_2, checked(back, R.id.LAYOUT_CHARGE_CJR, R.id.RADIOGRP_DPC));
        assertEquals(R.id.RADIO_BTN_TPT_3, checked(back, R.id.LAYOUT_CHARGE_YDC, R.id.RADIOGRP_TPT));
    }

    @Test
    public void refusalsAndFailures() throws Exception {
        // Department 2 (BlockNull) has no save button on its device detail screen.
        Activity dev = openFromTasks(2, 1);
        assertTrue(dev instanceof DispDetailDeviceActivity);
        assertEquals(View.GONE, dev.findViewById(R.id.FABTN_CHARGE_SAVE).getVisibility());

        // A flight that has not arrived can be neither saved nor signed.
        Activity act = openFromFlights(11, 3);
        assertEquals("航班未到达，无法提交", save(act));
        act.findViewById(R.id.LAYOUT_CHARGE_NO_SIGN).performClick();
        assertEquals("航班未到达，无法提交", ShadowToast.getTextOfLatestToast());

        // The server gone: the save fails at B4, and a new load shows the retry area.
        Intent arrived = new Intent(chargeIntent);
        FlightInfo f = (FlightInfo) arrived.getSerializableExtra("FLIGHT_OBJ");
        f.strFStateIn = "到达";
        chargeIntent = arrived.putExtra("FLIGHT_OBJ", f);
        act = reopen();
        server.stop();
        assertEquals("上传参数失败，请稍后重试", save(act));
        Activity gone = reopen();
        assertEquals(View.VISIBLE, gone.findViewById(R.id.LAYOUT_CHARGE_LOADFAIL).getVisibility());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(gone.findViewById(R.id.SCROLLVIEW_MAIN).getVisibility() == View.VISIBLE);
    }
}
