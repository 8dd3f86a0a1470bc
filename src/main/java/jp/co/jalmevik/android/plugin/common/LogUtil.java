/*
 * Wraps android.util.Log, taking each tag from a simple class name and printing "(null)" for a
 * null tag source or message. d and v print only while AppValues.DEBUG_MODE is true, while i, w
 * and e always print.
 */
package jp.co.jalmevik.android.plugin.common;

import android.util.Log;

import jp.co.jalmevik.android.plugin.AppValues;

/**
 * ログ出力
 *
 */
public final class LogUtil {
	/**
	 * DEBUGのログ出力
	 * デバッグ時ON
	 * @param executor
	 * @param msg
	 */
	static public void d(Object executor, String msg){
		// Object overloads tag with the argument's runtime class, so passing the string "Common"
		// gives the tag "String", and passing this from an inner class gives that inner class's
		// name.
		if(AppValues.DEBUG_MODE){
			Log.d((executor == null?"(null)":executor.getClass().getSimpleName()),
				  (msg == null?"(null)":msg));
		}
	}
	/**
	 * Chosen only for arguments typed exactly Class<Object>; a literal such as CommonIDUtils.class
	 * is a Class<CommonIDUtils>, resolves to the Object overload and is tagged "Class".
	 */
	static public void d(Class<Object> executor, String msg){
		if(AppValues.DEBUG_MODE){
			Log.d((executor == null?"(null)":executor.getSimpleName()),
				  (msg == null?"(null)":msg));
		}
	}
	/**
	 * Detail(verbose)のログ出力
	 * デバッグ時ON
	 * @param executor
	 * @param msg
	 */
	static public void v(Object executor, String msg){
		if(AppValues.DEBUG_MODE){
			Log.v((executor == null?"(null)":executor.getClass().getSimpleName()),
				  (msg == null?"(null)":msg));
		}
	}
	static public void v(Class<Object> executor, String msg){
		if(AppValues.DEBUG_MODE){
			Log.v((executor == null?"(null)":executor.getSimpleName()),
				  (msg == null?"(null)":msg));
		}
	}

	/**
	 * INFOのログ出力
	 * 常時出力
	 * @param executor
	 * @param msg
	 */
	static public void i(Object executor, String msg){
		Log.i((executor == null?"(null)":executor.getClass().getSimpleName()),
			  (msg == null?"(null)":msg));
	}
	static public void i(Class<Object> executor, String msg){
		Log.i((executor == null?"(null)":executor.getSimpleName()),
			  (msg == null?"(null)":msg));
	}

	/**
	 * WARNのログ出力
	 * 常時出力
	 * @param executor
	 * @param msg
	 */
	static public void w(Object executor, String msg){
		Log.w((executor == null?"(null)":executor.getClass().getSimpleName()),
			  (msg == null?"(null)":msg));
	}
	static public void w(Class<Object> executor, String msg){
		Log.w((executor == null?"(null)":executor.getSimpleName()),
			  (msg == null?"(null)":msg));
	}

	/**
	 * ERRORのログ出力
	 * 常時出力
	 * @param executor
	 * @param msg
	 */
	static public void e(Object executor, String msg){
		Log.e((executor == null?"(null)":executor.getClass().getSimpleName()),
			  (msg == null?"(null)":msg));
	}
	static public void e(Class<Object> executor, String msg){
		Log.e((executor == null?"(null)":executor.getSimpleName()),
			  (msg == null?"(null)":msg));
	}
	/**
	 * ERRORのログ出力
	 * 常時出力
	 * @param executor
	 * @param msg
	 * @param tr
	 */
	static public void e(Object executor, String msg, Throwable tr){
		// Passing tr lets Log.e append the throwable's stack trace to the message.
		Log.e((executor == null?"(null)":executor.getClass().getSimpleName()),
			  (msg == null?"(null)":msg),
			  tr);
	}
	static public void e(Class<Object> executor, String msg, Throwable tr){
		Log.e((executor == null?"(null)":executor.getSimpleName()),
			  (msg == null?"(null)":msg),
			  tr);
	}// end of e
}
