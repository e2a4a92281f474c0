package com.nortaria.client.comm;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nortaria.client.TestUtil;
import com.nortaria.client.cgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signature screen draws, clears, refuses an empty signature and hands back the PNG's path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignTest {

    private static SignActivity start(Intent intent) {
        SignActivity act = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        TestUtil.idle(100);
        return act;
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), SignActivity.class);
    }

    /** A finger stroke along y=50 from x=20 to x=180. */
    private static void stroke(Activity act) {
        View pad = act.findViewById(R.id.PAINT_SIGN);
        long t = SystemClock.uptimeMillis();
        float[][] pts = {{20, 50}, {100, 50}, {180, 50}, {180, 50}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < pts.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], pts[i][0], pts[i][1], 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void ok(Activity act) {
        act.findViewById(R.id.BTN_SIGN_OK).performClick();
    }

    /** The returned PNG: white paper, the stroke in black. */
    private static void assertStroke(String path) throws Exception {
        BufferedImage png = ImageIO.read(new File(path));
        assertEquals(0xFF000000, png.getRGB(100, 50));
        assertEquals(0xFFFFFFFF, png.getRGB(100, 90));
    }

    @Test
    public void drawnSignatureSavedAndReturned() throws Exception {
        SignActivity act = start(intent());
        ok(act);
        assertEquals("请签名", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        stroke(act);
        act.findViewById(R.id.FABTN_SIGN_OK).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        String path = shadowOf(act).getResultIntent().getStringExtra("pngpath");
        assertTrue(path, path.startsWith(act.getExternalFilesDir("/").getPath()) && path.endsWith("/gsesign.png"));
        assertStroke(path);
    }

    /**
     * Cleared is empty again; back cancels; the caller's LOAD_LAST_SIGN=true brings the last drawing back.
     * Legacy graphics: the native BitmapFactory.decodeFile that reloads the drawing needs java.io opened.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void clearBackAndLastSignature() throws Exception {
        SignActivity act = start(intent());
        stroke(act);
        act.findViewById(R.id.BTN_SIGN_CLEAR).performClick();
        ok(act);
        assertEquals("请签名", ShadowToast.getTextOfLatestToast());
        stroke(act);
        act.findViewById(R.id.FABTN_SIGN_CLEAR).performClick();
        act.findViewById(R.id.FABTN_SIGN_OK).performClick();
        assertFalse(act.isFinishing());
        act.findViewById(R.id.BTN_SYS_TITLE_LEFT).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());

        stroke(act = start(intent()));
        ok(act);
        assertTrue(act.isFinishing());
        // without the extra the pad starts empty
        ok(act = start(intent()));
        assertFalse(act.isFinishing());
        // ChargeFragment passes true once its signature is stored: the last drawing is back, OK takes it
        ok(act = start(intent().putExtra("LOAD_LAST_SIGN", true)));
        assertTrue(act.isFinishing());
    }
}
