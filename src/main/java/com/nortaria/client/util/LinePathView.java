/*
 * Records finger strokes into an off-screen ARGB bitmap the size of the view, and writes that
 * bitmap out as PNG. Each gesture builds a Path, which onDraw shows live over the cached bitmap.
 * On ACTION_UP the path is stamped into the cache and then reset. A stroke file loaded before the
 * view has a size waits in mInitBitmap until onSizeChanged creates the cache, and is then drawn
 * in. isTouched records whether there is anything to save: loading or drawing sets it, and clear()
 * resets it.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写签名板：手指在控件上画线，笔迹保存在与控件同大小的位图中。
 * save() 保存白底的签名图片，saveSrcBitmap() 保存透明底的原始笔迹，供 initDrwBitmap() 重新载入。
 */
public class LinePathView extends View {
    private static final float PAINT_WIDTH = 8f;     //笔迹宽度-px

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private Bitmap mCacheBitmap = null;              //笔迹位图
    private Canvas mCacheCanvas = null;
    private Bitmap mInitBitmap = null;               //待载入的上次签名（控件尺寸确定后画入）
    private float mLastX, mLastY;
    private boolean isTouched = false;               //是否已有签名

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(PAINT_WIDTH);
        mPaint.setColor(Color.BLACK);
    }

    /**
     * 载入上次保存的原始笔迹（saveSrcBitmap 的文件）。文件不存在或无法解码时不做任何事。
     * 载入成功即视为已签名。
     */
    public void initDrwBitmap(String path) {
        if (path == null || !new File(path).exists())
            return;
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null)
            return;
        mInitBitmap = bmp;
        isTouched = true;
        // Before the first layout there is no cache canvas, so the bitmap stays in mInitBitmap and
        // onSizeChanged draws it later.
        if (mCacheCanvas != null)
            drawInitBitmap();
        invalidate();
    }

    private void drawInitBitmap() {
        // The loaded image is scaled to fill the whole cache, so a file saved at another view size
        // is stretched rather than cropped. Nulling mInitBitmap afterwards keeps a later size
        // change from drawing it again.
        Rect dst = new Rect(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight());
        mCacheCanvas.drawBitmap(mInitBitmap, null, dst, null);
        mInitBitmap = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size, for example while the view is hidden, leaves the existing cache and its
        // strokes untouched.
        if (w <= 0 || h <= 0)
            return;
        // The old cache is copied in at its original scale. Shrinking the view cuts off strokes
        // outside the new bounds, and growing it adds transparent area.
        Bitmap old = mCacheBitmap;
        mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCacheCanvas = new Canvas(mCacheBitmap);
        if (old != null) {
            // 尺寸变化时保留已有笔迹
            mCacheCanvas.drawBitmap(old, 0, 0, null);
        }
        if (mInitBitmap != null)
            drawInitBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCacheBitmap != null)
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            // Each move curves through the previous point to the midpoint between it and the new
            // point. For example, last (10,10) and new (20,30) end the segment at (15,20).
            case MotionEvent.ACTION_MOVE:
                // 二次贝塞尔曲线使笔迹平滑
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                isTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                // The last quadTo only reaches a midpoint, so lineTo finishes the stroke at the
                // point where the finger lifted.
                mPath.lineTo(x, y);
                if (mCacheCanvas != null)
                    mCacheCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                isTouched = true;
                break;
            // A cancelled gesture is dropped without being stamped into the cache, but isTouched
            // stays true if moves already set it.
            case MotionEvent.ACTION_CANCEL:
                mPath.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    /**
     * 清除签名。
     */
    public void clear() {
        mPath.reset();
        mInitBitmap = null;
        if (mCacheCanvas != null)
            mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        isTouched = false;
        invalidate();
    }

    public boolean getTouched() {
        return isTouched;
    }

    /**
     * 保存签名图片（白底PNG）。
     */
    public void save(String path) throws IOException {
        Bitmap src = getSrcBitmap();
        // Compositing onto an opaque white copy gives a white-backed image, while the cache itself
        // stays transparent for saveSrcBitmap.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, 0, 0, null);
        writePng(out, path);
    }

    /**
     * 保存原始笔迹（透明底PNG），以后可用 initDrwBitmap 载入。
     */
    public void saveSrcBitmap(String path) throws IOException {
        writePng(getSrcBitmap(), path);
    }

    /**
     * Throws rather than returning null when the view was never laid out, so both save methods
     * fail before creating any file.
     */
    private Bitmap getSrcBitmap() throws IOException {
        if (mCacheBitmap == null)
            throw new IOException("signature view has no size");
        return mCacheBitmap;
    }

    private static void writePng(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // The result of mkdirs is not checked; if it fails, the FileOutputStream below reports it
        // as a FileNotFoundException, which is an IOException.
        if (dir != null && !dir.exists())
            dir.mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // compress reports failure by returning false, which becomes an IOException here. The
            // finally block closes the stream in every case.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new IOException("PNG compress failed: " + path);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
