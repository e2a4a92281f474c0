/*
 * Drives the fault detail screen and its add-solution form in Robolectric against the stub server
 * held in the inherited server field. openDetail taps a row of the main list, builds
 * FaultDetailActivity from the intent that tap recorded, and waits for the first history page.
 * openAdd opens the title bar's popup and builds FaultSoluAddActivity the same way. The detail
 * screen must be open before the form, and its history is paged again after the form submits, so
 * the stored solution can be checked. Each test stops the server partway to reach the failure
 * paths.
 */
package com.nortaria.client.mtnc;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.nortaria.client.StandInTestBase;
import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.client.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fault's cause, tools and solution (0B), its support history (81, paged) and adding a solution (82). */
@RunWith(RobolectricTestRunner.class)
public class FaultDetailTest extends StandInTestBase {

    private static FaultDetailActivity openDetail(MainMtncActivity main, int row) throws Exception {
        ListView lv = main.findViewById(R.id.LISTVIEW_MAIN);
        // The row's view is built fresh from the adapter, and its position doubles as the item id.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        // Robolectric only records the intent the list fired, so the next screen has to be built
        // from it by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        FaultDetailActivity act = Robolectric.buildActivity(FaultDetailActivity.class, open).setup().get();
        final Button more = act.findViewById(R.id.BTN_LOAD_MORE);
        // The load-more button shows the loading text until the first history page answers,
        // whether it succeeds or fails; the wait is capped at 5 s.
        assertTrue(TestUtil.idleUntil(5000, () -> !"正在加载…".equals(more.getText().toString())));
        // Gives callbacks posted after the text change time to run before the caller asserts.
        TestUtil.idle(200);
        return act;
    }

    private static FaultSoluAddActivity openAdd(FaultDetailActivity detail) {
        detail.findViewById(R.id.BTN_SYS_TITLE_RIGHT).performClick();
        Mtnc.tapMenu("添加解决方案");
        Intent next = shadowOf(detail).getNextStartedActivity();
        // Checks that the popup entry started the add form before it is built from that intent.
        assertEquals(FaultSoluAddActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FaultSoluAddActivity.class, next).setup().get();
    }

    /** EV001 from the list: the detail fields, history in pages of 5 with tools and solution in their own fields, a new solution appended once. */
    @Test
    public void detailHistoryAndAddedSolution() throws Exception {
        // Row 10 is the last of the 11 rows, the 101A fault EV001.
        FaultDetailActivity detail = openDetail(Mtnc.startMain(server), 10);
        assertEquals("登机桥101A", text(detail, R.id.TEXT_FAULT_DETAIL_BRIDGE));
        assertEquals("桥载电源", text(detail, R.id.TEXT_FAULT_DETAIL_DEVICE));
        assertEquals("已解决", text(detail, R.id.TEXT_FAULT_DETAIL_STATUS));
        assertEquals("接触器老化", text(detail, R.id.TEXT_FAULT_DETAIL_FAULTCAUSE));
        assertEquals("万用表", text(detail, R.id.TEXT_FAULT_DETAIL_SUPPORTTOOL));
        assertEquals("更换接触器", text(detail, R.id.TEXT_FAULT_DETAIL_SOLUTION));

        ListView hist = detail.findViewById(R.id.LISTVIEW_MAIN);
        Button more = detail.findViewById(R.id.BTN_LOAD_MORE);
        // A full first page of 5, with the button still offering more, means the history holds
        // more than 5 entries.
        assertEquals(5, hist.getAdapter().getCount());
        assertEquals("点击加载更多", more.getText().toString());
        // The index column is 1-based, so position 1 shows "#2".
        assertEquals("#2", Mtnc.text(hist, 1, R.id.ITEM_SUPP_INDEX));
        assertEquals("接触器触点烧蚀", Mtnc.text(hist, 1, R.id.ITEM_SUPP_CAUSE));
        assertEquals("螺丝刀", Mtnc.text(hist, 1, R.id.ITEM_SUPP_TOOLS));
        assertEquals("拆下接触器", Mtnc.text(hist, 1, R.id.ITEM_SUPP_SOLUTION));
        assertEquals("褚检修", Mtnc.text(hist, 1, R.id.ITEM_SUPP_OPERATOR));
        more.performClick();
        // The second page brings a single entry (5 + 1 = 6); a short page ends paging, so the
        // button reports no more.
        assertTrue(TestUtil.idleUntil(5000, () -> hist.getAdapter().getCount() == 6));
        // The last history entry repeats the solution shown in the fault's own solution field.
        assertEquals("更换接触器", Mtnc.text(hist, 5, R.id.ITEM_SUPP_SOLUTION));
        assertEquals("没有更多了", more.getText().toString());

        FaultSoluAddActivity add = openAdd(detail);
        ((EditText) add.findViewById(R.id.EDIT_ADDSUPP_CAUSE)).setText("线圈烧毁");
        ((EditText) add.findViewById(R.id.EDIT_ADDSUPP_TOOLS)).setText("电烙铁");
        ((EditText) add.findViewById(R.id.EDIT_ADDSUPP_SOLUTION)).setText("重绕线圈");
        add.findViewById(R.id.BTN_ADD_SOLUT_OK).performClick();
        // The form closes itself only after the server accepts the upload, so this waits for that
        // answer.
        assertTrue(TestUtil.idleUntil(5000, add::isFinishing));
        assertEquals("故障解决方案上传成功", ShadowToast.getTextOfLatestToast());

        // Paging continues after "no more", so the just-stored solution can still be fetched.
        more.performClick();
        TestUtil.idleUntil(5000, () -> hist.getAdapter().getCount() > 6);
        TestUtil.idle(300);
        // Exactly 7 after the extra idle shows the new solution was appended once and earlier
        // pages were not added again.
        assertEquals(7, hist.getAdapter().getCount());
        assertEquals("#7", Mtnc.text(hist, 6, R.id.ITEM_SUPP_INDEX));
        assertEquals("线圈烧毁", Mtnc.text(hist, 6, R.id.ITEM_SUPP_CAUSE));
        assertEquals("电烙铁", Mtnc.text(hist, 6, R.id.ITEM_SUPP_TOOLS));
        assertEquals("重绕线圈", Mtnc.text(hist, 6, R.id.ITEM_SUPP_SOLUTION));
    }

    /** An empty solution is refused unsent; with the server stopped the form stays open and the history says it failed. */
    @Test
    public void refusalsAndFailures() throws Exception {
        // Row 0 is a fault with no history, so the first page is already the last.
        FaultDetailActivity detail = openDetail(Mtnc.startMain(server), 0);
        assertEquals("没有更多了", text(detail, R.id.BTN_LOAD_MORE));
        FaultSoluAddActivity add = openAdd(detail);
        ((EditText) add.findViewById(R.id.EDIT_ADDSUPP_CAUSE)).setText("待查");
        add.findViewById(R.id.BTN_ADD_SOLUT_OK).performClick();
        // The toast is checked with no idling in between, so the refusal happens on the main
        // thread before any request could go out.
        assertEquals("请填写解决方案", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        detail.findViewById(R.id.BTN_LOAD_MORE).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "没有更多了".equals(text(detail, R.id.BTN_LOAD_MORE))));
        // The list stays empty, so the refused form stored nothing.
        assertEquals(0, ((ListView) detail.findViewById(R.id.LISTVIEW_MAIN)).getAdapter().getCount());

        server.stop();
        ((EditText) add.findViewById(R.id.EDIT_ADDSUPP_SOLUTION)).setText("复位");
        add.findViewById(R.id.BTN_ADD_SOLUT_OK).performClick();
        // Once the server is stopped, the upload fails and the form stays open so the entries can
        // be sent again.
        assertTrue(TestUtil.idleUntil(5000, () -> "上传失败，请稍后再试..".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(add.isFinishing());

        detail.findViewById(R.id.BTN_LOAD_MORE).performClick();
        // A failed history load turns the button into a retry prompt.
        assertTrue(TestUtil.idleUntil(5000, () -> "加载失败，点击重试".equals(text(detail, R.id.BTN_LOAD_MORE))));
    }
}
