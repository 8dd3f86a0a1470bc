/*
 * Schedules local notifications through AlarmManager, shows them when the alarms fire, and keeps
 * the scheduled set in a static map that is mirrored to SharedPreferences. init must run first: it
 * stores the context and handler, looks up the system services, reloads saved entries through
 * onReceive with a boot action, and registers a receiver for the alarm action. The public set and
 * remove calls post their work onto the handler. Each time in an entry's time list becomes one
 * alarm whose request code is that time in whole seconds, and the same number is used as the shown
 * notification's id and to cancel it.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.json.JsonControler;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationManager extends BroadcastReceiver {

    private final static String TAG = "LocalNotificationManager";

    /**
     * Maps each notification id to its info, and is rewritten to preferences after every change.
     * It is null until init or onReceive creates it.
     */
    private static HashMap<String, NotificationInfo> mNotificationIdMap;

    /**
     * Replaced on every onReceive, so after a boot broadcast the static fields point at the
     * receiver's context even if init never ran in this process.
     */
    private static Context mContext;
    /**
     * set and remove work runs on this handler's thread, so callers return before the alarms
     * change.
     */
    private static Handler mHandler;

    private static NotificationManager mNotificationManager;
    private static AlarmManager mAlarmManager;

    /**
     * Action shared by every alarm intent. The request code and this action identify a
     * PendingIntent; the extras do not, so cancel calls only need to rebuild these two.
     */
    private static final String NOTIFY_ACTION = "jp.co.jalmevik.poitto.intent.LocalNotificationAlarm";
    private static final String NOTIFY_WHEN = "NotifyWhen";
    private static final String NOTIFY_TITLE = "NotifyTitle";
    private static final String NOTIFY_MSG = "NotifyMessage";
    private static final String NOTIFY_EVENTCNT = "NotifyEventCnt";
    private static final String NOTIFY_SHOWLIGHT = "NotifyShowLight";
    private static final String NOTIFY_VIBRATE = "NotifyVibrate";

    /**
     * Key inside the "plugin" preferences that holds the saved map, or an empty string when
     * nothing is scheduled.
     */
    private static final String PREF_LOCALNOTIFY = "local_notification";

    public static void init(Context mainContext, Handler mainHandler) {
        mContext = mainContext;
        mHandler = mainHandler;

        mNotificationManager = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager)mContext
                .getSystemService(Context.ALARM_SERVICE);
        mNotificationIdMap = new HashMap<String, NotificationInfo>();
        // Loads the saved notifications as a reboot restores them, so that they can be removed or replaced.
        new LocalNotificationManager().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));

        IntentFilter filter = new IntentFilter(NOTIFY_ACTION);
        // Registered at runtime on the application context, so the alarm broadcasts reach this
        // receiver while the process lives.
        mContext.getApplicationContext().registerReceiver(new LocalNotificationManager(), filter);
    }

    /**
     * An empty or null id is ignored. synchronized covers only the posting, not the later work on
     * the handler thread.
     */
    public synchronized static void removeNotification(final String id) {
        if (!TextUtils.isEmpty(id)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeNotificationAlarm(id);
                }
            });
        }
    }

    public synchronized static void setNotification(final String notificationData) {
        if (!TextUtils.isEmpty(notificationData)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An id that parses as empty is skipped. Otherwise the old entry's alarms are
                    // cancelled first, so times dropped from the new data do not still fire.
                    NotificationInfo info = NotificationInfo.parse(notificationData);
                    if (!info.id.isEmpty()) {
                        removeNotificationAlarm(info.id);
                        setLocalNotificationAlarm(info);
                    }
                }
            });
        }
    }

    public synchronized static void setNotification(final NotificationInfo info) {
        if (!info.id.isEmpty()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeNotificationAlarm(info.id);
                    setLocalNotificationAlarm(info);
                }
            });
        }
    }

    /**
     * Builds the form that saveNotificationToPreference stores, for example
     * {"notifications":[{"id":"a","title":"T","body":"B","time":1700000000123},{...}]}, with one
     * element per time and repeated title and body. Returns null for an unknown id or when
     * building the JSON throws.
     */
    public static JSONObject getNotification(String id) {
        if (!isIdExist(id)) {
            return null;
        }

        JSONObject result = new JSONObject();
        JSONArray notiArray = new JSONArray();

        try {
            NotificationInfo info = mNotificationIdMap.get(id);
            String title = info.title;
            String body = info.body;
            ArrayList<Long> whenList = info.when;
            int whenListSize = whenList.size();

            for (int i = 0; i < whenListSize; i++) {
                JSONObject obj = new JSONObject();
                obj.put("id", id);
                obj.put("title", title);
                obj.put("body", body);
                obj.put("time", whenList.get(i));
                notiArray.put(obj);
            }
            result.put("notifications", notiArray);
            LogUtil.d(TAG, "getNotification : " + notiArray.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "getNotification Exception : " + e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Cancels every alarm and shown notification of one entry, removes it from the map and saves.
     * Unknown ids return without touching preferences.
     */
    public static void removeNotificationAlarm(String id) {
        if (!isIdExist(id)) {
            return;
        }

        NotificationInfo info = mNotificationIdMap.get(id);
        ArrayList<Long> whenList = info.when;
        int whenListSize = whenList.size();
        for (int i=0 ; i < whenListSize ; i++) {
            Long whenLong = whenList.get(i);
            Long whenLongToSec = TimeUnit.MILLISECONDS.toSeconds(whenLong);
            // Milliseconds become whole seconds for the request code: 1700000000123 becomes
            // 1700000000. Integer.valueOf throws NumberFormatException if the seconds do not fit
            // an int.
            int whenSecInt = Integer.valueOf(String.valueOf(whenLongToSec));

            // The intent is rebuilt with the same action and request code used when the alarm was
            // set, so getBroadcast returns a matching PendingIntent for AlarmManager.cancel.
            Intent alarmIntent = new Intent(NOTIFY_ACTION);
            Bundle bundle = new Bundle();
            bundle.putString(NOTIFY_WHEN, String.valueOf(whenLong));
            bundle.putString(NOTIFY_TITLE, info.title);
            bundle.putString(NOTIFY_MSG, info.body);
            bundle.putBoolean(NOTIFY_SHOWLIGHT, false);
            bundle.putBoolean(NOTIFY_VIBRATE, false);
            bundle.putInt(NOTIFY_EVENTCNT, 1);
            alarmIntent.putExtras(bundle);

            PendingIntent sender = PendingIntent.getBroadcast(mContext, whenSecInt, alarmIntent, 0);

            mNotificationManager.cancel(whenSecInt);
            mAlarmManager.cancel(sender);
            LogUtil.d(TAG, "removeNotificationAlarm, id : " + id + " when : " + whenSecInt);
        }
        mNotificationIdMap.remove(id);

        saveNotificationToPreference();
    }

    /**
     * Works from the saved preference string rather than the map, so it cancels whatever was last
     * persisted. A parse failure is only logged, and the map is still cleared and an empty value
     * saved.
     */
    public static void removeAllNotification() {
        LogUtil.d(TAG, "removeAllNotification");
        try {
            SharedPreferences sp = mContext.getSharedPreferences("plugin", Activity.MODE_PRIVATE);
            String r = sp.getString(PREF_LOCALNOTIFY, "");
            if (!r.equals("")) {
                JSONObject rootObj = new JSONObject(r);
                Iterator<?> keys = rootObj.keys();
                while( keys.hasNext() ){
                    String key = keys.next().toString();
                    String value = rootObj.get( key ).toString();
                    JSONObject setJson = new JSONObject(value);
                    // Each saved value is the JSON built by getNotification. Only its time fields
                    // are needed to rebuild request codes.
                    JSONArray notiArray = JsonControler.getJSONArray(setJson, "notifications");
                    for (int j = 0 ; j < notiArray.length(); j++ ) {
                        JSONObject notificationDataJson = (JSONObject)notiArray.get(j);
                        Long when = JsonControler.getLong(notificationDataJson, "time");
                        Long sec = TimeUnit.MILLISECONDS.toSeconds(when);
                        int whenSecInt = Integer.valueOf(String.valueOf(sec));

                        Intent alarmIntent = new Intent(NOTIFY_ACTION);
                        Bundle bundle = new Bundle();
                        bundle.putString(NOTIFY_WHEN, String.valueOf(when));
                        alarmIntent.putExtras(bundle);

                        PendingIntent sender = PendingIntent.getBroadcast(mContext, whenSecInt, alarmIntent, 0);

                        mNotificationManager.cancel(whenSecInt);
                        mAlarmManager.cancel(sender);

                        LogUtil.d(TAG, "removeAllNotification whenSecInt : " + whenSecInt);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "removeAllNotification Exception : " + e.toString());
        }
        if (mNotificationIdMap != null) {
            mNotificationIdMap.clear();
        }
        saveNotificationToPreference();
    }

    /**
     * set local notification.
     */
    public static void setLocalNotificationAlarm(NotificationInfo info) {
        // Adds or replaces the map entry for info.id and saves. Any alarms for an entry already
        // under that id are not cancelled here, which is why setNotification removes the old entry
        // first.
        ArrayList<Long> whenList = info.when;
        int whenListSize = whenList.size();
        for (int i=0 ; i < whenListSize ; i++) {
            Intent alarmIntent = new Intent(NOTIFY_ACTION);
            Bundle bundle = new Bundle();

            Long whenLong = whenList.get(i);
            Long whenLongToSec = TimeUnit.MILLISECONDS.toSeconds(whenLong);
            bundle.putString(NOTIFY_WHEN, String.valueOf(whenLong));
            bundle.putString(NOTIFY_TITLE, info.title);
            bundle.putString(NOTIFY_MSG, info.body);
            bundle.putBoolean(NOTIFY_SHOWLIGHT, false);
            bundle.putBoolean(NOTIFY_VIBRATE, false);
            bundle.putInt(NOTIFY_EVENTCNT, 1);
            alarmIntent.putExtras(bundle);

            // Two times in the same second get the same request code and action, so they resolve
            // to one PendingIntent and the later set replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(
                    mContext, Integer.valueOf(String.valueOf(whenLongToSec)), alarmIntent, 0);

            // Times that are now or already past get no alarm, but they are still stored in the
            // map and saved.
            if (System.currentTimeMillis() < whenLong) {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, whenLong, sender);
            }
            LogUtil.d(TAG, "setLocalNotificationAlarm, set whenSec : " + whenLongToSec);
        }
        mNotificationIdMap.put(info.id, info);

        saveNotificationToPreference();

    }

    /**
     * when is not read. The light and vibrate settings are applied on top of the builder's
     * defaults.
     */
    public static Notification createLocalNotification(
            Long when,
            String title,
            String msg,
            int numberOfEvents,
            boolean ShowLight,
            boolean vibrate,
            PendingIntent intent)
    {
        Notification notification;

        // setting notification
        notification = buildNotification(msg).build();

        // set number of events
        notification.number = numberOfEvents;

        // set auto_cancel
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (ShowLight) {
            // set led
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // ARGB colour with full alpha. The light blinks 500 ms on and 500 ms off.
            notification.ledARGB = 0xff00ffff;
            notification.ledOnMS = 500; // ミリ秒単位で指定
            notification.ledOffMS = 500;// ミリ秒単位で指定
        }

        if (vibrate) {
            // Android reads this array as alternating off and on durations in milliseconds,
            // starting with a 100 ms delay.
            long vibr[] = { 100, 200, 200, 200, 200, 200, 1000, 200, 200, 200, 1000, 200};
            notification.vibrate = vibr;
        }

        // Runs after the builder, so title, msg and intent set here take the place of the
        // builder's app-name title and leave no content intent empty.
        notification.setLatestEventInfo(mContext, title, msg, intent);

        return notification;
    }


    /**
     *
     * @param messageContent message body
     * @return NotificationCompat.Builder
     */
    private static NotificationCompat.Builder buildNotification(String messageContent) {
        // The content title comes from the app's "app_name" string, found by name. getText throws
        // if no such resource exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        Resources r = mContext.getResources();
        String appname = r.getText(r.getIdentifier("app_name", "string", mContext.getApplicationInfo().packageName)).toString();
        builder.setContentTitle(appname);
        builder.setSmallIcon(AppActionBarIconId());
        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), AppIconId()));

        builder.setDefaults(Notification.DEFAULT_ALL);

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageContent));
        builder.setContentText(messageContent);

        return builder;
    }

    /**
     *
     * @return drawable id :R.drawable.app_icon.
     */
    private static int AppIconId() {
        String package_name = mContext.getPackageName();
        int id = mContext.getResources().getIdentifier("app_icon", "drawable", package_name);
        if(id==0){
            id = mContext.getApplicationContext().getApplicationInfo().icon;
        }
        return id;
    }

    /**
     *
     * @return drawable id :R.drawable.actionbar_icon.
     */
    private static int AppActionBarIconId() {
        String package_name = mContext.getPackageName();
        int id = mContext.getResources().getIdentifier("actionbar_icon", "drawable", package_name);
        if((id==0) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)){
            id = AppIconId();
        }
        return id;
    }

    private static boolean isIdExist(String id) {
        return mNotificationIdMap.containsKey(id);
    }

    /**
     * Writes the map's toString form, braces around key=json pairs, into PREF_LOCALNOTIFY. Both
     * readers in this class pass that string to new JSONObject. An empty map writes "". commit
     * writes synchronously.
     */
    private static void saveNotificationToPreference() {
        SharedPreferences sp = mContext.getSharedPreferences("plugin", Activity.MODE_PRIVATE);
        Editor editor = sp.edit();

        if ((mNotificationIdMap != null) && (!mNotificationIdMap.isEmpty())) {
            HashMap<String, String> notificationJsonMap = new HashMap<String, String>();
            for (Map.Entry<String, NotificationInfo> entry : mNotificationIdMap.entrySet()) {
                String key = entry.getKey();
                // Each key comes from the map, so getNotification finds it and returns null only
                // if building the JSON throws.
                JSONObject jsonObject = getNotification(key);
                notificationJsonMap.put(key, jsonObject.toString());
            }

            LogUtil.d(TAG , "saveNotificationToPreference, notificationJsonMap : " + notificationJsonMap.toString());
            editor.putString(PREF_LOCALNOTIFY, notificationJsonMap.toString());
        } else {
            LogUtil.d(TAG , "saveNotificationToPreference, notificationJsonMap : nothing");
            editor.putString(PREF_LOCALNOTIFY, "");
        }
        editor.commit();
    }

    /**
     * Handles two actions: a boot broadcast, which rebuilds alarms from preferences, and
     * NOTIFY_ACTION, which shows one notification. Any other action does nothing, and all
     * exceptions are only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(this, "LocalNotificationManager onReceive intent.getAction() = " + intent.getAction());

        mContext = context;
        mNotificationManager = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager)mContext
                .getSystemService(Context.ALARM_SERVICE);
        if (mNotificationIdMap == null) {
            mNotificationIdMap = new HashMap<String, NotificationInfo>();
        }
        try
        {
            // equals is called on the action, so an intent without an action throws here, and the
            // exception is logged.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                // 通知設定復旧
                SharedPreferences sp = mContext.getSharedPreferences("plugin", Activity.MODE_PRIVATE);
                String r = sp.getString(PREF_LOCALNOTIFY, "");
                if (!r.equals("")) {
                    JSONObject rootObj = new JSONObject(r);
                    Iterator<?> keys = rootObj.keys();
                    while( keys.hasNext() ){
                        String key = keys.next().toString();
                        String value = rootObj.get( key ).toString();
                        JSONObject setJson = new JSONObject(value);
                        JSONArray notiArray = JsonControler.getJSONArray(setJson, "notifications");
                        // Title and body come from the first element only, because getNotification
                        // repeats the same values in every element.
                        JSONObject notiJson = JsonControler.getJSONObject(notiArray, 0);

                        NotificationInfo notiInfo = new NotificationInfo();
                        notiInfo.id = key;
                        notiInfo.title = JsonControler.getString(notiJson, "title");
                        notiInfo.body = JsonControler.getString(notiJson, "body");
                        notiInfo.when = new ArrayList<Long>();
                        for (int j = 0 ; j < notiArray.length(); j++ ) {
                            JSONObject notificationDataJson = (JSONObject)notiArray.get(j);
                            Long when = JsonControler.getLong(notificationDataJson, "time");
                            notiInfo.when.add(when);
                        }
                        // Each restored entry re-sets its future alarms and saves the whole map
                        // again, so past times stay stored.
                        setLocalNotificationAlarm(notiInfo);
                    }
                }
            }
            // 通知メッセージ表示
            else if (intent.getAction().equals(NOTIFY_ACTION)) {
                Bundle bundle = intent.getExtras();
                // NOTIFY_WHEN was stored as a string of milliseconds and is converted back to the
                // same seconds value used as the request code.
                Long when = Long.valueOf(bundle.getString(NOTIFY_WHEN));
                Long whenLongToSec = TimeUnit.MILLISECONDS.toSeconds(when);
                int whenSecInt = Integer.valueOf(String.valueOf(whenLongToSec));
                String title = bundle.getString(NOTIFY_TITLE);
                String msg = bundle.getString(NOTIFY_MSG);
                int eventcnt = bundle.getInt(NOTIFY_EVENTCNT);
                boolean showlight = bundle.getBoolean(NOTIFY_SHOWLIGHT);
                boolean vibrate = bundle.getBoolean(NOTIFY_VIBRATE);

                // Tapping the notification opens MainActivity. Request code 0 and the same intent
                // make every notification share one PendingIntent.
                PendingIntent pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

                // The notification id is the alarm's seconds value, which is the id
                // removeNotificationAlarm and removeAllNotification cancel.
                mNotificationManager.notify(whenSecInt, createLocalNotification(when, title, msg, eventcnt, showlight, vibrate, pendingintent));
                // The fired intent is passed back with its request code, so getBroadcast matches
                // the alarm that just ran and cancel clears it.
                PendingIntent sender = PendingIntent.getBroadcast(mContext, whenSecInt, intent, 0);
                mAlarmManager.cancel(sender);
            }
        } catch (Exception e) {
            LogUtil.e(this, "LocalNotificationRecieve Exception = " + e.toString());
        }
    }

}
