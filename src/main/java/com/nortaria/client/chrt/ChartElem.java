/*
 * Parses a server JSON reply into chart entries. jsonToArray checks the error code in "head", then
 * appends one ChartElem per object in the "chartinfo" array of "body" to the caller's list. Its
 * outcome comes back as a returned GseException that holds a code and a message, not as a thrown
 * one.
 */
package com.nortaria.client.chrt;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartElem {

    private final static String TAG = "GSETAG";

    public String strKey;           // 名称
    public int nValue;              // 数字

    /**
     * Fields are set to "" and 0 first. If "keyname" is missing, both keep these defaults; if only
     * "keyvalue" is missing, the name is kept and the value stays 0. The JSONException is printed,
     * not rethrown.
     */
    public ChartElem(JSONObject item) {
        strKey = "";
        nValue = 0;
        try {
            strKey = item.getString("keyname");
            nValue = item.getInt("keyvalue");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns code -2 for empty input, -1 for any JSON error, the server's nonzero errorcode with
     * its errormsg, or 0 on success. chartList must be non-null. Items added before a JSON error
     * stay in the list.
     */
    public static GseException jsonToArray(String jstr, List<ChartElem> chartList) {

        if (GseUtil.isEmpty(jstr)) {
            return new GseException(-2, "jstr null exception!");
        }
        try {
            // 剥出JSON包
            JSONObject jbase = new JSONObject(jstr);

            // 取出节点
            JSONObject jhead = jbase.getJSONObject("head");
            // 错误码
            int nErrCode = jhead.getInt("errorcode");
            Log.v(TAG, "[DataParser::chartinfo errorcode:" + nErrCode);
            // A nonzero code returns before "body" is read, so chartList is left unchanged.
            if (nErrCode != 0) {
                // 服务器返回错误
                return new GseException(nErrCode, jhead.getString("errormsg"));
            }

            JSONArray jArr = null;
            int nTotal = 0;

            // 取出节点
            JSONObject jbody = jbase.getJSONObject("body");
            // A body without "chartinfo" is not an error: nTotal stays 0, the loop is skipped and
            // success is returned with nothing added.
            if (jbody.has("chartinfo")) {
                // 取出数组
                jArr = jbody.getJSONArray("chartinfo");
                nTotal = jArr.length();
            }
            Log.v(TAG, "JSONArray chartinfo count = " + nTotal);

            for (int i=0; i<nTotal; ++i) {
                JSONObject item = jArr.getJSONObject(i);
                chartList.add(new ChartElem(item));
            }

        } catch (JSONException e) {
            // 解析JSON错误
            Log.v(TAG, "[DataParser::chartinfo] JSONException -- " + e.toString());
            return new GseException(-1, "JSONException: " + e.toString());
        }

        return new GseException(0, "成功");
    }
}
