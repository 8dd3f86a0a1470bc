/*
 * Null-tolerant JSON accessors: a null object or array, or a missing key, gives "", 0 or null
 * instead of throwing.
 */
package jp.co.jalmevik.android.plugin.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONの値取得 (ない場合は既定値)
 */
public final class JsonControler {
	/** @return 値 (ない場合は"") */
	public static String getString(JSONObject obj, String key) {
		// isNull is true both for a missing key and for an explicit JSON null, and both give "".
		if (obj == null || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key);
	}

	/** @return 値 (ない場合は0) */
	public static long getLong(JSONObject obj, String key) {
		// optLong also gives 0 for a value that is present but not numeric.
		return obj == null ? 0 : obj.optLong(key);
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}
}
