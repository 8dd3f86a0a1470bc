/*
 * Stores a reward tracking id in the private "reward" preferences, the same file UserID writes its
 * guid into. commit() writes synchronously.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.Context;

/**
 * リワード用トラッキングIDの保存
 */
public final class RewardIdManager {
	static final String PREF_NAME = "reward";

	public static void setTrackingId(Context context, String trackingId) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString("tracking_id", trackingId).commit();
	}
}
