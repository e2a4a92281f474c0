/*
 * Holds one service charge line for a flight. Server entries are built with the CmbID and then
 * filled by initData. The other constructors each build a local entry of one charge type, 0 to 4,
 * leaving isNewPosted true and nCmbID and nID at 0.
 */
package com.nortaria.client.charge;

import android.util.Log;

import com.nortaria.client.util.GseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FlschgInfo {
	private static final String TAG = "GSETAG";

	public int nCmbID;
	public boolean isNewPosted = true; // 是否新提交的（从服务器来的为false）

	public int nSvrType; // 服务类型
	public int nChgType; // 0=次数,1=时间段,2=读数,3=次数和人数,4=模式和次数

	public int nUseCount = 0;
	public String strUseStartTime = ""; // 开始
	public String strUseEndTime = ""; // 结束
	public String strUseStartData = "";
	public String strUseEndData = "";
	public String strRemarks = "";
	public int nPerCount = 0;

	public int nID; // 主键唯一ID
	public boolean isInited = false;
	
	public FlschgInfo(int cmbid) {
		nCmbID = cmbid;
	}

	public FlschgInfo(int svrtype, int nCount) {
		nSvrType = svrtype;
		nChgType = 0;

		nUseCount = nCount;
	}

	public FlschgInfo(int svrtype, String startTime, String endTime) {
		nSvrType = svrtype;
		nChgType = 1;

		strUseStartTime = startTime;
		strUseEndTime = endTime;
	}

	public FlschgInfo(int svrtype, int startData, int endData) {
		nSvrType = svrtype;
		nChgType = 2;

		strUseStartData = "" + startData;
		strUseEndData = "" + endData;
	}

	/**
	 * The remark text is also passed through GseUtil.parseInt to fill nPerCount.
	 */
	public FlschgInfo(int svrtype, int useCount, String strMess) {
		nSvrType = svrtype;
		nChgType = 3;

		nUseCount = useCount;
		strRemarks = strMess;
		nPerCount = GseUtil.parseInt(strMess);
	}

	public FlschgInfo(int svrtype, String strSvrMode, int useCount) {
		nSvrType = svrtype;
		nChgType = 4;

		nUseCount = useCount;
		strRemarks = strSvrMode;
	}

	/**
	 * Returns false on the first missing or mistyped key, but fields read before it keep their new
	 * values, so a rejected object is partly filled. ChargeInfo discards entries that return
	 * false.
	 */
	public boolean initData(JSONObject data) {
		try {
			nID = data.getInt("ID");
			nSvrType = data.getInt("SvrType");
			nChgType = data.getInt("ChgType");
			nUseCount = data.getInt("UseCount");
			strUseStartTime = data.getString("UseStartTime");
			strUseEndTime = data.getString("UseEndTime");

			strUseStartTime = data.getString("UseStartTime");
			strUseStartData = data.getString("UseStartData");
			strUseEndData = data.getString("UseEndData");

			strRemarks = data.getString("Remark");
			// The Remark is parsed into nPerCount for every charge type, not only type 3.
			nPerCount = GseUtil.parseInt(strRemarks);

			return true;
		} catch (JSONException e) {
			Log.d(TAG, "initFlsite: e=" + e.toString());
		}
		
		return false;
	}


}
