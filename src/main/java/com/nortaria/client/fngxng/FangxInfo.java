/*
 * Holds one dispatch record parsed from a server JSON object, with the inbound and outbound flight
 * fields side by side. Where a side must be chosen, the code prefers the inbound side when its
 * flight id or time is non-empty and otherwise falls back to the outbound side. initData,
 * compareTo, isCanDispatch and toJsonMessage all follow that rule. jsonToArray turns a whole reply
 * into records, sortList orders them by time, and sendDispatchCmd broadcasts one record as a JSON
 * message inside an Intent.
 */
package com.nortaria.client.fngxng;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FangxInfo	implements Serializable{
    private static final String TAG = "GSETAG";
    public static final String[] DISP_STATUS_STR = {"回应超时","未调度","调度接受","调度拒绝","调度结束","人工调度", "补录"};

	//--------------------------	
    public int nCmbID;				//ID
    public String strFlightIDIn;	//进港航班id
    public String strFlightIDOu;	//出港航班id
    public String strFlightNoIn;	//进港航班号
    public String strFlightNoOu;	//出港航班号
    public String strTimeIn = "";		//进港时间
    public String strFStateIn = "";		//进港状态
    public String strTimeOu = "";		//出港时间
    public String strFStateOu = "";		//出港状态
    public String strTaskType;		//飞机勤务类型
    public String strPlaneType;		//飞机机型
    public String strPlaneNo;		//飞机注册号
    public String strAirways;		//航线
    public String strAirLine;		//航空公司
    public String strFlightNo;		//航班号
    public String strFlightSite;    //桥位
    public String[] stringCurDailyTask;
	//--------------------------
    public int nCardStatus;			//状态
    public int nJwCheckComplete;    //检查是否完成
    public int nExeRslt = 0;            //执行结果（-1到4，超出范围时为0）
    public List<String> mTaskList = new ArrayList<>();  //任务列表
	
	//--------------------------
    public String strSrcCmd = "4";		//源命令
    public int nCmdIndex;			//命令索引
    /**
     * Set by updateDisp and overwritten by isCanDispatch with the parsed flight time.
     * isCanDispatch falls back to it when parsing fails.
     */
    public long nCurTimeStamp = 0;
    /**
     * Both counters are static, so all instances share them. jsonToArray resets them to 0 and
     * returns them in its success result.
     */
    public static int maxtaskid = 0;//最大序号编号
    public static int curquerycount = 0;//当前查询数量
	//--------------------------

    public boolean initData(String jstr) {
        try {
            JSONObject jsonObject = new JSONObject(jstr);
            return initData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "FangxInfo: e=" + e.toString());
            return false;
        }
    }

    public boolean initData(JSONObject jsonObject) {
        try {
            // getInt and getString throw on a missing key, which makes this return false. Fields
            // read before that key keep their new values, so a rejected object can be partly
            // filled.
            nCmbID = jsonObject.getInt("CmbID");
            strPlaneType = jsonObject.getString("CraftType");
            strPlaneNo = jsonObject.getString("CraftNo");
            strAirLine = jsonObject.getString("AirLine");
            strFlightIDIn = jsonObject.getString("InFlightID");
            strFlightNoIn = jsonObject.getString("InFlightNo");
            strTimeIn = jsonObject.getString("ArriveTime");
            strFStateIn = jsonObject.getString("InFlightState");
            strFlightIDOu = jsonObject.getString("OutFlightID");
            strFlightNoOu = jsonObject.getString("OutFlightNo");
            strTimeOu = jsonObject.getString("LeaveTime");
            strFStateOu = jsonObject.getString("OutFlightState");
            strTaskType = jsonObject.getString("TaskType");
            strAirways = jsonObject.getString("Airways");
            strFlightNo = jsonObject.getString("FlightNo");
            nJwCheckComplete = jsonObject.getInt("Complete");

            String strDailyTask = "";
            // DailyTask is optional, and when it is absent or empty, TaskType supplies the task
            // list instead.
            if (jsonObject.has("DailyTask")) {
                strDailyTask = jsonObject.getString("DailyTask");
            }

            // The HandlePhone value is stored in strFlightSite, and toJsonMessage sends it back as
            // Bridge.
            strFlightSite = jsonObject.getString("HandlePhone");

            if (!GseUtil.isEmpty(strDailyTask)) {
                setTaskList(strDailyTask);
            } else {
                setTaskList(strTaskType);
            }

            // A non-empty inbound flight id selects the In* status keys; otherwise the Out* keys
            // are required. nExeRslt is then clamped: 7 becomes 0, while -1 and 4 are kept.
            if (!GseUtil.isEmpty(strFlightIDIn)) {
                nCardStatus = jsonObject.getInt("InOptStatus");
                nCmdIndex = jsonObject.getInt("InCmdIndex");
                nExeRslt = jsonObject.getInt("InExcuteResult");
                if ((nExeRslt < -1) || (nExeRslt > 4)) {
                    nExeRslt = 0;
                }
            } else {
                nCardStatus = jsonObject.getInt("OutOptStatus");
                nCmdIndex = jsonObject.getInt("OutCmdIndex");
                nExeRslt = jsonObject.getInt("OutExcuteResult");
                if ((nExeRslt < -1) || (nExeRslt > 4)) {
                    nExeRslt = 0;
                }
            }
            Log.d(TAG, "initData: nCardStatus=" + nCardStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "FangxInfo: e=" + e.toString());
            return false;
        }

        return true;
    }

    //--------------------------

    public void setTaskList(String strDailyTask) {
        // Clears first, so a blank argument leaves an empty list instead of the old tasks.
        mTaskList.clear();

        if (GseUtil.isEmpty(strDailyTask))
            return;

        // 按*分割任务字符串
        String[] regStrings = strDailyTask.split("\\*");
        // The pattern escapes * because split takes a regex. "A*B" gives A and B. Trailing empty
        // parts are dropped, so "A*B*" also gives two, while "*A" keeps a leading empty string.
        for (String str : regStrings) {
            mTaskList.add(str);
        }

    }

    /**
     * Orders by the inbound time, or by the outbound time when the inbound one is empty, comparing
     * across sides when needed, with the sign taken from GseUtil.getCmpVal. For example, if this
     * has only an outbound time and b only an inbound one, those two times are compared. A record
     * with no time sorts after any record with a time, and two with none compare equal.
     */
    public int compareTo(FangxInfo b) {
        if (!strTimeIn.equals("") && !b.strTimeIn.equals("")) {
            return GseUtil.getCmpVal(strTimeIn, b.strTimeIn);
        }

        if (!strTimeIn.equals("") && b.strTimeIn.equals("")) {
            if (!b.strTimeOu.equals(""))
                return GseUtil.getCmpVal(strTimeIn,b.strTimeOu);
            else
                return -1;
        }

        if (strTimeIn.equals("") && !b.strTimeIn.equals("")) {
            if (!strTimeOu.equals(""))
                return GseUtil.getCmpVal(strTimeOu,b.strTimeIn);
            else
                return 1;
        }

        if (strTimeIn.equals("") && b.strTimeIn.equals("")) {
            if (!strTimeOu.equals("") && !b.strTimeOu.equals("")) {// 都是出港
                return GseUtil.getCmpVal(strTimeOu, b.strTimeOu);
            } else if (strTimeOu.equals("") && !b.strTimeOu.equals("")) {// 是否为出港
                return 1;
            } else if (!strTimeOu.equals("") && b.strTimeOu.equals("")) {// 是否为出港
                return -1;
            }
        }
        //都为空,相等
        return 0;
    }

    /**
     * 解析json字符串
     * @param jstr json字符串
     * @param fangxlist 获取的任务数组
     * @return 错误代码
     */
    static public GseException jsonToArray(String jstr, List<FangxInfo> fangxlist){		
		// The counters are reset before any early return, so an error result also leaves them at
		// 0.
		FangxInfo.maxtaskid = 0;
		FangxInfo.curquerycount = 0;
		// Empty input gives code -2, a nonzero errorcode is passed through, and a JSON error gives
		// -1. Records are appended; the caller's list is not cleared.
		if (GseUtil.isEmpty(jstr))
			return new GseException(-2,"jstr null exception!");
		try{

			JSONObject jsonObject = new JSONObject(jstr);
			int errorCode = jsonObject.getInt("errorcode");
			if (errorCode != 0){
				return new GseException(errorCode,"error#" + errorCode);
			}
			
			// A missing dispatchlist counts as success with nothing added. An element that is not
			// an object throws and returns -1, but earlier records have already been appended.
			if (jsonObject.has("dispatchlist")) {
                JSONArray jsonArray = jsonObject.getJSONArray("dispatchlist");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    Log.d(TAG, "jsonToArray: ="+json.toString());
                    FangxInfo task = new FangxInfo();
                    // Records whose initData fails are dropped without changing the result code.
                    if (task.initData(json)) {
                        fangxlist.add(task);
                    }
                }
            }
			return new GseException(0,"成功",FangxInfo.maxtaskid,FangxInfo.curquerycount);
		}catch(JSONException e){
	    	Log.v(TAG,"[FangxInfo] JSONException:" + e.toString());
			return new GseException(-1,"JSONException: "+e.toString());
		}
	}
	
	//对List施行排序
	public static void sortList(List<FangxInfo> dataList){
		 // Sorts in place. Collections.sort is stable, so records that compare equal keep their
		 // order.
		 Collections.sort(dataList,new Comparator<FangxInfo>(){

				@Override
				public int compare(FangxInfo m1, FangxInfo m2) {
					return m1.compareTo(m2);
				}
			});
	}

	public String getFlightNo(){
		// Joins both numbers with a slash, so inbound "X1" and outbound "X2" give "X1/X2". An
		// empty side is left out.
		if (strFlightNoIn.equals("") && strFlightNoOu.equals("")){
			return "";
		}
		else if (strFlightNoIn.equals("")){
			return strFlightNoOu;
		}
		else if (strFlightNoOu.equals("")){
			return strFlightNoIn;
		}
		else{
			return strFlightNoIn + "/" + strFlightNoOu;
		}
	}

    //更新时间戳
    public void updateDisp() {
        nCurTimeStamp = System.currentTimeMillis();
    }

    public String toJsonMessage() {

        JSONObject jsonObject = new JSONObject();

        try {

            // FlightID and Time come from the inbound side when its flight id is non-empty, the
            // same choice initData makes. If a JSONException occurs, the keys added so far are
            // still returned.
            jsonObject.put("Bridge", strFlightSite);
            jsonObject.put("CmbID", nCmbID);
            jsonObject.put("Cmd", strSrcCmd);
            jsonObject.put("CmdIndex", nCmdIndex);
            if (!GseUtil.isEmpty(strFlightIDIn)) {
                jsonObject.put("FlightID", strFlightIDIn);
                jsonObject.put("Time", strTimeIn);
            } else {
                jsonObject.put("FlightID", strFlightIDOu);
                jsonObject.put("Time", strTimeOu);
            }
            jsonObject.put("msg", "07");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "[DispDmdFangxInfo] toJsonMessage: e=" + e.toString());
        }

        return jsonObject.toString();
    }

    /**
     * 是否可以调度
     * @return 未执行且距航班时间不足30分钟时为true
     */
    public boolean isCanDispatch() {
        // Only a record with some time and an nExeRslt of -1 qualifies. The span in minutes
        // truncates toward zero. A flight 29.9 minutes ago gives 29 and passes, while one 45
        // minutes ago fails. A future time gives a negative span and passes. If parsing fails, the
        // old nCurTimeStamp is used, and at 0 the span is huge, so the result is false.
        if ((!GseUtil.isEmpty(strTimeIn)) || !GseUtil.isEmpty(strTimeOu)) {
            if (nExeRslt == -1) {
                Date fangxtime;
                if (!GseUtil.isEmpty(strTimeIn)) {
                    fangxtime = GseUtil.getDateFromString(strTimeIn);
                } else {
                    fangxtime = GseUtil.getDateFromString(strTimeOu);
                }
                if (fangxtime!=null)
                    nCurTimeStamp = fangxtime.getTime();
                long tickstamp = System.currentTimeMillis();
                long timSpanMinutes = (tickstamp - nCurTimeStamp)/60/1000;
                Log.d(TAG, "[FangxInfo] isCanDispatch: timSpanMinutes=" + timSpanMinutes);
                if (timSpanMinutes < 30) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 发送调度消息
     * @param context 上下文
     */
    public void sendDispatchCmd(Context context) {
        Log.d(TAG, "[FangxInfo] sendDispatchCmd: !!!");
        String message = toJsonMessage();
        // Goes out as a broadcast to any receiver registered for this action, with the
        // toJsonMessage text as a string extra.
        Intent linkIntent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH");
        linkIntent.putExtra("MESSAGE_JPUSH", message);
        context.sendBroadcast(linkIntent);
    }
}
