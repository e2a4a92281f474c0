package com.nortaria.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.client.main.WelcomeActivity;
import com.nortaria.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, not a test (left out of the default test run): boots GseApp from
 * the manifest, starts the LAUNCHER activity, grants the permissions at the prompt, drives the main
 * looper and prints each screen reached with its visible texts, writing a PNG of it under target/.
 * The dispatch server stand-in is started in-process on free ports.
 * Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start("stubs/server/data", "127.0.0.1", 0, 0, 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Activity act = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            List<Activity> seen = new ArrayList<>();
            List<Object> answered = new ArrayList<>();
            for (int step = 0; step < 40 && act != null; step++) {
                if (!seen.contains(act)) {
                    seen.add(act);
                    show(act, seen.size());
                }
                ShadowActivity sa = shadowOf(act);
                ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
                if (req != null && !answered.contains(req)) {
                    answered.add(req);
                    shadowOf(app).grantPermissions(req.requestedPermissions);
                    int[] results = new int[req.requestedPermissions.length];
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
                }
                TestUtil.idle(300);
                String dialog = TestUtil.clickDialog(act);
                if (dialog != null)
                    System.out.println("  dialog answered OK: " + dialog);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    System.out.println("  intent to another app: " + next.getAction());
                } else if (next != null) {
                    act = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity act, int n) throws Exception {
        View root = act.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + n + ": " + act.getClass().getSimpleName() + " |" + texts);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screen-" + n + "-"
                    + act.getClass().getSimpleName() + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(' ').append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
