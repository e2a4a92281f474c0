/*
 * Robolectric tests cover the about and settings screens and the password change screen. The
 * settings test flips the vibrate and sound switches and checks that the GseStatic flags, the
 * CLIENTSHARED preferences and GseAlarm's vibration follow them. The password tests first run
 * through the local field rules, then submit real changes to the server and confirm the new
 * password with fresh logins. submitPassword and login each build a new activity, perform one
 * action and return one string for the result, so a whole outcome fits in one assertEquals.
 */
package com.nortaria.client.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.util.GseAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AboutActivity, SettingsActivity with GseAlarm, PasswordActivity's field checks and the change (cmd 74). */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingsPasswordTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** About shows the running version; the vibrate switch is kept and the alarm follows it. */
    @Test
    public void aboutAndSettingsSwitches() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("3.2.183", ((TextView) about.findViewById(R.id.TEXT_ABOUT_VERSION)).getText().toString());
        about.findViewById(R.id.BTN_SYS_TITLE_LEFT).performClick();
        assertTrue(about.isFinishing());

        // The statics are set before the screen is built, and the switches show them as checked on
        // creation.
        GseStatic.isVibrateEnabled = true;
        GseStatic.isAlarmSoundEnabled = true;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch vibrate = (Switch) settings.findViewById(R.id.SWITCH_VIBRATE);
        Switch sound = (Switch) settings.findViewById(R.id.SWITCH_SOUND);
        assertTrue(vibrate.isChecked());
        assertTrue(sound.isChecked());
        vibrate.performClick();
        sound.performClick();
        assertFalse(GseStatic.isVibrateEnabled);
        assertFalse(GseStatic.isAlarmSoundEnabled);
        // The reads default to true, so false proves the click wrote each key.
        assertFalse(app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).getBoolean("PARAM_VIBRATEENABLED", true));
        assertFalse(app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE).getBoolean("PARAM_ALARMSOUNDENABLED", true));
        // A second screen shows the switch unchecked, so the change is read back from storage
        // rather than kept only in the first screen.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.SWITCH_VIBRATE)).isChecked());

        ShadowVibrator vib = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // With vibration switched off, starting the alarm leaves the vibrator idle.
        GseAlarm.start();
        assertFalse(vib.isVibrating());
        GseAlarm.stop();
        // This click on the first screen's switch turns vibration back on before the alarm starts
        // again.
        vibrate.performClick();
        GseAlarm.start();
        assertTrue(vib.isVibrating());
        // A repeat index of 1 means the vibration pattern loops from its second entry until stop
        // is called.
        assertEquals(1, vib.getRepeat());
        GseAlarm.stop();
        assertFalse(vib.isVibrating());
    }

    /** Each field rule refuses with its message before anything is sent. */
    @Test
    public void passwordFieldsAreChecked() {
        GseStatic.password = "123456";
        PasswordActivity act = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // Each row holds old, new and confirm texts plus the expected toast. The 31-character
        // strings are one over the 30 limit, and an old password of 654321 against the stored
        // 123456 gives the wrong-old toast.
        String[][] cases = {
                {"", "abcdef", "abcdef", "请输入原密码"},
                {"1234567890123456789012345678901", "abcdef", "abcdef", "密码位数不能超过30位"},
                {"123456", "", "abcdef", "请输入新密码"},
                {"123456", "abcdef", "", "请输入确认密码"},
                {"123456", "1234567890123456789012345678901", "abcdef", "密码位数不能超过30位"},
                {"654321", "abcdef", "abcdef", "原密码错误"},
                {"123456", "123456", "123456", "新密码不能与原密码一样"},
                {"123456", "abcdef", "abcdeg", "确认密码错误"}};
        for (String[] c : cases) {
            ((EditText) act.findViewById(R.id.EDIT_PASSWORD_OLD)).setText(c[0]);
            ((EditText) act.findViewById(R.id.EDIT_PASSWORD_NEW)).setText(c[1]);
            ((EditText) act.findViewById(R.id.EDIT_PASSWORD_CNF)).setText(c[2]);
            // The toast record is reset for each case, so every assertion sees only the toast from
            // this click.
            ShadowToast.reset();
            act.findViewById(R.id.BUTTON_PASSWORD_SUBMIT).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(act.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Returns the toast text followed by |closed or |open, depending on whether the screen
     * finished, e.g. "密码修改成功|closed".
     */
    private static String submitPassword(String old, String pswd) throws Exception {
        PasswordActivity act = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.EDIT_PASSWORD_OLD)).setText(old);
        ((EditText) act.findViewById(R.id.EDIT_PASSWORD_NEW)).setText(pswd);
        ((EditText) act.findViewById(R.id.EDIT_PASSWORD_CNF)).setText(pswd);
        ShadowToast.reset();
        act.findViewById(R.id.BUTTON_PASSWORD_SUBMIT).performClick();
        // Waits up to 8 s for the reply toast; the reset just before the click makes any toast
        // found here new.
        assertTrue(TestUtil.idleUntil(8000, () -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast() + (act.isFinishing() ? "|closed" : "|open");
    }

    private String login(String password) throws Exception {
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.chooseDept(act, 1);
        ShadowToast.reset();
        TestUtil.submitLogin(act, "1001", password);
        // Waits for either a finished login screen or a toast. The result is the class of the next
        // screen if one was started, otherwise the toast text.
        assertTrue(TestUtil.idleUntil(8000, () -> act.isFinishing() || ShadowToast.getTextOfLatestToast() != null));
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null ? next.getComponent().getClassName() : ShadowToast.getTextOfLatestToast();
    }

    /** A change the server accepts is used for login (not stored on the device); the server's refusal of the old password leaves the screen open. */
    @Test
    public void passwordChangeReachesServer() throws Exception {
        TestUtil.login(server, "1001", 1, MainDispTaskActivity.class);
        assertEquals("密码修改成功|closed", submitPassword("123456", "abc789"));
        assertEquals("abc789", GseStatic.password);
        assertEquals(false, app.getSharedPreferences("CLIENTSHARED", Context.MODE_PRIVATE)
                .contains("PARAM_LOGIN_PASSWORD"));
        // The old password no longer logs in, and the toast carries the server's code 2.
        assertEquals("登录失败#2", login("123456"));
        assertEquals(MainDispTaskActivity.class.getName(), login("abc789"));

        GseStatic.password = "123456";    // kept from before the change
        // The static now holds 123456 while the server holds abc789, so the server refuses the old
        // password and the static keeps 123456.
        assertEquals("密码修改失败：原密码错误|open", submitPassword("123456", "xyz000"));
        assertEquals("123456", GseStatic.password);
        assertEquals(MainDispTaskActivity.class.getName(), login("abc789"));
    }
}
