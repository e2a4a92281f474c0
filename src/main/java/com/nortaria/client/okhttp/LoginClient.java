/*
 * Registers the operator with the server, stores fields from the reply in GseStatic, and reports a
 * result code and department id through ILoginListener; it also sends keep-alive requests. Login
 * creates a new session id before sending, and CommonOkHttpClient puts that id into every request
 * URL. Local result codes are 0 for success and negatives for failures. Server error codes other
 * than 20 are passed through unchanged.
 */
package com.nortaria.client.okhttp;

import android.util.Log;

import com.nortaria.client.main.GseStatic;
import com.nortaria.client.util.GseUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginClient {
    public static final int ERROR_CODE_CONNSERVICE_SUCCESS = 0;
    public static final int ERROR_CODE_CONNSERVICE_TIMEOUT = -1;
    public static final int ERROR_CODE_CONNSERVICE_REGFAIL = -2;
    public static final int ERROR_CODE_CONNSERVICE_SYNERROR = -3;
    public static final int ERROR_CODE_CONNSERVICE_EXCPT = -4;
    public static final int ERROR_CODE_HOSTNAME_ERROR = -5;
    public static final int ERROR_CODE_USER_EXISTS = -6;
    public static final int ERROR_CODE_PASS_ERROR = -7;
    public static final int ERROR_CODE_USER_ACCESS = -8;
    public static final int ERROR_CODE_CHECKCODE_ERROR = -9;
    public static final int ERROR_CODE_DEVICE_INVALID = -10;
    public static final int ERROR_CODE_AIRPORTCODE_INVALID = -20;

    private static final String TAG="GSETAG";

    /**
     * 用户登入
     */
    public static void Login(final ILoginListener listener) {
        // The session id is the local time formatted to milliseconds. It is set before get so that
        // MakeUrl picks it up.
        GseStatic.sessionid = new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(Calendar.getInstance().getTime());
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_REGISTER);
        params.put("operatorno", GseStatic.operatorno);
        params.put("tel", GseStatic.telephoneno);
        params.put("logtype", "" + GseStatic.logindept);
        params.put("appid", GseStatic.sysdevice_code);
        // The password is sent as the output of GseUtil.md5Decode32, not as entered.
        params.put("password", GseUtil.md5Decode32(GseStatic.password));

        //发送请求 回调
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                Log.d(TAG, "LoginClient onSuccess=" + responseObj);
                try {
                    // A reply that is not JSON, or that lacks head, errorcode or any required body
                    // key, throws JSONException and is reported as
                    // ERROR_CODE_CONNSERVICE_SYNERROR.
                    JSONObject jsonObject = new JSONObject((String)responseObj);
                    int answerCode = jsonObject.getJSONObject("head").getInt("errorcode");
                    if (answerCode == ERROR_CODE_CONNSERVICE_SUCCESS){
                        JSONObject jsonBody = jsonObject.getJSONObject("body");
                        GseStatic.airportcode = jsonBody.getString("airport");

                        // Optional keys fall back to defaults: no l_port gives port 0, and a
                        // missing flag counts as off.
                        if(jsonBody.has("l_port")) {
                            GseStatic.TCPPUSH_PORT = jsonBody.getInt("l_port");
                        } else {
                            GseStatic.TCPPUSH_PORT = 0;
                        }
                        if(jsonBody.has("UseLongcn")) {
                            GseStatic.isUseLngcn = (jsonBody.getInt("UseLongcn") == 1) ? true : false;
                        } else {
                            GseStatic.isUseLngcn = false;
                        }
                        if(jsonBody.has("UseJpush")) {
                            GseStatic.isUseJpush = (jsonBody.getInt("UseJpush") == 1) ? true : false;
                        } else {
                            GseStatic.isUseJpush = false;
                        }
                        // If neither push channel is on, JPush is forced on, so at least one is
                        // enabled afterwards. For example, UseLongcn 0 and no UseJpush leave
                        // isUseJpush true.
                        if (GseStatic.isUseLngcn || GseStatic.isUseJpush) {
                        } else {
                            GseStatic.isUseJpush = true;
                        }

                        // An empty airport code fails the login even though the server reported
                        // success, and the push settings above are already stored by then.
                        if (GseUtil.isEmpty(GseStatic.airportcode)) {
                            listener.onLoginResult(ERROR_CODE_AIRPORTCODE_INVALID, 0);
                        } else {
                            GseStatic.operatorname = jsonBody.getString("operatorname");
                            GseStatic.onduty = jsonBody.getInt("onduty");
                            int dept = jsonBody.getInt("deptid");
                            listener.onLoginResult(ERROR_CODE_CONNSERVICE_SUCCESS, dept);
                        }
                    } else {
                        // Server code 20 is mapped to ERROR_CODE_DEVICE_INVALID.
                        if(answerCode==20){
                            listener.onLoginResult(ERROR_CODE_DEVICE_INVALID, 0);
                        } else {
                            listener.onLoginResult(answerCode, 0);
                        }

                    }
                } catch (JSONException e) {
                    listener.onLoginResult(ERROR_CODE_CONNSERVICE_SYNERROR, 0);
                }
            }
            @Override
            public void onFailure(Object reasonObj, Object obj) {
                // Any transport failure, whatever its cause, is reported as
                // ERROR_CODE_CONNSERVICE_REGFAIL.
                listener.onLoginResult(ERROR_CODE_CONNSERVICE_REGFAIL, 0);
            }
        });
    }

    /**
     * Sends the keep-alive code with the current session id. The reply goes to the caller's
     * listener unparsed.
     */
    public static void HeartBeat(DisposeDataListener listener)  {
        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_KEEPALIVE);
        CommonOkHttpClient.get(params, listener);
    }

    public interface ILoginListener {
        void onLoginResult(int result, int deptid);
    }
}
