/*
 * Models one site with its bridges and devices, built from a JSON object, plus a parser for the
 * server reply that lists all sites. The constructor walks BdgInfo and, for each bridge, its
 * DevInfo, turning each entry into a Device. Each Device goes through addDevice, which keeps the
 * device list, the online count and the detail text in step. jsonToArray wraps this for a
 * head/body reply, keeps only sites with at least one device, and reports the largest site ID and
 * the site count.
 */
package com.nortaria.client.mtnc;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlsiteStatus {

    private static final String TAG = "GSETAG";
    public String strFSiteID;
    public String strFSiteName;
    public int nFSiteType;

    public int nOnlineCount;
    public String strDetails;
    public boolean isExpand;

    /**
     * Only addDevice should add to this list; otherwise nOnlineCount and strDetails fall out of
     * step with it.
     */
    public List<Device> mDataList;

    public String strOrgID;
    public String strOrgName;

    /**
     * A non-static inner class, so each Device needs an enclosing FlsiteStatus instance.
     */
    public class Device{

        public String strBridgeID;
        public String strBridgeName;
        public String strDeviceID;
        public String strDeviceName;
        public String strDevType;
        public int nOnline;
        public int nFaultNum;
        public int nUsed;

        /**
         * An empty brigeName means jObj is a bridge entry: it becomes a row named after the
         * bridge, with an empty device ID and type "01". Otherwise jObj is a device entry under
         * the named bridge. If a key is missing, fields read before it keep their values and the
         * rest stay null or 0.
         */
        public Device(JSONObject jObj, String brigeName){

            try {
                if( GseUtil.isEmpty(brigeName)){
                    strBridgeID = jObj.getString("BridgeID");
                    strBridgeName = "";
                    strDeviceID = "";
                    strDeviceName = "登机桥" + jObj.getString("BridgeName");
                    nOnline = jObj.getInt("Online");
                    nFaultNum = jObj.getInt("FaultNum");
                    nUsed = jObj.getInt("Used");

                    strDevType = "01";
                } else {
                    strBridgeID = jObj.getString("BridgeID");
                    strBridgeName = brigeName;
                    strDeviceID = jObj.getString("DeviceID");
                    strDeviceName = jObj.getString("DeviceName");
                    nOnline = jObj.getInt("Online");
                    nFaultNum = jObj.getInt("FaultNum");
                    nUsed = jObj.getInt("Used");

                    strDevType = jObj.getString("DeviceType");
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Defaults are set before the null check, so FlsiteStatus(null) gives an empty site whose list
     * is ready for addDevice.
     */
    public FlsiteStatus(JSONObject jObj){

        isExpand = false;
        nOnlineCount = 0;
        strDetails = "";
        nFSiteType = 0;
        mDataList = new ArrayList<Device>();

        if( jObj == null){
            return;
        }

        try {
            strFSiteID = jObj.getString("FSiteID");
            strFSiteName = jObj.getString("FSiteName");
            nFSiteType = jObj.getInt("FSiteType");

            // 填充设备列表
            if( jObj.has("BdgInfo")){

                JSONArray bridgeJArr = jObj.getJSONArray("BdgInfo");

                for( int i=0; i<bridgeJArr.length(); i++){

                    JSONObject objBrg = bridgeJArr.getJSONObject(i);

                    // FSiteType为0时，登机桥也填充到设备列表
                    if( nFSiteType == 0 ){
                        addDevice( new Device(objBrg, "") );
                    }

                    // Read for every bridge. If BridgeName is missing, the exception ends parsing
                    // for this site and keeps the devices already added.
                    String brgName = "登机桥" + objBrg.getString("BridgeName");

                    if( objBrg.has("DevInfo")){

                        JSONArray devJArr = objBrg.getJSONArray("DevInfo");

                        for(int j=0; j<devJArr.length(); j++){

                            JSONObject objDev = devJArr.getJSONObject(j);
                            addDevice( new Device( objDev, brgName) );
                        }
                    }

                }
            }


        } catch (JSONException e1) {
            Log.v(TAG, "Parse FlsiteStatus JSONException = " + e1.toString());
        }

    }


    /**
     * Example: adding device "A" (online) and then device "B" (offline) gives the details "A  B  "
     * and an online count of 1.
     */
    public void addDevice(Device dev){

        mDataList.add(dev);
        strDetails += dev.strDeviceName + "  ";

        if( dev.nOnline != 0){
            nOnlineCount++;
        }
    }

    /**
     * Gives "online/total", so the example above yields "1/2".
     */
    public String getOnline(){
        return "" + nOnlineCount + "/" + mDataList.size();
    }

    public String getDetails(){
        return strDetails;
    }


    public static GseException jsonToArray(String jStr, List<FlsiteStatus> dataList) {

        Log.d(TAG, "jsonToArray: jstr=" + jStr);
        if (GseUtil.isEmpty(jStr)) {
            return new GseException(-2, "jstr null exception!");
        }

        // IDs are compared as strings, so "9" ranks above "10"; the mark starts at "0".
        String newMarkID = "0";
        int     getcount = 0;

        try {
            JSONObject jsonObj = new JSONObject(jStr);

            JSONObject headobj = jsonObj.getJSONObject("head");
            int errorcode = headobj.getInt("errorcode");
            Log.v(TAG, "[DataParser::GetSchedInfoList errorcode:" + errorcode);

            if (errorcode != 0) {
                String rtn_msg = headobj.getString("errormsg");
                return new GseException(errorcode, rtn_msg);
            }


            JSONObject bodyObj = jsonObj.getJSONObject("body");

            int sitecount = 0;
            JSONArray siteJArr = null;

            if (bodyObj.has("FSiteInfo")) {
                siteJArr = bodyObj.getJSONArray("FSiteInfo");
                sitecount = siteJArr.length();
            }

            Log.v(TAG, "JSONArray FSiteInfo count = " + sitecount);

            for (int i = 0; i < sitecount; i++) {

                // JSON errors inside a site are caught by its constructor. Only a malformed
                // envelope or array element reaches the catch below.
                FlsiteStatus p = new FlsiteStatus(siteJArr.getJSONObject(i));

                // Sites without devices are left out of the list. They are still counted in
                // getcount and, when they have an ID, can still raise the mark.
                if( p.mDataList.size() > 0) {
                    dataList.add(p);
                }

                getcount++;

                if( p.strFSiteID != null && newMarkID.compareTo(p.strFSiteID) < 0){
                    newMarkID = p.strFSiteID;
                }
            }

            return new GseException(0, "成功", newMarkID, getcount);

        } catch (JSONException e1) {
            Log.v(TAG, "[DataParser::GetSchedInfoList] JSONException -- " + e1.toString());
            return new GseException(-1, "JSONException: " + e1.toString());
        }
    }
}
