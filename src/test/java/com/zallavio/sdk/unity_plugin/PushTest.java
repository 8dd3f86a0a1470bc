/*
 * Checks that a GCM push ends up as a notification that opens the game. The test starts the game
 * and registers a request callback, then sends the RECEIVE broadcast the way GCM does and runs the
 * main looper so the receiver handles it. It then looks through the started services for the start
 * of ISGCMIntentService and runs that intent through Robolectric's intent-service controller.
 * Finally it reads the first notification posted and checks its text and the activity its content
 * intent opens.
 */
package com.zallavio.sdk.unity_plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallavio.ISGameSDK.ISGCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void aGcmMessageShowsANotificationThatOpensTheGame() {
		Activity game = ISGamePluginTest.startGame();
		new ISGamePlugin().SetRequestCallback("obj");

		// GCM delivers its messages as an ordered broadcast.
		game.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(game.getPackageName())
				.putExtra("message_content", "Double gems tonight"), null);
		// The receiver only runs when the main looper is idled, and the service it starts can only
		// be looked for after that.
		shadowOf(Looper.getMainLooper()).idle();
		// The game's binding to Play billing is listed among the started services too.
		Intent service;
		// Skips started services that have no component or belong to another class. If no
		// ISGCMIntentService start was queued, getNextStartedService returns null and the loop
		// condition throws NullPointerException, which fails the test.
		do {
			service = shadowOf(game.getApplication()).getNextStartedService();
		} while (service.getComponent() == null || !ISGCMIntentService.class.getName().equals(service.getComponent().getClassName()));
		// Robolectric does not run started services by itself, so handleIntent runs the service's
		// work on this thread with the captured intent.
		Robolectric.buildIntentService(ISGCMIntentService.class, service).handleIntent();

		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) expects at least one notification; an empty list throws
		// IndexOutOfBoundsException.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Double gems tonight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent gives the intent wrapped by the PendingIntent, so this checks that
		// tapping the notification opens the game activity's class.
		assertEquals(game.getClass().getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
