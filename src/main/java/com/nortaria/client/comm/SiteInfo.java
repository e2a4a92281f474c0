/*
 * Parses flight-site records, including latitude and longitude, from server JSON. Each record
 * carries the ID of its organisation, which OrgInfo.AddSite matches on. jsonToArray follows the
 * same head/body steps as the organisation parser but reads body.fltsiteinfo.
 */
package com.nortaria.client.comm;

import android.util.Log;
import android.widget.CheckBox;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteInfo {
	private static final String TAG = "GSETAG";
	public  String strFSiteID;
	public  String strFlightSite;
	public  String strFSiteName;
	public  String strOrganID;
	/**
	 * Start as empty strings, and they keep that value if parsing fails before the coordinate keys
	 * are read.
	 */
	public  String strLat = "";
	public  String strLng = "";
	/**
	 * Nothing in this class sets it. It lets other code attach a checkbox view to this site.
	 */
	public  CheckBox mCheckBox;
	public SiteInfo(JSONObject jobj){
		InitData(jobj);
	}
	public boolean InitData(String jstr){
		try {
			JSONObject jobj = new JSONObject(jstr);
			return InitData(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * All six keys are required. At the first missing key, the fields after it keep their previous
	 * values and false is returned.
	 */
	public boolean InitData(JSONObject jobj){
		try {
			strFSiteID = jobj.getString("FSiteID");
			strFlightSite = jobj.getString("FlightSite");
			strFSiteName = jobj.getString("FSiteName");
			strOrganID = jobj.getString("OrganID");
			strLat = jobj.getString("Latitude");
			strLng = jobj.getString("Longitude");
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	/**
	 * Uses the same status codes as the organisation parser: -2 for empty input, the server's code
	 * when errorcode is nonzero, -1 for bad JSON, and 0 on success even when fltsiteinfo is
	 * absent.
	 */
	public static GseException jsonToArray(String jstr, List<SiteInfo> list) {
		if(GseUtil.isEmpty(jstr))
			return  new GseException(-2, "jstr null exception!" );
		JSONArray jAry = null;
		try {
			JSONObject jsonObj = new JSONObject(jstr);
			JSONObject jhead = jsonObj.getJSONObject("head");
			int errcode = jhead.getInt("errorcode");
			if(errcode!=0)
				return new GseException(errcode, jhead.getString("errormsg"));
			JSONObject jbody = jsonObj.getJSONObject("body");
			int nCount = 0;
			if(jbody.has("fltsiteinfo")) {
				jAry = jbody.getJSONArray("fltsiteinfo");
				nCount = jAry.length();
			}
			for (int i = 0; i < nCount; i++) {
				list.add(new SiteInfo(jAry.getJSONObject(i)));
			}
			return new GseException(0, "成功");
		} catch (JSONException e) {
			Log.v(TAG, "[DataParser::fltsiteinfo] JSONException -- " + e.toString());
			return new GseException(-1, "JSONException: " + e.toString());
		}
	}
}
