/*
 * Parses a charge-record JSON reply into flight and aircraft fields plus a flat list of billed
 * usage entries. InitData checks the head's errorcode, reads the body's single-value fields, then
 * walks the Bdg, Dev, FSite and MobileDev arrays in that order. It builds one DevInfo per array
 * element through the matching init method. Each DevInfo stores the raw start and end values and
 * derives an amount: for time-based charging, the minutes between two timestamps; for
 * reading-based charging, the difference of two integer readings. The FSite entries are named from
 * strSite, which is read before the arrays are walked.
 */
package com.nortaria.client.dispcomm;

import android.util.Log;

import com.nortaria.client.main.GseApp;
import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeInfo {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static class DevInfo implements Serializable {
        public String strDevName;
        public String strDevBri;        // 桥位 - 只有设备收费才有
        public String strDevID;
        public String strOperatorNo;    // 操作人
        /**
         * For time-based charging, strDevStart and strDevEnd hold yyyy-MM-dd HH:mm:ss timestamps;
         * for reading-based charging, they hold meter readings that are parsed as integers.
         */
        public String strDevStart;
        public String strDevEnd;
        public String strPowerStart;
        public String strPowerEnd;
        /**
         * strAmount stays empty when no amount could be computed, and the list adapter then shows
         * -- for the entry.
         */
        public String strAmount = "";
        /**
         * nAmount holds minutes or a reading difference, depending on the charge type, and stays 0
         * when nothing was computed.
         */
        public long nAmount = 0;
        public int nDevType = 0;        // 移动收费使用
        public int nSrdUse  = 0;        // 是否为2次收费
        public int nChgType = 0;        // 0:时间  1:电量

        // 两个时间之间的分钟数（向上取整），解析失败返回0
        public long getTimePeriod(String s1, String s2) {
            if (GseUtil.isEmpty(s1) || GseUtil.isEmpty(s2))
                return 0;

            long nmin = 0;
            // A new formatter is built on every call; both strings must parse with this pattern,
            // or the ParseException branch returns 0.
            SimpleDateFormat dtm_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date date1 = dtm_format.parse(s1);
                Date date2 = dtm_format.parse(s2);
                nmin = date2.getTime() - date1.getTime();
                // Milliseconds become whole seconds first, then seconds are rounded up to minutes.
                // For example, 10:00:00 to 10:01:01 is 61 s, and (61 + 59) / 60 gives 2; exactly
                // 60 s gives 1.
                nmin = (nmin / 1000 + 59) / 60;
            } catch (ParseException e) {
                return 0;
            }

            return nmin;
        }

        /**
         * Bridge entries are always time-based: nChgType keeps its default 0, and the amount is
         * the minutes between UseStartTime and UseEndTime. Fields are assigned in order, so a
         * missing key leaves every later field unset while earlier ones stay filled; the exception
         * is only logged.
         */
        public void initBridge(JSONObject jobj) {
            try {
                strDevName  = "登机桥" + jobj.getString("BridgeName");
                strDevID    = jobj.getString("BridgeID");
                strOperatorNo = jobj.getString("OperatorNo");
                strDevStart = jobj.getString("UseStartTime");
                strDevEnd   = jobj.getString("UseEndTime");
                strPowerStart   = jobj.getString("UseStartPower");
                strPowerEnd     = jobj.getString("UseEndPower");
                nAmount     = getTimePeriod(strDevStart, strDevEnd);
                strAmount   = "" + nAmount;
                // A nonzero SrdUse appends a suffix to the display name; this happens after the
                // amount is computed, so it does not affect the amount.
                nSrdUse     = jobj.getInt("SrdUse");
                if (nSrdUse != 0) {
                    strDevName += " (二次收费)";
                }
            } catch (JSONException e) {
                Log.d(TAG, "initBridge: e=" + e.toString());
            }
        }

        /**
         * Device entries also record their bridge in strDevBri, which only this method sets. Times
         * come from the UseStartData and UseEndData keys, and a JSON error is printed rather than
         * logged under TAG.
         */
        public void initDevice(JSONObject jobj) {
            try {
                strDevName  = jobj.getString("DeviceName");
                strDevBri   = "登机桥" + jobj.getString("BridgeName");
                strDevID    = jobj.getString("DeviceID");
                strOperatorNo = jobj.getString("OperatorNo");
                strDevStart = jobj.getString("UseStartData");
                strDevEnd   = jobj.getString("UseEndData");
                strPowerStart   = jobj.getString("UseStartPower");
                strPowerEnd     = jobj.getString("UseEndPower");
                nChgType    = jobj.getInt("ChgType");   // 0:时间  1:电量
                if (nChgType == 0) {
                    nAmount = getTimePeriod(strDevStart, strDevEnd);
                    strAmount = "" + nAmount;
                } else if (!GseUtil.isEmpty(strDevStart) && !GseUtil.isEmpty(strDevEnd)) {
                    if (ChargeInfo.isInteger(strDevStart) && ChargeInfo.isInteger(strDevEnd) ) {
                        nAmount = GseUtil.parseInt(strDevEnd) - GseUtil.parseInt(strDevStart);
                        strAmount   = "" + nAmount;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Follows the same amount rules as initDevice, but the name is built from the site passed
         * in by InitData rather than from the JSON entry.
         */
        public void initFlsite(JSONObject jobj, String site) {
            try {
                strDevName  = "远机位" + site;
                strDevID    = jobj.getString("ID");
                strOperatorNo = jobj.getString("OperatorNo");
                strDevStart = jobj.getString("UseStartData");
                strDevEnd   = jobj.getString("UseEndData");
                strPowerStart   = jobj.getString("UseStartPower");
                strPowerEnd     = jobj.getString("UseEndPower");
                nChgType    = jobj.getInt("ChgType");   // 0:时间  1:电量
                if (nChgType == 0) {
                    nAmount     = getTimePeriod(strDevStart, strDevEnd);
                    strAmount   = "" + nAmount;
                } else if (!GseUtil.isEmpty(strDevStart) && !GseUtil.isEmpty(strDevEnd)) {
                    if (ChargeInfo.isInteger(strDevStart) && ChargeInfo.isInteger(strDevEnd) ) {
                        nAmount = GseUtil.parseInt(strDevEnd) - GseUtil.parseInt(strDevStart);
                        strAmount = "" + nAmount;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "initFlsite: e=" + e.toString());
            }
        }

        /**
         * The display name gets the numeric DevType appended, so DevType 3 gives the base name
         * followed by 3. ChgType picks the computation but is not stored, so nChgType stays 0 for
         * these entries, and the adapter labels them as times.
         */
        public void initMobdev(JSONObject jobj) {
            try {
                strDevName  = "移动收费";
                strDevID    = jobj.getString("ID");
                strOperatorNo = jobj.getString("OperatorNo");
                strDevStart = jobj.getString("UseStartData");
                strDevEnd   = jobj.getString("UseEndData");
                strPowerStart   = jobj.getString("UseStartPower");
                strPowerEnd     = jobj.getString("UseEndPower");
                nDevType        = jobj.getInt("DevType");
                strDevName += nDevType;
                if (jobj.getInt("ChgType") == 0) {
                    nAmount = getTimePeriod(strDevStart, strDevEnd);
                    strAmount   = "" + nAmount;
                } else if (!GseUtil.isEmpty(strDevStart) && !GseUtil.isEmpty(strDevEnd)) {
                    if (ChargeInfo.isInteger(strDevStart) && ChargeInfo.isInteger(strDevEnd)) {
                        nAmount = GseUtil.parseInt(strDevEnd) - GseUtil.parseInt(strDevStart);
                        strAmount = "" + nAmount;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "initMobdev: e=" + e.toString());
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    private final static String TAG = "GSETAG";
    public int ChgID;
    public int nCmbID;

    public String strCraftNo;
    public String strAirline;
    public String strSite;
    public String strCraftType;
    public String strFlightNoIn;
    public String strFlightNoOu;
    public String strAirWays;
    public String strArriveTime = "";
    public String strLeaveTime = "";

    public String strSignPic = "";  //签名图片的ID

    /**
     * InitData fills this list and clears it first, so each call replaces the earlier entries.
     */
    public List<DevInfo> mDevList;

    /**
     * The nSel fields are read from body keys with different names: GCUseCount, QYUseCount,
     * MtcServ, Rls, DivRN and WideBodyCft.
     */
    public int nSelFmc = 0;
    public int nSelTrc = 0;
    public int nSelMtc = 0;
    public int nSelRls = 0;
    public int nSelDvn = 0;
    public int nSelWid = 0;     // 宽体机

    ////////////////////////////////////////////////////////////////////////////////////
    public ChargeInfo() {
        mDevList = new ArrayList<>();
    }

    /**
     * Returns false when the text is not valid JSON, head or body is missing, or head.errorcode is
     * nonzero; in those cases mDevList has already been cleared and stays empty. Later JSON
     * failures are logged and parsing goes on, so true does not mean every field was present.
     */
    public boolean InitData(String jstr) {
        mDevList.clear();
        JSONObject jsonObject;
        try {
            JSONObject jobj = new JSONObject(jstr);
            if (jobj.getJSONObject("head").getInt("errorcode") != 0) {
                return false;
            }
            jsonObject = jobj.getJSONObject("body");
        } catch (JSONException e) {
            Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
            return false;
        }

        // A missing key stops this block at that point, so the fields after it keep the values
        // they had before.
        try {
            ChgID = jsonObject.getInt("ChgID");
            nCmbID = jsonObject.getInt("CmbID");
            strCraftType = jsonObject.getString("CraftType");
            strCraftNo = jsonObject.getString("CraftNo");
            strSite = jsonObject.getString("FlightSite");
            strFlightNoIn = jsonObject.getString("InFlightNo");
            strFlightNoOu = jsonObject.getString("OutFlightNo");
            strArriveTime = jsonObject.getString("ArriveTime");
            strLeaveTime = jsonObject.getString("LeaveTime");
            // strAirWays holds the value mapped from the Airways code through GseApp.mAirComList,
            // not the code itself.
            strAirWays = GseApp.mAirComList.get(jsonObject.getString("Airways"));
            strAirline = jsonObject.getString("AirLine");

            strSignPic = jsonObject.getString("ChgBdgPic");
            nSelMtc = jsonObject.getInt("MtcServ");
            nSelRls = jsonObject.getInt("Rls");
            nSelFmc = jsonObject.getInt("GCUseCount");
            nSelTrc = jsonObject.getInt("QYUseCount");
            nSelDvn = jsonObject.getInt("DivRN");
            nSelWid = jsonObject.getInt("WideBodyCft");
        } catch (JSONException e) {
            Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
        }

        // Each array has its own try block, so a missing or malformed array does not skip the
        // others. Within an array, a failing element ends that array's loop but keeps the entries
        // already added.
        try {
            JSONArray jarr = jsonObject.getJSONArray("Bdg");
            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    DevInfo dev = new DevInfo();
                    JSONObject arrobj = jarr.getJSONObject(i);
                    dev.initBridge(arrobj);
                    mDevList.add(dev);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
        }

        try {
            JSONArray jarr = jsonObject.getJSONArray("Dev");
            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    DevInfo dev = new DevInfo();
                    JSONObject arrobj = jarr.getJSONObject(i);
                    dev.initDevice(arrobj);
                    mDevList.add(dev);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
        }

        try {
            JSONArray jarr = jsonObject.getJSONArray("FSite");
            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    DevInfo dev = new DevInfo();
                    JSONObject arrobj = jarr.getJSONObject(i);
                    // strSite comes from the block above; if that block stopped before FlightSite,
                    // strSite keeps whatever value it had before.
                    dev.initFlsite(arrobj, strSite);
                    mDevList.add(dev);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
        }

        try {
            JSONArray jarr = jsonObject.getJSONArray("MobileDev");
            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    DevInfo dev = new DevInfo();
                    JSONObject arrobj = jarr.getJSONObject(i);
                    dev.initMobdev(arrobj);
                    mDevList.add(dev);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
        }

        return true;
    }

    /**
     * Accepts an optional leading + or - followed by digits. The digit run may be empty, which is
     * why callers check for empty strings before calling. The pattern is compiled again on every
     * call.
     */
    public static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }
}
