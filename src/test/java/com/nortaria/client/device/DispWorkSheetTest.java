/*
 * Drives the device department's work sheet through Robolectric. setUp logs operator 2001 into the
 * task list. Each screen test opens task 13's detail, switches to the sheet tab, and signs a step
 * on SignActivity with a short drawn stroke. The signed result is handed back to the detail
 * through the shadow's receiveResult, and the test then waits on toasts and on which button or
 * image is visible. One test reads the stored signature back with cmd BD and reopens the detail to
 * see the sheet restored from the server. Another calls the upload client directly with a file
 * that does not exist.
 */
package com.nortaria.client.device;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.SignActivity;
import com.nortaria.client.dispcomm.DispSteps;
import com.nortaria.client.dispcomm.DispTestBase;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device department's work sheet: each step's signature loaded (BD, B3), signed and uploaded (BC). */
@RunWith(RobolectricTestRunner.class)
public class DispWorkSheetTest extends DispTestBase {
    /**
     * The task list from setUp. openTask pauses and stops it, so after a detail is closed the list
     * is restarted and resumed before another task is opened.
     */
    private ActivityController<MainDispTaskActivity> main;

    @Before
    public void setUp() throws Exception {
        // Logs in as operator 2001 of department 2, and fails setup unless the list shows exactly
        // 2 rows within 5 s.
        main = DispSteps.taskList(server, "2001", 2, 2);
    }

    /** Opens task 13 (flight CmbID 1) and taps the 工作单 tab; returns the sheet. */
    private View openSheet(ActivityController<DispDetailDeviceActivity> det) {
        // The tab strip's first child holds the tab views, and index 2 is the third tab.
        TabLayout tabs = det.get().findViewById(R.id.TABLAYOUT_DISP_DETAIL);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // Lets the tab switch and the page setup run on the main looper before the pager is looked
        // up.
        TestUtil.idle(300);
        // getRootView gives the window's root, so later lookups reach the sheet's header and step
        // views, not just the pager.
        return det.get().findViewById(R.id.VIEWPAGER_WORKSHT).getRootView();
    }

    /** Signs on SignActivity as the step's button opens it, and hands its result back. */
    private void sign(Activity det, View fab) {
        // The tap must start SignActivity for a result. The shadow only records the request, so
        // the screen is built by hand below.
        fab.performClick();
        ShadowActivity.IntentForResult req = shadowOf(det).getNextStartedActivityForResult();
        assertEquals(SignActivity.class.getName(), req.intent.getComponent().getClassName());
        // Built from the recorded intent, so SignActivity gets the same extras the sheet sent.
        SignActivity sa = Robolectric.buildActivity(SignActivity.class, req.intent).setup().get();
        View pad = sa.findViewById(R.id.PAINT_SIGN);
        long t = SystemClock.uptimeMillis();
        // A down, move and up over 100 ms, from (10,10) through (60,40) to (90,50), draws a stroke
        // so the pad has something to save when OK is tapped.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 50, 0));
        sa.findViewById(R.id.BTN_SIGN_OK).performClick();
        // The result code and intent are read only once OK has finished the screen.
        assertTrue(sa.isFinishing());
        // Delivers SignActivity's result to the detail as onActivityResult would. The upload that
        // follows is what the caller then waits for.
        shadowOf(det).receiveResult(req.intent, shadowOf(sa).getResultCode(), shadowOf(sa).getResultIntent());
    }

    /** Step 1 is signed and uploaded; the sheet opened again shows it from the server; page 2 loads its own steps. */
    @Test
    public void stepSignedUploadedAndShownAgain() throws Exception {
        // openTask asserts that tapping task 13 starts DispDetailDeviceActivity.
        ActivityController<DispDetailDeviceActivity> det = DispSteps.openTask(main, 13, DispDetailDeviceActivity.class);
        View sheet = openSheet(det);
        // Flight numbers, plane number and stand, joined with single spaces.
        assertEquals("CA1201/CA1202 B-6001 101", TestUtil.text(sheet, R.id.TEXT_DEVWORK_FLIGHTNO) + " "
                + TestUtil.text(sheet, R.id.TEXT_DEVWORK_PLANENO) + " " + TestUtil.text(sheet, R.id.TEXT_DEVWORK_FSITE));
        assertEquals("桥载电源连接", TestUtil.text(sheet, R.id.TEXT_WORKSHT_TITLE1));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.FABTN_WORKSHEET_SIGN1).getVisibility());

        sign(det.get(), sheet.findViewById(R.id.FABTN_WORKSHEET_SIGN1));
        // The upload answers asynchronously, so this waits up to 5 s of looper time for the
        // success toast.
        assertTrue(TestUtil.idleUntil(5000, () -> "提交签名成功".equals(ShadowToast.getTextOfLatestToast())));
        // On success the step's sign button is hidden and its signature image is shown in its
        // place.
        assertEquals(View.GONE, sheet.findViewById(R.id.FABTN_WORKSHEET_SIGN1).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.IMG_WORKSHEET_SIGN1).getVisibility());
        // Asks the server directly, with the session id, for operator 2001's type-1 signatures on
        // CmbID 1. The stored picture name shows the upload reached the server, not only the
        // screen.
        JSONObject bd = TestUtil.ask(server, GseStatic.sessionid, "cmd=BD&CmbID=1&OperatorNo=2001&SigType=1");
        assertEquals("1_01.png", bd.getJSONObject("body").getJSONArray("SigDevPic").getJSONObject(0).getString("SigChgPic"));

        // Closes the detail and brings the list back, so the sheet opened next is built again from
        // server data.
        det.pause().stop().destroy();
        main.restart().resume();
        det = DispSteps.openTask(main, 13, DispDetailDeviceActivity.class);
        View again = openSheet(det);
        // Waits for the image, because the signed state comes from the server after the sheet has
        // opened.
        assertTrue(TestUtil.idleUntil(5000, () -> again.findViewById(R.id.IMG_WORKSHEET_SIGN1).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, again.findViewById(R.id.FABTN_WORKSHEET_SIGN1).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.LAYOUT_WORKSHEET_NO_SIGN1).getVisibility());
        // Step 2 was never signed, so its button still shows.
        assertEquals(View.VISIBLE, again.findViewById(R.id.FABTN_WORKSHEET_SIGN2).getVisibility());

        ViewPager pages = again.findViewById(R.id.VIEWPAGER_WORKSHT);
        // Moves to the second page, which loads its own steps; the page label then reads 2 of 6.
        pages.setCurrentItem(1);
        TestUtil.idle(500);
        assertEquals("2/6", TestUtil.text(again, R.id.TEXT_PAGE));
    }

    /** A signature file that cannot be read is told as a failed upload, not sent empty and told as sent. */
    @Test
    public void unreadableFileIsAFailedUpload() throws Exception {
        // No screen is involved: the upload client is called directly with a path that does not
        // exist.
        RequestParams params = new RequestParams();
        params.put("cmd", "BC");
        params.put("CmbID", "1");
        // A one-slot array lets the anonymous listener record which callback fired. Null means
        // neither has fired yet.
        final String[] told = new String[1];
        CommonOkHttpClient.uploadFile(params, new File("target/no-such-sign.png"), new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                told[0] = "sent";
            }

            @Override
            public void onFailure(Object reasonObj, Object obj) {
                told[0] = "failed";
            }
        });
        // Waits until either callback fires, then requires that it was the failure one.
        assertTrue(TestUtil.idleUntil(5000, () -> told[0] != null));
        assertEquals("failed", told[0]);
    }

    /** With the server gone the upload is told to have failed and the step can be signed again. */
    @Test
    public void failedUploadKeepsTheSignButton() throws Exception {
        ActivityController<DispDetailDeviceActivity> det = DispSteps.openTask(main, 13, DispDetailDeviceActivity.class);
        View sheet = openSheet(det);
        // Lets the sheet load its steps while the server is still up.
        TestUtil.idle(500);
        // With the server stopped, the upload after signing must fail.
        server.stop();
        sign(det.get(), sheet.findViewById(R.id.FABTN_WORKSHEET_SIGN2));
        assertTrue(TestUtil.idleUntil(5000, () -> "提交签名失败".equals(ShadowToast.getTextOfLatestToast())));
        // After the failure the step 2 button stays visible, so the step can be signed again.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.FABTN_WORKSHEET_SIGN2).getVisibility());
    }
}
