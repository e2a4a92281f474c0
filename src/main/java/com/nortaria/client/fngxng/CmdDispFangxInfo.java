/*
 * Holds one release dispatch command parsed from JSON, joined to the flight entry it concerns in
 * MainDispFngxngFragment.mDataList, with the status text shown for it. The constructor copies
 * display fields from the first entry whose inbound or outbound flight ID matches, and writes the
 * command index and source command back into that entry before asking it to refresh. setResult
 * rewrites the status text once the answer is known.
 */
package com.nortaria.client.fngxng;

import android.util.Log;

import com.nortaria.client.util.GseUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdDispFangxInfo implements Serializable {

    protected static final String TAG = "GSETAG";

    public static final String strBridge = ""; // 无联桥


    public String strMessage;
    public int nCmdResult = 0;
    public long nCurTimeStamp = 0;

    public String strFlightID;
    public String strTime;
    public String strOperatorNo;

    public int nCmbID = 0;
    public int nCmdIndex = 0;
    public int nExcuteResult = 0;
    public String strFlsite = "";
    public String strSrcCmd = "";
    public String strCommand = "";
    public String strAirLine = "";
    public String strFlightNoIn;
    public String strTimeIn = "";
    public String strFStateIn = "";
    public String strFlightNoOu;
    public String strTimeOu = "";
    public String strFStateOu = "";

    public FangxInfo mFangxInfo = null;

    public CmdDispFangxInfo(String cmd) throws JSONException {
        Log.d(TAG, "[DispCmdFangxInfo] InitData: jstr=" + cmd);

        JSONObject json = new JSONObject(cmd);

        nCurTimeStamp = System.currentTimeMillis();

        nCmbID = json.getInt("CmbID");
        nCmdIndex = json.getInt("CmdIndex");
        strFlightID = json.getString("FlightID");
        strTime = json.getString("Time");

        strSrcCmd = json.getString("Cmd");

        boolean isBreak = false;
        // Only the first matching entry is used; with no match a JSONException is thrown, so every
        // constructed object has mFangxInfo set.
        for (FangxInfo item : MainDispFngxngFragment.mDataList) {
            if (strFlightID.equals(item.strFlightIDIn) || strFlightID.equals(item.strFlightIDOu)) {
                isBreak = true;
                mFangxInfo = item;

                strCommand = "机务放行";
                strFlsite = item.strFlightSite;
                strAirLine = item.strAirLine;
                strFlightNoIn = item.strFlightNoIn;
                strTimeIn = item.strTimeIn;
                strFStateIn = item.strFStateIn;
                strFlightNoOu = item.strFlightNoOu;
                strTimeOu = item.strTimeOu;
                strFStateOu = item.strFStateOu;

                item.nCmdIndex = nCmdIndex;
                item.strSrcCmd = strSrcCmd;
                item.updateDisp();

                break;
            }
        }

        if (!isBreak) {
            throw new JSONException("No Flight matched in list!!!");
        }

        strMessage = "机位" + strFlsite + " 调度指令：【" + strCommand + "】 - 待处理, 航班：" + getFlightNo() + ", 航线：" + strAirLine;
    }

    public void setResult(int rt) {
        nCmdResult = rt;
        // The result is shifted by one to index the status strings: timeout -1 gives index 0,
        // accept 1 gives 2, reject 2 gives 3, wrapped by the array length.
        int nstatus = ((rt + 1) % FangxInfo.DISP_STATUS_STR.length);
        strMessage = "机位" + strFlsite + " 调度指令：【" + strCommand + "】 - 已处理，" + FangxInfo.DISP_STATUS_STR[nstatus]
                + ", 航班：" + getFlightNo() + ", 航线：" + strAirLine;
    }

    /**
     * Joins both numbers with "/" when both are set, so "A1" and "B2" give "A1/B2"; otherwise
     * returns the one that is set, or strFlightNoOu when neither is.
     */
    public String getFlightNo() {
        if (GseUtil.isEmpty(strFlightNoIn) || GseUtil.isEmpty(strFlightNoOu)) {
            if (GseUtil.isEmpty(strFlightNoIn)) {
                return strFlightNoOu;
            } else {
                return strFlightNoIn;
            }
        }

        return strFlightNoIn + "/" + strFlightNoOu;
    }
}
