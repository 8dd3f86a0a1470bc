/*
 * Builds a notification schedule from either a JSON object or a URL query string. Both parse paths
 * read the same six fields, split the repeat string on "|", normalise each piece through
 * TimeUtil.getCronDate and pass the result to createWhen. createWhen turns the day, month and
 * weekday fields into calendar dates, combines those with the hour and minute fields, and keeps
 * only times inside the start-end window. When any step throws, the partly filled object is still
 * returned but its id is set to an empty string, which is how callers can tell that parsing
 * failed.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.common.TimeUtil;
import jp.co.jalmevik.android.plugin.common.UrlAnalysis;
import jp.co.jalmevik.android.plugin.json.JsonControler;

import org.json.JSONObject;

public class NotificationInfo {
	
	
	public String id;
	public String title;
	public String body;
	/**
	 * start and end are compared against TimeUtil.getSecondsFromCalendar, so they are second-based
	 * bounds, and both are inclusive.
	 */
	public Long start;
	public Long end;
	public String repeat;
	/**
	 * Normalised repeat fields by position: createWhen reads indices 0 to 4 as minute, hour, day
	 * of month, month and weekday, so fewer than five fields makes it throw.
	 */
	public String[] date;
	/**
	 * Matching occurrence times in milliseconds, in the order the expansion loops produce them
	 * (month, then day, then time slot), not sorted.
	 */
	public ArrayList<Long> when;
	
	
	
	/**
	 * Reads the fields from JSON; if any step throws, the exception is logged and id becomes ""
	 * while fields set before the failure keep their values.
	 */
	public static NotificationInfo parse(JSONObject notificationInfo) {
		NotificationInfo ret = new NotificationInfo();
		try {
			//基本情報の取得
			ret.id = JsonControler.getString(notificationInfo, "id");
			ret.title = JsonControler.getString(notificationInfo, "title");
			ret.body = JsonControler.getString(notificationInfo, "body");
			ret.start = JsonControler.getLong(notificationInfo, "start");
			ret.end = JsonControler.getLong(notificationInfo, "end");
			ret.repeat = JsonControler.getString(notificationInfo, "repeat");
			
			//時間配列の生成
			String[] stringAry = ret.repeat.split("\\|");
			int length = stringAry.length;
			ret.date = new String[length];
			
			for (int i = 0; i < length; i++) {
				ret.date[i] = TimeUtil.getCronDate(i, stringAry[i]);
			}
			
			//次回直近の発生日付配列を作成
			ret.when = createWhen(ret.start, ret.end, ret.date);
			
			return ret;
		} catch (Exception e) {
			LogUtil.e("NotificationInfo parse","NotificationInfo Exception : " + e.getMessage());
            e.printStackTrace();
            ret.id = "";
		}
		return ret;
	}
	
	
	
	/**
	 * URL形式の文字列から通知情報を生成
	 * @param notificationInfo
	 */
	public static NotificationInfo parse(String notificationInfo) {
		
		LogUtil.d("NotificationInfo","NotificationInfo : " + notificationInfo);
		
		NotificationInfo ret = new NotificationInfo();
		try {
			//基本情報の取得
			Uri notificationData = Uri.parse(notificationInfo);
			
			//基本情報の取得
			ret.id = UrlAnalysis.getStringQueryParameter(notificationData, "id");
			ret.title = UrlAnalysis.getStringQueryParameter(notificationData, "title");
			ret.body = UrlAnalysis.getStringQueryParameter(notificationData, "body");
			ret.start = UrlAnalysis.getLongQueryParameter(notificationData, "start");
			ret.end = UrlAnalysis.getLongQueryParameter(notificationData, "end");
			ret.repeat = UrlAnalysis.getStringQueryParameter(notificationData, "repeat");
			
			//時間配列の生成
			String[] stringAry = ret.repeat.split("\\|");
			int length = stringAry.length;
			ret.date = new String[length];
			
			for (int i = 0; i < length; i++) {
				ret.date[i] = TimeUtil.getCronDate(i, stringAry[i]);
			}
			
			//次回直近の発生日付配列を作成
			ret.when = createWhen(ret.start, ret.end, ret.date);
			
		} catch (Exception e) {
			LogUtil.e("NotificationInfo parse error ","NotificationInfo Exception : " + e.getMessage());
            ret.id = "";
		}
		return ret;
	}
	
	
	
	/**
	 * ・通知を出す日付の配列を作成
	 */
	private static ArrayList<Long> createWhen(Long start, Long end, String[] date) throws Exception {
		ArrayList<Long> when = new ArrayList<Long>();
		
		// A start of zero is replaced by TimeUtil.getClientTime(); a null start throws on
		// unboxing, and the calling parse catches it.
		if (start == 0) {
			start = TimeUtil.getClientTime();
		} 
		
		int[] minDate = getDateAry(date[0]);
		int[] hourDate = getDateAry(date[1]);
		int[] dayDate = getDateAry(date[2]);
		int[] monthDate = getDateAry(date[3]);
		int[] weekDate = getDateAry(date[4]);
		
		
		// Dates are built first and then each date is expanded into time slots, so the list size
		// is the number of matching dates times the number of slots.
		ArrayList<Calendar> tempCalendars = createTempCaledars(dayDate, monthDate, weekDate);
		tempCalendars = createTempCaledars(minDate, hourDate, tempCalendars);
		
		int tempCalendarsSize = tempCalendars.size();
		
		for(int i = 0; i < tempCalendarsSize; i++) {
			Calendar cal = tempCalendars.get(i);
			Long timeStampSec = TimeUtil.getSecondsFromCalendar(cal);
			
			// Both bounds are inclusive, so an occurrence exactly at start or end seconds is kept
			// and stored in milliseconds.
			if (timeStampSec <= end && timeStampSec >= start) {
				Long timeStampMilliSec = TimeUtil.getMilliSecondsFromCalendar(cal);
				when.add(timeStampMilliSec);
			}
		}
		
		return when;
	}

	
	/**
	 * Returns one Calendar per month/day pair that exists and whose weekday appears in weekDate,
	 * so every weekday must be listed for the weekday field to place no limit on the result.
	 */
	private static ArrayList<Calendar> createTempCaledars(
			int[] dayDate, 
			int[] monthDate,
			int[] weekDate) {
		ArrayList<Calendar> calendars = new ArrayList<Calendar>();
		
		for (int i=0; i < monthDate.length; i++) {
			int tempMonth = monthDate[i];
			
			for (int j=0; j < dayDate.length; j++) {
				int tempDay = dayDate[j];
				
				// Impossible combinations are skipped before a calendar is built: day 30 or 31 in
				// month 2, and day 31 in months 4, 6, 9 and 11.
				if (!(tempMonth == 2 && tempDay > 29)) {
				
					if (!((tempMonth == 4 || tempMonth == 6 || tempMonth == 9 || tempMonth == 11) && tempDay > 30)) {

						Calendar tempCalendar = TimeUtil.createCalendar(tempDay, tempMonth);
						// Any date the calendar normalised into a different day of month is
						// dropped here.
						if (tempCalendar.get(Calendar.DAY_OF_MONTH) != tempDay) {
							continue; //2月29日のない年
						}
						
						// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting one gives
						// Sunday=0 (Monday becomes 1) to match the weekDate values.
						int tempWeek = tempCalendar.get(Calendar.DAY_OF_WEEK) - 1;
						
						for (int k = 0; k < weekDate.length; k++) {
							if (tempWeek == weekDate[k]) {
								calendars.add(tempCalendar);
								// The break only ends the weekday scan, so a date is added once
								// even if its weekday is listed twice.
								break; //一重目のループを終了させる
							}
						}
						
					}
				}
			}
		}
		
		return calendars;
	}

	/**
	 * Turns each date into time slots: hour and minute lists of equal length are paired by index,
	 * otherwise every hour is combined with every minute. For example, hours [9,18] with minutes
	 * [0,30] give 9:00 and 18:30, while hours [9,18] with minutes [0,15,30] give six slots.
	 */
	private static ArrayList<Calendar> createTempCaledars(
			int[] minDate, 
			int[] hourDate,
			ArrayList<Calendar> calendars) {
		ArrayList<Calendar> retcalendars = new ArrayList<Calendar>();
		Calendar hmcal = null;
		
		if(minDate.length != hourDate.length){//時、分が対と判断できない場合
			
			for (int k = 0; k < calendars.size(); k++) {
				for (int i = 0; i < hourDate.length; i++) {
					for (int j = 0; j < minDate.length; j++) {
						hmcal = Calendar.getInstance(TimeZone.getDefault());
						// Calendar.set(year, month, date, hour, minute) leaves seconds and
						// milliseconds at the values getInstance captured.
						hmcal.set(calendars.get(k).get(Calendar.YEAR), calendars.get(k).get(Calendar.MONTH), calendars.get(k).get(Calendar.DATE),hourDate[i], minDate[j]);
						retcalendars.add(hmcal);
					}
				}
			}
			
		} else {//時、分が対だと判断できる場合
			
			
			for (int k = 0; k < calendars.size(); k++) {
				for (int i = 0; i < hourDate.length; i++) {
						hmcal = Calendar.getInstance(TimeZone.getDefault());
						hmcal.set(calendars.get(k).get(Calendar.YEAR), 
								calendars.get(k).get(Calendar.MONTH), 
								calendars.get(k).get(Calendar.DATE),
								hourDate[i], 
								minDate[i]);
						retcalendars.add(hmcal);
				}
			}
		
		}
		
		return retcalendars;
	}
	
	
	/**
	 * Parses a comma list such as "1,15" into {1,15} or a single number such as "9" into {9}; any
	 * non-numeric piece throws NumberFormatException, which reaches parse's catch.
	 */
	private static int[] getDateAry(String date) throws Exception {
		int[] dateAry;
		
		if (date.indexOf(",") != -1){//カンマが含まれる場合
			String[] stringAry = date.split(",");
			dateAry = new int[stringAry.length];
			
			for (int i = 0; i < stringAry.length; i++) {
				dateAry[i] = Integer.parseInt(stringAry[i]);
			}
			
		} else {
			dateAry = new int[1];
			dateAry[0] = Integer.parseInt(date);
		}
		
		return dateAry;
	}
	

}
