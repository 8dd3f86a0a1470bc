/*
 * Drives LocalNotificationManager through the static calls a running MainActivity gets from Unity,
 * and checks the outcome against Robolectric's alarm and notification shadows. Each test first
 * starts the host and builds MainActivity. It then sets plans, either as a query string or as a
 * parsed NotificationInfo, and idles the main looper so the queued work runs. Finally it compares
 * the scheduled alarm times with what getNotification reports. Later tests fire an alarm's
 * PendingIntent, broadcast boot completion or build a second activity, to check shown
 * notifications, restoring and removal.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import examples.Host;

import java.util.ArrayList;
import java.util.List;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local notifications as Unity sets them on the running MainActivity, and as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    private MainActivity activity;
    private ShadowAlarmManager alarms;
    /**
     * Epoch seconds, the unit the start and end fields take (one day is 86400); a new instance is
     * made per test, so every plan in one test shares this value.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void start() {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // Taken after setup so it shadows the same AlarmManager the activity schedules on.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sets a daily notification at that hour for three days, as Unity sends it. */
    private void setDaily(String id, int hour) {
        // A window of three days with repeat 0|hour|*|*|* (minute 0 of that hour on any day)
        // yields three alarms, as the first test checks; %20 is the encoded space of "Come back".
        LocalNotificationManager.setNotification("?id=" + id + "&title=Hello&body=Come%20back&start=" + now
                + "&end=" + (now + 3 * 86400) + "&repeat=0|" + hour + "|*|*|*");
        // Idling runs what setNotification posted, so the alarms exist before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorting by natural order makes comparisons independent of the order in which alarms were
        // scheduled.
        times.sort(null);
        return times;
    }

    @Test
    public void setNotificationPlansAlarmsThatGetNotificationReturns() throws Exception {
        setDaily("daily", 12);
        JSONArray planned = LocalNotificationManager.getNotification("daily").getJSONArray("notifications");
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < planned.length(); i++) {
            assertEquals("Come back", planned.getJSONObject(i).getString("body"));
            times.add(planned.getJSONObject(i).getLong("time"));
        }
        times.sort(null);
        assertEquals(3, times.size());
        // Each reported time must match an alarm trigger time one for one once both lists are
        // sorted.
        assertEquals(times, alarmTimes());
    }

    @Test
    public void notificationInfoIsSetAndRemoved() throws Exception {
        // Minute 30, hour 8, over a two-day window gives two alarms.
        NotificationInfo info = NotificationInfo.parse(new JSONObject()
                .put("id", "info").put("title", "T").put("body", "B")
                .put("start", now).put("end", now + 2 * 86400).put("repeat", "30|8|*|*|*"));
        LocalNotificationManager.setNotification(info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarmTimes().size());
        LocalNotificationManager.removeNotification("info");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmTimes().isEmpty());
        assertNull(LocalNotificationManager.getNotification("info"));
    }

    @Test
    public void removeAllNotificationCancelsEveryAlarm() {
        setDaily("a", 12);
        setDaily("b", 18);
        // Two plans of three alarms each give six.
        assertEquals(6, alarmTimes().size());
        // No looper idle follows, so the cancelling must take effect within this call.
        LocalNotificationManager.removeAllNotification();
        assertTrue(alarmTimes().isEmpty());
        assertNull(LocalNotificationManager.getNotification("a"));
    }

    @Test
    public void dueAlarmShowsNotificationThatOpensTheGame() throws Exception {
        setDaily("daily", 12);
        // Sends the earliest alarm's PendingIntent directly, as the system would when it is due,
        // instead of advancing the clock.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Hello", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open MainActivity again.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootRestoresSavedNotifications() {
        setDaily("daily", 12);
        List<Long> planned = alarmTimes();
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm by hand mimics a reboot, which drops alarms while the saved plans
        // remain.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        // The boot broadcast must rebuild exactly the same trigger times from the saved plans.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(planned, alarmTimes());
    }

    @Test
    public void otherNotificationsStayRemovableAfterOneIsShown() throws Exception {
        setDaily("a", 12);
        setDaily("b", 18);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Removal has to cancel the remaining alarms even after one of them has fired and shown
        // its notification.
        LocalNotificationManager.removeNotification("a");
        LocalNotificationManager.removeNotification("b");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmTimes().isEmpty());
    }

    @Test
    public void notificationsStayRemovableWhenTheGameStartsAgain() throws Exception {
        // "past" plans no time (its window has gone by) and is saved before "daily".
        LocalNotificationManager.setNotification("?id=past&title=T&body=B&start=" + (now - 2 * 86400)
                + "&end=" + (now - 86400) + "&repeat=0|12|*|*|*");
        setDaily("daily", 12);
        // A second activity build stands for the game starting again over the saved plans, with
        // "past" ahead of "daily".
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        LocalNotificationManager.removeNotification("daily");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmTimes().isEmpty());
        // "past" survives the restart with an empty notifications list rather than being dropped.
        assertEquals(0, LocalNotificationManager.getNotification("past").getJSONArray("notifications").length());
    }

    @Test
    public void malformedStringSetsNothing() {
        // The repeat field has two of the five fields, so parsing gives an empty id and nothing is
        // saved or scheduled.
        String malformed = "?id=bad&start=" + now + "&end=" + (now + 86400) + "&repeat=0|12";
        assertEquals("", NotificationInfo.parse(malformed).id);
        LocalNotificationManager.setNotification(malformed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmTimes().isEmpty());
        assertNull(LocalNotificationManager.getNotification("bad"));
    }
}
