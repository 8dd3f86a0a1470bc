/*
 * Receives install-conversion and app-open attribution data from the AppsFlyer SDK and logs every
 * key/value pair. It then stores the whole map as one JSON string under "af_conversiondata" in the
 * app's default SharedPreferences. Failure callbacks are only logged. The constructor puts its
 * context in a static field, so every save uses the context of the most recently created listener.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.DebugLogQueue;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AFConversionListener implements
		AppsFlyerConversionListener {
	private static final String TAG = "AFConversionListener"; 
	public static Context Appcontext; 
	public AFConversionListener(Context context){
		Appcontext = context;
	}
	@Override
	public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
		ISLog.i(TAG, "onInstallConversionDataLoaded");
        DebugLogQueue.getInstance().push("\nGot conversion data from server");
		printMap(conversionData);
		saveJSONStringConversionData(conversionData);
	}

	@Override
	public void onInstallConversionFailure(String errorMessage) {
		ISLog.i(TAG, "error getting conversion data: "+errorMessage);
	}

	@Override
	public void onAppOpenAttribution(Map<String, String> attributionData) {
		ISLog.i(TAG, "onAppOpenAttribution");
		printMap(attributionData);
		saveJSONStringConversionData(attributionData);
	}

	@Override
	public void onAttributionFailure(String errorMessage) {
		ISLog.i(TAG, "error getting conversion data: "+errorMessage);
	}

	private void printMap(Map<String, String> map){
		for (String key : map.keySet()) {
			ISLog.i(TAG, key + " = " + map.get(key));
		}
	}
	private void saveJSONStringConversionData(Map<String, String> conversionData ){
		ISLog.i(TAG, "saveJSONStringConversionData");

		 JSONObject JSONConversionData = new JSONObject();
         for (String key : conversionData.keySet()) {
             // If put throws a JSONException, that pair is left out and the remaining keys are
             // still added.
             try {
            	 JSONConversionData.put(key, conversionData.get(key));
             } catch (JSONException e) {
             }
         }
         SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Appcontext);
         SharedPreferences.Editor editor=sharedPreferences.edit();
         // Install data and app-open data share this single key, so each callback replaces
         // whatever was stored before.
         editor.putString("af_conversiondata", JSONConversionData.toString());
         // commit writes synchronously on the calling thread, and its boolean result is ignored.
         editor.commit();
         ISLog.i(TAG, "AF Register Done");
    }
	
}
