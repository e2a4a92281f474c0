/*
 * Robolectric tests exercise LoginActivity against the server from the base class, with the device
 * marked as verified before each test. They cover a full login for department 1 and the screen
 * that each department group opens. They also cover the error toasts for empty fields, server
 * refusals and a stopped server, and the path from an unknown device code to VerifyActivity.
 * toastAfterReply resets the toast record and waits for the next toast, returning null if none
 * comes within 8 s.
 */
package com.nortaria.client.main;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.chrt.MainChrtActivity;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.disptakecomm.MainTakeCommActivity;
import com.nortaria.client.fngxng.MainDispFngxngActivity;
import com.nortaria.client.mtnc.MainMtncActivity;
import com.nortaria.client.util.GseUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity's department menu, its errors, and the department's main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestUtil.verifiedDevice(server);
    }

    private static String toastAfterReply(LoginActivity act) throws Exception {
        ShadowToast.reset();
        TestUtil.idleUntil(8000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Operator 1001 of the apron department logs in: operator and department are kept, stands are loaded, the task screen opens. */
    @Test
    public void loginOpensDepartmentMainScreen() throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("当前版本：3.2.183", ((TextView) act.findViewById(R.id.TEXT_VERSION)).getText().toString());
        TestUtil.chooseDept(act, 1);
        assertEquals("停机坪", ((TextView) act.findViewById(R.id.EDIT_LOGIN_DEPT)).getText().toString());
        TestUtil.submitLogin(act, "1001", "123456");
        // The screen finishes only after the server has replied, so the test waits up to 8 s.
        assertTrue(TestUtil.idleUntil(8000, act::isFinishing));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainDispTaskActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE);
        assertEquals(1, sp.getInt("PARAM_USER_DEPT", 0));
        assertEquals("1001", sp.getString("PARAM_LOGIN_OPERATORNO", ""));
        assertFalse(sp.contains("PARAM_LOGIN_PASSWORD"));   // the password is typed, not kept on the device
        assertEquals("王靠桥", GseStatic.operatorname);
        // The reply also fills in the org list, which has 2 entries, and the stand data from which
        // stand 101's latitude is looked up.
        assertEquals(2, GseStatic.mOrgList.size());
        assertEquals("30.50120", GseUtil.getFlsiteInfo("101").strLat);
    }

    /** Each department group opens its own main screen (1 and 2 share 3's screen, 12-14 that of 11 and 15). */
    @Test
    public void eachDepartmentOpensItsMainScreen() throws Exception {
        // Each row holds the operator, the department code and the expected screen. Each operator
        // number starts with its department code, e.g. 3001 for 3 and 40001 for 400.
        Object[][] cases = {
                {"3001", 3, MainDispTaskActivity.class}, {"8001", 8, MainDispFngxngActivity.class},
                {"11001", 11, MainTakeCommActivity.class}, {"15001", 15, MainTakeCommActivity.class},
                {"40001", 400, MainMtncActivity.class}, {"50001", 500, MainChrtActivity.class}};
        for (Object[] c : cases) {
            Intent next = TestUtil.loginIntent(server, (String) c[0], (Integer) c[1]);
            assertEquals("dept " + c[1], ((Class<?>) c[2]).getName(), next.getComponent().getClassName());
        }
    }

    /** Empty fields, the server's error codes and a stopped server keep the screen open with their message. */
    @Test
    public void refusedLoginsShowTheirError() throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.chooseDept(act, 1);
        TestUtil.submitLogin(act, "", "123456");
        assertEquals("请填写员工账号", ShadowToast.getTextOfLatestToast());
        // A single space is refused as an empty password, just like an empty field.
        TestUtil.submitLogin(act, "1001", " ");
        assertEquals("请填写登录密码", ShadowToast.getTextOfLatestToast());
        TestUtil.submitLogin(act, "1001", "654321");
        assertEquals("登录失败#2", toastAfterReply(act));
        // Operator 1001 under department 8 is refused with code 3, while the wrong password above
        // gave code 2.
        TestUtil.chooseDept(act, 8);
        TestUtil.submitLogin(act, "1001", "123456");
        assertEquals("登录失败#3", toastAfterReply(act));
        // With the server stopped, the same kind of request ends with code -2 in the toast.
        server.stop();
        TestUtil.submitLogin(act, "8001", "123456");
        assertEquals("登录失败#-2", toastAfterReply(act));
        // None of the refusals finished the screen or started another one.
        assertTrue(!act.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** A device the server does not know: the error dialog resets the stored status and leads to verification. */
    @Test
    public void unverifiedDeviceIsSentToVerification() throws Exception {
        // commit writes the unknown code synchronously, before the screen is built and reads it.
        app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).edit()
                .putString("PARAM_DEVICE_VERIFY_CODE", "stub-device-unknown").commit();
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.chooseDept(act, 1);
        TestUtil.submitLogin(act, "1001", "123456");
        assertTrue(TestUtil.idleUntil(8000, () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && "设备权限错误，请重新申请验证！".equals(String.valueOf(shadowOf(d).getMessage()));
        }));
        TestUtil.clickDialog(act);
        // The idle lets the click on the dialog finish the screen and start VerifyActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(VerifyActivity.class.getName(), TestUtil.nextScreen());
        // The stored status is reset to 0; the -1 default shows that the key was actually written.
        assertEquals(0, app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getInt("PARAM_DEVICE_VERIFY_STATUS", -1));
    }
}
