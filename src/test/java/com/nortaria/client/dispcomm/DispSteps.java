package com.nortaria.client.dispcomm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MainMessFragment;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.main.GseActivityLifeCb;
import com.nortaria.client.main.GseApp;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.LoginActivity;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.client.util.NotifyUtil;
import com.nortaria.server.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the dispatch tests (J16-J20): log in as a user, send pushes, read screens. */
public final class DispSteps {
    private DispSteps() {
    }

    /**
     * Starts as a new app process would: the singletons kept in statics by an earlier test (the
     * lifecycle tracker registered on an earlier Application, the command helper, the notifier)
     * are dropped, and the tracker is registered on this test's Application, as GseApp does.
     */
    public static void freshProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setStatic(GseActivityLifeCb.class, "instance", null);
        setStatic(NotifyUtil.class, "instance", null);
        GseActivityLifeCb.init(app);
        RecvActivity.mCmdHelper = null;
        DispCmdHelper.isCmdPopShowing = false;
        GseApp.isRunningBackground = false;
        GseStatic.sessionid = "";
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Logs in on LoginActivity (operator typed, password typed, department kept from the last
     * login), then starts the screen LoginActivity opens, with its intent.
     */
    public static <T extends Activity> ActivityController<T> login(StubServer server, String opno, int dept,
                                                                   Class<T> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestUtil.verifiedDevice(server).edit().putInt("PARAM_USER_DEPT", dept).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.EDIT_LOGIN_WORKERID)).setText(opno);
        ((EditText) login.findViewById(R.id.EDIT_LOGIN_PASSWORD)).setText("123456");
        login.findViewById(R.id.BTN_LOGIN).performClick();
        assertTrue("login", TestUtil.idleUntil(8000, login::isFinishing));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        TestUtil.idle(100);
        return c;
    }

    /** A push as SockRecvService hands it on: the JPUSH broadcast with the frame's JSON. */
    public static void push(String json) {
        Intent msgIntent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH");
        msgIntent.putExtra("MESSAGE_JPUSH", json);
        RuntimeEnvironment.getApplication().sendBroadcast(msgIntent);
        TestUtil.idle(40);
    }

    /** Taps the title bar's menu button, then the menu item, as the user picks it from the popup. */
    public static void menu(MainActivity act, int itemId) throws Exception {
        act.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Field f = MainActivity.class.getDeclaredField("mSysPopupMenu");
        f.setAccessible(true);
        PopupMenu pm = (PopupMenu) f.get(act);
        pm.getMenu().performIdentifierAction(itemId, 0);
        pm.dismiss();
    }

    /** The rows of the task list as shown: "bridge plane | task:status task:status ...". */
    public static List<String> rows(Activity act) {
        ListView lv = taskList(act);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            StringBuilder sb = new StringBuilder();
            sb.append(text(row, R.id.TEXT_ITEM_TASK_BRIDGE)).append(' ')
                    .append(text(row, R.id.TEXT_ITEM_TASK_PLANE_NO)).append(' ')
                    .append(text(row, R.id.TEXT_ITEM_TASK_IS_SIGNED)).append(' ')
                    .append(text(row, R.id.TEXT_ITEM_TASK_FSTATUS_OU)).append(" |");
            ViewGroup tasks = row.findViewById(R.id.LAYOUT_ITEM_DISP_TAKSLIST);
            for (int k = 0; k < tasks.getChildCount(); k++) {
                View t = tasks.getChildAt(k);
                sb.append(' ').append(t.findViewById(R.id.LAYOUT_DISP_TASK).getTag()).append(':')
                        .append(text(t, R.id.TEXT_ITEM_DISP_TASK)).append(':')
                        .append(text(t, R.id.TEXT_ITEM_DISP_TASKRESULT));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** The task element view (LAYOUT_DISP_TASK) of a task in the list, as a row shows it. */
    public static View taskView(Activity act, int taskId) {
        ListView lv = taskList(act);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            ViewGroup tasks = row.findViewById(R.id.LAYOUT_ITEM_DISP_TAKSLIST);
            for (int k = 0; k < tasks.getChildCount(); k++) {
                View t = tasks.getChildAt(k).findViewById(R.id.LAYOUT_DISP_TASK);
                if (Integer.valueOf(taskId).equals(t.getTag()))
                    return t;
            }
        }
        return null;
    }

    /** The list of the task page (page 0 of the main screen). */
    public static ListView taskList(Activity act) {
        return page(act, MainDispTaskFragment.class).getView().findViewById(R.id.LISTVIEW_MAIN);
    }

    public static <F extends Fragment> F page(Activity act, Class<F> cls) {
        for (Fragment f : ((FragmentActivity) act).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        return null;
    }

    /** The entries of the message page, newest last: "title: content". */
    public static List<String> messages(Activity act) {
        ListView lv = page(act, MainMessFragment.class).getView().findViewById(R.id.LISTVIEW_MAIN);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            MessgInfo m = (MessgInfo) lv.getAdapter().getItem(i);
            if (m.nType == 1)
                out.add(m.strBridge + ": " + m.strContent);
        }
        return out;
    }

    public static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Asks the stand-in directly (in the session of the logged-in app), to read its store back. */
    public static JSONObject ask(StubServer server, String query) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getHttpPort() + "/?sessionid=" + GseStatic.sessionid + "&" + query);
        java.net.URLConnection conn = url.openConnection();
        conn.setRequestProperty("Connection", "close");
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The stand-in's record of one task (cmd 78 for today, all of this session's department). */
    public static JSONObject serverTask(StubServer server, int taskId) throws Exception {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JSONObject r = ask(server, "cmd=78&date=" + today + "&startpos=" + taskId + "&requestnum=1");
        return r.getJSONObject("body").getJSONArray("TaskInfoList").getJSONObject(0)
                .getJSONArray("TaskInfo").getJSONObject(0);
    }

    /** The dispatch command popup's content while it shows over some screen, else null. */
    public static View cmdPopup() throws Exception {
        if (RecvActivity.mCmdHelper == null || RecvActivity.mCmdHelper.mCmdPupop == null
                || !RecvActivity.mCmdHelper.mCmdPupop.isShowing())
            return null;
        Field f = com.nortaria.client.util.PupopBaseDlg.class.getDeclaredField("shareView");
        f.setAccessible(true);
        return (View) f.get(RecvActivity.mCmdHelper.mCmdPupop);
    }

    /** Push 183: the server's dispatch command for a task. */
    public static void command(int cmbId, int taskId, int cmdIndex) {
        push("{\"head\":{\"msg\":183,\"errorcode\":0},\"body\":{\"CmbID\":" + cmbId + ",\"CmdIndex\":"
                + cmdIndex + ",\"TaskID\":" + taskId + ",\"ExcuteResult\":-1}}");
    }

    /**
     * Taps a task on the list; the screen it starts (DispDetailCommonActivity or, for department 2,
     * DispDetailDeviceActivity) is started with its intent while the list goes to the back.
     */
    public static <T extends Activity> ActivityController<T> openTask(ActivityController<? extends Activity> main,
                                                                      int taskId, Class<T> expected) {
        taskView(main.get(), taskId).performClick();
        Intent it = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), it.getComponent().getClassName());
        main.pause();
        ActivityController<T> c = Robolectric.buildActivity(expected, it).setup();
        main.stop();
        TestUtil.idle(100);
        return c;
    }

    /** Puts the device at a position, as its GPS last reported it. */
    public static void gpsAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location loc = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, loc);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
