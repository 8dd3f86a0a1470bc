/*
 * Lets callers treat blank values as absent.
 */
package com.zallavio.ISGameSDK;

/**
 * 檢查數值是否有內容：null、空字串與 Long 0 視為沒有。
 */
public class CheckValue {

	public static boolean checkValue(Object value) {
		if (value == null)
			return false;
		if (value instanceof String && value.equals(""))
			return false;
		// Only a Long zero counts; an Integer 0 or a 0.0 is treated as present.
		if (value instanceof Long && value.equals(Long.valueOf(0)))
			return false;
		return true;
	}
}
