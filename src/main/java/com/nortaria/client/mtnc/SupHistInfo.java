/*
 * Turns a server JSON reply into SupHistInfo rows, one per element of body.supportinfolist,
 * appended to a list the caller supplies. jsonToArray checks the header's error code first and
 * reports the outcome through a returned GseException instead of throwing; each row's constructor
 * reads its fields through InitData.
 */
package com.nortaria.client.mtnc;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupHistInfo {
    protected static final String TAG = "GSETAG";
    public int nID;
    public String strEventID;
    public String strAirPort;
    public String strOperNo;
    public String strOperName;
    public String strOperPhone;
    public String strBridge;
    public String strTime;
    public String strCause;
    public String strSolution;
    public String strTools;

    public String strIndex;


    /**
     * The boolean from InitData is dropped, so a row whose fields failed to parse is still built.
     */
    public SupHistInfo(JSONObject supportJson) { InitData(supportJson); }


    /**
     * getInt and getString throw when a key is missing, so fields before the failing key keep
     * their values and later ones stay null; the method then returns false.
     */
    public boolean InitData(JSONObject supportJson) {
        try {
            nID               = supportJson.getInt("id");
            strEventID      = supportJson.getString("EventID");
            strAirPort         = supportJson.getString("AirPort");
            strOperNo       = supportJson.getString("OperatorNo");
            strOperName       = supportJson.getString("OperatorName");
            strOperPhone = supportJson.getString("OperatorPhone");
            strBridge         = supportJson.getString("BridgeName");
            strTime          = supportJson.getString("SupportTime");
            // A 19-character time in the form yyyy-MM-dd HH:mm:ss is cut to its first 16
            // characters, dropping the seconds; any other length is kept whole.
            if (strTime.length() == 19) strTime = strTime.substring(0, 16);
            strCause          = supportJson.getString("FailureCause");
            strSolution          = supportJson.getString("FailureSolution");
            strTools = supportJson.getString("SupportTool");

            return true;
        } catch (JSONException e) {
            Log.v(TAG, "Parse SupHistInfo JSONException = " + e.toString());
            return false;
        }
    }

    /**
     * Status codes: -2 when GseUtil.isEmpty reports the input empty, the header's errorcode and
     * errormsg when that code is non-zero, -1 on a JSON parse error, 0 on success. Rows are
     * appended; the list is never cleared here.
     */
    public static GseException jsonToArray(String jstr, List<SupHistInfo> supInfoList) {
        Log.d(TAG, "jsonToArray: jstr=" +jstr);
        if (GseUtil.isEmpty(jstr)) {
            return new GseException(-2, "jstr null exception!");
        }

        try
        {
            JSONObject jsonRoot = new JSONObject(jstr);
            JSONObject jsonHead = jsonRoot.getJSONObject("head");
            int nErrorCode = jsonHead.getInt("errorcode");
            Log.v(TAG,"[DataParser::GetSchedInfoList errorcode:" + nErrorCode);
            if (nErrorCode != 0){
                return new GseException( nErrorCode,jsonHead.getString("errormsg"));
            }

            JSONObject jsonBody = jsonRoot.getJSONObject("body");
            JSONArray jsonSupArray = null;
            int nSupCount = 0;
            // A body without supportinfolist counts as success with no rows.
            if(jsonBody.has("supportinfolist")) {
                jsonSupArray = jsonBody.getJSONArray("supportinfolist");
                nSupCount = jsonSupArray.length();
            }
            Log.v(TAG,"JSONArray SupHistInfo count = " +nSupCount );
            for (int i=0;i<nSupCount ; i++) {
                JSONObject supportJson = jsonSupArray.getJSONObject(i);
                SupHistInfo oSupHistInfo = new SupHistInfo(supportJson);
                supInfoList.add(oSupHistInfo);
            }

            return new GseException(0,"成功");
        } catch (JSONException e) {
            // Rows added before the exception stay in the caller's list.
            Log.v(TAG,"[DataParser::SupHistInfo] JSONException -- " + e.toString());
            return new GseException( -1, "JSONException: " + e.toString());
        }

    }

}
