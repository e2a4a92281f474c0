/*
 * An okhttp Callback that streams a response body into the file named by the handle and reports to
 * a DisposeDownloadListener. onResponse checks the status and writes the body through saveBody.
 * postProgress and postFailure, like the success path, hand every listener call to the main looper
 * through mDeliveryHandler. mProgress keeps the last posted percentage, so repeated values are
 * dropped.
 */
package com.nortaria.client.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves a download to DisposeDownloadHandle.mSavePath. Progress (0-100, only when the length is
 * known) and the result are delivered on the main thread: onSuccess(File, null) or
 * onFailure(OkHttpException, null). A failed download leaves no partial file behind.
 */
public class CommonFileCallback implements Callback {
    //网络错误
    protected final int NETWORK_ERROR = -1;
    //io错误
    protected final int IO_ERROR = -2;

    private DisposeDownloadListener mListener;
    private String mFilePath;
    private Handler mDeliveryHandler;
    /**
     * -1 is below any real percentage, so the first computed value, even 0, is always posted.
     */
    private int mProgress = -1;

    public CommonFileCallback(DisposeDownloadHandle handle) {
        // The listener is read from the handle and cast, and the handle's save path fixes the
        // target file for the lifetime of this callback.
        this.mListener = (DisposeDownloadListener) handle.mListener;
        this.mFilePath = handle.mSavePath;
        this.mDeliveryHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, final IOException ioexception) {
        // okhttp calls this when no response was obtained, for example on a connection error,
        // timeout or cancel, so it is reported as NETWORK_ERROR.
        postFailure(new OkHttpException(NETWORK_ERROR, ioexception));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final File file = new File(mFilePath);
        try {
            // A non-2xx status becomes an IOException so it takes the same path as a broken
            // stream: the file is removed and IO_ERROR is reported.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            saveBody(response.body(), file);
        } catch (IOException e) {
            // Removes whatever part of the body was written before the error. The result of delete
            // is not checked.
            file.delete();
            postFailure(new OkHttpException(IO_ERROR, e));
            return;
        } finally {
            // Runs on both paths and releases the response; success is posted only after it.
            response.close();
        }
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSuccess(file, null);
                }
            }
        });
    }

    private void saveBody(ResponseBody body, File file) throws IOException {
        File dir = file.getParentFile();
        // Missing parent directories are created first. If that fails, the FileOutputStream
        // constructor throws, and the download ends as IO_ERROR.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // contentLength is -1 when the server sends no length, which switches progress off.
        long total = body.contentLength();
        long sum = 0;
        InputStream is = body.byteStream();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                if (total > 0) {
                    // The arithmetic is done in long, so large files do not overflow. Example with
                    // total 10000: reads of 4096, 4096 and 1808 bytes post 40, 81 and 100.
                    postProgress((int) (sum * 100 / total));
                }
            }
            fos.flush();
        } finally {
            // Both streams are closed even when a read or write throws, and the exception still
            // reaches onResponse.
            fos.close();
            is.close();
        }
    }

    // Only a changed percentage is posted.
    private void postProgress(final int progress) {
        if (progress == mProgress) return;
        mProgress = progress;
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProgress(progress);
                }
            }
        });
    }

    private void postFailure(final OkHttpException exception) {
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onFailure(exception, null);
                }
            }
        });
    }
}
