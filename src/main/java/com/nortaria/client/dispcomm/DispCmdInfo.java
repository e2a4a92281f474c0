/*
 * Builds a dispatch command record from a JSON message whose body carries CmbID, CmdIndex, TaskID
 * and ExcuteResult, and copies its descriptive fields from the matching task element in
 * MainDispTaskFragment.mDataList. Construction throws JSONException when the body lacks a field or
 * when no element's task ID matches. The constructor sets strMessage to the pending form, and
 * setResult rewrites it once a result is known.
 */
package com.nortaria.client.dispcomm;

import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DispCmdInfo implements Serializable {
	protected static final String TAG = "GSETAG";

	public int nCmdResult=0;
	public long nCurTimeStamp=0;

	public int nCmbID=0;
	public int nTaskID;
	public int nCmdIndex=0;
	public int nExcuteResult=0;
	public String strOperatorNo;

	public String strBridgeSite="";
	public String strBridge="";
	public String strFlsite="";
	public String strSrcCmd="";
	public String strCommand="";

	public String strAirLine="";
	public String strFlightNoIn;
	public String strTimeIn="";
	public String strFStateIn="";
	public String strFlightNoOu;
	public String strTimeOu="";
	public String strFStateOu="";

	public String strMessage;

	public TaskElem mTaskElem=null;

	public DispCmdInfo(String strCmd) throws JSONException {
		InitData(strCmd);
		this.strMessage = strBridgeSite+" 调度指令：【"+strCommand+"】 - 待处理, 航班："+getFlightNo()+", 航线："+strAirLine;
	}

	public void InitData(String strCmd) throws JSONException {
		JSONObject jsonObject = new JSONObject(strCmd);
		jsonObject = jsonObject.getJSONObject("body");

		nCurTimeStamp = System.currentTimeMillis();

		nCmbID = jsonObject.getInt("CmbID");
		nCmdIndex = jsonObject.getInt("CmdIndex");
		nTaskID = jsonObject.getInt("TaskID");
		nExcuteResult = jsonObject.getInt("ExcuteResult");

		// Matching calls updateDisp on the found element and stamps its send time, so parsing a
		// command also changes the shared task list.
		boolean isFind=false;
		TaskInfo task;
		for (int i = 0; i < MainDispTaskFragment.mDataList.size(); i++) {
			task = MainDispTaskFragment.mDataList.get(i);
			for (TaskElem elem : task.mTaskElemList) {
				if (nTaskID == elem.nTaskID) {
					isFind=true;

 					this.mTaskElem = elem;

					strBridgeSite = task.strBridgeSite;
					strBridge = task.strBridgeName;
					strFlsite = task.strFlightSite;
					strOperatorNo = elem.strOperatorNo;
					strCommand = elem.strTaskName;

					strAirLine = task.strAirLine;
					strFlightNoIn = task.strFlightNoIn;
					strTimeIn = task.strTimeIn;
					strFStateIn = task.strFStateIn;
					strFlightNoOu = task.strFlightNoOu;
					strTimeOu = task.strTimeOu;
					strFStateOu = task.strFStateOu;

					//置为已知晓状态
					elem.updateDisp();
					SimpleDateFormat milliSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					elem.strSendTime = milliSdf.format(new Date());
					// This break leaves only the inner loop; if a later task also holds the same
					// task ID, its values overwrite these.
					break;
				}
			}
		}

		if(isFind == false)
			throw new JSONException("No task matched in list!!!");
	}

	public void setResult(int result){
		nCmdResult = result;
		// Shifts the result by one before indexing the status text table, wrapping at its length:
		// result -1 picks entry 0 and result 0 picks entry 1.
		result = (result+1)% TaskInfo.DISP_STATUS_STR.length;
		this.strMessage = strBridgeSite+" 调度指令：【"+strCommand+"】 - 已处理，"+TaskInfo.DISP_STATUS_STR[result]+", 航班："+getFlightNo()+", 航线："+strAirLine;
	}

	public String getFlightNo(){
		// Both flight numbers present gives "in/out". Otherwise the inbound number is used unless
		// it is empty, in which case the outbound one is returned even if that is empty too.
		if(GseUtil.isEmpty(strFlightNoIn)==false && GseUtil.isEmpty(strFlightNoOu)==false)
			return strFlightNoIn+"/"+strFlightNoOu;
		if(GseUtil.isEmpty(strFlightNoIn))
			return strFlightNoOu;
		return strFlightNoIn;
	}
}
