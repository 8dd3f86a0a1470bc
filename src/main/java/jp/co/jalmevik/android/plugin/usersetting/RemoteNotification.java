/*
 * Posts one status-bar notification that opens a given activity when tapped. It uses the older
 * Notification constructor and setLatestEventInfo, which is why deprecation warnings are
 * suppressed. Every call uses the same id, so a new notification replaces the one already shown.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.jalmevik.android.plugin.R;

public class RemoteNotification {
	//リモート通知宣言
	private static final int NOTIFY_1 = 0x1001;

	@SuppressWarnings("deprecation")
	public static void sendNotification(
			Context caller, 
			Class<?> activityToLaunch,
			String title, 
			String msg, 
			String ticker, 
			int numberOfEvents, 
			boolean flashLed,
			boolean vibrate
			) {

		NotificationManager notifier = (NotificationManager)caller.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.app,"", System.currentTimeMillis());

		// ステータスバーに表示されるアイコン
		notify.icon = R.drawable.app;

		// ステータスバーに表示されるテキスト
		notify.tickerText = ticker;

		// 通知時間を指定
		notify.when = System.currentTimeMillis();

		// イベントの件数を指定することで、通知アイコンにイベントの件数が表示されるようになります。
		notify.number = numberOfEvents;
		
		// Auto-cancel removes the notification once the user taps it.
		notify.flags |= Notification.FLAG_AUTO_CANCEL;

		if (flashLed) {
			// LEDをフラッシュさせる
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;

			// LEDの色(シアン)
			notify.ledARGB = 0xff00ffff;

			// 光っている時間(ミリ秒)
			notify.ledOnMS = 500;

			// 光っていない時間(ミリ秒)
			notify.ledOffMS = 500;
		}
		// The pattern lists alternating off and on durations in milliseconds, starting with a 100
		// ms wait before the first vibration.
		if (vibrate) {
			// バイブレートさせる
			notify.vibrate = new long[] { 100, 200, 200, 200, 200, 200,
					1000, 200, 200, 200, 1000, 200 };
		}

		Intent toLaunch = new Intent(caller, activityToLaunch);
		PendingIntent intentBack = PendingIntent.getActivity(caller, 0, toLaunch, 0);

		notify.setLatestEventInfo(caller, title, msg, intentBack);
		notifier.notify(NOTIFY_1, notify);
	}
}
