/*
 * Sends an AppsFlyer in-app event. The JSON string is parsed into a key-to-value map, each pair is
 * logged, and the map is passed to trackEvent under the given event name.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AFUtils {
	/**
	 * Log ISGame Customize Tag.
	 */
	private static final String TAG = "AFUtils";
	
	
	public static void trackAFEvent(Context context, String keyName, String jsonString ) throws JSONException{
		ISLog.i(TAG, "trackAFEvent  Name :"+ keyName + " Values :" + jsonString);
		Map<String, Object> eventValue = new HashMap<String, Object>(); 
		JSONObject values = new JSONObject();	

		// If the string does not parse, the failure is logged and the empty object is kept, so the
		// event is still sent with no values.
		try{
			values = new JSONObject(jsonString);
		}catch (Exception e) {
			ISLog.ex(TAG, "eventValues to JSON : "+ jsonString);
		}
		
		ISLog.i(TAG, "values = "+ values.toString());
		System.out.println( "values: " +values.toString());
		@SuppressWarnings("unchecked")
		Iterator<String> it = values.keys();
	    while (it.hasNext()){
	        String key = it.next();
	        Object value = values.get(key);
	        eventValue.put(key, value); 
    		ISLog.i(TAG, "key: " + key + " value: " + value);
	        System.out.println( "key: " + key + " value: " + value);
	    }

		AppsFlyerLib.getInstance().trackEvent(context, keyName,eventValue);
	}
}
