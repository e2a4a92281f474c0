/*
 * Bundles a listener and save path so downloadFile passes both to CommonFileCallback together.
 */
package com.nortaria.client.okhttp;

public class DisposeDownloadHandle {
    public DisposeDataListener mListener = null;
    public String mSavePath = null;

    public DisposeDownloadHandle(DisposeDataListener listener, String savepath) {
        this.mListener = listener;
        this.mSavePath = savepath;
    }
}
