package com.nortaria.client.fngxng;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the dept-8 (aircraft release) tests. */
final class Dept8 {
    private Dept8() {
    }

    /** Logs in as 8001 of department 8 (TestUtil.login) and waits for the release list's four cards. */
    static ActivityController<MainDispFngxngActivity> openReleaseList(StubServer server) throws Exception {
        ActivityController<MainDispFngxngActivity> c = TestUtil.login(server, "8001", GseStatic.USER_DEPT_FNGXNG, MainDispFngxngActivity.class);
        assertTrue(TestUtil.idleUntil(5000, () -> rowCount(c.get()) == 4));
        return c;
    }

    static int rowCount(MainDispFngxngActivity act) {
        return ((ListView) act.findViewById(R.id.LISTVIEW_MAIN)).getAdapter().getCount();
    }

    /** The list row showing the card, laid out as on screen. */
    static View row(MainDispFngxngActivity act, int cmbId) {
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            if (((FangxInfo) v.findViewById(R.id.LAYOUT_DISP_TASK).getTag()).nCmbID == cmbId)
                return v;
        }
        return null;
    }

    /** Taps a row of the list outside its task part. */
    static void tapRow(MainDispFngxngActivity act, int cmbId) {
        ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        View v = row(act, cmbId);
        int pos = lv.getPositionForView(v);
        lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
    }

    /** The next screen the app started, if any. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The newest popup window's content, if it is showing. */
    static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p.getContentView() : null;
    }

    /** Reads back the server's release card (cmd 78, today) with the app's session. */
    static JSONObject serverCard(StubServer server, int cmbId) throws Exception {
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JSONArray a = TestUtil.ask(server, GseStatic.sessionid, "cmd=78&date=" + date).getJSONArray("dispatchlist");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getInt("CmbID") == cmbId)
                return a.getJSONObject(i);
        return null;
    }
}
