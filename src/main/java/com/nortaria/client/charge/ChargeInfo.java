/*
 * Turns one server reply for a charge record into public fields and two lists. InitData checks the
 * head's errorcode and copies the body's scalar fields. It then fills mDevList from the Bdg, Dev
 * and MobileDev arrays through DevInfo's three init methods, and mFlschgList from FSite through
 * FlschgInfo.initData. Each DevInfo works out its own usage amount, either minutes between two
 * timestamps or the difference of two integer readings, which ChargeListAdapter later displays.
 */
package com.nortaria.client.charge;

import android.util.Log;

import com.nortaria.client.main.GseApp;
import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeInfo {
	private static final String TAG = "GSETAG";

	/**
	 * InitData fills this in the order bridges, devices, mobile devices, and that order is the row
	 * order ChargeListAdapter shows.
	 */
	public List<DevInfo> mDevList = new ArrayList<DevInfo>();
	/**
	 * Holds only FSite entries whose initData succeeded, each marked as not newly posted.
	 */
	public List<FlschgInfo> mFlschgList = new ArrayList<FlschgInfo>();

	public int ChgID;
	public int nCmbID;
	public String strCraftType;
	public String strCraftNo;
	public String strSite;
	public String strFlightNoIn;
	public String strFlightNoOu;

	public String strArriveTime = "";
	public String strLeaveTime = "";
	public String strAirline;
	public String strAirWays;
	public String strSignPic = "";
	
	/**
	 * The nSel fields default to 0 and are overwritten only if InitData reaches their keys.
	 */
	public int  nSelFmc = 0;
	public int  nSelTrc = 0;
	public int  nSelMtc = 0;
	public int  nSelRls = 0;
	public int  nSelDvn = 0;
	public int  nSelWid = 0;

	/**
	 * Returns false only when the text cannot be parsed or head.errorcode is nonzero. After that
	 * it always returns true, even if later sections fail, because each section has its own catch
	 * that only logs.
	 */
	public boolean InitData(String jsonstr) {
		// Cleared before parsing, so a call that returns false leaves no devices, whereas
		// mFlschgList is cleared only later and keeps its old entries on an early false.
		mDevList.clear();
		JSONObject jData;
		try {
			JSONObject json = new JSONObject(jsonstr);
			JSONObject jhead = json.getJSONObject("head");
			if (jhead.getInt("errorcode") != 0)
				return false;

			jData = json.getJSONObject("body");
		} catch (JSONException e) {
			Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
			return false;
		}

		// One catch covers all scalar fields, so a missing key stops the block there: fields
		// before it hold the new values and fields after it keep whatever they held before.
		try {
			ChgID = jData.getInt("ChgID");
			nCmbID = jData.getInt("CmbID");
			strCraftType = jData.getString("CraftType");
			strCraftNo = jData.getString("CraftNo");
			strSite = jData.getString("FlightSite");
			strFlightNoIn = jData.getString("InFlightNo");
			strFlightNoOu = jData.getString("OutFlightNo");
			strArriveTime = jData.getString("ArriveTime");
			strLeaveTime = jData.getString("LeaveTime");
			// The Airways code is not stored as received; it is looked up through
			// GseApp.mAirComList.
			strAirWays = GseApp.mAirComList.get(jData.getString("Airways"));
			strAirline = jData.getString("AirLine");
			strSignPic = jData.getString("ChgBdgPic");
			nSelMtc = jData.getInt("MtcServ");
			nSelRls = jData.getInt("Rls");
			nSelFmc = jData.getInt("GCUseCount");
			nSelTrc = jData.getInt("QYUseCount");
			nSelDvn = jData.getInt("DivRN");
			nSelWid = jData.getInt("WideBodyCft");
		} catch (JSONException e) {
			Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
		}

		// Each array section is independent, and if an element fails mid-array, the devices added
		// before it stay in the list.
		try {
			JSONArray arrBri = jData.getJSONArray("Bdg");
			if (arrBri != null) {
				for (int i = 0; i < arrBri.length(); i++) {
					DevInfo di = new DevInfo();
					di.initBridge(arrBri.getJSONObject(i));
					mDevList.add(di);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
		}

		try {
			JSONArray arrDev = jData.getJSONArray("Dev");
			if (arrDev != null) {
				for (int i = 0; i < arrDev.length(); i++) {
					DevInfo di = new DevInfo();
					di.initDevice(arrDev.getJSONObject(i));
					mDevList.add(di);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
		}

		try {
			mFlschgList.clear();

			JSONArray arrSite = jData.getJSONArray("FSite");
			if (arrSite != null) {
				for (int i = 0; i < arrSite.length(); i++) {
					// Server entries take this record's CmbID and have isNewPosted cleared, which
					// sets them apart from locally built entries that default to true.
					FlschgInfo fi = new FlschgInfo(nCmbID);
					if(fi.initData(arrSite.getJSONObject(i))) {
						fi.isNewPosted = false;
						mFlschgList.add(fi);
					}
				}
			}

		} catch (JSONException e) {
			Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
		}

		try {
			JSONArray arrMobdev = jData.getJSONArray("MobileDev");
			if (arrMobdev != null) {
				for (int i = 0; i < arrMobdev.length(); i++) {
					DevInfo di = new DevInfo();
					di.initMobdev(arrMobdev.getJSONObject(i));
					mDevList.add(di);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "ChargeInfo InitData: e=" + e.toString());
		}

		return true;
	} // InitData


	public void jsonToArrayFlsiteChg () {
	}

	/**
	 * Matches an optional sign followed by any number of digits, so an empty string or a lone sign
	 * also matches; the callers test for emptiness first.
	 */
	public static boolean isInteger(String str) {
	    Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
	    return pattern.matcher(str).matches();
	}


	/**
	 * One usage row for a bridge, a device or a mobile device. strDevStart and strDevEnd hold
	 * timestamps or readings depending on nChgType, and strAmount stays empty when no amount could
	 * be worked out.
	 */
	public static class DevInfo implements Serializable {
		public String strDevName; // 设备名称
		public String strDevBri; // 廊桥号
		public String strDevID; // 设备/廊桥编号
		public String strOperatorNo; // 操作人员编号
		public String strDevStart; // 开始使用时间/开始读数
		public String strDevEnd; // 使用结束时间/结束读数
		public String strAmount = ""; // 使用量
		public long nAmount = 0; // 使用量
		
		public String strPowerStart; // 开始读数(电量)
		public String strPowerEnd; // 结束读数(电量)

		public int nDevType = 0; // 移动设备类型

		public int nSrdUse = 0; // 二次使用
		public int nChgType = 0; // 收费类型 0=按时间，其他=按读数

		/**
		 * Bridge usage is always timed, and nChgType stays 0, so the adapter labels the row as
		 * time.
		 */
		public void initBridge(JSONObject dBri) {
			try {
				strDevName = "登机桥" + dBri.getString("BridgeName");
				strDevID = dBri.getString("BridgeID");
				strOperatorNo = dBri.getString("OperatorNo");
				strDevStart = dBri.getString("UseStartTime");
				strDevEnd = dBri.getString("UseEndTime");
				strPowerStart = dBri.getString("UseStartPower");
				strPowerEnd = dBri.getString("UseEndPower");
				
				nAmount = getTimePeriod(strDevStart, strDevEnd);
				strAmount = "" + nAmount;

				nSrdUse = dBri.getInt("SrdUse");
				// A nonzero SrdUse appends a fixed suffix to the displayed name.
				if (nSrdUse != 0)
					strDevName += " (二次收费)";
			} catch (JSONException e) {
				Log.d(TAG, "initBridge: e=" + e.toString());
			}
		}

		public void initDevice(JSONObject dDev) {
			try {
				strDevName = dDev.getString("DeviceName"); // 设备名称
				strDevBri = "登机桥" + dDev.getString("BridgeName"); // 廊桥名称
				strDevID = dDev.getString("DeviceID"); // 设备编号
				strOperatorNo = dDev.getString("OperatorNo"); // 操作人员
				strDevStart = dDev.getString("UseStartData"); // 开始使用时间/读数
				strDevEnd = dDev.getString("UseEndData"); // 结束使用时间/读数
				strPowerStart = dDev.getString("UseStartPower"); // 开始读数(电量)
				strPowerEnd = dDev.getString("UseEndPower"); // 结束读数(电量)

				// ChgType 0 means timed usage. Any other value treats the start and end strings as
				// integer readings, e.g. start "120" and end "175" give 55. If either reading is
				// empty or not an integer, the amount stays at "" and 0 and the adapter shows
				// "--".
				nChgType = dDev.getInt("ChgType");
				if (nChgType == 0) { // 按时间
					nAmount = getTimePeriod(strDevStart, strDevEnd);
					strAmount = "" + nAmount;
				}
				else if (GseUtil.isEmpty(strDevStart) || GseUtil.isEmpty(strDevEnd) ||
						!isInteger(strDevStart) || !isInteger(strDevEnd)) {
				}
				else {
					nAmount = GseUtil.parseInt(strDevEnd) - GseUtil.parseInt(strDevStart);
					strAmount = "" + nAmount;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void initMobdev(JSONObject dMob) {
			try
			{
				strDevName = "移动收费";
				strDevID = dMob.getString("ID"); // ID
				strOperatorNo = dMob.getString("OperatorNo"); // 操作人员
				strDevStart = dMob.getString("UseStartData"); // 开始使用时间/读数
				strDevEnd = dMob.getString("UseEndData"); // 结束使用时间/读数
				strPowerStart = dMob.getString("UseStartPower"); // 开始读数(电量)
				strPowerEnd = dMob.getString("UseEndPower"); // 结束读数(电量)

				nDevType = dMob.getInt("DevType"); // 设备类型
				// The type number is appended to the fixed name, so type 2 gives that name
				// followed by 2.
				strDevName += nDevType;

				// ChgType here only chooses the calculation and is not stored in nChgType, so the
				// adapter shows this row with time labels.
				if (dMob.getInt("ChgType") == 0) { // 按时间
					nAmount = getTimePeriod(strDevStart, strDevEnd);
					strAmount = "" + nAmount;
				}
				else if (GseUtil.isEmpty(strDevStart) || GseUtil.isEmpty(strDevEnd) ||
						!isInteger(strDevStart) || !isInteger(strDevEnd)) {
				}
				else {
					nAmount = GseUtil.parseInt(strDevEnd) - GseUtil.parseInt(strDevStart);
					strAmount = "" + nAmount;
				}
			} catch (JSONException e) {
				Log.d(TAG, "initMobdev: e=" + e.toString());
			}
		}

		public void initFlsite(JSONObject dFlsite) {
		}

		// 返回两个时间之间的分钟数（向上取整）
		public long getTimePeriod(String start, String end) {
			// Milliseconds are dropped before rounding up to whole minutes: 61 s gives (61 + 59) /
			// 60 = 2, 60 s gives 1 and 0 s gives 0. An end before the start gives 0 or a negative
			// count, e.g. -120 s gives -1, since integer division truncates toward zero.
			Date Sdate = GseUtil.getDateFromString(start);
			Date Edate = GseUtil.getDateFromString(end);

			// If either timestamp fails to parse, the result is 0 rather than an error.
			if (Sdate == null || Edate == null)
				return 0;

			long diff = Edate.getTime() - Sdate.getTime();
			return ((diff / 1000 + 59) / 60);
		}
	}
}
