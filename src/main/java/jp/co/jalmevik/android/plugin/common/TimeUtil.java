/*
 * Time helpers: the current time in whole seconds, Calendar values in seconds or milliseconds, the
 * next occurrence of a day and month, and expansion of "*" cron fields into comma lists.
 */
package jp.co.jalmevik.android.plugin.common;

import java.util.Calendar;

/**
 * 時刻の変換
 */
public final class TimeUtil {
	// cronの各フィールド (分|時|日|月|曜日) の範囲
	private static final int[][] CRON_RANGE = { {0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 6} };

	/** @return 現在時刻(秒) */
	public static long getClientTime() {
		// Integer division drops the milliseconds, so 1500 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}

	public static long getSecondsFromCalendar(Calendar cal) {
		return cal.getTimeInMillis() / 1000;
	}

	public static long getMilliSecondsFromCalendar(Calendar cal) {
		return cal.getTimeInMillis();
	}

	/**
	 * 今日以降で直近の指定日
	 * @param day 日
	 * @param month 月(1-12)
	 */
	public static Calendar createCalendar(int day, int month) {
		Calendar today = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		// Only month and day are changed, so the time of day stays the current one. A date already
		// past, such as March 1 when today is June 10, moves to next year. Today's own date stays
		// this year.
		if (cal.before(today)) {
			cal.add(Calendar.YEAR, 1);
		}
		return cal;
	}

	/**
	 * cronの1フィールドをカンマ区切りにする("*"はその範囲全て)
	 * @param index 0:分 1:時 2:日 3:月 4:曜日(0:日曜)
	 */
	public static String getCronDate(int index, String field) {
		if (!"*".equals(field)) {
			return field;
		}
		StringBuilder sb = new StringBuilder();
		// For index 1, "*" gives "0,1,...,23". Any other field, such as "5" or "1-3", is returned
		// unchanged.
		for (int i = CRON_RANGE[index][0]; i <= CRON_RANGE[index][1]; i++) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(i);
		}
		return sb.toString();
	}
}
