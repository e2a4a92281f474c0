/*
 * Sends requests to the application server through one shared OkHttpClient, configured once with
 * 30-second connect, read and write timeouts and redirect following. Each request method builds a
 * Request with CommonRequest, enqueues it asynchronously and returns the Call so the caller can
 * cancel it. Server URLs come from GseStatic's address, port and session id, so these must be set
 * before a URL is built; LoginClient.Login sets the session id. Text replies go through
 * CommonCallback, images through BitmapCallback and downloads through CommonFileCallback.
 */
package com.nortaria.client.okhttp;

import android.util.Log;

import com.nortaria.client.main.GseStatic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 远程请求的工具类，包括get,post,请求文件等操作
 */

public class CommonOkHttpClient {
    protected static final String TAG="GSETAG";
    protected static final int TIME_OUT = 30; //超时时间 单位秒

    /**
     * Replaced by setCertificates. Calls already created keep the client they were made with, and
     * later calls use the new one.
     */
    protected static OkHttpClient mOkHttpClient;

    //在静态代码中初始化MOkHttpClient
    static {
        //创建Builder对象
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //初始化Builder的参数
        builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.followRedirects(true);
        //创建OkHttpClient对象
        mOkHttpClient = builder.build();
    }

    /**
     * @param certificates 对于证书配置可添加张数不限
     */
    public static void setCertificates(InputStream... certificates) {
        // newBuilder keeps the existing timeouts and redirect setting and only swaps in the SSL
        // socket factory built from the given certificates.
        mOkHttpClient = mOkHttpClient.newBuilder()
                .sslSocketFactory(HttpsUtils.getSslSocketFactory(certificates, null, null))
                .build();
    }

    public static void setCertificates() {
        mOkHttpClient = mOkHttpClient.newBuilder()
                .sslSocketFactory(HttpsUtils.getSslSocketFactory())
                .build();
    }

    /**
     * Joins http, the server address, a colon, the port, a slash, and the query sessionid=
     * followed by GseStatic.sessionid.
     */
    protected static String MakeUrl() {
        String url = "http://";
        url += GseStatic.serveraddress;
        url += ":";
        url += GseStatic.SERVERPORT;
        url += "/";
        url += "?sessionid=";
        url += GseStatic.sessionid;
        return url;
    }

    /**
     * Same URL as MakeUrl() with &cmd= and the given code appended. The request methods below use
     * the plain form and carry cmd inside the params instead.
     */
    protected static String MakeUrl(String cmd) {
        String url = "http://";
        url += GseStatic.serveraddress;
        url += ":";
        url += GseStatic.SERVERPORT;
        url += "/";
        url += "?sessionid=";
        url += GseStatic.sessionid;
        url += "&cmd=" + cmd;
        return url;
    }

    /**
     * 通过Get方式获取数据
     *
     * @param params
     */
    public static Call get(RequestParams params, DisposeDataListener listener) {
        final Request request = CommonRequest.createGetRequest(MakeUrl(), params);
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue((new CommonCallback(listener)));
        return call;
    }

    /**
     * obj is handed back unchanged as the second argument of the listener calls.
     */
    public static Call get(RequestParams params, DisposeDataListener listener, Object obj) {
        final Request request = CommonRequest.createGetRequest(MakeUrl(), params);
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue((new CommonCallback(listener, obj)));
        return call;
    }


    /**
     * 通过Post方式提交数据
     */
    public static Call post(RequestParams params, DisposeDataListener listener) {
        Request request = CommonRequest.createPostRequest(MakeUrl(), params);
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue((new CommonCallback(listener)));
        return call;
    }

    /**
     * Unlike the other methods, the URL is taken as given rather than built by MakeUrl, and
     * headers feed CommonRequest.createGetRequestEx.
     */
    public static Call downloadFile(String url, RequestParams headers, DisposeDownloadListener listener, String savepath) {
        Request request = CommonRequest.createGetRequestEx(url, headers);
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue((new CommonFileCallback(new DisposeDownloadHandle(listener, savepath))));
        return call;
    }

    public static Call downloadBitmap(RequestParams params, DisposeDataListener listener) {
        Request request = CommonRequest.createGetRequest(MakeUrl(), params);
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue((new BitmapCallback(listener)));
        return call;
    }

    public static Call uploadFile(RequestParams params, File signFile, DisposeDataListener listener) {
        // The whole file is copied into memory in 1 KB reads before the request body is built, so
        // its size is bounded by available heap.
        ByteArrayOutputStream bosOUT = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bosOUT);
        try (InputStream is = new FileInputStream(signFile)) {
            int len;
            byte buf[] = new byte[1024]; //设定写数据的缓冲区大小
            while ((len = is.read(buf)) != -1) { //循环，直到没有数据为止
                dos.write(buf, 0, len); //将数据写入输出流
                Log.d(TAG, "uploadFile: write len="+len);
            }
            dos.flush(); //更新数据流
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException " + e.toString());
            // On a read failure the listener's onFailure is still posted to the main thread, and
            // null is returned instead of a Call, so callers must check for null.
            new CommonCallback(listener).onFailure(null, e);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException " + e.toString());
            new CommonCallback(listener).onFailure(null, e);
            return null;
        }
        //将读取的数据写入Body中
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bosOUT.toByteArray());
        Request request = CommonRequest.createUploadRequest(MakeUrl(), params, body);
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new CommonCallback(listener));
        return call;
    }

}
