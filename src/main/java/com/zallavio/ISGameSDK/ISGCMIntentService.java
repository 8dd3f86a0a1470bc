/*
 * Receives GCM intents passed on by a wakeful broadcast receiver, sorts them by message type, and
 * turns regular messages into a single status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and logs send-error, deleted and unknown types. Only a regular
 * message reaches sendNotification, with the intent's extras. sendNotification takes the title
 * from the host app's app_name string and the text from the message_content extra. Its icons come
 * from two drawable lookups that fall back to the launcher icon. Tapping the notification reopens
 * the activity held in Constants.UnityActivity, or the package's launch activity when that is
 * null.
 */
package com.zallavio.ISGameSDK;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

// GCM传讯接口
public class ISGCMIntentService extends IntentService {
    // 常量值
    private final static String TAG = "ISGCMIntentService";
    /**
     * Every notification is posted under this same id, so a new message replaces one that is still
     * shown instead of adding another.
     */
    private final int NOTIFICATION_ID = 1;

    // 通知管理
    private NotificationManager mNotiManager;

    public ISGCMIntentService() {
        // The name passed to super becomes the name of the service's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Any exception in this block is logged by the catch below, so control still reaches
        // completeWakefulIntent. That includes a null extras bundle or a failed resource lookup in
        // sendNotification.
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging
                    .getInstance(this);
            // The getMessageType() intent parameter must be the intent
            // you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                /*
				 * Filter messages based on message type. Since it is likely
				 * that GCM will be extended in the future with new message
				 * types, just ignore any message types you're not interested
				 * in, or that you don't recognize.
				 **/
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                        .equals(messageType)) {
                    ISLog.i(TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                        .equals(messageType)) {
                    ISLog.i(TAG, "Delete messages on server: " + extras.toString());
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                        .equals(messageType)) {
                    ISLog.i(TAG,
                            "Received: " + extras.toString());
                    // Post notification of received message.
                    sendNotification(extras);
                } else {
                    ISLog.i(TAG, "Else: " + extras.toString());
                }
            }
        } catch (Exception e) {
            // Swallowing the exception is what lets the wake lock release after the catch run for
            // every intent, including failed ones.
            ISLog.i(TAG, e.toString());
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ISGCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Queue 消息
    private void sendNotification(Bundle msg) {
        ISLog.i(TAG, "sendNotification");
        if(msg != null){
            mNotiManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this);
            // get App Name
            Resources r = getResources();
            // The string is looked up by name in the host package. If there is no app_name string,
            // getIdentifier returns 0 and getText throws, so no notification is posted.
            String appname = r.getText(r.getIdentifier("app_name", "string", getApplicationInfo().packageName)).toString();
            mBuilder.setContentTitle(appname);
            // Before Lollipop, or when the app has no actionbar_icon drawable, the small icon is
            // the same resource as the large one.
            mBuilder.setSmallIcon(AppActionBarIconId());
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), AppIconId()));

            // 設定是否有聲音、震動或閃光燈
            mBuilder.setDefaults(Notification.DEFAULT_ALL);

            // If the message has no message_content, getString returns null and both the expanded
            // text and the collapsed text stay empty.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                    msg.getString("message_content")));
            mBuilder.setContentText(msg.getString("message_content"));

            // 開啟Activity
            if (Constants.UnityActivity != null) {
                // The explicit intent targets the running activity's own class. SINGLE_TOP reuses
                // that instance when it is already on top instead of stacking a new one.
                Intent notifyIntent = new Intent(Constants.UnityActivity,
                        Constants.UnityActivity.getClass());
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        Constants.UnityActivity, 0, notifyIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            } else {
                PackageManager pm = getPackageManager();
                // Without a live activity, the tap opens whatever activity the package declares as
                // its launcher entry.
                Intent notifyIntent = pm
                        .getLaunchIntentForPackage(getPackageName());
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }

            Notification notification = mBuilder.build();
            // 點擊後自動取消通知
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotiManager.notify(NOTIFICATION_ID, notification);
        }
    }
    /**
     * Returns the gcm_icon drawable if the host app defines one; getIdentifier gives 0 when it
     * does not, and then the application's launcher icon is used.
     */
    private int AppIconId() {
        ISLog.i(TAG, "AppIconId");
        String packageName = this.getPackageName();
        int resId = this.getResources().getIdentifier("gcm_icon", "drawable", packageName);
        if(resId == 0){
            ISLog.i(TAG, "resId == 0");
            resId = this.getApplicationContext().getApplicationInfo().icon;
        }
        return resId;
    }
    private int AppActionBarIconId(){
        ISLog.i(TAG, "AppActionBarIconId");
        String packageName = this.getPackageName();
        int resId = this.getResources().getIdentifier("actionbar_icon", "drawable", packageName);
        // actionbar_icon is used only from Lollipop on. On older versions, or when it is missing,
        // this falls back to AppIconId.
        if(resId == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            ISLog.i(TAG, "resId == 0");
            resId = AppIconId();
        }
        return resId;
    }
}
