/*
 * Robolectric tests of the version check and update offer as WelcomeActivity reaches them; each
 * test starts its own StubServer and stops it in finally. dataDir builds a server data directory
 * whose seed offers a chosen vercode, with or without the package file. The running app reports
 * 3.2.183 and the packaged update is 3.2.190. welcome() takes Welcome past its permission prompt
 * and key-check dialog. The version check then runs and either shows the update dialog or goes on
 * to Login. A download lands in apk.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import android.widget.TextView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VerHelper's version check and ShowVerUpdateDlg's download and install offer, reached from Welcome. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download is expected here, in the app's external files directory under the package's own
     * name.
     */
    private final File apk = new File(app.getExternalFilesDir("/"), "gseclient-cgo-3.2.190.apk");

    /** A copy of the stand-in's data offering vercode, with or without its package file. */
    static String dataDir(int vercode, boolean withPackage) throws Exception {
        // Each call makes a fresh temporary directory, so tests never share or alter the source
        // data.
        Path dir = Files.createTempDirectory("stubdata");
        Path src = new File("stubs/server/data").toPath();
        String seed = new String(Files.readAllBytes(src.resolve("seed.json")), StandardCharsets.UTF_8);
        // The replace needs seed.json to hold exactly "\"vercode\": 32190", and any other spacing
        // leaves the code unchanged. For example, dataDir(32183, false) writes "\"vercode\":
        // 32183".
        Files.write(dir.resolve("seed.json"), seed.replace("\"vercode\": 32190", "\"vercode\": " + vercode)
                .getBytes(StandardCharsets.UTF_8));
        // Without the package, the server can offer the version but cannot serve its file.
        if (withPackage)
            Files.copy(src.resolve("gseclient-cgo-3.2.190.apk"), dir.resolve("gseclient-cgo-3.2.190.apk"));
        return dir.toString();
    }

    /** Starts Welcome for the verified device, grants the prompt and confirms the refused key check. */
    private WelcomeActivity welcome(StubServer server) throws Exception {
        TestUtil.verifiedDevice(server);
        // Cleared so that sameVersionOffersNothing can see Welcome restore the stored code.
        GseStatic.sysdevice_code = "";
        // Cleared so that a bean left by an earlier test cannot hide this check's result.
        MainActivity.mVerBean = null;
        // Turning GPS on keeps Welcome from sending the user to the location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WelcomeActivity act = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        WelcomeTest.answerPrompt(act, true);
        // The key check fails here, and its dialog must be confirmed before Welcome moves on.
        assertTrue(TestUtil.idleUntil(5000, () -> TestUtil.clickDialog(act) != null));
        return act;
    }

    private static AlertDialog updateDialog() throws Exception {
        // Polls until the newest dialog is showing and carries the update title; older dialogs,
        // such as the key-check one, are passed over.
        assertTrue(TestUtil.idleUntil(5000, () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && "版本更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle()))));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Reads only the next queued activity, so Login must be next with nothing queued before it.
     */
    private void assertGoesToLogin(Activity act) throws Exception {
        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Newer on the server: install permission asked, the offer shown, the package downloaded with progress and its install offered. */
    @Test
    public void newerVersionIsDownloadedAndItsInstallOffered() throws Exception {
        StubServer server = TestUtil.startServer();
        try {
            // Install permission is reported missing, so Welcome opens the unknown-sources
            // settings screen for a result.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
            WelcomeActivity act = welcome(server);
            final Intent[] perm = new Intent[1];
            // The matching intent is kept in perm[0], since the lambda can only assign to an array
            // element, and it is handed back below.
            assertTrue(TestUtil.idleUntil(5000, () -> {
                ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
                return r != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals((perm[0] = r.intent).getAction());
            }));
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);   // granted there; the screen answers CANCELED
            shadowOf(act).receiveResult(perm[0], Activity.RESULT_CANCELED, null);

            AlertDialog offer = updateDialog();
            // The message opens with the offered version, then the running one.
            assertTrue(String.valueOf(shadowOf(offer).getMessage()).startsWith("发现新版本：3.2.190\n当前版本：3.2.183"));
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the progress dialog appear after the tap.
            shadowOf(Looper.getMainLooper()).idle();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("正在下载新版本", String.valueOf(shadowOf(progress).getTitle()));

            assertTrue(TestUtil.idleUntil(8000, () -> !progress.isShowing()));
            // Progress reaches 100 before the dialog closes.
            assertEquals(100, progress.getProgress());
            // The downloaded file must match the server's package byte for byte.
            assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/data/gseclient-cgo-3.2.190.apk").toPath()),
                    Files.readAllBytes(apk.toPath())));
            assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
            List<String> started = new ArrayList<>();
            // Drains every started activity, listing intents with a component by class and the
            // rest by action. The install intent must carry the package MIME type and the
            // FileProvider URI.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    assertEquals("application/vnd.android.package-archive", i.getType());
                    assertEquals("content://com.nortaria.client.cgo.fileprovider/apk/gseclient-cgo-3.2.190.apk",
                            i.getData().toString());
                }
                started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
            }
            assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW));
            assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
        } finally {
            server.stop();
            // Removed so that the next test finds no earlier download.
            apk.delete();
        }
    }

    /** A verified device keeps its stored code; the server's version is the running one, so nothing is offered and Welcome goes on to login. */
    @Test
    public void sameVersionOffersNothing() throws Exception {
        // The server offers the running version with its package present, so the version
        // comparison alone keeps the offer away.
        StubServer server = StubServer.start(dataDir(32183, true), "127.0.0.1", 0, 0, 0);
        try {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            WelcomeActivity act = welcome(server);
            // The loading text shows that the version check is under way.
            assertEquals("正在获取版本信息..", ((TextView) act.findViewById(R.id.TEXT_WELCOME_LOADING)).getText().toString());
            assertGoesToLogin(act);
            assertEquals("stub-device-0001", GseStatic.sysdevice_code);
            assertEquals(null, MainActivity.mVerBean);
            // The latest dialog is the confirmed key-check one, not an offer.
            assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        } finally {
            server.stop();
        }
    }

    /** The package is missing on the server: the failure is shown, no file is left, and Welcome goes on. */
    @Test
    public void failedDownloadIsReportedAndLeavesNoFile() throws Exception {
        // Version 32190 is offered but the package file is missing, so the download fails once the
        // offer is accepted.
        StubServer server = StubServer.start(dataDir(32190, false), "127.0.0.1", 0, 0, 0);
        try {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            WelcomeActivity act = welcome(server);
            updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(TestUtil.idleUntil(8000, () -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast())));
            // A failed download leaves no partial file behind.
            assertFalse(apk.exists());
            assertGoesToLogin(act);
        } finally {
            server.stop();
        }
    }
}
