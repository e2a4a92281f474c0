/*
 * Drives WelcomeActivity through a first start without a server base class. GPS is enabled, the
 * location permission request is answered as granted, and the dialog that follows is clicked. The
 * test then checks that Welcome finishes into VerifyActivity, and that the device code written to
 * CLIENTSHARED equals GseStatic.sysdevice_code.
 */
package com.nortaria.client.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.nortaria.client.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** A first start: the permission prompt is granted, the refused key check is confirmed, Verify follows. */
    @Test
    public void launchGetsPastWelcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WelcomeActivity act = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertNotNull(req);
        assertTrue(Arrays.asList(req.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric does not deliver onRequestPermissionsResult by itself. The permissions are
        // granted on the shadow application, and the callback is called by hand with a matching
        // array of grants.
        shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);

        final String[] msg = new String[1];
        // msg is a one-element array because the lambda can only capture effectively final locals;
        // it keeps the message of the dialog that was clicked.
        assertTrue(TestUtil.idleUntil(5000, () -> (msg[0] = TestUtil.clickDialog(act)) != null));
        assertEquals("设备运行初始化失败，可能影响设备定位及网络签到功能", msg[0]);

        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        String code = app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .getString("PARAM_DEVICE_VERIFY_CODE", "");
        // The empty default makes a missing code fail here.
        assertFalse(code.isEmpty());
        assertEquals(code, GseStatic.sysdevice_code);
    }
}
