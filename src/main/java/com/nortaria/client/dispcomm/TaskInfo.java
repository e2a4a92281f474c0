/*
 * Holds one dispatch record for an aircraft turnaround and turns the server's JSON replies into
 * lists of such records for display. initData parses a reply item into a record that may carry
 * several task elements. jsonTaskCommonAdd then uses the two-argument constructor to split that
 * record into one record per element, and merges each into the caller's list by dispatch ID and
 * bridge ID. The static maxtaskid and curquerycount are shared by all parsing: jsonToArray resets
 * them, initData raises them for each accepted element, and jsonToArray returns them in its
 * result. sortList orders a list by in-port time, falling back to out-port time.
 */
package com.nortaria.client.dispcomm;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo implements Serializable{
    private static final String TAG = "GSETAG";

    /**
     * Indexed by an execution result plus one, so result -1 maps to index 0; the adapter also uses
     * this array's length to index its background table.
     */
    public static final String[] DISP_STATUS_STR = {"回应超时","未调度","调度接受","调度拒绝","调度结束","人工调度"};
    /**
     * Largest task ID accepted by initData since the last jsonToArray reset; the String overload
     * of jsonTaskCommonAdd does not reset it, so it keeps growing across such calls.
     */
    public static int maxtaskid = 0;
    /**
     * Count of task elements accepted by initData since the last jsonToArray reset, with the same
     * accumulation rule as maxtaskid.
     */
    public static int curquerycount = 0;

    public String strBridgeSite	= "";	// 显示用的桥位或远机位名称
    public String strFlightSite	= "";	// 远机位名称
    public String strBridgeID	= "";	// 桥口ID
    public String strBridgeName	= "";	// 桥口名称
    public int    nFlightSiteType= 0;
    public int    nCmbID;			// 调度id
    public String strPlaneType;		// 飞机机型
    public String strPlaneNo;		// 机尾号
    public String strAirLine;		// 航空公司
    public String strFlightIDIn;	// 入港航班ID
    public String strFlightNoIn;	// 入港航班号
    public String strTimeIn		= "";	// 入港时间
    public String strFStateIn	= "";	// 入港航班状态
    public String strFlightIDOu;	// 出港航班ID
    public String strFlightNoOu;	// 出港航班号
    public String strTimeOu		= "";	// 出港时间
    public String strFStateOu	= "";	// 出港航班状态
    public int    nSigned		= 0;	// 挂桥是否签名   0 未签名 1 已签名
    public BridgeParam		mBridgeParam;	// 桥参数
    public List<TaskElem>   mTaskElemList;	// 任务要素列表

    /**
     * The bridge parameters and element list are created here so initData can fill them without
     * null checks.
     */
    public TaskInfo(){
        mBridgeParam = new BridgeParam();
        mTaskElemList = new ArrayList<TaskElem>();
    }

    /**
     * Builds the per-element record used in the list. Every flight field is copied from the parsed
     * record, the bridge values are copied into a fresh BridgeParam, and the list holds only t.
     * The bridge shown comes from the element when the site type is 0 and the element names a
     * bridge. Otherwise the remote site name is shown and the bridge ID stays empty, which gives
     * all such elements of one dispatch the same merge key in jsonTaskCommonAdd.
     */
    public TaskInfo(TaskInfo cmm, TaskElem t){
        this.nCmbID = cmm.nCmbID;
        this.strPlaneType = cmm.strPlaneType;
        this.strPlaneNo = cmm.strPlaneNo;
        this.strBridgeSite = cmm.strBridgeSite;
        this.strFlightSite = cmm.strFlightSite;
        this.strBridgeID = "";
        this.strBridgeName = "";
        this.strAirLine = cmm.strAirLine;
        this.nFlightSiteType= cmm.nFlightSiteType;
        this.strFlightIDIn = cmm.strFlightIDIn;
        this.strFlightNoIn = cmm.strFlightNoIn;
        this.strTimeIn = cmm.strTimeIn;
        this.strFStateIn = cmm.strFStateIn;
        this.strFlightIDOu = cmm.strFlightIDOu;
        this.strFlightNoOu = cmm.strFlightNoOu;
        this.strTimeOu = cmm.strTimeOu;
        this.strFStateOu = cmm.strFStateOu;
        this.nSigned = cmm.nSigned;
        this.mBridgeParam = new BridgeParam();
        this.mBridgeParam.BridgeHeight = cmm.mBridgeParam.BridgeHeight;
        this.mBridgeParam.PortAngle = cmm.mBridgeParam.PortAngle;
        this.mBridgeParam.WheelAngle = cmm.mBridgeParam.WheelAngle;
        this.mTaskElemList = new ArrayList<TaskElem>();
        this.mTaskElemList.add(t);

        Log.d(TAG, "TaskInfo: nFlightSiteType="+nFlightSiteType);
        if(nFlightSiteType==0 && !GseUtil.isEmpty(t.strBridgeName)){
            this.strBridgeSite = t.strBridgeName;
            this.strBridgeName = t.strBridgeName;
            this.strBridgeID = t.strBridgeID;
        }else{
            this.strBridgeSite = this.strFlightSite;
            this.strBridgeName = "";
            this.strBridgeID = "";
        }
    }

    /**
     * Fills this record from one reply item. Fields read with getString or getInt are required: a
     * missing one throws, which is caught and reported as false, possibly after some fields were
     * already set. Signed and the three bridge values keep their old values when absent.
     */
    public boolean initData(JSONObject obj){
        Log.d(TAG, "initData: "+obj.toString());
        try {
            nCmbID			= obj.getInt("CmbID");
            strPlaneNo		= obj.getString("CraftNo");
            strPlaneType	= obj.getString("CraftType");
            strAirLine		= obj.getString("AirLine");
            strFlightSite   = obj.getString("FlightSite");
            nFlightSiteType = obj.getInt("FlightSiteType");

            strFlightIDIn	= obj.getString("InFlightID");
            strFlightNoIn	= obj.getString("InFlightNo");
            strTimeIn		= obj.getString("ArriveTime");
            strFStateIn		= obj.getString("InFlightState");
            strFlightIDOu	= obj.getString("OutFlightID");
            strFlightNoOu	= obj.getString("OutFlightNo");
            strTimeOu		= obj.getString("LeaveTime");
            strFStateOu		= obj.getString("OutFlightState");
            Log.d(TAG, "[TaskInfo] initData: nFlightSiteType="+nFlightSiteType);
            // 可选字段
            if(obj.has("Signed")){
                nSigned			= obj.getInt("Signed");
            }
            if(obj.has("BridgeHeight")){
                mBridgeParam.BridgeHeight	= obj.getString("BridgeHeight");
            }
            if(obj.has("PortAngle")){
                mBridgeParam.PortAngle		= obj.getString("PortAngle");
            }
            if(obj.has("WheelAngle")){
                mBridgeParam.WheelAngle		= obj.getString("WheelAngle");
            }

            // Cleared first so that parsing again into the same object does not keep old elements.
            mTaskElemList.clear();
            if(obj.has("TaskInfo")){
                JSONArray items = obj.getJSONArray("TaskInfo");
                for(int i=0; i<items.length(); i++){
                    TaskElem t = new TaskElem();
                    // An element whose own parse fails is skipped without failing the record;
                    // accepted ones inherit this record's dispatch ID and update the shared
                    // counters.
                    if(t.initData(items.getJSONObject(i))){
                        t.nCmbID = nCmbID;
                        mTaskElemList.add(t);
                        curquerycount++;
                        if(TaskInfo.maxtaskid<t.nTaskID)
                            TaskInfo.maxtaskid = t.nTaskID;
                    }
                }
            }

            return true;
        }catch (JSONException e){
            e.printStackTrace();
            Log.d(TAG, "TaskBridgeInfo: e="+e.toString());
        }
        return false;
    }

    /**
     * An empty in-port time falls back to the out-port time, and with both empty a fixed
     * far-future timestamp is used, so all undated records compare with one shared late key. The
     * ordering itself is whatever GseUtil.getCmpVal returns for the two strings.
     */
    public int compareTo(TaskInfo t){
        String sTime1, sTime2;
        sTime1 = this.strTimeIn.equals("") ? ((!this.strTimeOu.equals("")) ? this.strTimeOu:"2100-12-31 23:59:59")
                : this.strTimeIn;
        sTime2 = t.strTimeIn.equals("") ? ((!t.strTimeOu.equals("")) ? t.strTimeOu:"2100-12-31 23:59:59")
                : t.strTimeIn;

        return GseUtil.getCmpVal(sTime1, sTime2);
    }

    /**
     * Resets the shared counters, then parses a full reply into dataList. The returned
     * GseException carries the outcome: -2 for empty input, the server's errorcode and message
     * when that code is non-zero, -1 for malformed JSON, and 0 with the max task ID and element
     * count on success. A record that fails its own parse is only logged, and records added before
     * a JSON error stay in dataList.
     */
    public static GseException jsonToArray(String jstr, List<TaskInfo> dataList){
        TaskInfo.maxtaskid = 0;
        TaskInfo.curquerycount = 0;
        if(GseUtil.isEmpty(jstr))
            return new GseException(-2, "jstr null exception!");

        int errcode = 0;
        String errmsg = "";

        try {
            JSONObject resObj = new JSONObject(jstr);
            JSONObject headObj = resObj.getJSONObject("head");

            errcode = headObj.getInt("errorcode");
            if(errcode!=0){
                errmsg = headObj.getString("errormsg");
                return new GseException(errcode, errmsg);
            }

            JSONObject bodyObj = resObj.getJSONObject("body");
            if(bodyObj.has("TaskInfoList")){
                JSONArray items = bodyObj.getJSONArray("TaskInfoList");
                int itemsNum = items.length();
                for(int i=0; i<itemsNum; i++){
                    JSONObject item = items.getJSONObject(i);
                    // A fresh add list is passed and then dropped, since this path only fills
                    // dataList.
                    jsonTaskCommonAdd(dataList, item, new ArrayList<TaskInfo>());
                }
            }

            return new GseException(0, "成功", TaskInfo.maxtaskid, TaskInfo.curquerycount);
        }catch (JSONException e){
            Log.v(TAG, "[DataParser::GetSchedInfoList] JSONException -- "+e.toString());
            return new GseException(-1, "JSONException: "+e.toString());
        }
    }

    /**
     * Same header check as jsonToArray, but errors are only logged and the shared counters are not
     * reset first.
     */
    public static void jsonTaskCommonAdd(List<TaskInfo> dataList, String jstr, List<TaskInfo> addList){
        if(GseUtil.isEmpty(jstr)) {
            Log.d(TAG, "jsonTaskCommonAdd:  jstr null exception!");
            return;
        }

        int errcode = 0;
        String errmsg = "";

        try {
            JSONObject resObj = new JSONObject(jstr);
            JSONObject headObj = resObj.getJSONObject("head");

            errcode = headObj.getInt("errorcode");
            Log.v(TAG, "[DataParser::GetSchedInfoList errorcode:"+errcode);
            if(errcode!=0){
                errmsg = headObj.getString("errormsg");
                Log.d(TAG, "jsonTaskCommonAdd:  errormsg="+errmsg);
                return;
            }

            JSONObject bodyObj = resObj.getJSONObject("body");
            jsonTaskCommonAdd(dataList, bodyObj, addList);

        }catch (JSONException e){
            Log.v(TAG, "[DataParser::GetSchedInfoList] JSONException -- "+e.toString());
        }
    }

    /**
     * Merges one record. A single-element record is made for each of its elements. If dataList
     * already has an entry with the same dispatch ID and bridge ID, the element is appended there
     * unless that entry already holds its task ID; otherwise the new record is added. Example: an
     * entry for dispatch 7 at bridge B1 holds task 10 and receives elements 10 and 11 at B1; it
     * ends with tasks 10 and 11, and no entry is added.
     */
    public static void jsonTaskCommonAdd(List<TaskInfo> dataList, JSONObject bodyObj, List<TaskInfo> addList){
        TaskInfo ts = new TaskInfo();
        if(!ts.initData(bodyObj)){
            Log.d(TAG, "jsonTaskCommonAdd: TaskInfo parse error!!!");
            return;
        }

        // 同一调度、同一桥口的任务合并到已有条目中
        for(TaskElem t: ts.mTaskElemList) {
            TaskInfo j = new TaskInfo(ts, t);
            boolean bfind = false;
            for (TaskInfo x : dataList) {
                if (j.nCmbID == x.nCmbID && j.strBridgeID.equals(x.strBridgeID)) {
                    for (TaskElem y : j.mTaskElemList) {
                        boolean bfindy = false;
                        for (TaskElem z : x.mTaskElemList) {
                            if (y.nTaskID == z.nTaskID) {
                                bfindy = true;
                                break;
                            }
                        }
                        if (!bfindy)
                            x.mTaskElemList.add(y);
                    }
                    bfind = true;
                    break;
                }
            }
            // addList receives every split record, including ones merged into an existing entry
            // instead of being added. It gets a copy, so tasks merged later into the entry that
            // dataList keeps are reported only once.
            addList.add(new TaskInfo(ts, t));
            if (!bfind)
                dataList.add(j);
        }
    }

    // 数组列表排序，按照开始时间由早到晚排序
    public static void sortList(List<TaskInfo> dataList){
        // Sorts dataList in place using compareTo.
        Collections.sort(dataList, new Comparator<TaskInfo>() {
            @Override
            public int compare(TaskInfo m1, TaskInfo m2) {
                return m1.compareTo(m2);
            }
        });
    }

    // 获取航班状态， 返回值 0 未开始 1 已开始 2 已结束
    public int getSignStatus(){
        Log.d(TAG, "getSignStatus: strFStateIn="+strFStateIn+", strFStateOu="+strFStateOu);
        // An empty or arrived in-port state counts as not started, unless the out-port state is
        // departed, which gives 2; any other in-port state gives 1.
        if(strFStateIn.equals("") || strFStateIn.equals("到达")){
            if(strFStateOu.equals("起飞")){
                return 2;
            }else {
                return 0;
            }
        }else{
            return 1;
        }
    }

    // 获取航班号
    public String getFlightNo(){
        // Example: in A101 and out A102 give A101/A102; when one of them is empty, the other is
        // returned alone.
        return 	strFlightNoIn.equals("") && strFlightNoOu.equals("") ? "" :
                (strFlightNoIn.equals("") ? strFlightNoOu :
                        (strFlightNoOu.equals("") ?	strFlightNoIn : strFlightNoIn+"/"+strFlightNoOu));
    }

    // 获取航班类型，1为已起飞，2为当前，3为未处理
    public int getFlightType(){
        // The out-port departed state is checked first, so it wins over any in-port state.
        if(strFStateOu.equals("起飞")){
            return 1;
        }else if(strFStateIn.equals("前方起飞")){
            return 2;
        }else if(strFStateIn.equals("到达") ){
            return 2;
        }else{
            return 3;
        }
    }

}
