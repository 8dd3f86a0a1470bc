package com.zallavio.sdk.unity_plugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiActivity;
import com.zallavio.ISGameSDK.ISGoogle;
import com.zallavio.ISGameSDK.ISGoogleAuthUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	@Test
	public void loginWithAGoogleAccountSendsATokenToUnity() throws Exception {
		shadowOf(AccountManager.get(game)).addAccount(new Account("mei@gmail.com", "com.google"));
		plugin.Google_Login();
		googleActivity();

		assertFalse(awaitMessage("obj", "ISGGLoginSuccess").isEmpty());
	}

	@Test
	public void theAccountChoiceCancelledOrMadeEndsTheLogin() throws Exception {
		plugin.Google_Login();
		Activity google = googleActivity();
		assertEquals(GoogleApiActivity.class.getName(), answerAccountChoice(google, RESULT_CANCELED).getComponent().getClassName());
		awaitMessage("obj", "ISGoogleLoginCancel");

		plugin.Google_Login();
		google = googleActivity();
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

	/** Runs the Google activity that the SDK started from the game. */
	private Activity googleActivity() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(ISGoogleAuthUtility.class, intent).setup().get();
	}

	/** Waits for the account choice screen and answers it as the user does; returns its request. */
	private static Intent answerAccountChoice(Activity google, int resultCode) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult screen = shadowOf(google).getNextStartedActivityForResult();
			if (screen != null && screen.requestCode >= 0) {
				shadowOf(google).receiveResult(screen.intent, resultCode, null);
				return screen.intent;
			}
			if (screen == null) {
				Thread.sleep(20);
			}
		}
		fail("No account choice was opened");
		return null;
	}
}
