/*
 * Robolectric tests that play NFC card swipes into the dispatch client's task list, task detail
 * and release list, and check the popup the swipe opens, the toasts, and the task records held by
 * the inherited server field of DispTestBase. setUp makes the emulated device report a working,
 * enabled NFC adapter. swipe builds a tag and hands it to the activity as Android would, then
 * reaches the activity's NFC helper and its popup by reflection. The tests keep the popup returned
 * by the first swipe and check it after later swipes, so they rely on the helper reusing one
 * popup. Server answers arrive later, so results are polled with TestUtil.idleUntil and a timeout.
 */
package com.nortaria.client.util;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.DispDetailCommonActivity;
import com.nortaria.client.dispcomm.DispSteps;
import com.nortaria.client.dispcomm.DispTestBase;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.fngxng.MainDispFngxngActivity;
import com.nortaria.client.main.GseStatic;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card swipes on the task list (cmds 61, 62), the task detail (cmd 60) and the release list (cmd 60). */
@RunWith(RobolectricTestRunner.class)
public class NfcSwipeTest extends DispTestBase {

    @Before
    public void setUp() throws Exception {
        // All three steps are needed: getDefaultAdapter below returns an adapter only when the
        // hardware flag is set, and the NFC feature and enabled state are what code checking for
        // NFC would see.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        // Calls getDefaultAdapter, so this must come after the hardware flag; a null adapter would
        // fail in shadowOf.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** Android hands a discovered card to the activity in front: pause, the tag's intent, resume. No uid: a card read without one. */
    private static NfcPopBaseDlg swipe(ActivityController<? extends Activity> c, int... uid) throws Exception {
        // With no uid the id stays null, which countdownEndsWithItsPopup uses as a failed read.
        byte[] id = uid.length == 0 ? null : new byte[uid.length];
        // Each int is narrowed to a byte, so 0xA1 (161) is stored as -95 with the same bits.
        for (int i = 0; i < uid.length; i++)
            id[i] = (byte) uid[i];
        // createMockTag is a hidden Tag method, reached by reflection; with no tech lists or
        // extras, the tag carries only its id.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, id, new int[0], new Bundle[0], 0L);
        Intent it = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        it.putExtra(NfcAdapter.EXTRA_TAG, tag);
        it.putExtra(NfcAdapter.EXTRA_ID, id);
        // Pausing before the new intent and resuming after is how Android delivers onNewIntent to
        // an activity in front.
        c.pause().newIntent(it).resume();
        // Walks up to the class that holds mNfcHelper: the first whose simple name starts with
        // Main or equals DispDetailActivity; for DispDetailCommonActivity the walk continues into
        // its superclasses. An activity with no such class in its chain would end at a null class.
        Class<?> k = c.get().getClass();
        while (!k.getSimpleName().startsWith("Main") && !k.getSimpleName().equals("DispDetailActivity"))
            k = k.getSuperclass();
        Object helper = TestUtil.field(k, "mNfcHelper").get(c.get());
        return (NfcPopBaseDlg) TestUtil.field(NfcHelper.class, "mNfcPupDlg").get(helper);
    }

    private static String tip(NfcPopBaseDlg dlg) {
        // Reads the popup's status line from the shared view.
        return TestUtil.text(dlg.shareView, R.id.TEXT_NFCTIP);
    }

    /** On the list a stand's card shows its tasks; other operators' tasks can be taken over, offered ones taken (cmd 62). */
    @Test
    public void listSwipeTakesOverCheckedTasks() throws Exception {
        // Logs in operator 1001 straight into the task list and tracks the controller through
        // DispSteps.
        ActivityController<MainDispTaskActivity> c = DispSteps.track(TestUtil.login(server, "1001", 1, MainDispTaskActivity.class));
        // The card with uid 04 A1 01 03 belongs to stand 103, as the flight line asserted below
        // shows.
        NfcPopBaseDlg dlg = swipe(c, 0x04, 0xA1, 0x01, 0x03);
        assertTrue(dlg.mShowDlg.isShowing());
        View v = dlg.shareView;
        // The task rows are filled only once the server answers, so wait up to 5 s for the content
        // layout.
        assertTrue(TestUtil.idleUntil(5000, () -> v.findViewById(R.id.LAYOUT_NFC_CONTENT).getVisibility() == View.VISIBLE));
        assertEquals("103 B-1003 CZ3401", TestUtil.text(v, R.id.TEXT_NFC_FLSITE) + " "
                + TestUtil.text(v, R.id.TEXT_NFC_CRAFTNO) + " " + TestUtil.text(v, R.id.TEXT_NFC_FLIGHT_IN));
        assertEquals("靠桥(李靠桥) 103A", TestUtil.text(v, R.id.TEXT_TASKNAME_1) + " " + TestUtil.text(v, R.id.TEXT_TASK_BRIDGE_1));
        assertEquals("撤桥(李靠桥)", TestUtil.text(v, R.id.TEXT_TASKNAME_2));
        // Two tasks are listed, so the third row stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.LAYOUT_TAKS_ITEM_3).getVisibility());

        // Confirming with no row ticked only shows a toast; nothing is sent.
        v.findViewById(R.id.BTN_NFC_TASK_POS).performClick();
        assertEquals("未选择任务", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.LAYOUT_TAKS_ITEM_1).performClick();
        v.findViewById(R.id.LAYOUT_TAKS_ITEM_2).performClick();
        v.findViewById(R.id.BTN_NFC_TASK_POS).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
        // Both ticked tasks, 6 and 7, are now marked swiped on the server.
        assertEquals(1, DispSteps.serverTask(server, 6).getInt("WorkCard"));
        assertEquals(1, DispSteps.serverTask(server, 7).getInt("WorkCard"));
        // A successful submit closes the popup by itself.
        assertTrue(TestUtil.idleUntil(2000, () -> !dlg.mShowDlg.isShowing()));

        // stand 101: the operator's own task is refused; an unknown card is told
        swipe(c, 0x04, 0xA1, 0x01, 0x01);
        assertTrue(TestUtil.idleUntil(5000, () -> v.findViewById(R.id.LAYOUT_NFC_CONTENT).getVisibility() == View.VISIBLE));
        assertEquals("靠桥(王靠桥)", TestUtil.text(v, R.id.TEXT_TASKNAME_1));
        // Tapping the operator's own task shows a toast instead of ticking the row.
        v.findViewById(R.id.LAYOUT_TAKS_ITEM_1).performClick();
        assertEquals("该任务已经完成交接", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.BTN_NFC_TASK_NEG).performClick();
        swipe(c, 0x0B, 0xAD);
        assertTrue(TestUtil.idleUntil(5000, () -> "卡片未登记".equals(tip(dlg))));
        // The unregistered card's id is shown as lowercase hex, two digits a byte: bytes 0B AD
        // give "0bad".
        assertEquals("0bad", TestUtil.text(v, R.id.TEXT_NFCCARDID));
        v.findViewById(R.id.BTN_NFC_TASK_NEG).performClick();

        // stand 202: no apron task yet, so the task types are offered with no operator; one ticked is created (cmd 62)
        swipe(c, 0x04, 0xA1, 0x02, 0x02);
        assertTrue(TestUtil.idleUntil(5000, () -> v.findViewById(R.id.LAYOUT_NFC_CONTENT).getVisibility() == View.VISIBLE));
        // The offered task types carry no operator name in brackets.
        assertEquals("靠桥 撤桥", TestUtil.text(v, R.id.TEXT_TASKNAME_1) + " " + TestUtil.text(v, R.id.TEXT_TASKNAME_2));
        v.findViewById(R.id.LAYOUT_TAKS_ITEM_2).performClick();
        v.findViewById(R.id.BTN_NFC_TASK_POS).performClick();
        assertTrue(TestUtil.idleUntil(5000, () -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
        // The new task is server task 19, owned by the logged-in operator and already marked
        // swiped.
        JSONObject created = DispSteps.serverTask(server, 19);
        assertEquals("撤桥 1001 1", created.getString("TaskName") + " " + created.getString("OperatorNo")
                + " " + created.getInt("WorkCard"));
    }

    /** On a task's detail the card is reported with the task (cmd 60): an unregistered one is refused; the stand's marks it swiped. */
    @Test
    public void detailSwipeMarksTheTask() throws Exception {
        ActivityController<MainDispTaskActivity> main = DispSteps.taskList(server, "1002", 1, 7);
        // Opens task 6 of the list in its detail activity; main stays alive so its list can be
        // checked later.
        ActivityController<DispDetailCommonActivity> det = DispSteps.openTask(main, 6, DispDetailCommonActivity.class);
        NfcPopBaseDlg dlg = swipe(det, 0xDE, 0xAD, 0x00, 0x01);
        assertTrue(TestUtil.idleUntil(5000, () -> "刷卡失败：卡片未登记".equals(tip(dlg))));
        // The refused card leaves task 6 unmarked.
        assertEquals(0, DispSteps.serverTask(server, 6).getInt("WorkCard"));
        swipe(det, 0x04, 0xA1, 0x01, 0x03);
        assertTrue(TestUtil.idleUntil(5000, () -> "[李靠桥] 任务刷卡成功".equals(tip(dlg))));
        assertEquals("已刷卡", TestUtil.text(det.get().findViewById(R.id.LAYOUT_DISPDETAIL_TASK).getRootView(),
                R.id.TEXT_DISPDETAIL_CARD));
        assertEquals(1, DispSteps.serverTask(server, 6).getInt("WorkCard"));
        // The swipe also updates task 6's row in the list activity behind the detail.
        assertEquals(View.VISIBLE, DispSteps.taskView(main.get(), 6).findViewById(R.id.IMG_CARD_TASK_STATUS).getVisibility());
        dlg.sucbutton.performClick();
        assertFalse(dlg.mShowDlg.isShowing());

        // With the server down the report fails and the popup asks for a retry.
        server.stop();
        swipe(det, 0x04, 0xA1, 0x01, 0x03);
        assertTrue(TestUtil.idleUntil(5000, () -> "刷卡失败，请稍后重试".equals(tip(dlg))));
    }

    /** A failed read's popup, tapped away during its countdown, leaves no countdown to close the next card's popup. */
    @Test
    public void countdownEndsWithItsPopup() throws Exception {
        ActivityController<MainDispTaskActivity> main = DispSteps.taskList(server, "1002", 1, 7);
        ActivityController<DispDetailCommonActivity> det = DispSteps.openTask(main, 6, DispDetailCommonActivity.class);
        // A read without an id fails at once, so the tip is checked with no waiting.
        NfcPopBaseDlg dlg = swipe(det);
        assertEquals("刷卡失败", tip(dlg));
        // Tapping the button closes the failed read's popup during its countdown.
        dlg.sucbutton.performClick();
        swipe(det, 0x04, 0xA1, 0x01, 0x03);
        assertTrue(TestUtil.idleUntil(5000, () -> "[李靠桥] 任务刷卡成功".equals(tip(dlg))));
        // Waits 4 s; the popup still shows, so the first popup's countdown did not close the
        // second.
        TestUtil.idle(4000);
        assertTrue(dlg.mShowDlg.isShowing());
    }

    /** On the release list a stand's card signs the release there (type 3); a card without one is a duty swipe. */
    @Test
    public void releaseListSwipe() throws Exception {
        // Logs in operator 8001 into the release list, where a stand's card signs a release.
        ActivityController<MainDispFngxngActivity> c = DispSteps.track(TestUtil.login(server, "8001", 8, MainDispFngxngActivity.class));
        NfcPopBaseDlg dlg = swipe(c, 0x04, 0xA1, 0x01, 0x02);
        assertTrue(TestUtil.idleUntil(5000, () -> "[孙放行] 机务放行刷卡成功".equals(tip(dlg))));
        // The result is also added to the activity's message list with a prefix.
        assertTrue(DispSteps.messages(c.get()).contains("刷卡信息: [孙放行] 机务放行刷卡成功"));
        assertTrue(TestUtil.idleUntil(5000, () -> !dlg.mShowDlg.isShowing()));

        // The operator is on duty before the duty swipe.
        assertEquals(1, GseStatic.onduty);
        // The card 04 A1 02 01 has no stand here, so it counts as a duty swipe and takes the
        // operator off duty.
        swipe(c, 0x04, 0xA1, 0x02, 0x01);
        assertTrue(TestUtil.idleUntil(5000, () -> "[孙放行] 下班刷卡成功".equals(tip(dlg))));
        assertEquals(0, GseStatic.onduty);
    }
}
