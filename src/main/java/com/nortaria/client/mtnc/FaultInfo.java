/*
 * Holds one fault record parsed from a JSON object, and turns a server reply with a head/body
 * envelope into a list of these records. jsonToArray checks head.errorcode, walks body.faultlist
 * and fills each record through InitData. It returns a GseException that carries the largest ID
 * and the record count. sortList then orders a list by strTime in reverse. Records are
 * Serializable, so whole lists can travel in Intent extras.
 */
package com.nortaria.client.mtnc;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaultInfo implements Serializable {

    protected static final String TAG = "GSETAG";
    public int nID;
    public String strEventID;
    public String strTime;
    public String strBridge;
    public String strDevice;
    public String strSpec;

    public int nRelieve;
    public String strRelieveTime;

    /**
     * Cleared at the start of each InitData call that gets a non-null object.
     */
    public boolean isMarked = false;

    /**
     * The relieve fields get their defaults only here. A later InitData on the same object
     * therefore keeps the old values when the JSON lacks Relieve or RelieveTime. Passing null
     * leaves every other field at its Java default.
     */
    public FaultInfo(JSONObject jObj){
        nRelieve = 0;
        strRelieveTime = "";

        InitData(jObj);
    }

    public boolean InitData(String jData){
        try {
            JSONObject jObj = new JSONObject(jData);
            return InitData(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when all six required keys parse. On failure, fields read before the bad
     * key keep their new values and the rest keep their old ones.
     */
    public boolean InitData(JSONObject jObj){

        if( jObj == null){
            return false;
        }
        try {
            isMarked = false;

            nID = jObj.getInt("ID");
            strEventID = jObj.getString("EventID");
            strBridge = jObj.getString("BridgeName");
            strDevice = jObj.getString("DeviceName");
            strSpec = jObj.getString("Description");
            strTime = jObj.getString("FaultTime");

            // Relieve and RelieveTime are optional; the list adapter treats a Relieve of 0 as not
            // relieved.
            if( jObj.has("Relieve")){
                nRelieve = jObj.getInt("Relieve");
            }

            if( jObj.has("RelieveTime")){
                strRelieveTime = jObj.getString("RelieveTime");
            }

            return true;

        } catch (JSONException e1) {
            Log.v(TAG, "Parse FaultInfo JSONException = " + e1.toString());
        }

        return false;
    }

    /**
     * The name mimics Comparable, but FaultInfo does not implement it; the ordering comes wholly
     * from GseUtil.getCmpVal on the two time strings.
     */
    public int CompareTo(FaultInfo other){
        return GseUtil.getCmpVal(this.strTime, other.strTime);
    }


    /**
     * Appends to dataList without clearing it. Returns code -2 for empty input, the server's
     * errorcode and errormsg when that code is non-zero, -1 on a malformed envelope, and otherwise
     * 0 with the mark and count.
     */
    public static GseException jsonToArray(String jStr, List<FaultInfo> dataList) {

        Log.d(TAG, "jsonToArray: jstr=" + jStr);
        if (GseUtil.isEmpty(jStr)) {
            return new GseException(-2, "jstr null exception!");
        }

        // Example: records with IDs 5, 12 and 7 give mark 12 and count 3; an absent faultlist
        // gives mark 0 and count 0.
        int newMarkID = 0;
        int getcount = 0;


        try {
            JSONObject jsonObj = new JSONObject(jStr);

            JSONObject headobj = jsonObj.getJSONObject("head");
            int errorcode = headobj.getInt("errorcode");
            Log.v(TAG, "[DataParser::GetSchedInfoList errorcode:" + errorcode);

            if (errorcode != 0) {
                String rtn_msg = headobj.getString("errormsg");
                return new GseException(errorcode, rtn_msg);
            }


            JSONObject bodyObj = jsonObj.getJSONObject("body");

            int faultcount = 0;
            JSONArray faultsJArr = null;

            if (bodyObj.has("faultlist")) {
                faultsJArr = bodyObj.getJSONArray("faultlist");
                faultcount = faultsJArr.length();
            }

            Log.v(TAG, "JSONArray faultlist count = " + faultcount);

            for (int i = 0; i < faultcount; i++) {

                // A record missing a required key is counted but not listed.
                FaultInfo obj = new FaultInfo(null);
                if (obj.InitData(faultsJArr.getJSONObject(i))) {
                    dataList.add(obj);
                }
                getcount++;

                if( newMarkID < obj.nID){
                    newMarkID = obj.nID;
                }
            }

            return new GseException(0, "成功", newMarkID, getcount);

        } catch (JSONException e1) {
            Log.v(TAG, "[DataParser::GetSchedInfoList] JSONException -- " + e1.toString());
            return new GseException(-1, "JSONException: " + e1.toString());
        }
    }


    public static void sortList(List<FaultInfo> dataList){

        // 排序
        Collections.sort(dataList, new Comparator<FaultInfo>() {
            public int compare(FaultInfo arg1, FaultInfo arg2) {
                // The arguments are swapped, so the list comes out in the reverse of the order
                // getCmpVal gives.
                return arg2.CompareTo(arg1);
            }
        });
    }
}
