package com.nortaria.client.dispcomm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.MainMessFragment;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.main.GseActivityLifeCb;
import com.nortaria.client.main.GseApp;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.RecvActivity;
import com.nortaria.client.util.NotifyUtil;
import com.nortaria.client.util.PupopBaseDlg;
import com.nortaria.server.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the dispatch tests: log in, send pushes, read the screens and the stand-in. */
public final class DispSteps {
    private DispSteps() {
    }

    /**
     * As a new process: drops what statics kept from an earlier test (the lifecycle tracker bound
     * to an earlier Application, the notifier, the command helper) and binds the tracker to this
     * test's Application, as GseApp does.
     */
    public static void freshProcess() throws Exception {
        TestUtil.field(NotifyUtil.class, "instance").set(null, null);
        TestUtil.freshLifecycleTracker();
        RecvActivity.mCmdHelper = null;
        DispCmdHelper.isCmdPopShowing = false;
        GseApp.isRunningBackground = false;
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The user leaves the app: the command popup is closed, the screens started by these steps are
     * destroyed (their location updates and dialogs end with them) and the statics are dropped, so
     * the next test's GseApp binds its own tracker.
     */
    public static void endProcess() throws Exception {
        DispCmdHelper h = RecvActivity.mCmdHelper;
        if (h != null && h.mCmdPupop != null)
            h.mCmdPupop.Dismiss();
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        started.clear();
        TestUtil.field(GseActivityLifeCb.class, "instance").set(null, null);
        TestUtil.field(NotifyUtil.class, "instance").set(null, null);
        RecvActivity.mCmdHelper = null;
        GseApp.isRunningBackground = false;
        TestUtil.idle(40);
    }

    /** Keeps a started screen, for endProcess to end it; returns it. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        started.add(c);
        return c;
    }

    /** Logs in (TestUtil.login) to the task list and waits for its rows; endProcess ends the screen. */
    public static ActivityController<MainDispTaskActivity> taskList(StubServer server, String opno, int dept, int rows)
            throws Exception {
        ActivityController<MainDispTaskActivity> c = track(TestUtil.login(server, opno, dept, MainDispTaskActivity.class));
        assertTrue(TestUtil.idleUntil(5000, () -> rows(c.get()).size() == rows));
        return c;
    }

    /** A push as SockRecvService hands it on: the JPUSH broadcast with the frame's JSON. */
    public static void push(String json) {
        TestUtil.push(json, 40);
    }

    /** Push 183: the server's dispatch command for a task. */
    public static void command(int cmbId, int taskId, int cmdIndex) {
        push("{\"head\":{\"msg\":183,\"errorcode\":0},\"body\":{\"CmbID\":" + cmbId + ",\"CmdIndex\":"
                + cmdIndex + ",\"TaskID\":" + taskId + ",\"ExcuteResult\":-1}}");
    }

    /** Push 181: a new task at bridge 103A of flight CmbID 3. */
    public static void newTask(int taskId, String name, String opno, int result, String sendTime) {
        push("{\"head\":{\"msg\":181,\"errorcode\":0},\"body\":{\"CmbID\":3,\"CraftNo\":\"B-1003\",\"CraftType\":\"A321\","
                + "\"AirLine\":\"广州-本场-广州\",\"FlightSite\":\"103\",\"FlightSiteType\":0,\"InFlightID\":\"F3A\","
                + "\"InFlightNo\":\"CZ3401\",\"ArriveTime\":\"\",\"InFlightState\":\"前方起飞\",\"OutFlightID\":\"F3D\","
                + "\"OutFlightNo\":\"CZ3402\",\"LeaveTime\":\"\",\"OutFlightState\":\"\",\"TaskInfo\":[{\"TaskID\":" + taskId
                + ",\"TaskTypeID\":2,\"TaskName\":\"" + name + "\",\"BridgeID\":\"B103A\",\"BridgeName\":\"103A\","
                + "\"OperatorNo\":\"" + opno + "\",\"OperatorName\":\"\",\"CmdIndex\":1,\"ExcuteResult\":" + result
                + ",\"SendTime\":\"" + sendTime + "\"}]}}");
    }

    public static <F extends Fragment> F page(Activity act, Class<F> cls) {
        for (Fragment f : ((FragmentActivity) act).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        return null;
    }

    private static List<View> rowViews(Activity act) {
        ListView lv = page(act, MainDispTaskFragment.class).getView().findViewById(R.id.LISTVIEW_MAIN);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(lv.getAdapter().getView(i, null, lv));
        return out;
    }

    /** The task list rows as shown: "bridge plane signed out-state | id:task:status ...". */
    public static List<String> rows(Activity act) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(act)) {
            StringBuilder sb = new StringBuilder(text(row, R.id.TEXT_ITEM_TASK_BRIDGE) + " " + text(row, R.id.TEXT_ITEM_TASK_PLANE_NO)
                    + " " + text(row, R.id.TEXT_ITEM_TASK_IS_SIGNED) + " " + text(row, R.id.TEXT_ITEM_TASK_FSTATUS_OU) + " |");
            ViewGroup tasks = row.findViewById(R.id.LAYOUT_ITEM_DISP_TAKSLIST);
            for (int k = 0; k < tasks.getChildCount(); k++) {
                View t = tasks.getChildAt(k);
                sb.append(' ').append(t.findViewById(R.id.LAYOUT_DISP_TASK).getTag()).append(':')
                        .append(text(t, R.id.TEXT_ITEM_DISP_TASK)).append(':').append(text(t, R.id.TEXT_ITEM_DISP_TASKRESULT));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** A task's element (LAYOUT_DISP_TASK) in the list. */
    public static View taskView(Activity act, int taskId) {
        for (View row : rowViews(act)) {
            ViewGroup tasks = row.findViewById(R.id.LAYOUT_ITEM_DISP_TAKSLIST);
            for (int k = 0; k < tasks.getChildCount(); k++) {
                View t = tasks.getChildAt(k).findViewById(R.id.LAYOUT_DISP_TASK);
                if (Integer.valueOf(taskId).equals(t.getTag()))
                    return t;
            }
        }
        return null;
    }

    /** The message page's entries: "title: content". */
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

    /** The dispatch command popup's content while it shows, else null. */
    public static View cmdPopup() throws Exception {
        DispCmdHelper h = RecvActivity.mCmdHelper;
        if (h == null || h.mCmdPupop == null || !h.mCmdPupop.isShowing())
            return null;
        return (View) TestUtil.field(PupopBaseDlg.class, "shareView").get(h.mCmdPupop);
    }

    /** Two taps on a button of the command popup. */
    public static void answer(int buttonId) throws Exception {
        cmdPopup().findViewById(buttonId).performClick();
        cmdPopup().findViewById(buttonId).performClick();
    }

    /** Lets the showing command's countdown run out within a second or two. */
    public static void countdownEnds() throws Exception {
        TestUtil.idleUntil(2000, () -> cmdPopup() != null);
        TestUtil.field(DispCmdDlg.class, "nTickCount").setInt(RecvActivity.mCmdHelper.mCmdPupop, 1);
        assertTrue(TestUtil.idleUntil(3000, () -> cmdPopup() == null));
    }

    /** Taps a task on the list and starts the detail screen it asks for; the list goes to the back. */
    public static <T extends Activity> ActivityController<T> openTask(ActivityController<? extends Activity> main,
                                                                      int taskId, Class<T> expected) {
        taskView(main.get(), taskId).performClick();
        Intent it = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), it.getComponent().getClassName());
        main.pause();
        ActivityController<T> c = track(Robolectric.buildActivity(expected, it).setup());
        main.stop();
        TestUtil.idle(100);
        return c;
    }

    /** Puts the device at a position, as its GPS last reported it. */
    public static void gpsAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** The stand-in's record of a task of the session's department. */
    public static JSONObject serverTask(StubServer server, int taskId) throws Exception {
        JSONObject r = TestUtil.ask(server, GseStatic.sessionid, "cmd=78&date=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + "&startpos=" + taskId + "&requestnum=1");
        return r.getJSONObject("body").getJSONArray("TaskInfoList").getJSONObject(0)
                .getJSONArray("TaskInfo").getJSONObject(0);
    }
}
