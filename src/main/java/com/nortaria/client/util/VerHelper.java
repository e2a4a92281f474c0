/*
 * Asks the server for its newest version with cmd GV and compares the returned vercode with this
 * build's VERSION_CODE. onUpdateAvailable runs only for a parsed reply whose version code is
 * strictly higher. onNoUpdateAvailable covers an equal or lower version, a reply that parse()
 * rejects, a failed request, and a request that throws while being set up. In the throwing case
 * the callback runs before version() returns, on the caller's thread.
 */
package com.nortaria.client.util;

import android.content.Context;
import android.util.Log;

import com.nortaria.client.cgo.BuildConfig;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检查：向服务器查询最新版本（cmd GV），比运行中的版本新时回调 onUpdateAvailable。
 * 应答：{"head":{"errorcode":0,"errormsg":""},
 *        "body":{"vername":"3.2.190","verfile":"gseclient-cgo-3.2.190.apk","vercode":32190,"verdesc":"..."}}
 */
public class VerHelper {
    private static final String TAG = "GSETAG";
    private static final String STR_CMD_GETVERSION = "GV";

    public interface OnVerResult {
        void onNoUpdateAvailable();

        void onUpdateAvailable(VerBean verBean);
    }

    /**
     * 服务器上的最新版本信息。
     */
    public static class VerBean {
        public String strVerName = "";     //版本名，如 3.2.190
        public String strVerFile = "";     //服务器上的安装包文件名
        public int nVerCode = 0;           //版本号，如 32190
        public String strVerDesc = "";     //更新说明
    }

    /**
     * 查询最新版本。失败（网络、应答错误）时按没有更新处理。
     */
    public static void version(Context context, final OnVerResult listener) {
        RequestParams params = new RequestParams();
        params.put("cmd", STR_CMD_GETVERSION);
        try {
            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    // The cast assumes the client delivers the response body as a String.
                    VerBean bean = parse((String) responseObj);
                    // For example, vercode 32190 against a build of 32189 offers the update, while
                    // an equal code reports none.
                    if (bean != null && bean.nVerCode > BuildConfig.VERSION_CODE) {
                        Log.d(TAG, "VerHelper: new version " + bean.strVerName + "(" + bean.nVerCode + ")");
                        listener.onUpdateAvailable(bean);
                    } else {
                        listener.onNoUpdateAvailable();
                    }
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Log.d(TAG, "VerHelper: request failed");
                    listener.onNoUpdateAvailable();
                }
            });
        } catch (RuntimeException e) {
            // 例如服务器地址无效，请求无法建立
            Log.d(TAG, "VerHelper: " + e.toString());
            // Reached synchronously, so callers must accept their listener running during this
            // call.
            listener.onNoUpdateAvailable();
        }
    }

    /**
     * 解析应答，errorcode非0、缺少版本信息或格式错误时返回 null。
     */
    private static VerBean parse(String jstr) {
        if (GseUtil.isEmpty(jstr))
            return null;
        try {
            JSONObject jobj = new JSONObject(jstr);
            JSONObject jhead = jobj.getJSONObject("head");
            // A missing head or errorcode makes getInt or getJSONObject throw JSONException, which
            // the catch turns into null like any other bad reply.
            if (jhead.getInt("errorcode") != 0) {
                Log.d(TAG, "VerHelper: errorcode=" + jhead.getInt("errorcode") + " " + jhead.optString("errormsg"));
                return null;
            }
            JSONObject jbody = jobj.getJSONObject("body");
            VerBean bean = new VerBean();
            bean.strVerName = jbody.getString("vername");
            bean.strVerFile = jbody.getString("verfile");
            bean.nVerCode = jbody.getInt("vercode");
            // Only verdesc is optional. A missing vername, verfile or vercode throws and yields
            // null.
            bean.strVerDesc = jbody.optString("verdesc", "");
            // An empty name or file is rejected because ShowVerUpdateDlg builds the saved file
            // name from the name and the download URL from the file.
            if (GseUtil.isEmpty(bean.strVerName) || GseUtil.isEmpty(bean.strVerFile))
                return null;
            return bean;
        } catch (JSONException e) {
            Log.d(TAG, "VerHelper: JSONException " + e.toString());
            return null;
        }
    }
}
