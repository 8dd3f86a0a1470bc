/*
 * Checks the pages and notices the plugin opens: the news, event and service-report pages, the
 * privacy page, and the maintenance notice. It also covers the locale, SDK-mode and direct-server
 * switches. Browser pages are read back from the ACTION_VIEW intent the SDK starts, and dialogs
 * from Robolectric's shadow dialog list. LoginTest's start, next, tap and until helpers do the
 * setup and waiting.
 */
package com.zallavio.sdk.unity_plugin;

import static com.zallavio.sdk.unity_plugin.LoginTest.next;
import static com.zallavio.sdk.unity_plugin.LoginTest.start;
import static com.zallavio.sdk.unity_plugin.LoginTest.tap;
import static com.zallavio.sdk.unity_plugin.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.ISGameLaunchActivity;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Test
	public void newsAndActionOpenTheirPagesAndTheServiceReportOnlyWithCompleteUserData() throws Exception {
		ISGamePlugin plugin = start();
		plugin.DoShowNews();
		assertEquals("https://www.game-portal.example/api-SdkRedirect.html?locale=" + Constants.LOCALE
				+ "&client_id=YOUR_CLIENT_ID&type=news&global=1", opened());
		// An event URL keeps its own address and gets the same query appended, with type activity.
		plugin.DoShowAction("https://event.game-portal.example/summer");
		assertEquals("https://event.game-portal.example/summer?locale=" + Constants.LOCALE
				+ "&client_id=YOUR_CLIENT_ID&type=activity&global=1", opened());

		// With no game UID or nickname saved, ShowServiceReport opens nothing.
		Constants.GAME_UID = Constants.NICKNAME = "";
		plugin.ShowServiceReport("", "lag");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		plugin.saveUid("100001");
		plugin.saveGameUid("g1");
		plugin.saveNickname("Nick");
		plugin.saveAreaId("1");
		plugin.saveAreaName("Asia");
		plugin.saveServerId("2");
		plugin.saveServerName("Tokyo");
		plugin.ShowServiceReport("", "lag");
		Uri report = Uri.parse(opened());
		assertEquals("/mobile-servicereport.html", report.getPath());
		assertEquals("lag", report.getQueryParameter("note"));
		// The hash is the lowercase hex MD5 of client id, UID, game UID and the ts parameter,
		// joined with no separator. %032x pads it back to 32 digits when the digest begins with
		// zero bits.
		String signed = "YOUR_CLIENT_ID100001g1" + report.getQueryParameter("ts");
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8")))),
				report.getQueryParameter("hash"));
	}

	@Test
	public void doShowPolicyShowsThePrivacyPage() {
		start().DoShowPolicy();
		// The privacy page is a WebView, placed as the first child of the dialog's content view.
		WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://oauth.game-portal.example/privacy/index/sdk.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void doMaintainTestShowsTheNoticeInTheSetOrientationAndItsButtonOpensTheNoticePage() throws Exception {
		ISGamePlugin plugin = start();
		Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		// DoSetOrientation(true) must turn the saved sensor-portrait setting into sensor landscape
		// before the notice is shown.
		plugin.DoSetOrientation(true);
		plugin.DoMaintainTest("Back at 18:00", "https://www.game-portal.example/notice");
		ISGameLaunchActivity launch = next(ISGameLaunchActivity.class).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launch.getRequestedOrientation());
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("Back at 18:00", text(notice, "Text_Maintain_Description"));
		tap(notice, "Btn_Notices");
		// The notice button opens the given page with a query appended to it.
		assertTrue(opened().startsWith("https://www.game-portal.example/notice?"));
	}

	@Test
	public void doMaintainTestInPlainLandscapeFitsTheLandscapeScreen() throws Exception {
		// +land gives a landscape screen, so the dialog height is checked against the short side.
		RuntimeEnvironment.setQualifiers("+land");
		ISGamePlugin plugin = start();
		Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		plugin.DoMaintainTest();
		ISGameLaunchActivity launch = next(ISGameLaunchActivity.class).get();
		int height = ShadowDialog.getLatestDialog().getWindow().getAttributes().height;
		// Constants.ORIENTATION is shared, so it is set back to sensor landscape for the tests
		// that follow.
		Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		assertTrue(height <= launch.getResources().getDisplayMetrics().heightPixels);
	}

	@Test
	public void doSetLocalizeSwitchesBetweenChineseAndEnglishAndTheDialogsFollow() throws Exception {
		ISGamePlugin plugin = start();
		Constants.LOCALE = "zh_TW";
		// With LOCALE at zh_TW, the first DoSetLocalize switches the dialogs to English and the
		// second switches them back to Chinese. The titles therefore alternate while LOCALE itself
		// ends unchanged.
		for (String title : new String[] {"Maintenance", "系統維護中"}) {
			plugin.DoSetLocalize();
			plugin.DoMaintainTest();
			next(ISGameLaunchActivity.class);
			assertEquals(title, text(ShadowDialog.getLatestDialog(), "Text_Title"));
		}
		assertEquals("zh_TW", Constants.LOCALE);
	}

	@Test
	public void changeSDKModeDecidesWhetherAnEmptyGameUidIsRefused() {
		ISGamePlugin plugin = start();
		// With ChangeSDKMode(true) an empty game UID is ignored and g1 stays. With false, the
		// empty value is stored.
		plugin.ChangeSDKMode(true);
		plugin.saveGameUid("g1");
		plugin.saveGameUid("");
		assertEquals("g1", Constants.GAME_UID);
		plugin.ChangeSDKMode(false);
		plugin.saveGameUid("");
		assertEquals("", Constants.GAME_UID);
	}

	@Test
	public void changeDirectServerTakesTheApiListFromTheTestServerAndBack() throws Exception {
		ISGamePlugin plugin = start();
		// Starting from the live server, each ChangeDirectServer call flips the flag and reloads
		// the API list. The list arrives later, which is why until is needed.
		Constants.API_TestMode = false;
		plugin.ChangeDirectServer();
		assertTrue(plugin.GetDirectServer());
		until(() -> Constants.ISG_PAYMENT_USER_REGISTER.startsWith("https://test-api."));
		plugin.ChangeDirectServer();
		assertFalse(plugin.GetDirectServer());
		until(() -> Constants.ISG_PAYMENT_USER_REGISTER.startsWith("https://api."));
	}

	/** The page the SDK opened in the browser. */
	private static String opened() {
		// Each call consumes the next started intent, so calls must follow the order in which the
		// pages were opened.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private static String text(Dialog dialog, String id) {
		// Looks up the TextView by its name in the dialog's package and returns its text as a
		// plain string.
		return ((TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
				dialog.getContext().getPackageName()))).getText().toString();
	}
}
