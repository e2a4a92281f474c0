/*
 * Parses a JSON reply and appends the tokens of its signAirways array to the caller's list. It
 * reports the outcome as a GseException that is returned as a status value, not thrown.
 */
package com.nortaria.client.fngxng;

import android.util.Log;

import com.nortaria.client.util.GseException;
import com.nortaria.client.util.GseUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SigndAc {
    private static final String TAG = "GSETAG";
	
    public static GseException jsonToArray(String jstr, List<String> aclist){
    	
	   // The code is -2 for empty input, the server errorcode when it is non-zero, 0 on success,
	   // and -1 for malformed JSON or a missing errorcode, because getInt then throws
	   // JSONException.
	   if(GseUtil.isEmpty(jstr))
		   return new GseException(-2, "jstr null exception!");
	   
	   try {
		   JSONObject json = new JSONObject(jstr);

		   Log.d(TAG, "[SigndAc] jsonToArray: " + json.toString());
		   
		   int errCode = json.getInt("errorcode");
		   if(0 != errCode)
			   return new GseException(errCode, "error#"+errCode);
		   if(json.has("signAirways")){
			 // The array's JSON text is split on every non-word character, so brackets, quotes and
			 // commas act as separators. For example, ["CA","MU"] yields CA and MU once the empty
			 // pieces are dropped.
			 String[] strs = json.getJSONArray("signAirways").toString().split("[^\\w\\d]");
			 for(String str : strs){
				 if(!GseUtil.isEmpty(str))
					 aclist.add(str);
			 }
		   }
		 return new GseException(0,"成功", 0, 0);
	   } catch (JSONException e) {
		   return new GseException(-1, "JSONException: "+e.toString());
	   }
	}
}
