/*
 * Robolectric tests of VerifyActivity against the stub server. On start, the activity asks the
 * server for the device's status and shows the form for an unverified device. Submitting sends the
 * filled form with the current location, and the refresh button asks again. setUp stores a
 * verified device together with this server's address, then device() swaps in a code the server
 * has not verified. The server's approve, reject and deviceForm calls change or read the server
 * side between taps, and toasts report each client-side outcome.
 */
package com.nortaria.client.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VerifyActivity's status query, its form and the way on to login. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Among other things this saves the server's address, so VerifyActivity can reach the
        // server.
        TestUtil.verifiedDevice(server);
    }

    /** Stores a device code the stand-in has not verified, as WelcomeActivity leaves it. */
    private void device(String code) {
        app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit()
                .putString("PARAM_DEVICE_VERIFY_CODE", code).putInt("PARAM_DEVICE_VERIFY_STATUS", 0).commit();
        GseStatic.sysdevice_code = code;
        GseStatic.sysdevice_status = 0;
    }

    private static boolean formShown(VerifyActivity act) {
        return act.findViewById(R.id.LAYOUT_VERIFY_FORM).getVisibility() == View.VISIBLE;
    }

    /**
     * All three fields are set before each submit, so every call tests exactly one case;
     * validation runs inside the click.
     */
    private static void fill(VerifyActivity act, String airport, String dept, String tel) {
        ((EditText) act.findViewById(R.id.EDIT_VERIFY_AIRPORTNAME)).setText(airport);
        ((EditText) act.findViewById(R.id.EDIT_VERIFY_DEPT)).setText(dept);
        ((EditText) act.findViewById(R.id.EDIT_VERIFY_TELNO)).setText(tel);
        act.findViewById(R.id.BUTTON_VERIFY_SUBMIT).performClick();
    }

    private static String toastAfter(Runnable tap) throws Exception {
        // Without the reset, an older toast would end the wait at once.
        ShadowToast.reset();
        tap.run();
        // The wait's result is ignored: if no toast arrives within the limit, null is returned and
        // the caller's assertEquals fails on it.
        TestUtil.idleUntil(8000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Unverified: the form is sent with the position, pending shows, approval on the stand-in shows passed, then login. */
    @Test
    public void submitThenApprovalLeadsToLogin() throws Exception {
        device("stub-device-new");
        // Location permissions, an enabled GPS provider and a simulated fix let the submitted form
        // carry coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5012);
        fix.setLongitude(114.2031);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        VerifyActivity act = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        assertTrue(TestUtil.idleUntil(8000, () -> formShown(act)));
        assertEquals("设备未验证", ShadowToast.getTextOfLatestToast());
        // Until a fix reaches the screen, the location text shows the locating message.
        assertEquals("正在定位..", text(act, R.id.TEXT_LOCATION));
        TestUtil.idle(1200);
        // The check-code row stays hidden on this form.
        assertEquals(View.GONE, act.findViewById(R.id.LAYOUT_CHECKCODE).getVisibility());

        assertEquals("提交成功", toastAfter(() -> fill(act, "天河机场", "地服部", "13800001234")));
        // A successful submit hides the form.
        assertTrue(!formShown(act));
        // deviceForm returns the JSON the server stored for the code, with coordinates as strings;
        // they are parsed and compared within 1e-6.
        JSONObject form = new JSONObject(server.deviceForm("stub-device-new"));
        assertEquals("天河机场", form.getString("AirPort"));
        assertEquals("13800001234", form.getString("PhoneNum"));
        assertEquals(30.5012, Double.parseDouble(form.getString("latitude")), 1e-6);
        assertEquals(114.2031, Double.parseDouble(form.getString("longitude")), 1e-6);
        // A successful submit also writes the phone number to the preferences.
        assertEquals("13800001234", app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getString("PARAM_LOGIN_TELEPHONE", ""));

        Button refresh = (Button) act.findViewById(R.id.BUTTON_VERIFY_REFRESH);
        // The same button acts three times: it shows pending before approval, shows passed after
        // it, and once passed leads to login.
        refresh.performClick();
        assertTrue(TestUtil.idleUntil(8000, () -> text(act, R.id.TEXT_VERIFY_STATUS).equals("验证审核中，请稍候")));
        server.approve("stub-device-new");
        refresh.performClick();
        assertTrue(TestUtil.idleUntil(8000, () -> text(act, R.id.TEXT_VERIFY_STATUS).equals("已验证通过，请登录")));
        assertEquals("转到登录", refresh.getText().toString());
        // Approval is stored as status 2.
        assertEquals(2, app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getInt("PARAM_DEVICE_VERIFY_STATUS", 0));
        refresh.performClick();
        assertTrue(act.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Empty, too long and wrong-length fields are refused before anything is sent. */
    @Test
    public void formRefusesEmptyAndMalformedFields() throws Exception {
        device("stub-device-new");
        VerifyActivity act = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        assertTrue(TestUtil.idleUntil(8000, () -> formShown(act)));
        // Thirty-one characters, one over the thirty-character limit named in the messages.
        String tooLong = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一";
        // A single space counts as empty, so the name is trimmed before the check.
        fill(act, " ", "地服部", "13800001234");
        assertEquals("请填写机场名称", ShadowToast.getTextOfLatestToast());
        // Fields are checked in order (airport, department, phone), each for empty first and then
        // for length, so every case changes a single field.
        fill(act, tooLong, "地服部", "13800001234");
        assertEquals("机场名称过长（不能超过30个字）", ShadowToast.getTextOfLatestToast());
        fill(act, "天河机场", "", "13800001234");
        assertEquals("请填部门名称", ShadowToast.getTextOfLatestToast());
        fill(act, "天河机场", tooLong, "13800001234");
        assertEquals("部门名称过长（不能超过30个字）", ShadowToast.getTextOfLatestToast());
        fill(act, "天河机场", "地服部", "");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Ten digits are refused; the number needs eleven.
        fill(act, "天河机场", "地服部", "1380000123");
        assertEquals("请输入正确的手机号（11位）", ShadowToast.getTextOfLatestToast());
        // After all six refusals, nothing has reached the server and the form is still up.
        TestUtil.idle(300);
        assertNull(server.deviceForm("stub-device-new"));
        assertTrue(formShown(act));
    }

    /** A rejected device shows so; with the server gone, submit and refresh report their failure. */
    @Test
    public void rejectedAndFailedRequestsAreShown() throws Exception {
        device("stub-device-rej");
        // The server is told to reject this code before the screen asks for its status.
        server.reject("stub-device-rej");
        VerifyActivity rej = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        assertTrue(TestUtil.idleUntil(8000, () -> text(rej, R.id.TEXT_VERIFY_STATUS).equals("验证未通过")));
        // Rejection is kept as status 3.
        assertEquals(3, GseStatic.sysdevice_status);

        device("stub-device-new");
        VerifyActivity act = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        assertTrue(TestUtil.idleUntil(8000, () -> formShown(act)));
        // With the server stopped, both requests fail: submit keeps the form open, and refresh
        // shows its failure text.
        server.stop();
        assertEquals("提交失败", toastAfter(() -> fill(act, "天河机场", "地服部", "13800001234")));
        assertTrue(formShown(act));
        act.findViewById(R.id.BUTTON_VERIFY_REFRESH).performClick();
        assertTrue(TestUtil.idleUntil(8000, () -> text(act, R.id.TEXT_VERIFY_STATUS).equals("验证获取失败，请稍后再试")));
    }
}
