/*
 * Robolectric tests of the plugin's Facebook calls, run end to end. Each plugin call makes the SDK
 * start ISFBActivity from the game. fbActivity builds that activity from the recorded intent,
 * answer plays the user's reply to each screen opened for result, and the test then waits for the
 * message Unity receives for "obj". An instrumentation monitor records which activity started each
 * intent, so results go back to the opener rather than to the game. clearMessages empties
 * UnityPlayer.messages between steps that send the same message name, so an earlier one can't
 * satisfy the next wait.
 */
package com.zallavio.sdk.unity_plugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.unity3d.player.UnityPlayer;
import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.ISFB;
import com.zallavio.ISGameSDK.ISFBActivity;
import com.zallavio.ISGameSDK.ISFBLoginCallback;
import com.zallavio.ISGameSDK.ISFBLogoutCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private static final String PIC = "https://cdn.gamesdk.example/";
	private final ISGamePlugin plugin = new ISGamePlugin();
	/**
	 * Keys compare by identity, so a lookup needs the exact intent object the monitor saw; answer
	 * depends on the shadow returning that same object.
	 */
	private final Map<Intent, Activity> openedBy = new IdentityHashMap<>();
	private Activity game;

	@Before
	public void startGame() {
		// Points the Facebook graph requests at a JSON file in the test resources; the expected
		// ids, names and friend lists in these tests come from it.
		System.setProperty("standin.facebook.graph", "src/test/resources/facebook-graph.json");
		game = ISGamePluginTest.startGame();
		plugin.SetRequestCallback("obj");
		// The SDK keeps the first game activity it saw; each test runs a new one.
		ISFB.mActivity = game;
		// The monitor returns null, so it blocks no start; it only records the activity that
		// started each intent.
		InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
				openedBy.put(intent, (Activity) who);
				return null;
			}
		});
	}

	@Test
	public void loginSendsTheTokenToUnity() throws Exception {
		plugin.FB_Login();
		fbActivity();
		Intent screen = answer(RESULT_OK, null);

		// The requested permissions are read from the login screen's own intent, and the token
		// sent to Unity must match the token left current after the login.
		assertEquals(Arrays.asList("public_profile", "user_friends", "email"), screen.getStringArrayListExtra("permissions"));
		assertEquals(AccessToken.getCurrentAccessToken().getToken(), awaitMessage("obj", "ISFBLoginSuccess"));
	}

	@Test
	public void loginCancelledOrFailedTellsUnity() throws Exception {
		plugin.FB_Login();
		fbActivity();
		answer(RESULT_CANCELED, null);
		awaitMessage("obj", "ISFBLoginCancel");

		plugin.FB_Login();
		fbActivity();
		// A RESULT_OK answer carrying an "error" extra still counts as a failure, and its text is
		// passed to Unity unchanged.
		answer(RESULT_OK, new Intent().putExtra("error", "Network down"));
		assertEquals("Network down", awaitMessage("obj", "ISFBLoginError"));
	}

	@Test
	public void logoutSignsOutAndTellsUnity() throws Exception {
		login();
		plugin.FB_Logout();
		fbActivity();

		awaitMessage("obj", "ISFBLogoutSuccess");
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void loginAndLogoutStartNothingBeforeSetRequestCallback() {
		// Both callbacks are saved and cleared, so this test checks that neither call starts an
		// activity while they are null; finally puts them back for later tests.
		ISFBLoginCallback login = Constants.mFBLoginCallback;
		ISFBLogoutCallback logout = Constants.mFBLogoutCallback;
		Constants.mFBLoginCallback = null;
		Constants.mFBLogoutCallback = null;
		try {
			plugin.FB_Login();
			plugin.FB_Logout();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(game).getNextStartedActivity());
		} finally {
			Constants.mFBLoginCallback = login;
			Constants.mFBLogoutCallback = logout;
		}
	}

	@Test
	public void userInfoListSendsTheProfileFields() throws Exception {
		login();
		plugin.FB_GetUserInfoList("[]");
		fbActivity();
		// The user info list is a JSON array whose first element is this user; "email" is absent
		// from it.
		JSONObject me = new JSONArray(awaitMessage("obj", "ISFBGetUserInfoListComplete")).getJSONObject(0);
		assertEquals("100", me.getString("id"));
		assertEquals("Mei Lin", me.getString("name"));
		assertFalse(me.has("email"));

		// Both calls answer with ISFBGetUserInfoListComplete, so the first message must be cleared
		// before the second is awaited.
		clearMessages();
		plugin.DoFBGetInfo();
		fbActivity();
		assertEquals("100", new JSONArray(awaitMessage("obj", "ISFBGetUserInfoListComplete")).getJSONObject(0).getString("id"));
	}

	@Test
	public void authFriendListIsFlattenedAndLimited() throws Exception {
		login();
		// A limit of 1 returns only the first authorised friend, while DoFBGetAuthFndList("100")
		// returns both, 201 and 202, as flat id/name/pictureUrl objects.
		plugin.FB_GetAuthFriendList(1);
		fbActivity();
		assertEquals(friends("201", "Ann"), awaitMessage("obj", "ISFBGetAuthFriendListComplete"));

		clearMessages();
		plugin.DoFBGetAuthFndList("100");
		fbActivity();
		assertEquals(friends("201", "Ann", "202", "Ben"), awaitMessage("obj", "ISFBGetAuthFriendListComplete"));
	}

	@Test
	public void inviteFriendListLeavesOutTheExcludedIds() throws Exception {
		login();
		// With t1 excluded and a limit of 1, only t2 is left; DoFBFetchInviteToken("t2") then
		// excludes t2, leaving t1 and t3.
		plugin.FB_GetInviteFriendList(1, "[\"t1\"]");
		fbActivity();
		assertEquals(friends("t2", "Dan"), awaitMessage("obj", "ISFBGetInviteFriendListComplete"));

		clearMessages();
		plugin.DoFBFetchInviteToken("t2");
		fbActivity();
		assertEquals(friends("t1", "Cai", "t3", "Eve"), awaitMessage("obj", "ISFBGetInviteFriendListComplete"));
	}

	@Test
	public void invitesGoToTheGivenOrInvitableFriends() throws Exception {
		login();
		// The explicit list sends to t1 and t2, DoFBInvite with true sends to t1, t2 and t3, and
		// DoFBInviteByToken splits "t3,t1" and keeps that order.
		plugin.FB_SendInvite("Join me", "[\"t1\",\"t2\"]", false, 0);
		fbActivity();
		Intent request = answer(RESULT_OK, null);
		assertEquals("Join me", request.getStringExtra("message"));
		assertEquals("[t1, t2]", awaitMessage("obj", "ISFBSendInviteComplete"));

		clearMessages();
		plugin.DoFBInvite("100", "Join me", true);
		fbActivity();
		answer(RESULT_OK, null);
		assertEquals("[t1, t2, t3]", awaitMessage("obj", "ISFBSendInviteComplete"));

		clearMessages();
		plugin.DoFBInviteByToken("t3,t1", "Come back");
		fbActivity();
		answer(RESULT_OK, null);
		assertEquals("[t3, t1]", awaitMessage("obj", "ISFBSendInviteComplete"));
	}

	@Test
	public void storyGoesToThePickedFriends() throws Exception {
		login();
		plugin.FB_SendStory("A gift", "gem_100", "askfor", "[\"201\"]");
		fbActivity();
		// The story dialog's "to" result is what Unity receives, and the action "askfor" reaches
		// the request as "ASKFOR".
		Intent request = answer(RESULT_OK, new Intent().putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("201"))));
		assertEquals("ASKFOR", request.getStringExtra("action_type"));
		assertEquals("gem_100", request.getStringExtra("object_id"));
		assertEquals("[201]", awaitMessage("obj", "ISFBSendStoryComplete"));

		clearMessages();
		// An empty action type becomes "SEND"; cancelling the dialog sends ISFBShareCancel.
		plugin.DoSendStory("201", "gem_100", "", "A gift");
		fbActivity();
		request = answer(RESULT_CANCELED, null);
		assertEquals("SEND", request.getStringExtra("action_type"));
		awaitMessage("obj", "ISFBShareCancel");
	}

	@Test
	public void shareLinkAsksToPublishThenShowsTheShareDialog() throws Exception {
		login();
		plugin.FB_ShareLink("https://game.example/event", "Event", PIC + "event.png", "Join the event", false);
		fbActivity();
		// The first screen answered is the publish permission request; the second is the share
		// dialog, whose intent carries the link and message.
		assertEquals(Arrays.asList("publish_actions"), answer(RESULT_OK, null).getStringArrayListExtra("permissions"));
		Intent dialog = answer(RESULT_OK, null);

		assertEquals("https://game.example/event", dialog.getStringExtra("link"));
		assertEquals("Join the event", dialog.getStringExtra("message"));
		awaitMessage("obj", "ISFBShareLinkComplete");
	}

	@Test
	public void autoSharingPostsWithoutADialog() throws Exception {
		login();
		plugin.FB_ShareLink("https://game.example/event", "", "", "", true);
		fbActivity();
		answer(RESULT_OK, null);

		awaitMessage("obj", "ISFBShareLinkComplete");
		// The last activity started is the Facebook activity itself: no share screen came after it.
		assertEquals(-1, shadowOf(game).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void refusedPublishingOrAFailedRequestTellsUnity() throws Exception {
		login();
		plugin.FB_ShareLink("https://game.example/event", "", "", "", true);
		fbActivity();
		// Cancelling the publish permission request sends ISFBShareCancel. The invite that follows
		// fails and sends ISFBShareError with the error text, and the two differ in name, so no
		// clearing is needed.
		answer(RESULT_CANCELED, null);
		awaitMessage("obj", "ISFBShareCancel");

		plugin.FB_SendInvite("Join me", "[\"t1\"]", false, 0);
		fbActivity();
		answer(RESULT_OK, new Intent().putExtra("error", "Request failed"));
		assertEquals("Request failed", awaitMessage("obj", "ISFBShareError"));
	}

	@Test
	public void aShareLinkWithoutTitlePictureOrMessageSharesNoneOfTheLastOne() throws Exception {
		login();
		plugin.FB_ShareLink("https://game.example/event", "Event", PIC + "event.png", "Join the event", false);
		fbActivity();
		answer(RESULT_OK, null);
		answer(RESULT_OK, null);
		awaitMessage("obj", "ISFBShareLinkComplete");

		// Empty title, picture and message arrive as absent extras, not as the previous share's
		// values.
		plugin.FB_ShareLink("https://game.example/news", "", "", "", false);
		fbActivity();
		Intent dialog = answer(RESULT_OK, null);
		assertEquals("https://game.example/news", dialog.getStringExtra("link"));
		assertEquals(Arrays.asList(null, null, null),
				Arrays.asList(dialog.getStringExtra("title"), dialog.getStringExtra("picUrl"), dialog.getStringExtra("message")));
	}

	/** Logs in through the plugin, the user accepting, and clears Unity's messages. */
	private void login() throws InterruptedException {
		plugin.FB_Login();
		fbActivity();
		answer(RESULT_OK, null);
		awaitMessage("obj", "ISFBLoginSuccess");
		clearMessages();
	}

	/** Runs the Facebook activity that the SDK started from the game. */
	private void fbActivity() {
		// Idling the main looper first runs the SDK's posted start, so the intent is there to
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		Robolectric.buildActivity(ISFBActivity.class, intent).setup();
	}

	/**
	 * Waits until a screen is opened for result and answers it as the user does; the answer goes
	 * to the activity that opened it, as the system sends it. Returns the screen's request.
	 */
	private Intent answer(int resultCode, Intent data) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps, about 10 seconds. Plain starts, whose request
		// code is negative, are passed over without sleeping so the queue is drained quickly.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
			if (screen != null && screen.requestCode >= 0) {
				// The result goes to the activity that opened the screen, found through the
				// monitor's map, rather than to the game.
				shadowOf(openedBy.get(screen.intent)).receiveResult(screen.intent, resultCode, data);
				return screen.intent;
			}
			if (screen == null) {
				Thread.sleep(20);
			}
		}
		fail("No screen was opened");
		return null;
	}

	/**
	 * Builds the JSON that Unity expects from id/name pairs, adding a pictureUrl of PIC + id +
	 * ".png". For example, friends("201", "Ann") gives one object with id 201, name Ann and PIC +
	 * "201.png"; an odd count of arguments throws.
	 */
	private static String friends(String... idsAndNames) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < idsAndNames.length; i += 2) {
			list.put(new JSONObject().put("id", idsAndNames[i]).put("name", idsAndNames[i + 1]).put("pictureUrl", PIC + idsAndNames[i] + ".png"));
		}
		return list.toString();
	}

	private static void clearMessages() {
		// The SDK adds to this list from other threads, so clearing it holds the same lock that
		// the readers use.
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
	}
}
