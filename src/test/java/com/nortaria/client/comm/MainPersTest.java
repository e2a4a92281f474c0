/*
 * Walks the personal page after a login: the user rows, links to the about, settings and password
 * screens, the version check, log out and program exit. The first test uses a department-500
 * operator on the statistics screen and checks that log out ends the server session by comparing
 * heartbeat results before and after. The second logs in an off-duty operator on the task screen
 * and cancels, then confirms, the exit. The started-activity queue is cleared before the links are
 * tapped, so each nextScreen call matches the tap just before it.
 */
package com.nortaria.client.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.TextView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.chrt.MainChrtActivity;
import com.nortaria.client.main.AboutActivity;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.LoginActivity;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.PasswordActivity;
import com.nortaria.client.main.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.nortaria.client.TestUtil.nextScreen;
import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal page: who is logged in, its rows, the version check, log out and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainPersTest extends StandInTestBase {
    /**
     * Its shadow holds the queue of started activities that nextScreen checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void personalPageRowsVersionAndLogout() throws Exception {
        Activity act = TestUtil.login(server, "50001", 500, MainChrtActivity.class).get();
        TestUtil.idle(2200);   // the main screen's own version check, and its dialog closed
        // Clicks through the dialog that check leaves open.
        TestUtil.clickDialog(act);
        act.findViewById(R.id.LAYOUT_SYSNAV_PERS).performClick();
        assertEquals("我的", text(act, R.id.TEXT_SYS_TITLE_TEXT));
        assertEquals("卫调度", text(act, R.id.TEXT_USERNAME));
        assertEquals("50001", text(act, R.id.TEXT_WORKID));
        assertEquals("上班", text(act, R.id.TEXT_WORKSTATUS));
        assertEquals("版本：3.2.183", text(act, R.id.TEXT_USERPAGE_VERSION));

        // Drops the activities started during login, so the next nextScreen call sees only the
        // about screen.
        shadowOf(app).clearNextStartedActivities();
        act.findViewById(R.id.LAYOUT_USERPAGE_SYS_ABOUT).performClick();
        assertEquals(AboutActivity.class.getName(), nextScreen());
        act.findViewById(R.id.LAYOUT_USERPAGE_SYS_CONFIG).performClick();
        assertEquals(SettingsActivity.class.getName(), nextScreen());
        act.findViewById(R.id.LAYOUT_USERPAGE_SYS_PASSWORD).performClick();
        assertEquals(PasswordActivity.class.getName(), nextScreen());

        // the version row asks the server when no newer version is known yet
        MainActivity.mVerBean = null;
        // getLatestAlertDialog stays null until the version row opens a new dialog, so the wait
        // below cannot pass on an earlier one.
        ShadowAlertDialog.reset();
        act.findViewById(R.id.LAYOUT_USERPAGE_VERSION).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The server offers 3.2.190, newer than the installed 3.2.183, so the dialog announces it.
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("发现新版本：3.2.190"));
        // The version text also changes color to 0xFFFF6F00 once a newer version is known.
        assertEquals(0xFFFF6F00, ((TextView) act.findViewById(R.id.TEXT_USERPAGE_VERSION)).getCurrentTextColor());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        String session = GseStatic.sessionid;
        // 0 while the session is live; after log out the same call gives 21, which shows the
        // logout reached the server.
        assertEquals(0, TestUtil.heartbeat(server, session));
        act.findViewById(R.id.LAYOUT_USERPAGE_LOLGOUT).performClick();
        // clickDialog returns the dialog's message, here the logout confirmation.
        assertEquals("确定要退出登录吗", TestUtil.clickDialog(act));
        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertEquals(21, TestUtil.heartbeat(server, session));
    }

    /** An off-duty operator on another main screen; exit asks first, then leaves without the login screen. */
    @Test
    public void offDutyAndExit() throws Exception {
        // Work id 1002 in department 1 lands on MainDispTaskActivity and shows as off duty.
        Activity act = TestUtil.login(server, "1002", 1, MainDispTaskActivity.class).get();
        act.findViewById(R.id.LAYOUT_SYSNAV_PERS).performClick();
        assertEquals("下班", text(act, R.id.TEXT_WORKSTATUS));

        act.findViewById(R.id.LAYOUT_USERPAGE_EXIT).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出程序吗", String.valueOf(shadowOf(d).getMessage()));
        // The negative button cancels the exit, so the activity keeps running.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestUtil.idle(200);
        assertFalse(act.isFinishing());

        act.findViewById(R.id.LAYOUT_USERPAGE_EXIT).performClick();
        TestUtil.clickDialog(act);
        assertTrue(TestUtil.idleUntil(5000, act::isFinishing));
        // Confirming finishes the activity and, unlike log out, starts no next screen.
        assertNull(nextScreen());
    }
}
