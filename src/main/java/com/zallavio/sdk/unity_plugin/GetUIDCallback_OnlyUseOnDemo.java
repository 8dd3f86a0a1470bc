package com.zallavio.sdk.unity_plugin;

/**
 * 此行程式碼僅供Demo使用: UID and relogin key for a login code.
 */
public interface GetUIDCallback_OnlyUseOnDemo {
	void getUIDCallback(String UID, String ReloginKey);
}
