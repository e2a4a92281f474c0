/*
 * Reads an OkHttp response body as a String and hands it, with an optional caller tag object, to a
 * DisposeDataListener on the main thread. Failures reach onFailure with a null reason and the same
 * tag.
 */
package com.nortaria.client.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CommonCallback implements Callback {
    private DisposeDataListener mListener = null;
    private Handler mDeliveryHandler = null;
    /**
     * Returned untouched as the second argument of every listener call, so one listener can tell
     * its requests apart.
     */
    private Object mObject = null;

    public CommonCallback(DisposeDataListener listener) {
        mListener = listener;
        mDeliveryHandler = new Handler(Looper.getMainLooper());
    }

    public CommonCallback(DisposeDataListener listener, Object obj) {
        mListener = listener;
        mDeliveryHandler = new Handler(Looper.getMainLooper());
        mObject = obj;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        //UI线程
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null) {
                    mListener.onFailure(null, mObject);
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // The body is read in full on OkHttp's thread before posting. The HTTP status is not
        // checked, so an error page still reaches onSuccess as text.
        final String result = response.body().string();
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                if(result == null) {
                    if(mListener != null) {
                        mListener.onFailure(null, mObject);
                    }
                } else {
                    if(mListener != null) {
                        mListener.onSuccess(result, mObject);
                    }
                }
            }
        });
    }
}
