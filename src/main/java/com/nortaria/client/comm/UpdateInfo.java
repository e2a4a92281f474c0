/*
 * Parses a single field update, with its combination ID, flight ID, key name and value, from the
 * body object of a server JSON string. InitData logs and returns false when the text is not JSON
 * or any of the four keys is missing.
 */
package com.nortaria.client.comm;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
	private static final String TAG = "GSETAG";
	public  int    nCmbID;
	public  String strFlightID;
	public  String strUpKey;
	public  String strUpVal;
	public boolean InitData(String jstr){
		try {
			JSONObject jobj = new JSONObject(jstr);
			JSONObject jbody = jobj.getJSONObject("body");
			nCmbID = jbody.getInt("CmbID");
			strFlightID = jbody.getString("FlightID");
			strUpKey = jbody.getString("KeyName");
			strUpVal = jbody.getString("KeyValue");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "UpdateInfo InitData: e="+e.toString());
			return false;
		}
		return true;
	}
}
