/*
 * Drives the app in Robolectric through its first-run screens, from WelcomeActivity to
 * LoginActivity, against a StubServer started in-process. Each loop step works on the current
 * screen. fillIn types input and taps buttons, and a pending permission request is granted in
 * full. The looper then idles, an open non-progress dialog is confirmed, and any started Activity
 * is built and becomes current. When a screen that was started finishes, its result goes back to
 * the screen that started it. Each newly reached screen is printed with its visible texts and
 * rendered to a PNG under target/.
 */
package com.nortaria.client;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.LoginActivity;
import com.nortaria.client.main.ServerCfgActivity;
import com.nortaria.client.main.VerifyActivity;
import com.nortaria.client.main.WelcomeActivity;
import com.nortaria.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, not a test (left out of the default test run): boots GseApp from
 * the manifest, starts the LAUNCHER activity, grants the permissions at the prompt, drives the main
 * looper and prints each screen reached with its visible texts, writing a PNG of it under target/.
 * The dispatch server stand-in is started in-process on free ports; the launcher types its address
 * into the server settings, fills the verification form, approves the device on the stand-in and
 * goes on to the login screen.
 * Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The host and HTTP port are later read back through getHost and getHttpPort rather than
        // assumed.
        StubServer server = StubServer.start("stubs/server/data", "127.0.0.1", 0, 0, 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Activity act = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            List<Activity> seen = new ArrayList<>();
            List<Object> answered = new ArrayList<>();
            Activity caller = null;
            Intent callerIntent = null;
            // The 40-step cap ends the run if a screen never advances. Reaching the first
            // LoginActivity also ends it.
            for (int step = 0; step < 40 && act != null; step++) {
                // Activities are compared by reference, so each instance is printed once and
                // numbered in the order it was reached.
                if (!seen.contains(act)) {
                    seen.add(act);
                    show(act, seen.size());
                    if (act instanceof LoginActivity)
                        break;
                }
                // Only one caller is remembered. A finished screen without one stays current until
                // the step cap ends the loop.
                if (act.isFinishing() && caller != null) {
                    // back to the screen that asked for this one's result
                    shadowOf(caller).receiveResult(callerIntent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
                    act = caller;
                    caller = null;
                    continue;
                }
                fillIn(act, server);
                ShadowActivity sa = shadowOf(act);
                ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
                // The last request is returned again on later steps, so the answered list makes
                // sure each request is granted and reported only once.
                if (req != null && !answered.contains(req)) {
                    answered.add(req);
                    shadowOf(app).grantPermissions(req.requestedPermissions);
                    int[] results = new int[req.requestedPermissions.length];
                    // Every requested permission is reported as granted to the Activity, matching
                    // the grants made on the application shadow.
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
                }
                TestUtil.idle(300);
                // When the latest dialog is a ProgressDialog it is left alone. Otherwise
                // TestUtil.clickDialog runs, and any text it returns is printed.
                String dialog = ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog ? null : TestUtil.clickDialog(act);
                if (dialog != null)
                    System.out.println("  dialog answered OK: " + dialog);
                Intent next = shadowOf(app).getNextStartedActivity();
                // An intent with no component targets another app: it is only logged, and the
                // current screen stays.
                if (next != null && next.getComponent() == null) {
                    System.out.println("  intent to another app: " + next.getAction());
                } else if (next != null) {
                    // A screen still open when it starts another is kept as caller so that its
                    // result can be delivered later. One that already finished is not kept.
                    if (!act.isFinishing()) {
                        caller = act;
                        callerIntent = next;
                    }
                    // The intent is passed to the builder so its extras reach the new Activity.
                    act = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                }
            }
        } finally {
            // The server is stopped even when the run throws.
            server.stop();
        }
    }

    /**
     * Types what a user would on the screens that wait for input: the stand-in's address in the
     * server settings, a verification form (then approves the device on the stand-in), and the
     * refresh taps that follow, up to the login screen.
     */
    private static void fillIn(Activity act, StubServer server) {
        // The isFinishing checks keep input from being typed into a screen already closing from an
        // earlier step.
        if (act instanceof ServerCfgActivity && !act.isFinishing()) {
            ((EditText) act.findViewById(R.id.EDIT_SERVER_ADDR)).setText(server.getHost());
            ((EditText) act.findViewById(R.id.EDIT_SERVER_PORT)).setText("" + server.getHttpPort());
            System.out.println("  typed server " + server.getHost() + ":" + server.getHttpPort() + ", tapped save");
            act.findViewById(R.id.BTN_SERVER_CFG_SAVE).performClick();
        } else if (act instanceof VerifyActivity && !act.isFinishing()) {
            Button refresh = (Button) act.findViewById(R.id.BUTTON_VERIFY_REFRESH);
            // With the form visible, the method fills it in, submits, idles, approves the device
            // code on the server, and then taps refresh. Otherwise refresh is tapped only once its
            // label reads 转到登录.
            if (act.findViewById(R.id.LAYOUT_VERIFY_FORM).getVisibility() == View.VISIBLE) {
                ((EditText) act.findViewById(R.id.EDIT_VERIFY_AIRPORTNAME)).setText("天河机场");
                ((EditText) act.findViewById(R.id.EDIT_VERIFY_DEPT)).setText("地服部");
                ((EditText) act.findViewById(R.id.EDIT_VERIFY_TELNO)).setText("13800001234");
                System.out.println("  typed the verification form, tapped submit");
                act.findViewById(R.id.BUTTON_VERIFY_SUBMIT).performClick();
                TestUtil.idle(500);
                // GseStatic.sysdevice_code is read after the submit and idle, so the approval uses
                // whatever value the app holds at that point.
                server.approve(GseStatic.sysdevice_code);
                System.out.println("  approved " + GseStatic.sysdevice_code + " on the stand-in, tapped refresh");
                refresh.performClick();
            } else if (refresh.getText().toString().equals("转到登录")) {
                System.out.println("  " + ((TextView) act.findViewById(R.id.TEXT_VERIFY_STATUS)).getText()
                        + ", tapped " + refresh.getText());
                refresh.performClick();
            }
        }
    }

    private static void show(Activity act, int n) throws Exception {
        View root = act.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + n + ": " + act.getClass().getSimpleName() + " |" + texts);
        // A screen not yet laid out has zero size. Its texts are still printed, but no PNG is
        // written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            new File("target").mkdirs();
            // For example, the third screen reached, a ServerCfgActivity, is saved as
            // target/screen-3-ServerCfgActivity.png.
            try (FileOutputStream out = new FileOutputStream("target/screen-" + n + "-"
                    + act.getClass().getSimpleName() + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree. Texts are
        // appended depth-first, each with a leading space.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(' ').append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
