package com.nortaria.client.mtnc;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Steps shared by the maintenance tests. */
final class Mtnc {
    private Mtnc() {
    }

    /** What a dept-400 login leaves behind, then the screen LoginActivity starts for it, with the list loaded. */
    static MainMtncActivity startMain(StubServer server) throws Exception {
        TestUtil.verifiedDevice(server);
        GseStatic.operatorno = "40001";
        GseStatic.logindept = GseStatic.USER_DEPT_MAINTAIN;
        GseStatic.sessionid = "mtnc-session";
        MainMtncActivity act = Robolectric.buildActivity(MainMtncActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainMtncActivity.class)).setup().get();
        final ListView lv = act.findViewById(R.id.LISTVIEW_MAIN);
        assertTrue(TestUtil.idleUntil(8000, () -> lv.getAdapter().getCount() > 0));
        TestUtil.idle(100);
        return act;
    }

    /** The text of view id in row i of the list, as the list's adapter binds it. */
    static String text(ListView lv, int i, int id) {
        return TestUtil.text(lv.getAdapter().getView(i, null, lv), id);
    }

    /** Taps the entry titled title in the popup menu that is showing. */
    static void tapMenu(String title) {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        String[] names = g.getViewRootNames();
        for (int w = names.length - 1; w >= 0; w--) {
            ListView lv = findList(g.getRootView(names[w]));
            if (lv == null)
                continue;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (String.valueOf(lv.getAdapter().getItem(i)).equals(title)) {
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                    TestUtil.idle(50);
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = findList(((ViewGroup) v).getChildAt(i));
                if (lv != null)
                    return lv;
            }
        }
        return null;
    }
}
