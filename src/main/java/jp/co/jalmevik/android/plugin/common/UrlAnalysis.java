/*
 * Reads one query parameter from a Uri, giving "" when it is absent. The long form gives 0 when it
 * is absent or not a number.
 */
package jp.co.jalmevik.android.plugin.common;

import android.net.Uri;

/**
 * URLのクエリパラメータ取得
 */
public final class UrlAnalysis {
	/** @return 値 (ない場合は"") */
	public static String getStringQueryParameter(Uri uri, String key) {
		String value = uri.getQueryParameter(key);
		return value == null ? "" : value;
	}

	/** @return 値 (ない場合、数値でない場合は0) */
	public static long getLongQueryParameter(Uri uri, String key) {
		try {
			return Long.parseLong(getStringQueryParameter(uri, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
