/*
 * Parses organisation records from server JSON and groups each organisation's sites. jsonToArray
 * checks the head errorcode, then appends one OrgInfo per element of body.orginfo to the caller's
 * list. Sites are attached afterwards through AddSite, which matches on the organisation ID.
 */
package com.nortaria.client.comm;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgInfo {
	private static final String TAG = "GSETAG";
	public  String strOrganID;
	public  String strOrganName;
	public  String strOrganDesc;
	public  String strUpOrganID;
	public  List<SiteInfo> mSiteList = new ArrayList<>();
	/**
	 * InitData's result is dropped here, so a record missing a key still yields an object, with
	 * the fields from the missing key onward left null.
	 */
	public OrgInfo(JSONObject jobj){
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
	 * getString throws when a key is absent, so all four keys are required. Fields read before the
	 * missing key keep their new values, and false is returned.
	 */
	public boolean InitData(JSONObject jobj){
		try {
			strOrganID = jobj.getString("OrganID");
			strOrganName = jobj.getString("OrganName");
			strOrganDesc = jobj.getString("OrganDesc");
			strUpOrganID = jobj.getString("UpOrganID");
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	public boolean AddSite(SiteInfo site){
		// strOrganID must already be set. A site whose organisation ID differs is not added, and
		// the method returns false.
		if(strOrganID.equals(site.strOrganID)) {
			mSiteList.add(site);
			return true;
		}
		return false;
	}
	/**
	 * Reports a status instead of throwing: -2 for empty input, the server's code and message when
	 * head.errorcode is nonzero, -1 for malformed JSON, and 0 on success. A body with no orginfo
	 * key succeeds with nothing added. Entries appended before an exception stay in the list.
	 */
	public static GseException jsonToArray(String jstr, List<OrgInfo> list) {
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
			if(jbody.has("orginfo")) {
				jAry = jbody.getJSONArray("orginfo");
				nCount = jAry.length();
			}
			for (int i = 0; i < nCount; i++) {
				list.add(new OrgInfo(jAry.getJSONObject(i)));
			}
			return new GseException(0, "成功");
		} catch (JSONException e) {
			Log.v(TAG, "[DataParser::GetOrgInfoList] JSONException -- " + e.toString());
			return new GseException(-1, "JSONException: " + e.toString());
		}
	}
}
