/*
 * Adds a progress callback to the data listener for downloads.
 */
package com.nortaria.client.okhttp;

//下载的回调接口
public interface DisposeDownloadListener extends DisposeDataListener {
    public void onProgress(int progrss); //更新进度
}
