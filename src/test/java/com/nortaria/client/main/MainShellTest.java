/*
 * Robolectric tests that log in through TestUtil against the inherited stub server, then drive
 * MainActivity's drawers, pager, menu, logout and exit, checking which screen or service starts
 * next. Heartbeat answers for a saved session id show whether the server still accepts it: before
 * and after logout, or after the server drops it. The tests share static state:
 * NetService.isServiceRunnable, MainActivity.mVerBean and GseStatic.sessionid. Each test sets or
 * reads these itself, and tearDown clears the running flag. QuickNetService runs NetService's loop
 * with a 100 ms pause, so the heartbeat tests finish within their waits.
 */
package com.nortaria.client.main;

import android.app.AlertDialog;
import android.app.Application;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.okhttp.NetService;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.nortaria.client.TestUtil.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen shell (drawers, pages, bottom bar), the heartbeat service, log out and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static, so it would outlive this test into the next one run in the same
        // process; only the two heartbeat tests set it.
        NetService.isServiceRunnable = false;
    }

    private static boolean dialogShowing(String title) {
        // Null until some dialog has been shown, and the last one shown may already be dismissed,
        // hence the isShowing check.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // String.valueOf turns a null title into "null", so a dialog without a title never
        // matches.
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
    }

    /** Moves the drawer's slide on as a drawn frame would (nothing is drawn under Robolectric). */
    private static DrawerLayout drawn(DrawerLayout drawer) {
        // computeScroll steps the drawer's settle animation; returning the drawer lets an
        // idleUntil lambda repeat the step on every poll until the drawer reaches its end state.
        drawer.computeScroll();
        return drawer;
    }

    private void tapNav(MainActivity act, int id) {
        ((NavigationView) act.findViewById(R.id.NAV_VIEW_MAIN)).getMenu().performIdentifierAction(id, 0);
    }

    /** Drawer items open their screens, the bottom bar turns pages, the flight page opens the right drawer, log out ends the session. */
    @Test
    public void drawersPagesAndLogout() throws Exception {
        // Cleared so that the version name checked below can only come from the check this login
        // starts.
        MainActivity.mVerBean = null;
        MainActivity act = TestUtil.login(server, "1001", 1, MainDispTaskActivity.class).get();
        // Creating the main screen starts the heartbeat service; getNextStartedService pops the
        // first queued service intent.
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Kept to compare heartbeat answers: 0 now while logged in, 21 after the logout at the end
        // of the test.
        String session = GseStatic.sessionid;
        assertEquals(0, TestUtil.heartbeat(server, session));

        assertTrue(TestUtil.idleUntil(10000, () -> dialogShowing("版本更新")));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining the offer still leaves the fetched version in mVerBean.
        assertEquals("3.2.190", MainActivity.mVerBean.strVerName);

        DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.DRAWER_LAYOUT_MAIN);
        // The title bar's left button opens the start drawer; the wait polls its drawn state until
        // the slide ends.
        act.findViewById(R.id.BTN_SYS_TITLE_LEFT).performClick();
        assertTrue(TestUtil.idleUntil(3000, () -> drawn(drawer).isDrawerVisible(Gravity.START)));
        // Each item starts its screen, and nextScreen reads the next started activity, so the
        // three checks must follow tap order.
        tapNav(act, R.id.nav_about);
        assertEquals(AboutActivity.class.getName(), nextScreen());
        tapNav(act, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), nextScreen());
        tapNav(act, R.id.nav_password);
        assertEquals(PasswordActivity.class.getName(), nextScreen());
        // Choosing those items also closes the start drawer.
        assertTrue(TestUtil.idleUntil(3000, () -> !drawn(drawer).isDrawerVisible(Gravity.START)));

        ViewPager pager = (ViewPager) act.findViewById(R.id.VIEWPAGER_MAIN);
        // Bottom-bar taps select pager pages directly: the personal page is item 3 and the flight
        // page item 1.
        act.findViewById(R.id.LAYOUT_SYSNAV_PERS).performClick();
        assertEquals(3, pager.getCurrentItem());
        act.findViewById(R.id.LAYOUT_SYSNAV_FLIG).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The action_sitefav menu item opens the end drawer, found here by its content view.
        TestUtil.menu(act, R.id.action_sitefav);
        assertTrue(TestUtil.idleUntil(3000, () -> drawn(drawer).isDrawerVisible(act.findViewById(R.id.LAYOUT_RIGHT_NAV_CONTENT))));
        // The end drawer is sized to four fifths of the screen width with integer division; for
        // example, a 1080-pixel width gives 864.
        assertEquals(act.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                act.findViewById(R.id.LAYOUT_RIGHT_NAV_CONTENT).getWidth());
        act.closeRightNav();

        tapNav(act, R.id.nav_logout);
        // clickDialog returns the confirmation's message; after that, the screen finishes and
        // Login follows.
        assertEquals("确定要退出登录吗", TestUtil.clickDialog(act));
        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // The old session is now refused with 21 instead of 0.
        assertEquals(21, TestUtil.heartbeat(server, session));
    }

    /** From the personal page: with the running version on the server nothing is offered; exit ends the app without login. */
    @Test
    public void personalPageVersionAndExit() throws Exception {
        // Replaces the inherited server with one whose data offers vercode 32183 and holds no
        // package file.
        server.stop();
        server = StubServer.start(VersionTest.dataDir(32183, false), "127.0.0.1", 0, 0, 0);
        // A non-null bean is in place while logging in. It is cleared right after, so the null
        // checked below shows that the manual check stored nothing.
        MainActivity.mVerBean = new com.nortaria.client.util.VerHelper.VerBean();
        MainActivity act = TestUtil.login(server, "1001", 1, MainDispTaskActivity.class).get();
        MainActivity.mVerBean = null;
        act.findViewById(R.id.LAYOUT_SYSNAV_PERS).performClick();
        act.findViewById(R.id.LAYOUT_USERPAGE_VERSION).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(MainActivity.mVerBean);

        // Unlike logout, exit finishes with no next screen.
        tapNav(act, R.id.nav_exit);
        assertEquals("确定要退出程序吗", TestUtil.clickDialog(act));
        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        assertNull(nextScreen());
    }

    /** The heartbeat (cmd 77) with a brief interval: once the server drops the session, four failures bring a login again. */
    @Test
    public void heartbeatLogsInAgainAfterFailures() throws Exception {
        // The login's result is not waited on; the session id is read straight after.
        TestUtil.login(server, "1001", 1, MainDispTaskActivity.class);
        String session = GseStatic.sessionid;
        NetService.isServiceRunnable = true;
        // startCommand with flags 0 and start id 1 runs onStartCommand once, as a startService
        // call would.
        Robolectric.buildService(QuickNetService.class).create().startCommand(0, 1);
        // Several shortened beats run during this wait, and the session id must not change while
        // the server still accepts it.
        TestUtil.idle(600);
        assertEquals(session, GseStatic.sessionid);

        // After cmd=75 the server drops the session. Heartbeats then fail until the client logs in
        // again and GseStatic.sessionid changes.
        TestUtil.ask(server, session, "cmd=75");
        assertTrue(TestUtil.idleUntil(8000, () -> !session.equals(GseStatic.sessionid)));
        // The new session is accepted (0) and the dropped one is refused (21).
        assertTrue(TestUtil.idleUntil(3000, () -> TestUtil.heartbeat(server, GseStatic.sessionid) == 0));
        assertEquals(21, TestUtil.heartbeat(server, session));
    }

    /** The service started again while it runs (each main screen starts it) keeps one heartbeat loop. */
    @Test
    public void startedAgainKeepsOneHeartbeat() throws Exception {
        TestUtil.verifiedDevice(server);
        NetService.isServiceRunnable = true;
        // Two start commands, with start ids 1 and 2, as when two main screens each start the
        // service.
        Robolectric.buildService(QuickNetService.class).create().startCommand(0, 1).startCommand(0, 2);
        TestUtil.idle(300);
        // Counts live threads that have a NetService.run frame. A frame names the method's
        // declaring class, so QuickNetService's inherited run counts under NetService. Exactly one
        // such thread means the second start began no further loop.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st).anyMatch(f ->
                f.getClassName().equals(NetService.class.getName()) && f.getMethodName().equals("run"))).count());
    }

    /** NetService with its 100 s sleep cut to 100 ms, so its loop can be watched. */
    public static class QuickNetService extends NetService {
        @Override
        protected void svrSleep(long time) {
            // The requested time is ignored, so every pause is 100.
            super.svrSleep(100);
        }
    }
}
