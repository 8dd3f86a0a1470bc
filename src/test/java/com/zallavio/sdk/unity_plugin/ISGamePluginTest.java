package com.zallavio.sdk.unity_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import examples.Host;
import jp.co.jalmevik.android.plugin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ISGamePluginTest {

	@Test
	public void setRequestCallbackSendsTheProductListAndTheRecoupCheckToUnity() throws Exception {
		startGame();
		new ISGamePlugin().SetRequestCallback("obj");

		assertEquals("gem_100,gem_550,gem_1200,starter_pack", awaitMessage("obj", "ISVaildProductID"));
		awaitMessage("obj", "ISPurchaseResendSuccess");
	}

	/** Starts the stand-in servers and the game's activity, which becomes Unity's current activity. */
	static Activity startGame() {
		Host.start();
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until Unity gets the message; the SDK's posts run on background threads. */
	static String awaitMessage(String obj, String method) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (UnityPlayer.messages) {
				for (String[] m : UnityPlayer.messages) {
					if (m[0].equals(obj) && m[1].equals(method)) {
						return m[2];
					}
				}
			}
			Thread.sleep(20);
		}
		fail("Unity did not get " + method + ": " + UnityPlayer.messages.size() + " messages");
		return null;
	}
}
