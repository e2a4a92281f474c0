/*
 * Derives integer flags for charge forms from one shared TaskInfo held in the static mTaskInfo. It
 * must be assigned before the getters are called, and each getter returns 0 while it is null. The
 * rules depend on the site number, which flight numbers are present, the flight number's
 * two-letter prefix, the plane number, the plane type and the route text.
 */
package com.nortaria.client.charge;

import android.util.Log;

import com.nortaria.client.dispcomm.TaskInfo;
import com.nortaria.client.util.GseUtil;

public class Flsdef {
	private static final String TAG = "GSETAG";
	public static TaskInfo mTaskInfo;
	
	public static int getYindao() {
		if(mTaskInfo == null)
			return 0;
		
		// The site string is parsed to a number and both ranges are inclusive, e.g. site 210 with
		// an inbound flight gives 1, while 230 gives 0.
		int nsite = GseUtil.parseInt(mTaskInfo.strFlightSite);

		if(((nsite >= 202 && nsite <= 227) || (nsite >= 248 && nsite <= 270)) 
				&& !GseUtil.isEmpty(mTaskInfo.strFlightNoIn)) {
			return 1;
		}
		
		return 0;
	}
	
	public static int getQianyin() {
		if(mTaskInfo == null)
			return 0;

		int nsite = GseUtil.parseInt(mTaskInfo.strFlightSite);

		// Sites in these inclusive ranges give 0 before any flight check.
		if((nsite >= 72 && nsite <= 82) || (nsite >= 14 && nsite <= 22))
			return 0;
		
		if(GseUtil.isEmpty(mTaskInfo.strFlightNoOu))
			return 0;
		
		String strFlgNo = mTaskInfo.getFlightNo();
		// The flight number comes from getFlightNo; with the CZ prefix and no inbound flight the
		// result is 1.
		if(strFlgNo.startsWith("CZ") && GseUtil.isEmpty(mTaskInfo.strFlightNoIn)) {
			return 1;
		}

		String strFltCZ = " B1400 B1401 B1403 B1405 B1406 B1412 B1582 B1923 B1979 B1980 B2169 B2620 B2622"
				+ " B2916 B2696 B2697 B5021 B5022 B5040 B5042 B5067 B5233 B5238 B5446"
				+ " B5675 B5677 B5678 B5698 B5715 B5745";
		// The plane number is matched with a leading space against the space-separated list.
		if(strFlgNo.startsWith("CZ") && !GseUtil.isEmpty(mTaskInfo.strFlightNoIn) 	// CZ进港不为空
				&& !GseUtil.isEmpty(mTaskInfo.strFlightNoOu)			// CZ出港不为空
				&& strFltCZ.contains(" " + mTaskInfo.strPlaneNo))		// CZ飞机号在上面范围
			return 1;
		
		// These prefixes give 0 when they get this far; every other prefix gives 1.
		if(strFlgNo.startsWith("CZ") || strFlgNo.startsWith("OQ") || strFlgNo.startsWith("RY") 
				|| strFlgNo.startsWith("MF") || strFlgNo.startsWith("ZH")) {
			return 0;
		}
		
		return 1;
	}

	/**
	 * Returns 1 when both flight numbers are present, 2 when the inbound one is empty, and 3 when
	 * only the outbound one is empty.
	 */
	public static int getJwwork() {
		if(mTaskInfo == null)
			return 0;
		
		if(!mTaskInfo.strFlightNoIn.equals("") && !mTaskInfo.strFlightNoOu.equals(""))
			return 1;

		if(mTaskInfo.strFlightNoIn.equals(""))
			return 2;

		if(mTaskInfo.strFlightNoOu.equals(""))
			return 3;

		return 0;
	}
	
	public static int getFangx() {
		if(mTaskInfo == null)
			return 0;
		
		String strAirCode = mTaskInfo.getFlightNo();
		// getFlightNo must return at least two characters, or substring throws
		// StringIndexOutOfBoundsException.
		strAirCode = strAirCode.substring(0, 2);
		
		if(strAirCode.equals("PN")) {
			if(mTaskInfo.strAirLine.contains("拉萨") || mTaskInfo.strAirLine.contains("格尔木"))
				return 1;
		}

		// JD on an A330 gives 1; this runs before the lists below, which give JD 2.
		if(strAirCode.equals("JD")) {
			if(mTaskInfo.strPlaneType.startsWith("A330"))
				return 1;
		}

		// A code is found by searching for a space plus the code, and the first list is checked
		// before the second. So JD not on an A330 gives 2, as does PN whose route names neither
		// city.
		String strFind = " " + strAirCode;
        Log.d(TAG, "getFangx: f=" + strFind);
        if(" FM MU 3U AQ EU 9C GS GJ A6 Y8 QW KY FU HO SC CA BK TV JR".indexOf(strFind) != -1)
            return 1;
        if(" CZ MF RY ZH OQ DZ UQ GT JD 9H GX GY PN".indexOf(strFind) != -1)
            return 2;

        // HU and 8L are in neither list, so the result depends on whether the flight number
        // contains a slash: 1 with one, 2 without.
        if(strAirCode.equals("HU") || strAirCode.equals("8L")) {
            if (mTaskInfo.getFlightNo().indexOf("/") != -1)
				return 1;
            else
                return 2;
        }

        return 0;
	}
}
