/*
 * Keeps the user's UUID encrypted in the private "user" preferences, and can copy the decrypted
 * value into the "reward" preferences as guid. getUUID returns "" both when nothing is stored and
 * when decryption yields null.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ユーザーのUUID (暗号化して保存)
 */
public final class UserID {
	private static final String PREF_NAME = "user";
	private static final String KEY_UUID = "uuid";

	/** @return UUID (未取得の場合は"") */
	public static String getUUID(Context context) {
		String data = prefs(context).getString(KEY_UUID, "");
		if (data.isEmpty()) {
			return "";
		}
		// Decryption passes the same extra arguments and key source as setEncryptUUID, so a stored
		// value can be read back with them.
		String uuid = Encryption.decryptString(data, "", Encryption.getKey(context), false);
		return uuid == null ? "" : uuid;
	}

	public static void setEncryptUUID(Context context, String uuid) {
		String data = Encryption.encryptString(uuid, "", Encryption.getKey(context), false);
		prefs(context).edit().putString(KEY_UUID, data).commit();
	}

	/** UUIDをリワードのGUIDとして保存 */
	public static void setNoahGuid(Context context) {
		// Shares the "reward" file name with RewardIdManager, so guid sits next to tracking_id.
		// With no stored UUID this writes "".
		context.getSharedPreferences(RewardIdManager.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString("guid", getUUID(context)).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
