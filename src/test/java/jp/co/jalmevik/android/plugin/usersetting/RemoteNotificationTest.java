/*
 * Checks that RemoteNotification.sendNotification posts, through the system notification manager,
 * one notification with the given title and text whose content intent opens the passed activity
 * class.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import examples.Host;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    @Test
    public void sendNotificationPostsOneThatOpensTheActivity() {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ticker, the 2 and both flags are passed but not checked here.
        RemoteNotification.sendNotification(activity, MainActivity.class, "News", "A new stage", "ticker", 2, true, true);
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0x1001);
        assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new stage", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
