/*
 * Holds one stand's flight pairing (inbound and outbound leg) for the dispatch side, plus the
 * bridge-boarding data sent with bridge messages. It is filled in one of two ways: by copying an
 * already parsed FlightInfo, or by calling InitData with a JSON object. Both paths leave an absent
 * leg's number, time and state as empty strings. getSignStatus and getFlightNo test for "" to tell
 * whether a leg exists.
 */
package com.nortaria.client.comm;

import android.util.Log;

import com.nortaria.client.dispcomm.BridgeParam;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//=============================================================================
// 航班信息类
//=============================================================================
public class DispFlightInfo implements Serializable {

    private static final String TAG = "GSETAG";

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
	// 航班关联的桥位ID
    public String strBridgeID;
	// 机位ID
    public int nCmbID;
	// 对桥报文需要的数据  
    public int nSigned = 0;
    /**
     * Starts as an empty instance so InitData can assign the bridge fields directly, but the
     * FlightInfo copy constructor replaces it with null.
     */
    public BridgeParam mBridgeParam = new BridgeParam();

    public DispFlightInfo() {
	}
	
	/**
	 * Copies only the schedule fields of a parsed FlightInfo. strBridgeID and nSigned keep their
	 * defaults (null and 0), and mBridgeParam is set to null, so no bridge parameters travel with
	 * an object built this way.
	 */
	public DispFlightInfo(FlightInfo sch) {
        nCmbID = sch.nCmbID;
        strPlaneType = sch.strPlaneType;
        strPlaneNo = sch.strPlaneNo;
        strBridgeName = sch.strBridgeName;
        strAirLine = sch.strAirLine;
        strFlightSite = sch.strFlightSite;
        strFlightIDIn = sch.strFlightIDIn;
        strFlightNoIn = sch.strFlightNoIn;
        strTimeIn = sch.strTimeIn;
        strFStateIn = sch.strFStateIn;
        strFlightIDOu = sch.strFlightIDOu;
        strFlightNoOu = sch.strFlightNoOu;
        strTimeOu = sch.strTimeOu;
        strFStateOu = sch.strFStateOu;

        mBridgeParam = null;
    }

	// JSON数据解析
    public void InitData(JSONObject item) {
        // Keys are read in order, and the first missing one raises a JSONException that is only
        // printed. Fields read before it keep their new values, the rest keep their old ones, and
        // the caller gets no failure signal.
        try {
            nCmbID = item.getInt("CmbID");
            strPlaneNo = item.getString("CraftNo");
            strPlaneType = item.getString("CraftType");
            strAirLine = item.getString("AirLine");
            strFlightSite = item.getString("FlightSite");
            strFlightIDIn = item.getString("InFlightID");
            strFlightNoIn = item.getString("InFlightNo");
            strTimeIn = item.getString("ArriveTime");
            strFStateIn = item.getString("InFlightState");
            strFlightIDOu = item.getString("OutFlightID");
            strFlightNoOu = item.getString("OutFlightNo");
            strTimeOu = item.getString("LeaveTime");
            strFStateOu = item.getString("OutFlightState");

			// 登桥信息
			if (item.has("Signed")) nSigned = item.getInt("Signed");
			// Signed and the three bridge values are optional: each is read only when its key is
			// present, otherwise the previous value stays.
			if (item.has("BridgeHeight")) mBridgeParam.BridgeHeight=item.getString("BridgeHeight");
			if (item.has("PortAngle")) mBridgeParam.PortAngle=item.getString("PortAngle");
			if (item.has("WheelAngle")) mBridgeParam.WheelAngle=item.getString("WheelAngle");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty flight ID, or one not read because an earlier key was missing, means that leg
        // does not exist. Its number, time and state are blanked so getFlightNo and getSignStatus
        // ignore it.
        if (strFlightIDIn == null || strFlightIDIn.equals("")) {
            strFlightNoIn = "";
            strTimeIn = "";
            strFStateIn = "";
        }
        if (strFlightIDOu == null || strFlightIDOu.equals("")) {
            strFlightNoOu = "";
            strTimeOu = "";
            strFStateOu = "";
        }
    }

	// 获得当前航班的登桥状态
	public int getSignStatus() {
        // The inbound test is checked first, so it wins over the outbound one. Example: inbound
        // "延误" with outbound "起飞" gives 1. Inbound "到达" with outbound "起飞" gives 2. Both states
        // empty gives 0.
        Log.d(TAG, "getSignStatus: strFStateIn=" + strFStateIn + ", strFStateOu=" + strFStateOu);
        // 进港有状态且不是到达
        if (!strFStateIn.equals("") && !strFStateIn.equals("到达")) {
            return 1;
        }
        // 出港航班已起飞
        if (strFStateOu.equals("起飞")) {
            return 2;
        }
        return 0;
	}

	// 航班号
	public String getFlightNo() {
		// Joins both leg numbers with a slash, e.g. "A1" and "B2" give "A1/B2". With only one leg,
		// that leg's number alone is returned, and with neither an empty string.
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

}
