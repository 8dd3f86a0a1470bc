/*
 * Robolectric tests that drive account binding through ISGamePlugin and read the outcome from the
 * messages Unity receives. Each test starts a game with LoginTest.start, calls a binding entry
 * point, then steps through the activities the SDK launches in turn: ISGameLaunchActivity,
 * BindingMethodCheck and, when a provider is used, its activity. Callback payloads are read with
 * ISGamePluginTest.take, which removes them once read so a later wait can't match an old one.
 * Tests also change static state in Constants, such as Type, UID and ORIENTATION, which other
 * tests in the run can see.
 */
package com.zallavio.sdk.unity_plugin;

import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.take;
import static com.zallavio.sdk.unity_plugin.LoginTest.answer;
import static com.zallavio.sdk.unity_plugin.LoginTest.awaitDialog;
import static com.zallavio.sdk.unity_plugin.LoginTest.awaitFinish;
import static com.zallavio.sdk.unity_plugin.LoginTest.googleAccount;
import static com.zallavio.sdk.unity_plugin.LoginTest.guestCode;
import static com.zallavio.sdk.unity_plugin.LoginTest.next;
import static com.zallavio.sdk.unity_plugin.LoginTest.press;
import static com.zallavio.sdk.unity_plugin.LoginTest.start;
import static com.zallavio.sdk.unity_plugin.LoginTest.string;
import static com.zallavio.sdk.unity_plugin.LoginTest.tap;
import static com.zallavio.sdk.unity_plugin.LoginTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;

import com.zallavio.ISGameSDK.BindingMethodCheck;
import com.zallavio.ISGameSDK.BindingMethodFB;
import com.zallavio.ISGameSDK.BindingMethodGoogle;
import com.zallavio.ISGameSDK.BindingMethodISGame;
import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.ISGameLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

	@Test
	public void doBindingOfABoundUidShowsTheSuccessDialogWhoseBackReportsTheName() throws Exception {
		ISGamePlugin plugin = start();
		// A Facebook login comes first, so the uid passed to DoBinding already has Facebook bound;
		// the first element of what LoginTest.uid returns is the uid.
		plugin.DoStartFacebookLogin();
		next(ISGameLaunchActivity.class);
		answer(next(BindingMethodFB.class).get(), Activity.RESULT_OK);
		String uid = uid(plugin, take("ISLoginSuccessCallback"))[0];

		plugin.DoBinding(uid);
		ActivityController<ISGameLaunchActivity> launch = next(ISGameLaunchActivity.class);
		// BindingMethodCheck must finish before the launch activity is resumed, or no success
		// dialog is there to read.
		awaitFinish(next(BindingMethodCheck.class).get());
		assertEquals("user" + uid, succeeded(launch));
	}

	@Test
	public void aGuestLoggedInAgainBindsFacebookFromTheBindingDialogAfterACancel() throws Exception {
		ISGamePlugin plugin = start();
		// LoginTest.uid returns an array here whose first element is the uid that DoBinding takes
		// and whose second is what DoLogin takes.
		String[] guest = uid(plugin, guestCode(Constants.ADVERTISING_ID));
		plugin.DoLogin(guest[1]);
		next(ISGameLaunchActivity.class);
		next(BindingMethodISGame.class);
		// Taking the login success message keeps it from answering a later wait for the same
		// callback.
		take("ISLoginSuccessCallback");

		plugin.DoBinding(guest[0]);
		ActivityController<ISGameLaunchActivity> launch = next(ISGameLaunchActivity.class);
		awaitFinish(next(BindingMethodCheck.class).get());
		// The binding dialog is read only after the launch activity is paused and resumed, as when
		// the check activity returns to it.
		launch.pause().resume();
		tap(ShadowDialog.getLatestDialog(), "Btn_FB");
		answer(next(BindingMethodFB.class).get(), Activity.RESULT_CANCELED);
		// A cancelled Facebook screen keeps Constants.Type at "binding", so the dialog's Facebook
		// button still binds on the second tap rather than logging in.
		assertEquals("binding", Constants.Type);
		tap(ShadowDialog.getLatestDialog(), "Btn_FB");
		// The second tap opens a new BindingMethodFB, which must be answered and then finish
		// before the success dialog can be read.
		BindingMethodFB fb = next(BindingMethodFB.class).get();
		answer(fb, Activity.RESULT_OK);
		awaitFinish(fb);
		assertEquals("user" + guest[0], succeeded(launch));
	}

	@Test
	public void doStartGoogleBindingBindsAGuestAndAGoogleAccountBoundElsewhereFails() throws Exception {
		ISGamePlugin plugin = start();
		// googleAccount is called once, so both passes bind the same Google account: the first
		// pass succeeds, and the second tries it on the guest uid returned for that pass.
		googleAccount();
		for (int i = 0; i < 2; i++) {
			String uid = uid(plugin, guestCode("other"))[0];
			plugin.DoStartGoogleBinding(uid);
			ActivityController<ISGameLaunchActivity> launch = next(ISGameLaunchActivity.class);
			next(BindingMethodCheck.class);
			BindingMethodGoogle google = next(BindingMethodGoogle.class).get();
			if (i == 0) {
				awaitFinish(google);
				assertEquals("user" + uid, succeeded(launch));
			} else {
				// The failure dialog's title is the app's bind_failure string, and its positive
				// button finishes the launch activity.
				assertEquals(string("bind_failure"), shadowOf((AlertDialog) awaitDialog()).getTitle());
				press(AlertDialog.BUTTON_POSITIVE);
				assertTrue(launch.get().isFinishing());
			}
		}
	}

	@Test
	public void doStartFacebookBindingBindsAGuestAndRefusesNoUidOrAnUnknownOne() throws Exception {
		ISGamePlugin plugin = start();
		String uid = uid(plugin, guestCode("other"))[0];
		plugin.DoStartFacebookBinding(uid);
		ActivityController<ISGameLaunchActivity> launch = next(ISGameLaunchActivity.class);
		next(BindingMethodCheck.class);
		BindingMethodFB fb = next(BindingMethodFB.class).get();
		answer(fb, Activity.RESULT_OK);
		awaitFinish(fb);
		assertEquals("user" + uid, succeeded(launch));

		// With Constants.UID cleared and an empty uid passed, binding stops after the launch
		// activity and reports "nonlogin" through ISBindingErrorCallback, without opening
		// BindingMethodCheck.
		Constants.UID = "";
		plugin.DoStartFacebookBinding("");
		next(ISGameLaunchActivity.class);
		assertEquals("nonlogin", take("ISBindingErrorCallback"));
		// "1" is a uid the platform rejects: BindingMethodCheck shows an alert with the expected
		// message, and its positive button finishes the launch activity.
		plugin.DoBinding("1");
		launch = next(ISGameLaunchActivity.class);
		next(BindingMethodCheck.class);
		assertEquals("UID錯誤", shadowOf((AlertDialog) awaitDialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(launch.get().isFinishing());
	}

	@Test
	public void theSuccessDialogInPlainLandscapeFitsTheLandscapeScreen() throws Exception {
		// The "+land" qualifier makes the resources and display metrics landscape before the game
		// starts.
		RuntimeEnvironment.setQualifiers("+land");
		ISGamePlugin plugin = start();
		Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		plugin.DoStartFacebookLogin();
		next(ISGameLaunchActivity.class);
		answer(next(BindingMethodFB.class).get(), Activity.RESULT_OK);
		plugin.DoBinding(uid(plugin, take("ISLoginSuccessCallback"))[0]);
		ActivityController<ISGameLaunchActivity> launch = next(ISGameLaunchActivity.class);
		awaitFinish(next(BindingMethodCheck.class).get());
		launch.pause().resume();
		int height = ShadowDialog.getLatestDialog().getWindow().getAttributes().height;
		// ORIENTATION is set to sensor landscape before the assertion runs, so the change holds
		// whatever the assertion's outcome.
		Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		assertTrue(height <= launch.get().getResources().getDisplayMetrics().heightPixels);
	}

	/** Back on the launch activity, the binding-success dialog; its Back button's report to Unity. */
	private static String succeeded(ActivityController<ISGameLaunchActivity> launch) throws InterruptedException {
		// Pausing and resuming brings the success dialog up on the launch activity; Back must
		// finish that activity before the callback is read.
		launch.pause().resume();
		tap(ShadowDialog.getLatestDialog(), "Btn_Back");
		assertTrue(launch.get().isFinishing());
		return take("ISBindingSuccessCallback");
	}
}
