/*
 * Wraps Google Analytics trackers for the SDK. InitialGA creates a tracker for Constants.GA_APPID
 * and stores it in the static mTrackers map. Each send method builds an event, screen, timing or
 * exception hit and sends it through a tracker looked up by tracking code, falling back to
 * GA_APPID when none is given. Before sending, setUserId copies the game uid from ISGame onto the
 * tracker's "&uid" field. InitialGA must run first; otherwise lookups return null, and each send
 * only logs and skips the hit.
 */
package com.zallavio.ISGameSDK;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ISGA {

	private static final String TAG = "ISGA";
	private static ISGA instance = null;

	/**
	 * mTrackers集合裡面存放各個Tracker
	 */
	private static Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private ISGA() {
	}

	public static ISGA getInstance() {
		if (instance == null) {
			instance = new ISGA();
		}
		return instance;
	}

	/**
	 * <p>
	 * 初始GA，以GA_APPID建立Tracker並存入mTrackers
	 * </p>
	 */
	public void InitialGA() {
		ISLog.i(TAG, "InitialGA Start");
		// Calling this again replaces the stored tracker with a fresh one under the same key.
		mTrackers
				.put(Constants.GA_APPID,
						GoogleAnalytics.getInstance(Constants.SDKApplication)
								.newTracker(Constants.GA_APPID));
		ISLog.i(TAG, "InitialGA Done");
	}

	/**
	 * app_install事件，僅首次安裝時觸發，並發送app_launch
	 */
	private static boolean launch = false;

	/**
	 * The install event fires when the "ISGame_Installed" preference is missing or false, and then
	 * the flag is committed, so it fires once per install data. The launch event is guarded by the
	 * static launch flag, so it fires once per process however often this is called.
	 */
	public void SendInitGAEvent() {
		ISLog.i(TAG, "SendInitGAEvent");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(Constants.SDKApplication
						.getApplicationContext());// 讀取UserPreferences
		boolean isInstall = false;

		// getBoolean with default false returns false both when the key is missing and when it was
		// stored as false, so both cases count as a first install.
		if (sp.getBoolean("ISGame_Installed", isInstall) == isInstall) {// 判斷是否有第一次安裝的記錄
			sendTrackEvent("app", "install", null, null, false, false, null,
					null);
			Log.d(TAG, "First install");
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("ISGame_Installed", true);
			editor.commit();
		}
		if (!launch) {
			sendTrackEvent("app", "launch", null, null, false, false, null,
					null);
			launch = true;
		}
	}

	/**
	 * <p>
	 * 取得Tracker
	 * </p>
	 * 
	 * @param trackingCode
	 * @return Tracker
	 */
	public Tracker getTracker(String trackingCode) {
		ISLog.i(TAG, "getTracker");
		// Returns null for a code that was never registered through InitialGA.
		return mTrackers.get(trackingCode);
	}

	/**
	 * 送出計費Track，將封包送出
	 */
	public void sendBillingTrackEvent() {
		ISLog.i(TAG,
				"sendBillingTrackEvent : ");

		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

		// Takes the purchase values from Constants and always uses the GA_APPID tracker, not a
		// caller-chosen one.
		eventBuilder.setCategory(Constants.Event_Purchase).setNonInteraction(
				false);
		if (checkValue(Constants.Product_ID)) {
			eventBuilder.setAction(Constants.Product_ID);
		}
		if (checkValue(Constants.Product_Currency)) {
			eventBuilder.setLabel(Constants.Product_Currency);
		}
		if (checkValue(Constants.Product_Price)) {
			eventBuilder.setValue((long) Constants.Product_Price);
		}
		Tracker tracker = setUserId(getTracker(Constants.GA_APPID));

		if (checkValue(tracker)) {
			tracker.send(eventBuilder.build());
		}
	}

	/**
	 * 送出事件Track，將封包送出
	 * 以類別為單位來看待一件事件行為，通常你會希望以這方式來看待應用程式裡面的按鈕、選按(Toggle)、影片、捲動(Scroll)等行為。
	 * 
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 * @param nonInteraction
	 * @param openNewSession
	 * @param sessionTimeout
	 * @param trackingCode
	 */
	public void sendTrackEvent(String category, String action, String label,
			Long value, boolean nonInteraction, boolean openNewSession,
			Long sessionTimeout, String trackingCode) {
		ISLog.i(TAG, "sendTrackEvent : category = " + category + " action = "
				+ action);

		// category is the only required field; action, label and value are added only when
		// checkValue accepts them, so a null or empty action is simply left off the hit.
		if (!checkValue(category)) {
			ISLog.i(TAG, "缺少category或action必要參數");
			return;
		}
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		eventBuilder.setCategory(category).setNonInteraction(nonInteraction);
		if (checkValue(action)) {
			eventBuilder.setAction(action);
		}
		if (checkValue(label)) {
			eventBuilder.setLabel(label);
		}
		if (checkValue(value)) {
			eventBuilder.setValue(value);
		}
		if (openNewSession) {
			eventBuilder.setNewSession();
		}
		// A null or empty trackingCode selects the GA_APPID tracker; a non-empty but unregistered
		// code yields null and the hit is dropped.
		Tracker tracker = setUserId(getTrackerOrDefault(trackingCode));

		if (checkValue(tracker)) {
			// setSessionTimeout changes the shared tracker, so the timeout also applies to later
			// hits sent through it.
			if (checkValue(sessionTimeout)) {
				tracker.setSessionTimeout(sessionTimeout);
			}
			tracker.send(eventBuilder.build());
		}
	}

	/**
	 * 送出螢幕Track，將封包送出
	 * 
	 * @param screenName
	 * @param openNewSession
	 * @param sessionTimeout
	 * @param trackingCode
	 */
	public void sendTrackScreen(String screenName, boolean openNewSession,
			Long sessionTimeout, String trackingCode) {
		ISLog.i(TAG, "sendTrackScreen : screenName = " + screenName);
		if (!checkValue(screenName)) {
			ISLog.i(TAG, "缺少screenName必要參數");
			return;
		}
		HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
		if (openNewSession) {
			screenViewBuilder.setNewSession();
		}

		Tracker tracker = setUserId(getTrackerOrDefault(trackingCode));
		if (checkValue(tracker)) {
			if (checkValue(sessionTimeout)) {
				tracker.setSessionTimeout(sessionTimeout);
			}
			// The screen name stays set on the tracker, so later hits from this tracker carry it
			// until another screen is sent.
			tracker.setScreenName(screenName);
			tracker.enableAutoActivityTracking(true);
			tracker.send(screenViewBuilder.build());
		}
	}

	/**
	 * 送出時間Track，將封包送出
	 * 
	 * @param category
	 * @param variable
	 * @param value
	 * @param label
	 * @param nonInteraction
	 * @param openNewSession
	 * @param sessionTimeout
	 * @param trackingCode
	 */
	public void sendTimeEvent(String category, String variable, Long value,
			String label, boolean nonInteraction, boolean openNewSession,
			Long sessionTimeout, String trackingCode) {
		ISLog.i(TAG, "sendTimeEvent : category = " + category + " trackingCode= "
				+ trackingCode);

		// category, variable and value must all be present; label is optional.
		if (!checkValue(category) || !checkValue(variable)
				|| !checkValue(value)) {
			ISLog.i(TAG, "缺少category, variable, value必要參數");
			return;
		}

		HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder();

		timingBuilder.setCategory(category).setVariable(variable)
				.setValue(value).setNonInteraction(nonInteraction);
		if (checkValue(label)) {
			timingBuilder.setLabel(label);
		}
		if (openNewSession) {
			timingBuilder.setNewSession();
		}

		Tracker tracker = setUserId(getTrackerOrDefault(trackingCode));

		if (checkValue(tracker)) {
			if (checkValue(sessionTimeout)) {
				tracker.setSessionTimeout(sessionTimeout);
			}
			tracker.send(timingBuilder.build());
		}
	}

	/**
	 * 送出例外Track，將封包送出
	 * 
	 * @param isFatal
	 * @param description
	 * @param openNewSession
	 * @param sessionTimeout
	 * @param trackingCode
	 */
	public void sendException(boolean isFatal, String description,
			boolean openNewSession, Long sessionTimeout, String trackingCode) {
		ISLog.i(TAG, "sendException : trackingCode= " + trackingCode);
		HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();

		// Nothing is required here; a null or empty description is passed on as given.
		exceptionBuilder.setFatal(isFatal).setDescription(description);

		if (openNewSession) {
			exceptionBuilder.setNewSession();
		}

		Tracker tracker = setUserId(getTrackerOrDefault(trackingCode));

		if (checkValue(tracker)) {
			if (checkValue(sessionTimeout)) {
				tracker.setSessionTimeout(sessionTimeout);
			}
			tracker.send(exceptionBuilder.build());
		}
	}

	/**
	 * 設定使用者於GA的ID, 傳入Tracker做為UserID的儲存，先判斷是否已有儲存，如未儲存，儲存遊戲UID進GA
	 * 
	 * @param Tracker
	 *            tracker
	 * @return
	 */
	public Tracker setUserId(Tracker tracker) {
		// A null tracker is returned unchanged, so callers only need to test the result once.
		if (!checkValue(tracker)) {
			ISLog.i(TAG, "請先初始化");
			return tracker;
		}
		// The uid is written when the tracker has none and the game uid is non-empty, or when the
		// tracker has one and a non-null game uid differs from it. Example: tracker uid "12" with
		// game uid "34" sets "34", while game uid null leaves "12".
		if ((!checkValue(tracker.get("&uid")) && checkValue(ISGame.getInstance(
				Constants.SDKActivity).getGameUid()))
				|| (checkValue(tracker.get("&uid"))
						&& ISGame.getInstance(Constants.SDKActivity)
								.getGameUid() != null && !tracker.get("&uid")
						.equals(ISGame.getInstance(Constants.SDKActivity)
								.getGameUid()))) {
			ISLog.i(TAG,
					"Set GameUID : "
							+ ISGame.getInstance(Constants.SDKActivity)
									.getGameUid());
			tracker.set("&uid",
					ISGame.getInstance(Constants.SDKActivity).getGameUid());
		}
		return tracker;
	}

	private Tracker getTrackerOrDefault(String trackingCode) {
		return checkValue(trackingCode) ? getTracker(trackingCode)
				: getTracker(Constants.GA_APPID);
	}

	private boolean checkValue(Object value) {
		// Accepts any non-null object except the empty String, so 0, false and whitespace-only
		// strings all pass.
		return value != null && (!(value instanceof String) || !value.equals(""));
	}
}
