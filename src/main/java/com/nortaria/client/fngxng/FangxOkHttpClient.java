/*
 * Builds request URLs for two servers and sends requests through the shared mOkHttpClient
 * inherited from CommonOkHttpClient. JSON commands go to the main server port
 * GseStatic.SERVERPORT. Web servlet calls and file uploads go to port 8009 and always carry the
 * session id. get, postFx and postJstr queue the call asynchronously and return the Call so it can
 * be cancelled; results reach the DisposeDataListener through CommonCallback. uploadFileFx uses
 * its own HttpURLConnection thread instead of OkHttp.
 */
package com.nortaria.client.fngxng;

import android.util.Log;

import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.CommonCallback;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.CommonRequest;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

//专门用于访问航调网页专用的类
public class FangxOkHttpClient extends CommonOkHttpClient
{
    // 航调专用端口
    public static final int HTTP_WEBPORT   =   8009;

    //============================================================================================
    //  返回访问数据库相关的URL
    protected static String MakeJstrUrl(String cmd){
        // The command is appended to the path as given, with no query string and no session id.
        String strUrl = "http://" + GseStatic.serveraddress + ":" + GseStatic.SERVERPORT + "/";
        strUrl +=  cmd;
        return strUrl;
    }

    //============================================================================================
    //  返回访问web页面相关的URL
    public static String MakeWebUrl( String servlet, RequestParams params)
    {
        String strUrl = "http://" + GseStatic.serveraddress + ":" + HTTP_WEBPORT + "/";
        // The session id is always the first query parameter, so extra parameters are joined with
        // "&".
        StringBuilder url = new StringBuilder(strUrl + servlet + "?sessionid=" + GseStatic.sessionid);

        if(params != null)
        {
            // Keys and values are appended without URL encoding, so callers must pass values that
            // are already URL-safe.
            for (Map.Entry<String, String> entry : params.urlParams.entrySet())
            {
                url.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return  url.toString();
    }

    //============================================================================================
    //  get 访问
    //============================================================================================
    public static Call get( String servlet, RequestParams params,
                            DisposeDataListener handler, Object instance)
    {
        // Passes null here so the URL carries only the session id, and params are handed to
        // CommonRequest to build the request.
        Request request = CommonRequest.createGetRequest(MakeWebUrl(servlet,null), params);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new CommonCallback(handler, instance));
        return call;
    }

    //============================================================================================
    //  post 访问
    //============================================================================================
    public static Call postFx( String servlet, RequestParams params,
                               DisposeDataListener handler, Object instance)
    {
        // As in get, the URL holds only the session id, and params go to
        // CommonRequest.createPostRequest to form the body.
        Request request = CommonRequest.createPostRequest(MakeWebUrl(servlet,null), params);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new CommonCallback(handler, instance));
        return call;
    }

    //============================================================================================
    //  post发送json串
    //============================================================================================
    public static Call postJstr( final String jsCmd, String json,
                                 DisposeDataListener handler, Object instance)
    {
        Log.d("GSETAG", "postJstr: jstr="+json);
        Request request = CommonRequest.createJstrPostRequest(MakeJstrUrl(jsCmd), json);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new CommonCallback(handler, instance));
        return call;
    }

    //============================================================================================
    //  post 上传文件专用函数 uploadFileFx
    //============================================================================================
    public static void uploadFileFx( String servlet, RequestParams params, File file,
                                     String fName, DisposeDataListener handler, Object instance)
    {
        // Unlike get and postFx, params go into the URL query, because the body carries the file.
        String   fullUrl = MakeWebUrl(servlet,params);
        // The constructor itself starts the upload thread, so the object needs no further call;
        // success or failure is reported only through handler.
        FangxUploadFile uploadFile = new FangxUploadFile( fullUrl, file, fName, handler, instance );
    }

}
