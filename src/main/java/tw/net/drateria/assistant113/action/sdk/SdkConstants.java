/*
 * Global, non-final signing fields, empty until the host program assigns them.
 */
package tw.net.drateria.assistant113.action.sdk;

/*
 * 由主程式設定的簽名資料
 */
public class SdkConstants {
	public static String serial = "";
	public static String packageName = "";
	public static String signKey = "";
}
