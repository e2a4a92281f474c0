package com.nortaria.client.comm;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Flight search by aircraft number and by flight number (cmd A3). */
@RunWith(RobolectricTestRunner.class)
public class FlightSearchTest extends StandInTestBase {
    private FlightSearchActivity act;
    private EditText query;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestUtil.verifiedDevice(server);
        // the intent the flights page builds for its search bar
        act = Robolectric.buildActivity(FlightSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FlightSearchActivity.class)).setup().get();
        query = act.findViewById(R.id.SEARCHVIEW_MAIN).findViewById(R.id.search_src_text);
        list = act.findViewById(R.id.LISTVIEW_MAIN);
    }

    private String search(String text) throws Exception {
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestUtil.idleUntil(5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        return MainFligTest.rows(list, R.id.TEXT_ITEM_PLANE_NO);
    }

    /** By aircraft number and by flight number; clearing the text empties the list without a search. */
    @Test
    public void searchByCraftAndFlightNumber() throws Exception {
        assertEquals("B-5005 B-5002", search("b-50"));   // by time: 07:50 departure, 08:20 arrival
        assertEquals("B-6001 B-8004", search("CA1"));
        assertEquals("CA1201 CA1501", MainFligTest.rows(list, R.id.TEXT_ITEM_FLIGHT_IN));

        Dialog last = ShadowDialog.getLatestDialog();
        query.setText("");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestUtil.idle(200);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(last == ShadowDialog.getLatestDialog() && !last.isShowing());
    }

    /** With the server gone both queries fail: the wait ends and nothing is listed. */
    @Test
    public void searchWithServerStopped() throws Exception {
        server.stop();
        assertEquals("", search("CA1"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
