/*
 * Splits a locale string on "_" into language and country and writes the result into the context's
 * resource configuration. A value that fails CheckValue.checkValue is only logged.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a locale such as "zh_TW" or "en" to the resources of a context.
 */
class Zone {
	private static final String TAG = "Zone";
	private Context mContext;

	public Zone(Context context) {
		mContext = context;
	}

	public void setLocale(String locale) {
		ISLog.i(TAG, "setLocale : " + locale);
		if (!CheckValue.checkValue(locale)) {
			return;
		}
		String[] part = locale.split("_");
		Resources res = mContext.getResources();
		Configuration config = res.getConfiguration();
		// "zh_TW" gives Locale("zh", "TW") and "en" gives Locale("en"). Any part after a second
		// underscore is dropped.
		config.setLocale(part.length > 1 ? new Locale(part[0], part[1]) : new Locale(part[0]));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
