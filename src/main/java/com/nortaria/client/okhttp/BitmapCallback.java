/*
 * Decodes an OkHttp response body into a Bitmap and reports the outcome to a DisposeDataListener
 * on the main thread. Transport failures arrive as an OkHttpException carrying NETWORK_ERROR and
 * the IOException. A body that yields no bitmap arrives as one carrying IO_ERROR and an empty
 * message. Every listener call here passes null as the second argument.
 */
package com.nortaria.client.okhttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BitmapCallback implements Callback {
    //处理进度消息
    private static final int PROGRESS_MESSAGE = 1;

    //网络错误
    protected final int NETWORK_ERROR = -1;
    //io错误
    protected final int IO_ERROR = -2;
    //空消息
    protected final String EMPTY_MSG = "";

    //数据处理接口
    private DisposeDataListener mListener;

    //UI线程的handler
    private Handler mDeliveryHandler;

    //当前下载的进度
    private int mProgress;


    /**
     * The Handler is bound to the main Looper, so each Runnable posted from OkHttp's callback
     * thread runs on the UI thread.
     */
    public BitmapCallback(DisposeDataListener listener) {
        this.mListener = listener;
        //利用Looper创建handler
        this.mDeliveryHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    @Override
    public void onFailure(Call call, final IOException ioexception) {
        //失败,发送失败消息
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onFailure(new OkHttpException(NETWORK_ERROR, ioexception), null);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        //成功，handleResponse
        final Bitmap bitmap = handleResponse(response);
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    mListener.onSuccess(bitmap, null);
                } else {
                    mListener.onFailure(new OkHttpException(IO_ERROR, EMPTY_MSG), null);
                }
            }
        });
    }

    /**
     * Returns null for a null response. BitmapFactory.decodeStream gives null for data it cannot
     * decode, and any exception leaves bitmap null, so each failure reaches onResponse as null.
     */
    private Bitmap handleResponse(Response response) {
        Bitmap bitmap = null;
        if (response == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            //解码失败时返回已有结果
        } finally {
            // The stream is closed whether decoding succeeded or threw.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
