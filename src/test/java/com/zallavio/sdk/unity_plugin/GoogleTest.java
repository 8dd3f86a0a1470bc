/*
 * Robolectric tests of the plugin's Google sign-in. Each plugin call makes the SDK start
 * ISGoogleAuthUtility from the game, and googleActivity builds it from the recorded intent.
 * awaitScreen and answerAccountChoice then find and answer the screen that activity opens for
 * result, such as the account choice or consent. Accounts are added to the shadow AccountManager,
 * with GET_ACCOUNTS granted in setup, and outcomes are read from the messages Unity receives for
 * "obj".
 */
package com.zallavio.sdk.unity_plugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.awaitMessage;
import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiActivity;
import com.unity3d.player.UnityPlayer;
import com.zallavio.ISGameSDK.ISGoogle;
import com.zallavio.ISGameSDK.ISGoogleAuthUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
	private final ISGamePlugin plugin = new ISGamePlugin();
	private Activity game;

	@Before
	public void startGame() {
		game = ISGamePluginTest.startGame();
		plugin.SetRequestCallback("obj");
		// The SDK keeps the first game activity it saw; each test runs a new one.
		ISGoogle.mActivity = game;
		// Granting GET_ACCOUNTS lets the SDK list the accounts that the tests add.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	@Test
	public void loginWithAGoogleAccountSendsATokenToUnity() throws Exception {
		// With a Google account present, login succeeds without any screen being answered.
		shadowOf(AccountManager.get(game)).addAccount(new Account("mei@gmail.com", "com.google"));
		plugin.Google_Login();
		googleActivity();

		assertFalse(awaitMessage("obj", "ISGGLoginSuccess").isEmpty());
	}

	@Test
	public void theAccountChoiceCancelledOrMadeEndsTheLogin() throws Exception {
		plugin.Google_Login();
		Activity google = googleActivity();
		// With no account, the first screen opened for result is GoogleApiActivity; cancelling it
		// sends ISGoogleLoginCancel.
		assertEquals(GoogleApiActivity.class.getName(), answerAccountChoice(google, RESULT_CANCELED).getComponent().getClassName());
		awaitMessage("obj", "ISGoogleLoginCancel");

		plugin.Google_Login();
		google = googleActivity();
		// The account is added before the choice is answered with RESULT_OK, so the SDK finds it
		// and login succeeds.
		shadowOf(AccountManager.get(game)).addAccount(new Account("mei@gmail.com", "com.google"));
		answerAccountChoice(google, RESULT_OK);
		awaitMessage("obj", "ISGGLoginSuccess");
	}

	@Test
	public void logoutTellsUnity() throws Exception {
		plugin.Google_Logout();
		googleActivity();

		awaitMessage("obj", "ISGoogleLogoutSuccess");
	}

	@Test
	public void aDisabledPlayServicesAppIsOfferedAndACancelEndsTheLogin() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(game.getPackageManager()).installPackage(gms);
		// Play services is installed but disabled, so the SDK shows a dialog offering it; a second
		// idle lets that dialog appear before it is cancelled.
		game.getPackageManager().setApplicationEnabledSetting("com.google.android.gms", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		plugin.Google_Login();
		googleActivity();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowDialog.getLatestDialog().cancel();
		awaitMessage("obj", "ISGoogleLoginCancel");
	}

	@Test
	public void afterALogoutTheNextLoginAsksForConsentAndGoesOnOnceGiven() throws Exception {
		Account mei = new Account("mei@gmail.com", "com.google");
		shadowOf(AccountManager.get(game)).addAccount(mei);
		plugin.Google_Login();
		googleActivity();
		// Each expected message is taken so that the login after the logout waits for a new
		// ISGGLoginSuccess.
		take("ISGGLoginSuccess");
		plugin.Google_Logout();
		googleActivity();
		take("ISGoogleLogoutSuccess");

		plugin.Google_Login();
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<ISGoogleAuthUtility> google = Robolectric.buildActivity(ISGoogleAuthUtility.class,
				shadowOf(game).getNextStartedActivity()).setup();
		// The consent screen covers the activity until the user consents.
		ShadowActivity.IntentForResult consent = awaitScreen(google.get());
		// The activity is stopped while the consent screen covers it, and the account's
		// CONSENT_NEEDED data is cleared, as giving consent would, before the result is delivered
		// and the activity comes back.
		google.pause().stop();
		AccountManager.get(game).setUserData(mei, GoogleAuthUtil.CONSENT_NEEDED, null);
		shadowOf(google.get()).receiveResult(consent.intent, RESULT_OK, null);
		google.restart().resume();

		assertFalse(take("ISGGLoginSuccess").isEmpty());
		synchronized (UnityPlayer.messages) {
			// The login must succeed without an ISGoogleLoginError being sent along the way.
			assertFalse(UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("ISGoogleLoginError")));
		}
	}

	/** Runs the Google activity that the SDK started from the game. */
	private Activity googleActivity() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(ISGoogleAuthUtility.class, intent).setup().get();
	}

	/** Waits for the account choice screen and answers it as the user does; returns its request. */
	private static Intent answerAccountChoice(Activity google, int resultCode) throws InterruptedException {
		ShadowActivity.IntentForResult screen = awaitScreen(google);
		shadowOf(google).receiveResult(screen.intent, resultCode, null);
		return screen.intent;
	}

	/** Waits for the screen that the Google activity opens for result. */
	private static ShadowActivity.IntentForResult awaitScreen(Activity google) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps; plain starts, with a negative request code, are
		// passed over without sleeping.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult screen = shadowOf(google).getNextStartedActivityForResult();
			if (screen != null && screen.requestCode >= 0) {
				return screen;
			}
			if (screen == null) {
				Thread.sleep(20);
			}
		}
		fail("No screen was opened");
		return null;
	}
}
