/*
 * Represents one stand's flight pairing as returned by the server and shown in the flight list.
 * jsonToArray checks the response head's error code, then builds each entry of body.flightinfolist
 * through InitData(JSONObject). sortList orders the finished list with CompareTo, and
 * FlightListAdapter reads the public fields for display. InitData blanks the number, time and
 * state of any leg whose flight ID is empty, so later code can test those fields against "" to see
 * whether the leg exists.
 */
package com.nortaria.client.comm;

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

//=============================================================================
// 航班信息类
//=============================================================================
public class FlightInfo implements Serializable {

	private static final String TAG = "GSETAG";

	// 机位类型，0远机位，1登机桥
	public int nFlightSiteType = 0;
	// 进港航班ID
    public String strFlightIDIn;
	// 进港航班号
    public String strFlightNoIn;
	// 起飞航班ID
    public String strFlightIDOu;
	// 起飞航班号
    public String strFlightNoOu; 
	// 桥位名字
    public String strBridgeName; 
	// 航空公司
    public String strAirLine;
	// 飞机类型
    public String strPlaneType;
	// 飞机号
    public String strPlaneNo;
	// 机位号
    public String strFlightSite;
	// 进港时间
    public String strTimeIn = "";
	// 进港状态
    public String strFStateIn = "";
	// 出港时间
    public String strTimeOu = "";
	// 出港状态
    public String strFStateOu = "";
	// 机位ID
    public int nCmbID;

    public FlightInfo() {
	}
	
	/**
	 * Parses straight from a body object; the success flag of InitData is not available to callers
	 * of this constructor.
	 */
	public FlightInfo(JSONObject item) {
        InitData(item);
    }

	// JSON数据解析
    public boolean InitData(String jstr) {
        // Expects a full response whose "body" object holds the flight fields. Returns false if
        // the text is not JSON or has no body, otherwise the result of the object version.
        Log.d(TAG, "InitData: jstr=" + jstr);
        try {
            // 解析json数据，取body段
            JSONObject root = new JSONObject(jstr);
            JSONObject json = root.getJSONObject("body");
            return InitData(json);
        } catch (JSONException e) {
            Log.d(TAG, "FlightInfo InitData: e="+e.toString());
            return false;
        }
    }

	// JSON数据解析
    public boolean InitData(JSONObject item) {
        // Every key is required, and the first missing or mistyped one aborts with false. Fields
        // assigned before that key stay changed, so a false return does not mean the object is
        // untouched.
        try {
            nCmbID = item.getInt("CmbID");
            strPlaneType = item.getString("CraftType");
            strPlaneNo = item.getString("CraftNo");
            strFlightIDIn = item.getString("InFlightID");
            strFlightIDOu = item.getString("OutFlightID");
            strFlightNoIn = item.getString("InFlightNo");
            strFlightNoOu = item.getString("OutFlightNo");
            nFlightSiteType = item.getInt("FlightSiteType");
            strFlightSite = item.getString("FlightSite");
            strBridgeName = item.getString("BridgeName");
            strAirLine = item.getString("AirLine");
            strTimeIn = item.getString("ArriveTime");
            strTimeOu = item.getString("LeaveTime");
            strFStateIn = item.getString("InFlightState");
            strFStateOu = item.getString("OutFlightState");
            strFlightSite = item.getString("FlightSite");
            // Blanking runs only after all keys were read. Example: an outbound-only stand with
            // InFlightID "" and a stray InFlightNo ends with strFlightNoIn empty, so GetFlightNo
            // shows only the outbound number.
            if (strFlightIDIn.equals("")) {
                strFlightNoIn = "";
                strTimeIn = "";
                strFStateIn = "";
            }
            if (strFlightIDOu.equals("")) {
                strFlightNoOu = "";
                strTimeOu = "";
                strFStateOu = "";
            }
            return true;
        } catch (JSONException e) {
            Log.d(TAG, "FlightInfo InitData: e="+e.toString());
            return false;
        }
    }

	// 航班号
	public String GetFlightNo() {
		// Same joining rule as the dispatch copy: "A1/B2" when both legs have numbers, the single
		// number when only one does, "" when neither does.
		if (strFlightNoIn.equals("") && strFlightNoOu.equals("")) {
			return "";
		} else if (strFlightNoIn.equals("")) {
			return strFlightNoOu;
		} else if (strFlightNoOu.equals("")) {
			return strFlightNoIn;
		} else {
			return strFlightNoIn+"/"+strFlightNoOu;
		}
	}

	// 航班状态，同时出现进出港状态时，进港为到达则返回出港状态，否则返回进港状态
	public String __GetFlightStatus() {
		// Example: inbound "到达" with outbound "登机" gives "登机", while inbound "延误" with outbound
		// "登机" gives "延誘".
		if (!strFStateIn.equals("") || !strFStateOu.equals("")) {
			if (!strFStateIn.equals("") && strFStateOu.equals(""))
				return strFStateIn;
			else if (strFStateIn.equals("") && !strFStateOu.equals(""))
				return strFStateOu;
			else {
				if (strFStateIn.equals("到达"))
					return strFStateOu;
				return strFStateIn;
			}
		} else {
			return "";
		}
	}

    // 根据计划时间排序
	public int CompareTo(FlightInfo sch) {
        // Each entry's primary time is its arrival time if present, else its departure time, and
        // GseUtil.getCmpVal compares the two chosen strings. An entry with no times sorts after
        // any entry that has one, and two entries without times compare as 0. Example:
        // arrival-only T1 against departure-only T2 compares T1 with T2.
        if (!strTimeIn.equals("") && !sch.strTimeIn.equals("")) {
            // 都有到港时间
            return GseUtil.getCmpVal(strTimeIn, sch.strTimeIn);
        } else if (!strTimeIn.equals("") && sch.strTimeIn.equals("")) {
            // 只有自身有到港时间
            if (!sch.strTimeOu.equals("")) {
                return GseUtil.getCmpVal(strTimeIn, sch.strTimeOu);
            } else {
                return -1;
            }
        } else if (strTimeIn.equals("") && !sch.strTimeIn.equals("")) {
            // 只有目标有到港时间
            if (!strTimeOu.equals("")) {
                return GseUtil.getCmpVal(strTimeOu, sch.strTimeIn);
            } else {
                return 1;
            }
        } else {
            // 都没有到港时间
            if (!strTimeOu.equals("") && !sch.strTimeOu.equals("")) {
                return GseUtil.getCmpVal(strTimeOu, sch.strTimeOu);
            } else if (strTimeOu.equals("") && !sch.strTimeOu.equals("")) {
                return 1;
            } else if (!strTimeOu.equals("") && sch.strTimeOu.equals("")) {
                return -1;
            }
        }
        return 0;
    }

    // 将JSON串转换为FlightInfo列表
    public static GseException jsonToArray(String jstr, List<FlightInfo> list) {
        // Reports the outcome as a returned GseException code instead of throwing. The codes are
        // -2 for empty input, the head's errorcode and errormsg when that code is non-zero, -1 for
        // any parse failure, and 0 on success.
        if (GseUtil.isEmpty(jstr))
            return new GseException(-2, "jstr null exception!");
        try {
            // 解析json数据
            JSONObject root = new JSONObject(jstr);
            // 解析head段
            JSONObject json = root.getJSONObject("head");
            int ercode = json.getInt("errorcode");
            if (ercode != 0) {
                String ermsg = json.getString("errormsg");
                return new GseException(ercode, ermsg);
            }
            int cnt = 0;
            int cmbid = 0;
            // 解析body段
            json = root.getJSONObject("body");
            JSONArray jarray = null;
            if (json.has("flightinfolist")) {
                jarray = json.getJSONArray("flightinfolist");
                cnt = jarray.length();
            }
            int mcmbid = 0, mcnt = 0;
            // Entries are appended to the caller's list, which is not cleared first. If an item
            // fails, entries already added stay in the list and -1 is returned. A body without
            // flightinfolist yields zero items and success.
            for (int i = 0; i < cnt; i++) {
                FlightInfo item = new FlightInfo();
                if (item.InitData(jarray.getJSONObject(i))) {
                    list.add(item);
                    mcnt++;
                    cmbid = item.nCmbID;
                    if (mcmbid < cmbid) mcmbid = cmbid;
                } else {
                    return new GseException(-1, "数据解析错误");
                }
            }
            // Success carries the largest CmbID seen and the number of entries added. Example:
            // CmbIDs 5, 9 and 7 give 9 and a count of 3. mcmbid starts at 0, so with no entries,
            // or only IDs of 0 or below, it stays 0.
            return new GseException(0, "成功", mcmbid, mcnt);
        } catch (JSONException e) {
            Log.v(TAG, "[DataParser::flightinfolist] JSONException -- "+e.toString());
            return new GseException(-1, "数据解析错误");
        }
    }

    // 航班列表排序
    public static void sortList(List<FlightInfo> dataList) {
        // Sorts the given list in place with CompareTo, so entries without any time end up at the
        // end.
        Collections.sort(dataList, new Comparator<FlightInfo>() {
            @Override
            public int compare(FlightInfo f1, FlightInfo f2) {
                return f1.CompareTo(f2);
            }
        });
    }

}
