/*
 * Tests of ISGamePlugin's start-up, save, tracking and info calls, plus shared helpers that the
 * other test classes import. startGame starts Host, clears UnityPlayer.messages and builds
 * MainActivity. newGame also resets the static state that survives between tests, so
 * SetRequestCallback runs the SDK's start-up again. awaitMessage, take and awaitRecord poll by
 * idling the main looper and sleeping, because the SDK's network work runs on background threads
 * and its results reach Unity or StandinServer later.
 */
package com.zallavio.sdk.unity_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;
import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.HttpControler;
import com.zallavio.ISGameSDK.ISGA;
import com.zallavio.ISGameSDK.ISGame;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import examples.Host;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class ISGamePluginTest {

	@Test
	public void setRequestCallbackStartsTheSdkAndSendsTheProductListAndTheRecoupCheckToUnity() throws Exception {
		ISGamePlugin plugin = newGame();
		// CLIENT_ID is emptied and Adjust.calls cleared, so the assertions show what
		// SetRequestCallback itself loads and starts.
		Constants.CLIENT_ID = "";
		Adjust.calls.clear();
		plugin.SetRequestCallback("obj");

		assertEquals("YOUR_CLIENT_ID", Constants.CLIENT_ID);
		assertTrue(Adjust.calls.contains("onCreate(YOUR_ADJUST_APP_TOKEN, sandbox, VERBOSE)"));
		assertTrue(AppsFlyerLib.getInstance().calls.contains("startTracking(YOUR_APPSFLYER_DEV_KEY)"));
		// The first GA hit after start-up has the action "install".
		assertEquals("install", tracker().hits.get(0).get("&ea"));
		assertSame(RuntimeEnvironment.getApplication(), FacebookSdk.getApplicationContext());
		assertEquals("gem_100,gem_550,gem_1200,starter_pack", awaitMessage("obj", "ISVaildProductID"));
		// The recoup check's reply reaches Unity as ISPurchaseResendSuccess with the expected
		// text.
		assertEquals("無需補單", awaitMessage("obj", "ISPurchaseResendSuccess"));
		assertNotEquals("", Constants.Google_Push_ID);
		// Device registration posts the push id and app details to /deviceinfo.html; it is awaited
		// because it is sent off the main thread.
		Map<String, String> post = awaitRecord("/deviceinfo.html", "push_id", Constants.Google_Push_ID);
		assertEquals("YOUR_CLIENT_ID jp.co.jalmevik.android.plugin 1.0",
				post.get("client_id") + " " + post.get("bundle_id") + " " + post.get("app_version"));
	}

	@Test
	public void aSecondSetRequestCallbackReusesTheFirstHandlers() throws Exception {
		startedGame();
		Adjust.calls.clear();
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		ISGamePlugin second = new ISGamePlugin();
		// A second plugin with "other" still sends to "obj" and starts Adjust no more, so the
		// handlers from the first call are kept.
		second.SetRequestCallback("other");
		second.ResendReceiptByActive();

		assertEquals("無需補單", awaitMessage("obj", "ISPurchaseResendSuccess"));
		assertEquals("[]", Adjust.calls.toString());
	}

	@Test
	public void theSaveCallsKeepTheGameInfoAndTheLocale() throws Exception {
		ISGamePlugin plugin = startedGame();
		plugin.saveGameVersion("1.2");
		plugin.saveGameBuild("34");
		plugin.saveLoginPlatform("FB");
		plugin.saveLoginUid("fb7");
		plugin.saveUid("u7");
		plugin.saveAreaId("a1");
		plugin.saveAreaName("East");
		plugin.saveServerId("s1");
		plugin.saveServerName("Sun");
		plugin.saveLocale("zh_TW");

		assertEquals("1.2 34 FB fb7 u7 a1 East s1 Sun", String.join(" ", Constants.Game_VERSION, Constants.GAME_BUILD,
				Constants.LOGIN_PLATFORM, Constants.LOGIN_UID, Constants.UID, Constants.AREA_ID, Constants.AREA_NAME,
				Constants.SERVER_ID, Constants.SERVER_NAME));
		Activity game = UnityPlayer.currentActivity;
		// After saveLocale("zh_TW"), the activity's resources resolve that locale's string.
		assertEquals("登入失敗", game.getString(game.getResources().getIdentifier("isg_login_failed", "string", game.getPackageName())));
	}

	@Test
	public void saveGameUidPostsThePushIdOnlyInSdkModeAndWithAUid() throws Exception {
		ISGamePlugin plugin = startedGame();
		// With SDK mode off, saveGameUid stores "g0" without posting; in SDK mode an empty uid
		// neither posts nor changes GAME_UID. Only "g8" posts, which is why the count of g0 or g8
		// posts is exactly 1.
		plugin.ChangeSDKMode(false);
		plugin.saveGameUid("g0");
		plugin.ChangeSDKMode(true);
		plugin.saveGameUid("");
		assertEquals("g0", Constants.GAME_UID);
		plugin.saveGameUid("g8");

		Map<String, String> post = awaitRecord("/deviceinfo_PushRegister.html", "uid", "g8");
		assertNotEquals("", Constants.Google_Push_ID);
		assertEquals(Constants.Google_Push_ID + " YOUR_CLIENT_ID", post.get("push_id") + " " + post.get("client_id"));
		assertEquals(1, StandinServer.records("/deviceinfo_PushRegister.html").stream()
				.filter(r -> String.valueOf(r.get("uid")).matches("g[08]")).count());
	}

	@Test
	public void saveNicknameTracksTheCreateRoleEvent() throws Exception {
		ISGamePlugin plugin = startedGame();
		plugin.saveNickname("Hero");

		assertEquals("Hero", Constants.NICKNAME);
		// saveNickname sends the CreateRole event to AppsFlyer, GA and Adjust.
		assertEquals("trackEvent(CreateRole, {})", last(AppsFlyerLib.getInstance().calls));
		assertEquals("CreateRole ISGame", last(tracker().hits).get("&ec") + " " + last(tracker().hits).get("&ea"));
		assertEquals("trackEvent(token2)", last(Adjust.calls));
	}

	@Test
	public void doSaveUserInfoTakesTheIdsFromJsonAndIgnoresOtherText() throws Exception {
		ISGamePlugin plugin = startedGame();
		List<String> calls = AppsFlyerLib.getInstance().calls;
		// JSON with UID and GameUID sets both and the AppsFlyer customer user id "u1_g9"; plain
		// text changes neither and makes no AppsFlyer call.
		plugin.DoSaveUserInfo("{\"UID\":\"u1\",\"GameUID\":\"g9\",\"Level\":3}");
		assertEquals("u1 g9 setCustomerUserId(u1_g9)", Constants.UID + " " + Constants.GAME_UID + " " + last(calls));

		int size = calls.size();
		plugin.DoSaveUserInfo("u2");
		assertEquals("u1 g9 " + size, Constants.UID + " " + Constants.GAME_UID + " " + calls.size());
	}

	@Test
	public void theGaCallsReachTheTrackerWithTheirFields() throws Exception {
		ISGamePlugin plugin = startedGame();
		plugin.ChangeSDKMode(false);
		plugin.saveGameUid("g5");
		tracker().hits.clear();
		plugin.sendGATrackEvent("shop", "open", "menu", 12, true, true, 30, "");
		plugin.sendGATrackScreen("Home", false, 0, "");
		plugin.sendGATimeEvent("load", "level", 850, "map1", false, false, 0, "");
		plugin.sendGAException(true, "crash", false, 0, "");

		// Each hit carries &uid=g5. The screen view's &cd=Home is carried into the later hits, and
		// the event's seventh argument, 30, becomes the session timeout.
		assertEquals("[{&ea=open, &ec=shop, &el=menu, &ev=12, &ni=1, &sc=start, &t=event, &tid=YOUR_GA_TRACKING_ID, &uid=g5}, "
				+ "{&cd=Home, &t=screenview, &tid=YOUR_GA_TRACKING_ID, &uid=g5}, "
				+ "{&cd=Home, &ni=0, &t=timing, &tid=YOUR_GA_TRACKING_ID, &uid=g5, &utc=load, &utl=map1, &utt=850, &utv=level}, "
				+ "{&cd=Home, &exd=crash, &exf=1, &t=exception, &tid=YOUR_GA_TRACKING_ID, &uid=g5}]", tracker().hits.toString());
		assertEquals(30, tracker().sessionTimeout);
	}

	@Test
	public void gaSendsAZeroValueAsAbsentAndNothingWithoutACategory() throws Exception {
		ISGamePlugin plugin = startedGame();
		tracker().hits.clear();
		// Of these three calls only the first gives a hit: its zero value leaves &ev out, the
		// timing with 0 sends nothing, and the empty category sends nothing.
		plugin.sendGATrackEvent("shop", "open", "", 0, false, false, 0, "");
		plugin.sendGATimeEvent("load", "level", 0, "", false, false, 0, "");
		plugin.sendGATrackEvent("", "open", "", 5, false, false, 0, "");

		assertEquals(1, tracker().hits.size());
		assertEquals("shop open null", tracker().hits.get(0).get("&ec") + " " + tracker().hits.get(0).get("&ea") + " " + tracker().hits.get(0).get("&ev"));
	}

	@Test
	public void afTrackEventsCarryTheJsonValuesAndTheCustomerUserId() throws Exception {
		ISGamePlugin plugin = startedGame();
		plugin.ChangeSDKMode(false);
		plugin.saveAreaId("1");
		plugin.saveServerId("2");
		plugin.saveGameUid("100");
		plugin.saveUid("abc");
		List<String> calls = AppsFlyerLib.getInstance().calls;
		calls.clear();
		plugin.ChangeSDKMode(true);
		// The customer user id joins area, server and game uid as "1_2_100"; with SDK mode off the
		// uid is appended, giving "1_2_100_abc". Text that is not JSON is sent as an empty map.
		plugin.DoTrackEvent("purchase", "{\"af_revenue\":4.99,\"af_content_id\":\"gem_100\"}");
		plugin.ChangeSDKMode(false);
		plugin.AF_trackEvent("level", "not json");

		assertEquals("[setCustomerUserId(1_2_100), trackEvent(purchase, {af_content_id=gem_100, af_revenue=4.99}), "
				+ "setCustomerUserId(1_2_100_abc), trackEvent(level, {})]", calls.toString());
	}

	@Test
	public void doAFgetConversionDataReturnsTheStoredDataOrItsMessage() throws Exception {
		ISGamePlugin plugin = newGame();
		plugin.SetRequestCallback("obj");
		// Before start-up finishes, the call returns a message string. After
		// ISPurchaseResendSuccess, it returns the stored conversion data as JSON.
		assertEquals("未取得AF資訊，請確認網路是否正常，並重新開啟本程式再使用這項功能", plugin.DoAFgetConversionData());

		awaitMessage("obj", "ISPurchaseResendSuccess");
		assertEquals("Organic", new JSONObject(plugin.DoAFgetConversionData()).getString("af_status"));
	}

	@Test
	public void getSDKVerAndDoCallSDKVerGiveTheSdkVersion() throws Exception {
		ISGamePlugin plugin = startedGame();
		assertEquals("2.2.0", plugin.DoCallSDKVer());
		plugin.GetSDKVer();
		assertEquals("2.2.0", awaitMessage("obj", "SDKCallBackatUnity"));
	}

	@Test
	public void getSDKLogLogsTheUserInfoText() throws Exception {
		ISGamePlugin plugin = startedGame();
		Constants.SDKLogUserInfoText = "No nickname \n";
		// DEBUG is on only for the call, and the text is logged under the tag "ISGame ISGame".
		Constants.DEBUG = true;
		plugin.GetSDKLog();
		Constants.DEBUG = false;

		assertEquals("getSDKLogUserInfoText No nickname \n", last(ShadowLog.getLogsForTag("ISGame ISGame")).msg);
	}

	@Test
	public void demoAppGetFBIDJoinsTheFriendIds() {
		ISGamePlugin plugin = new ISGamePlugin();
		// Ids are joined with commas, and an entry needs only an id; text that is not JSON gives
		// "".
		assertEquals("11,22", plugin.DemoApp_GetFBID("[{\"id\":\"11\",\"name\":\"A\"},{\"id\":\"22\"}]"));
		assertEquals("", plugin.DemoApp_GetFBID("no friends"));
	}

	@Test
	public void postedValuesReachThePlatformAsGiven() throws Exception {
		// A model name with a space and a plus sign must reach the platform unchanged in the
		// "device" field.
		ShadowBuild.setModel("Galaxy S8+");
		newGame().SetRequestCallback("obj");

		assertTrue(Constants.DEVICE.contains(",Galaxy S8+,"));
		awaitRecord("/deviceinfo.html", "device", Constants.DEVICE);
	}

	@Test
	public void aPageInPlaceOfTheJsonAnswerGivesAnEmptyAnswer() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
			store.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// A network's sign-in page, say, answering a platform call.
		HttpsServer page = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		page.setHttpsConfigurator(new HttpsConfigurator(ssl));
		page.createContext("/", e -> {
			byte[] body = "<html><body>Sign in to the network</body></html>".getBytes();
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		page.start();
		try {
			assertEquals(0, HttpControler.getInstance().ConnectServer("https://api.gamesdk.example:8443/", new HashMap<>()).length());
		} finally {
			// Stopping the server in finally frees the port even when the assertion fails.
			page.stop(0);
		}
	}

	/** A new game process: its activity, no SDK instance, Unity handlers or device registration yet, no purchase to recoup. */
	static ISGamePlugin newGame() throws Exception {
		startGame();
		// Clears every static interface-typed field of the plugin, which drops the Unity handlers
		// that an earlier SetRequestCallback kept.
		for (Field f : ISGamePlugin.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		// Clearing ISGame's instance field makes the next start-up create a new SDK instance.
		Field sdk = ISGame.class.getDeclaredField("mThisInstance");
		sdk.setAccessible(true);
		sdk.set(null, null);
		Constants.RegDeviceResult = null;
		Constants.Product_ID = "";
		return new ISGamePlugin();
	}

	/** A new game whose Unity side called SetRequestCallback("obj"), once the SDK's start-up has reached Unity. */
	private static ISGamePlugin startedGame() throws Exception {
		ISGamePlugin plugin = newGame();
		plugin.SetRequestCallback("obj");
		// ISPurchaseResendSuccess is awaited as the sign that start-up has reached Unity.
		awaitMessage("obj", "ISPurchaseResendSuccess");
		return plugin;
	}

	private static Tracker tracker() {
		return ISGA.getInstance().getTracker(Constants.GA_APPID);
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}

	/** Runs the main looper until the stand-in platform has recorded a post to path whose field has that value. */
	private static Map<String, String> awaitRecord(String path, String field, String value) throws InterruptedException {
		// Polls up to 500 times, about 10 seconds. Records are checked before idling, so a post
		// already recorded is returned at once.
		for (int i = 0; i < 500; i++) {
			for (Map<String, String> r : StandinServer.records(path)) {
				if (value.equals(r.get(field))) {
					return r;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		fail(path + " got no " + field + "=" + value);
		return null;
	}

	/** Starts the stand-in servers and the game's activity, which becomes Unity's current activity. */
	static Activity startGame() {
		Host.start();
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Unity's message to obj by that method, taken off the list so that the next one can be awaited. */
	static String take(String method) throws InterruptedException {
		String message = awaitMessage("obj", method);
		synchronized (UnityPlayer.messages) {
			// Removes every message with that method name, whatever its object, so later waits see
			// only new ones.
			UnityPlayer.messages.removeIf(m -> m[1].equals(method));
		}
		return message;
	}

	/** Runs the main looper until Unity gets the message; the SDK's posts run on background threads. */
	static String awaitMessage(String obj, String method) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps; the failure message reports how many messages
		// Unity did get.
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
