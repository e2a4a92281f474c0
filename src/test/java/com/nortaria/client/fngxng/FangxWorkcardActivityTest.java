/*
 * Tests the work card screen by calling its JavaScript bridge object directly, as the page's
 * script would. The server is started here with web port 8009, and this class manages it itself
 * rather than through StandInTestBase. openCard taps a release-list row, builds
 * FangxWorkcardActivity from the started intent and takes the object it registered as "jsObj".
 * Results are checked three ways: by toasts, by the page HTML fetched again from pageUrl, which
 * reflects what the server stored, and by the javascript: URLs the activity loads to hand photos
 * and signatures back to the page.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.SignActivity;
import com.nortaria.client.main.GseStatic;
import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work card page (web port 8009) and its JavaScript bridge, driven as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class FangxWorkcardActivityTest {
    private StubServer server;
    private FangxWorkcardActivity act;
    private FangxWorkcardActivity.Js js;

    @Before
    public void setUp() throws Exception {
        // Port 8009 is the web port the work card URL points at.
        server = StubServer.start("stubs/server/data", "127.0.0.1", 0, 8009, 0);
    }

    @After
    public void tearDown() {
        // act is null when a test fails before openCard. StopWork runs on the activity's
        // mNetDealData before the server goes away.
        if (act != null)
            act.mNetDealData.StopWork();
        server.stop();
    }

    /** Opens the work card of the release card (a single daily task) by tapping its row. */
    private void openCard(MainDispFngxngActivity list, int cmbId) {
        Dept8.tapRow(list, cmbId);
        Intent next = Dept8.started();
        // setup() takes the activity through create, start and resume, since Robolectric does not
        // launch the started intent.
        act = Robolectric.buildActivity(FangxWorkcardActivity.class, next).setup().get();
        js = (FangxWorkcardActivity.Js) shadowOf(webView()).getJavascriptInterface("jsObj");
    }

    private WebView webView() {
        return act.findViewById(R.id.WEBVIEW_FANGX);
    }

    /**
     * Fetches the page again on each call, so polling sees what the server holds now. pageUrl must
     * be set first.
     */
    private String page() throws Exception {
        return TestUtil.get(pageUrl);
    }

    private String pageUrl;

    private boolean toast(String text) throws Exception {
        return TestUtil.idleUntil(5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The page of card 2 (HH) loads from port 8009; its radio, check, edit and progress posts are stored. */
    @Test
    public void workcardPageAndPosts() throws Exception {
        openCard(Dept8.openReleaseList(server).get(), 2);
        pageUrl = shadowOf(webView()).getLastLoadedUrl();
        // The URL carries the session id, flight MU2302, operator 8001 and bridge 102, with HH as
        // the task path for card 2.
        assertEquals("http://127.0.0.1:8009/jwfx/HH/index?sessionid=" + GseStatic.sessionid
                + "&flightNo=MU2302&Operator=8001&Bridge=102", pageUrl);
        String html = TestUtil.get(pageUrl);
        // The page must reference the bridge object and each function the tests call on it.
        for (String m : new String[]{"window.jsObj", "goRadio", "goCheck", "goEdit", "goNoticeMessage", "goAppCamera", "goSigned"})
            assertTrue(m, html.contains(m));

        js.goRadio("radio_1", "0");
        assertTrue(toast("提交参数成功"));
        // The toast is reset so the next wait cannot pass on the previous, identical success
        // toast.
        ShadowToast.reset();
        js.goCheck("check_1", "1");
        assertTrue(toast("提交参数成功"));
        ShadowToast.reset();
        js.goEdit("edit_1", "左发滑油渗漏");
        assertTrue(toast("提交参数成功"));
        // two progress notices queued while the main thread is busy for a moment
        js.goNoticeMessage("start");
        js.goNoticeMessage("end");
        Thread.sleep(400);
        assertTrue(TestUtil.idleUntil(5000, () -> page().contains("[end ")));
        html = page();
        assertTrue(html.contains("[start "));
        // Each earlier post is now reflected in the served HTML: radio value, checked box and
        // edited text.
        assertTrue(html.contains("name='radio_1' value='0' checked"));
        assertTrue(html.contains("id='check_1' checked"));
        assertTrue(html.contains("value='左发滑油渗漏'"));
    }

    /** A photo from the camera and a signature from SignActivity go back to the page and up to the server. */
    @Test
    public void photoAndSignature() throws Exception {
        openCard(Dept8.openReleaseList(server).get(), 2);
        pageUrl = shadowOf(webView()).getLastLoadedUrl();
        js.goAppCamera("外观照片", "photo_1");
        Intent cam = Dept8.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        // The result carries a bitmap under "data", as a camera returning a thumbnail would.
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        assertTrue(toast("上传照片成功"));
        // The page is given the photo as cameraResult('1', base64 JPEG), while the server's page
        // shows it as image/jpeg.
        assertTrue(TestUtil.idleUntil(3000, () -> shadowOf(webView()).getLastLoadedUrl()
                .startsWith("javascript: cameraResult('1','data:image/jpg;base64,")));
        assertTrue(page().contains("<img id='img_photo_1' src='data:image/jpeg;base64,"));

        js.goSigned("sign_1", "1", "sign_1");
        Intent sign = Dept8.started();
        assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
        // The signature is written as a PNG in the files directory and passed back under
        // "pngpath".
        File png = new File(act.getFilesDir(), "sign.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(act).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("pngpath", png.getPath()));
        assertTrue(toast("上传签名成功"));
        assertTrue(TestUtil.idleUntil(5000, () -> page().contains("[sign_1 ")));
        String html = page();
        assertTrue(html.contains("<i>已签 8001"));
        assertTrue(html.contains("<img id='img_sign_1' src='data:image/png;base64,"));
        // Signatures go back to the page through the same cameraResult call, with '0' as the first
        // argument and PNG data.
        assertTrue(TestUtil.idleUntil(3000, () -> shadowOf(webView()).getLastLoadedUrl()
                .startsWith("javascript: cameraResult('0','data:image/png;base64,")));

        // Value "2" opens no SignActivity, yet the page still records it for operator 8001.
        js.goSigned("sign_2", "2", "sign_2");     // not applicable: no signature asked for
        assertNull(Dept8.started());
        assertTrue(TestUtil.idleUntil(5000, () -> page().contains("<i>不适用 8001")));
    }

    /** A camera that saved its photo to the given file and returned no intent: a 640x480 photo goes back whole. */
    @Test
    public void photoSavedByCamera() throws Exception {
        openCard(Dept8.openReleaseList(server).get(), 2);
        js.goAppCamera("外观照片", "photo_1");
        Intent cam = Dept8.started();
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // imageUri is read by reflection to find the file the camera was told to write. The null
        // result intent makes the activity read the photo from that file.
        try (FileOutputStream out = new FileOutputStream(((android.net.Uri) TestUtil.fieldValue(act, "imageUri")).getPath())) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, null);
        String head = "javascript: cameraResult('1','data:image/jpg;base64,";
        assertTrue(TestUtil.idleUntil(3000, () -> shadowOf(webView()).getLastLoadedUrl().startsWith(head)));
        String url = shadowOf(webView()).getLastLoadedUrl();
        // Cuts off the head and the trailing "')" (2 characters) to get the base64 data. A decoded
        // width of 640 shows the full photo came back, not a thumbnail.
        byte[] jpg = android.util.Base64.decode(url.substring(head.length(), url.length() - 2), android.util.Base64.DEFAULT);
        assertEquals(640, android.graphics.BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth());
        assertTrue(toast("上传照片成功"));
    }

    /** A completed card only answers with a notice; nothing is posted and no camera or signature opens. */
    @Test
    public void completedCardIsReadOnly() throws Exception {
        MainDispFngxngActivity list = Dept8.openReleaseList(server).get();
        // The push marks card 2 complete before its work card opens, and the row already shows it.
        TestUtil.push("{\"msg\":\"0C\",\"CmbID\":2,\"FlightID\":\"F2D\",\"KeyName\":\"Complete\",\"KeyValue\":\"1\"}");
        assertEquals("已完成", TestUtil.text(Dept8.row(list, 2), R.id.TEXT_ITEM_DISP_TASKRESULT));
        openCard(list, 2);
        pageUrl = shadowOf(webView()).getLastLoadedUrl();
        js.goRadio("radio_1", "1");
        // The refusal toast appears at once, with no wait, because no request is made.
        assertEquals("任务已完成或者航班已起飞，无法操作", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        js.goAppCamera("外观照片", "photo_1");
        assertEquals("任务已完成或者航班已起飞，无法操作", ShadowToast.getTextOfLatestToast());
        js.goSigned("sign_1", "1", "sign_1");
        assertNull(Dept8.started());
        js.goNoticeMessage("start");
        // The 300 ms idle gives any queued post time to land, so the two negative checks below
        // mean something.
        TestUtil.idle(300);
        String html = page();
        assertFalse(html.contains("value='1' checked"));
        assertFalse(html.contains("[start "));
    }

    /**
     * A signature whose file is gone, and uploads and posts refused by the server (session ended) or
     * not answered, say they failed.
     */
    @Test
    public void refusedOrFailedUploads() throws Exception {
        openCard(Dept8.openReleaseList(server).get(), 2);
        // gone.png is never written, so the signature upload fails.
        js.goSigned("sign_1", "1", "sign_1");
        shadowOf(act).receiveResult(Dept8.started(), Activity.RESULT_OK,
                new Intent().putExtra("pngpath", new File(act.getFilesDir(), "gone.png").getPath()));
        assertTrue(toast("上传签名失败"));
        // After cmd=75 is sent on the app's session, both the photo upload and the radio post
        // fail.
        TestUtil.ask(server, GseStatic.sessionid, "cmd=75");
        js.goAppCamera("外观照片", "photo_1");
        Intent cam = Dept8.started();
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        assertTrue(toast("上传照片失败"));
        js.goRadio("radio_1", "1");
        assertTrue(toast("提交参数失败"));

        server.stop();
        // Reset so the wait below needs a new failure toast, not the identical one from the radio
        // post.
        ShadowToast.reset();
        js.goEdit("edit_1", "正常");
        assertTrue(toast("提交参数失败"));
    }
}
