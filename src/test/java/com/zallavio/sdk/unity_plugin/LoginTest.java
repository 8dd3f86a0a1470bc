/*
 * Drives the SDK's login, relogin and logout entry points under Robolectric as a Unity game calls
 * them. It then plays the user's part by tapping dialog views, pressing alert buttons and
 * answering screens started for a result. Each test begins with start(), which clears the shared
 * Constants login fields and points the SDK at a fresh game activity. next() then waits for each
 * activity the SDK launches and runs it, in the order the flow starts them. Outcomes are read back
 * as Unity messages through take.
 */
package com.zallavio.sdk.unity_plugin;

import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.AccessToken;
import com.unity3d.player.UnityPlayer;
import com.zallavio.ISGameSDK.BindingMethodFB;
import com.zallavio.ISGameSDK.BindingMethodGoogle;
import com.zallavio.ISGameSDK.BindingMethodISGame;
import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.ISGameLaunchActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void doLoginShowsTheDialogInTheSavedOrientationAndLogsInAGuest() throws Exception {
		ISGamePlugin plugin = start();
		// false asks for portrait, which the launch activity must apply as sensor portrait before
		// it shows the login dialog.
		plugin.DoSetOrientation(false);
		plugin.DoLogin("");
		ISGameLaunchActivity launch = next(ISGameLaunchActivity.class).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, launch.getRequestedOrientation());
		Dialog login = ShadowDialog.getLatestDialog();

		// One tap on the privacy box leaves it unticked, so the fast login is refused with the
		// privacy message. A second tap ticks it again, and the fast login then asks for
		// confirmation instead.
		tap(login, "Box_Privacy");
		tap(login, "Btn_Fast");
		assertEquals(string("privacy_msg"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		tap(login, "Box_Privacy");
		tap(login, "Btn_Fast");
		assertEquals(string("fl_title"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		// Declining the confirmation must start nothing, leaving the launch activity and its
		// dialog in place.
		assertNull(shadowOf(launch).getNextStartedActivity());
		// The box is still ticked here, so the fast login goes straight to its confirmation, and
		// accepting it starts the guest binding screen.
		tap(login, "Btn_Fast");
		press(AlertDialog.BUTTON_POSITIVE);
		next(BindingMethodISGame.class);

		take("ISLoginSuccessCallback");
		// A successful login closes the launch activity.
		assertTrue(launch.isFinishing());
	}

	@Test
	public void doLoginLogsInWithFacebookAndGoogleAndACancelReturnsToTheDialog() throws Exception {
		ISGamePlugin plugin = start();
		plugin.DoLogin("");
		ISGameLaunchActivity launch = next(ISGameLaunchActivity.class).get();
		Dialog login = ShadowDialog.getLatestDialog();
		tap(login, "Btn_FB");
		answer(next(BindingMethodFB.class).get(), Activity.RESULT_CANCELED);
		// A cancelled Facebook screen must leave the login dialog up and the launch activity
		// running, so the user can choose again.
		assertTrue(login.isShowing());
		assertFalse(launch.isFinishing());
		tap(login, "Btn_FB");
		answer(next(BindingMethodFB.class).get(), Activity.RESULT_OK);
		take("ISLoginSuccessCallback");
		assertTrue(launch.isFinishing());

		// Adding a Google account and granting GET_ACCOUNTS lets the Google button reach its
		// binding screen and end in a success.
		googleAccount();
		plugin.DoLogin("");
		next(ISGameLaunchActivity.class);
		tap(ShadowDialog.getLatestDialog(), "Btn_Google");
		next(BindingMethodGoogle.class);
		take("ISLoginSuccessCallback");
	}

	@Test
	public void doLoginWithAKeyLogsInAgainAndAKeyFromAnotherDeviceMovesTheAccountWhenConfirmed() throws Exception {
		ISGamePlugin plugin = start();
		// A fast login confirmed on its dialog yields a guest login code, and uid() turns that
		// code into the UID and the relogin key.
		plugin.DoStartFastLogin();
		next(ISGameLaunchActivity.class);
		press(AlertDialog.BUTTON_POSITIVE);
		next(BindingMethodISGame.class);
		String[] account = uid(plugin, take("ISLoginSuccessCallback"));
		// Logging in with the saved relogin key must give back the same UID, with no dialog shown
		// in between.
		plugin.DoLogin(account[1]);
		next(ISGameLaunchActivity.class);
		next(BindingMethodISGame.class);
		assertEquals(account[0], uid(plugin, take("ISLoginSuccessCallback"))[0]);

		// A code fetched straight from the platform for another device id gives a key for an
		// account tied to that device. The SDK asks before moving the account, and its message
		// names the device model that guestCode sends.
		account = uid(plugin, guestCode("other"));
		plugin.DoLogin(account[1]);
		next(ISGameLaunchActivity.class);
		next(BindingMethodISGame.class);
		assertTrue(shadowOf((AlertDialog) awaitDialog()).getMessage().toString().contains("Pixel"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(account[0], uid(plugin, take("ISLoginSuccessCallback"))[0]);

		// An unknown key ends in a login-failed alert, and its OK button closes the launch
		// activity.
		plugin.DoLogin("unknown");
		ISGameLaunchActivity launch = next(ISGameLaunchActivity.class).get();
		next(BindingMethodISGame.class);
		assertEquals(string("isg_login_failed"), shadowOf((AlertDialog) awaitDialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(launch.isFinishing());
	}

	@Test
	public void doStartLoginsLogInAndRefuseWhileAUidIsSaved() throws Exception {
		ISGamePlugin plugin = start();
		plugin.DoStartFacebookLogin();
		next(ISGameLaunchActivity.class);
		answer(next(BindingMethodFB.class).get(), Activity.RESULT_OK);
		// The relogin key from the Facebook login feeds DoStartRelogin, which logs in through the
		// guest binding screen.
		plugin.DoStartRelogin(uid(plugin, take("ISLoginSuccessCallback"))[1]);
		next(ISGameLaunchActivity.class);
		next(BindingMethodISGame.class);
		take("ISLoginSuccessCallback");

		googleAccount();
		// GET_ACCOUNTS is denied before the Google login starts, so the launch activity has to ask
		// for it. The test then grants it and delivers the grant under request code 1, as the
		// system would.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		plugin.DoStartGoogleLogin();
		ISGameLaunchActivity launch = next(ISGameLaunchActivity.class).get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		launch.onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS},
				new int[] {PackageManager.PERMISSION_GRANTED});
		next(BindingMethodGoogle.class);
		take("ISLoginSuccessCallback");

		// An empty relogin key reports nonlogin instead of logging in.
		plugin.DoStartRelogin("");
		next(ISGameLaunchActivity.class);
		assertEquals("nonlogin", take("ISLoginSuccessCallback"));
		// With a UID saved, each direct login entry point is refused with Need Logout on the
		// binding error callback. Reflection calls the three of them by name in turn.
		plugin.saveUid("100001");
		for (String job : new String[] {"DoStartFastLogin", "DoStartFacebookLogin", "DoStartGoogleLogin"}) {
			ISGamePlugin.class.getDeclaredMethod(job).invoke(plugin);
			next(ISGameLaunchActivity.class);
			assertEquals("Need Logout", take("ISBindingErrorCallback"));
		}
	}

	@Test
	public void doLogoutClearsTheUserAndLogsOutOfFacebook() throws Exception {
		ISGamePlugin plugin = start();
		// A current Facebook token and saved UIDs give the logout something to clear.
		AccessToken.setCurrentAccessToken(new AccessToken("token", Collections.<String>emptyList()));
		plugin.saveUid("100001");
		plugin.saveGameUid("g1");
		plugin.DoLogout();
		take("ISLogoutSuccessCallback");
		assertNull(AccessToken.getCurrentAccessToken());
		// Joining the three fields gives the empty string only when each one of them is empty.
		assertEquals("", Constants.UID + Constants.GAME_UID + Constants.LoginCode);
	}

	@Test
	public void doLoginShowsOneLoginDialogThroughStartAndResumes() throws Exception {
		start().DoLogin("");
		// setup() has already resumed the activity once, so this pause and resume is a second
		// pass, and it must not show the login dialog again.
		next(ISGameLaunchActivity.class).pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aGoogleAccountChoiceOpenedOverTheLoginComesBackToIt() throws Exception {
		ISGamePlugin plugin = start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		plugin.DoLogin("");
		next(ISGameLaunchActivity.class);
		tap(ShadowDialog.getLatestDialog(), "Btn_Google");
		ActivityController<BindingMethodGoogle> google = next(BindingMethodGoogle.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The account choice covers the activity, which the system stops until the answer.
		google.pause().stop();
		// The Google screen has to outlive its stop, because the chooser's answer is delivered to
		// it afterwards.
		assertFalse(google.get().isFinishing());
		// The account is added only now, just before the chooser's answer arrives.
		googleAccount();
		answer(google.get(), Activity.RESULT_OK);
		google.restart().resume();
		take("ISLoginSuccessCallback");
	}

	@Test
	public void aDisabledPlayServicesAppIsOfferedAndACancelReturnsToTheLogin() throws Exception {
		ISGamePlugin plugin = start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// An installed but disabled Play services package makes the Google screen offer to enable
		// it in a dialog.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).installPackage(gms);
		packages.setApplicationEnabledSetting(gms.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		plugin.DoLogin("");
		next(ISGameLaunchActivity.class);
		tap(ShadowDialog.getLatestDialog(), "Btn_Google");
		BindingMethodGoogle google = next(BindingMethodGoogle.class).get();
		shadowOf(Looper.getMainLooper()).idle();

		// Cancelling that offer finishes the Google screen and leaves Constants.Type at login, so
		// the flow returns to the login dialog.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(google.isFinishing());
		assertEquals("login", Constants.Type);
	}

	// ----- helpers, also used by BindingTest and PagesTest -----

	/** The game as Unity starts it, with the SDK pointed at this test's activity (it keeps the first one it is given). */
	static ISGamePlugin start() {
		// ISGamePluginTest.startGame supplies the game activity. It is stored as
		// Constants.UnityActivity so that dialogs and string() resolve against it.
		Activity game = ISGamePluginTest.startGame();
		ISGamePlugin plugin = new ISGamePlugin();
		plugin.SetRequestCallback("obj");
		Constants.UnityActivity = game;
		// These lines clear the UID, login status and dialog flags left behind by an earlier test.
		// A leftover UID would make the start-login calls refuse with Need Logout, as the relogin
		// test shows.
		Constants.UID = "";
		Constants.LoginStatus = "";
		Constants.bDialogLogin = Constants.bDialogBinding = Constants.bDialogBindingSuccess = Constants.bDialogMaintain = false;
		return plugin;
	}

	/** Runs the next activity of that class that the SDK started, once it has, as the system would. */
	static <T extends Activity> ActivityController<T> next(Class<T> cls) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds, because the start may arrive later from
		// another thread.
		for (int n = 0; n < 500; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Every pending start is drained, and starts of other classes are dropped. A test must
			// therefore ask for activities in the order the SDK starts them, or it loses one.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					// setup() runs create, start, post-create, resume and visible, bringing the
					// activity to the foreground.
					return Robolectric.buildActivity(cls, i).setup();
				}
			}
			Thread.sleep(20);
		}
		// fail throws, so the null return below is never reached.
		fail(cls.getSimpleName() + " was not started");
		return null;
	}

	/** The UID and relogin key that Unity gets for a login code. */
	static String[] uid(ISGamePlugin plugin, String code) throws InterruptedException {
		// The plugin answers with two Unity messages, read here in order: the UID first, then the
		// relogin key.
		plugin.GetUID_OnlyUseOnDemo(code);
		return new String[] {take("GetUIDCallback_OnlyUseOnDemo"), take("GetReloginKeyCallback_OnlyUseOnDemo")};
	}

	/** The dialog shown once the platform has answered. */
	static Dialog awaitDialog() throws InterruptedException {
		// A ProgressDialog shown while the request runs is skipped, so the wait ends only on the
		// dialog that carries the answer.
		until(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	static void awaitFinish(Activity activity) throws InterruptedException {
		until(activity::isFinishing);
	}

	/** Runs the main looper until the condition holds; the SDK's posts run on background threads. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms. The final assert fails the test if the condition still does
		// not hold after that.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void tap(Dialog dialog, String id) {
		// The view id is looked up by name in the dialog's own package, and idling afterwards runs
		// whatever the click posted to the main looper.
		dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()))
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(int button) {
		// Always acts on the latest alert, so a press right after a new alert reaches that alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's answer on the Facebook or Google screen the activity started for result. */
	static void answer(Activity requester, int result) {
		// Idling first lets the requester make its start-for-result call. The result is then sent
		// back with that same intent and no data.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadow = shadowOf(requester);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, null);
	}

	static void googleAccount() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@gmail.com", "com.google"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	static String string(String name) {
		// Resolves the string by name from the game activity's resources, so expected texts follow
		// the current locale.
		return Constants.UnityActivity.getString(Constants.UnityActivity.getResources().getIdentifier(name, "string",
				Constants.UnityActivity.getPackageName()));
	}

	/** A device (by its id; a Pixel) signs in as a guest at the platform; the login code it gets. */
	static String guestCode(String deviceId) throws Exception {
		// Posts a guest sign-in form the way a device does and returns the code field from the
		// JSON reply.
		HttpURLConnection c = (HttpURLConnection) new URL("https://oauth.gamesdk.example/login_sdkguest.html").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("device_id=" + deviceId + "&device=Android,Pixel,other,9,28").getBytes());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("code");
	}
}
