/*
 * Robolectric tests of the two screens that set the server address. VerifyActivity sends the user
 * to ServerCfgActivity when no address is saved. LoginActivity opens LoginCfgActivity, which
 * clears the saved server and the verification. Both read and write the "CLIENTSHARED"
 * preferences, which the test inspects directly through prefs(). Results are handed back by
 * receiveResult with the intent that started the settings screen, because the activities are built
 * separately and no result reaches the caller by itself.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ServerCfgActivity and LoginCfgActivity. */
@RunWith(RobolectricTestRunner.class)
public class ServerCfgTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE);
    }

    /** With no server saved, Verify opens the settings; empty fields are refused; the saved ones are kept and used. */
    @Test
    public void serverSettingsAreKeptAndUsed() throws Exception {
        // A device code is stored but no server address, which is the case that sends Verify to
        // the settings.
        prefs().edit().putString("PARAM_DEVICE_VERIFY_CODE", "stub-device-new").commit();
        GseStatic.sysdevice_code = "stub-device-new";
        // setup() runs the lifecycle through resume, so the toast and the settings start both
        // happen inside this call.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        assertEquals("请设置服务器地址", ShadowToast.getTextOfLatestToast());
        Intent cfgIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerCfgActivity.class.getName(), cfgIntent.getComponent().getClassName());

        ServerCfgActivity cfg = Robolectric.buildActivity(ServerCfgActivity.class, cfgIntent).setup().get();
        // With nothing saved, the fields default to an empty address and port 8008.
        assertEquals("", text(cfg, R.id.EDIT_SERVER_ADDR));
        assertEquals("8008", text(cfg, R.id.EDIT_SERVER_PORT));
        // The address is checked before the port, and a refused save keeps the screen open.
        cfg.findViewById(R.id.BTN_SERVER_CFG_SAVE).performClick();
        assertEquals("服务器地址不能为空", ShadowToast.getTextOfLatestToast());
        cfg.mEditServerAddr.setText(server.getHost());
        cfg.mEditServerPort.setText("");
        cfg.findViewById(R.id.BTN_SERVER_CFG_SAVE).performClick();
        assertEquals("端口不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(cfg.isFinishing());
        cfg.mEditServerPort.setText("" + server.getHttpPort());
        cfg.findViewById(R.id.BTN_SERVER_CFG_SAVE).performClick();
        assertTrue(cfg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        // The address is saved as a string, while the port is saved as an int under
        // PARAM_LOGIN_SERVERPORT2.
        assertEquals(server.getHost(), prefs().getString("PARAM_LOGIN_SERVERADDR", ""));
        assertEquals(server.getHttpPort(), prefs().getInt("PARAM_LOGIN_SERVERPORT2", 0));

        // After RESULT_OK, Verify queries the saved server; the form appearing shows that the
        // request reached it.
        shadowOf(verify).receiveResult(cfgIntent, Activity.RESULT_OK, null);
        assertTrue(TestUtil.idleUntil(8000, () ->
                verify.findViewById(R.id.LAYOUT_VERIFY_FORM).getVisibility() == View.VISIBLE));

        // Built without an intent, a fresh settings screen fills its fields from the saved values.
        ServerCfgActivity again = Robolectric.buildActivity(ServerCfgActivity.class).setup().get();
        assertEquals(server.getHost(), text(again, R.id.EDIT_SERVER_ADDR));
        assertEquals("" + server.getHttpPort(), text(again, R.id.EDIT_SERVER_PORT));
    }

    /** From login, LoginCfg shows the server, and on confirming clears it and the verification; login then leads to Verify. */
    @Test
    public void loginCfgClearsServerAndVerification() throws Exception {
        TestUtil.verifiedDevice(server);
        // Set so that the check below can see confirming remove it as well.
        prefs().edit().putBoolean("PARAM_CONNECT_WWW", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.BTN_LOGIN_CFG).performClick();
        Intent cfgIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginCfgActivity.class.getName(), cfgIntent.getComponent().getClassName());

        LoginCfgActivity cfg = Robolectric.buildActivity(LoginCfgActivity.class, cfgIntent).setup().get();
        assertEquals(server.getHost(), text(cfg, R.id.EDIT_LOGIN_CFG_ADDR));
        assertEquals("" + server.getHttpPort(), text(cfg, R.id.EDIT_LOGIN_CFG_PORT));
        // The button asks for confirmation before anything is cleared.
        cfg.findViewById(R.id.BTN_LOGIN_CFG_GOTOREG).performClick();
        assertEquals("是否确认修改服务器并重新注册设备", TestUtil.clickDialog(cfg));
        assertTrue(cfg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        // contains() shows that each key was removed, not just set to empty or zero.
        for (String k : new String[]{"PARAM_DEVICE_VERIFY_STATUS", "PARAM_LOGIN_SERVERADDR",
                "PARAM_LOGIN_SERVERPORT2", "PARAM_CONNECT_WWW"})
            assertFalse(k, prefs().contains(k));
        // The device code survives; stub-device-0001 is what verifiedDevice stored.
        assertEquals("stub-device-0001", prefs().getString("PARAM_DEVICE_VERIFY_CODE", ""));

        // On RESULT_OK, Login finishes and starts Verify.
        shadowOf(login).receiveResult(cfgIntent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(VerifyActivity.class.getName(), TestUtil.nextScreen());
    }
}
