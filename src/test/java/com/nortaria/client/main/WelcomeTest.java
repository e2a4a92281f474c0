/*
 * Robolectric tests of WelcomeActivity's start: the runtime permission request and the dialog
 * shown after a refusal. They also cover the GPS check with its trip to the location settings, and
 * the key check whose failure is confirmed before Welcome moves on. No server is started here.
 * answerPrompt is also used by VersionTest to get past the prompt.
 */
package com.nortaria.client.main;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WelcomeActivity's permission prompt, GPS check, key check, device code and route. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void gps(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched together, so the GPS check sees them all on or all off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Answers the newest permission prompt of the activity. */
    static void answerPrompt(WelcomeActivity act, boolean grant) {
        // Robolectric records requestPermissions instead of showing a system dialog, so the test
        // answers the newest record itself.
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertNotNull(req);
        // Granting at application level as well makes later permission checks agree with the
        // answer.
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        int[] res = new int[req.requestedPermissions.length];
        Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Called directly with one result per requested permission; the main looper then runs
        // whatever the answer posted.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Declining the prompt asks again; declining the second request ends the app. */
    @Test
    public void decliningPermissionsEndsTheApp() {
        gps(true);
        WelcomeActivity act = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Kept to show that the second request below is a new one.
        ShadowActivity.PermissionsRequest first = shadowOf(act).getLastRequestedPermission();
        answerPrompt(act, false);
        assertEquals("请允许相关权限申请", shadowOf(latestDialog()).getMessage().toString());
        // The positive button asks again instead of ending the app.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.isFinishing());
        assertTrue(first != shadowOf(act).getLastRequestedPermission());
        answerPrompt(act, false);
        // After the second refusal, the negative button ends the app.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        // Only permission-request intents were started, so no other screen opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());
    }

    /** GPS off: the prompt opens the location settings; back from them the key check runs and its refusal is confirmed. */
    @Test
    public void gpsOffSendsToSettingsThenChecksAgain() throws Exception {
        gps(false);
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<WelcomeActivity> ctl = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity act = ctl.get();
        answerPrompt(act, true);
        // With GPS off, confirming the prompt opens the location settings.
        assertEquals("请开启设备GPS，并保证网络畅通", TestUtil.clickDialog(act));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        gps(true);
        // Pausing and resuming acts as the return from the settings, which runs the check again.
        ctl.pause().resume();
        final String[] msg = new String[1];
        // The key-check dialog follows once the GPS check passes; msg keeps the message that was
        // confirmed.
        assertTrue(TestUtil.idleUntil(5000, () -> (msg[0] = TestUtil.clickDialog(act)) != null));
        assertEquals("设备运行初始化失败，可能影响设备定位及网络签到功能", msg[0]);
        assertEquals("设备运行初始化失败", ((TextView) act.findViewById(R.id.TEXT_WELCOME_LOADING)).getText().toString());
        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        // After the refused key check, Welcome finishes and opens Verify.
        assertEquals(VerifyActivity.class.getName(), TestUtil.nextScreen());
        // The key-validation preference still reads 0 after the refusal.
        assertEquals(0, app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getInt("PARAM_BAIDU_AK_VALIDATION", 0));
    }
}
