/*
 * Runs the purchase flow: the hash and product list, StartBuy through the ISBillingActivity
 * screens, receipt verification, consumption and resending unfinished payments. It also checks
 * Adjust and AppsFlyer tracking. Each test calls start() for a fresh game and plugin, and paid()
 * when Host.billing should accept payment signed with a generated RSA key. open() runs each
 * billing screen the SDK starts until it finishes or shows Play's purchase screen, which Host.pay
 * answers. Payment files the SDK writes are read back and decrypted to check what stays on disk.
 */
package com.zallavio.sdk.unity_plugin;

import static com.zallavio.sdk.unity_plugin.ISGamePluginTest.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;
import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.ISBillingActivity;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import examples.Host;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Set by start(). game is the activity that UnityPlayer.currentActivity holds after newGame.
	 */
	private ISGamePlugin plugin;
	private Activity game;

	@Test
	public void getHashSendsTheHashOrListsTheMissingUserData() throws Exception {
		start();
		plugin.GetHash_OnlyUseOnDemo();
		// Each missing user-data field is listed on its own line instead of a hash. hash() then
		// fills the fields in and gets 32 lowercase hex digits.
		assertEquals("No game_uid \nNo nickname \nNo area_id \nNo area_name \nNo server_id \nNo server_name \n", take("GetSDKMessage"));
		assertTrue(hash().matches("[0-9a-f]{32}"));
	}

	@Test
	public void openMarketListsTheProductsAndAPickedOneIsBoughtButUnpaidFails() throws Exception {
		start();
		userData();
		plugin.OpenMarket();
		// OpenMarket first sends a hash and then shows the product list.
		take("GetHashCallback_OnlyUseOnDemo");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"gem_100", "gem_550", "gem_1200", "starter_pack"}, shadowOf(list).getItems());
		// Item 1 is gem_550. Without paid(), the payment screen answers as cancelled, and the
		// picked ID stays in the Product_ID file.
		shadowOf(list).clickOnItem(1);
		open();
		assertEquals("User canceled", take("ISPurchaseFailure"));
		assertEquals("gem_550", file("Product_ID"));
	}

	@Test
	public void aPaidPurchaseIsSavedVerifiedConsumedAndTracked() throws Exception {
		start();
		paid();
		// Clears earlier calls so the check below sees only this purchase.
		AppsFlyerLib.getInstance().calls.clear();
		plugin.StartBuy("gem_100", hash());
		Host.pay(open());
		String purchase = owned().get(0);
		byte[] saved = read("Receipt");
		// The receipt file holds the purchase in encrypted form: the product id does not appear in
		// the raw bytes, yet decrypting gives the purchase JSON back.
		assertFalse(new String(saved).contains("gem_100"));
		assertEquals(purchase, decrypt(saved));
		// The second screen consumes the purchase and reports success, after which the payment
		// files are empty.
		open();
		assertEquals("200 : OK", take("ISPurchaseSuccess"));
		assertTrue(owned().isEmpty());
		assertEquals("", file("Product_ID") + file("Token") + file("Receipt"));
		String order = new JSONObject(purchase).getString("orderId");
		// The price appears as 0.99 stored in a float and widened to double.
		assertTrue(Adjust.calls.contains("trackEvent(token3, 0.9900000095367432 USD, order " + order + ")"));
		assertTrue(AppsFlyerLib.getInstance().calls.contains(
				"trackEvent(Purchase, {af_content_id=gem_100, af_content_type=inapp, af_currency=USD, af_revenue=0.9900000095367432})"));
	}

	@Test
	public void startBuyRefusesAnUnknownProductAndAWrongHash() throws Exception {
		start();
		userData();
		// An unknown product is refused before the hash is ever looked at.
		plugin.StartBuy("gem_1", "");
		assertEquals("ProductID 錯誤", take("ISPurchaseFailure"));
		plugin.StartBuy("gem_100", "0123");
		assertEquals("401 : Hash does not match", take("ISPurchaseFailure"));
		// Neither refusal starts a billing screen.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void aRejectedReceiptFailsAndThePaymentFilesStayOrGoAsTheServerSays() throws Exception {
		start();
		paid();
		plugin.StartBuy("gem_100", hash());
		ISBillingActivity buy = open();
		// The platform no longer knows the payment token: del_receipt "false".
		Constants.PAY_USER_TOKEN = "expired";
		Host.pay(buy);
		assertEquals("401 : Unknown token", take("ISPurchaseFailure"));
		// Product_ID stays on disk because the server did not ask for the receipt to be deleted.
		assertEquals("gem_100", file("Product_ID"));

		// A verified receipt whose consume the game never got to: its resend is refused, del_receipt "true".
		plugin.StartBuy("gem_550", hash());
		Host.pay(open());
		// Taking the consume screen's intent without running it leaves the purchase unconsumed.
		started(); // the consume screen, never opened
		plugin.ResendReceiptByActive();
		assertEquals("409 : Receipt already used", take("ISPurchaseResendFailure"));
		// Settling lets the deletion the server asked for finish before the files are checked.
		Host.settle();
		assertEquals("", file("Product_ID") + file("Token") + file("Receipt"));
		assertFalse(sent("ISPurchaseResendSuccess"));
	}

	@Test
	public void resendReceiptByActiveRecoupsAnUnfinishedPaymentOrNeedsNone() throws Exception {
		start();
		plugin.ResendReceiptByActive();
		// With nothing saved, the resend reports success straight away.
		assertEquals("無需補單", take("ISPurchaseResendSuccess"));

		// Paid, but the purchase screen's answer never reached the game.
		paid();
		plugin.StartBuy("gem_100", hash());
		// The screen stops at Play's purchase screen and nothing answers it, so the game never
		// learns the outcome.
		open();
		plugin.ResendReceiptByActive();
		// The resend needs two billing screens before it reports success.
		open();
		open();
		assertEquals("200 : OK", take("ISPurchaseResendSuccess"));
		assertTrue(owned().isEmpty());
		assertEquals("", file("Product_ID"));
	}

	@Test
	public void showConsumeDialogYesConsumesTheSelectedProduct() throws Exception {
		start();
		paid();
		userData();
		plugin.OpenMarket();
		take("GetHashCallback_OnlyUseOnDemo");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Host.pay(open());
		assertEquals("200 : OK", take("ISPurchaseSuccess"));
		// After the purchase succeeds, starter_pack is still owned, so buying it did not consume
		// it.
		assertEquals(1, owned().size());

		plugin.ShowConsumeDialog();
		// Yes on the consume dialog starts a screen that consumes the selected product.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		open();
		assertEquals("Consume Success : starter_pack", take("ISPurchaseConsume"));
		assertEquals("starter_pack", plugin.GetSelectProduct());
		assertTrue(owned().isEmpty());
	}

	/** A new run of the game: the plugin's handlers and the SDK are made anew for this test's activity. */
	private void start() throws Exception {
		// Clears the payment constants and user data, then rebuilds the plugin. The
		// ISPurchaseResendSuccess taken here is the one sent as the run begins, removed so later
		// takes see only this test's messages.
		Constants.RECEIPT = Constants.Product_ID = "";
		Constants.GAME_UID = Constants.NICKNAME = Constants.AREA_ID = Constants.AREA_NAME = Constants.SERVER_ID = Constants.SERVER_NAME = "";
		plugin = ISGamePluginTest.newGame();
		game = (Activity) UnityPlayer.currentActivity;
		plugin.SetRequestCallback("obj");
		take("ISPurchaseResendSuccess");
	}

	private void userData() {
		plugin.saveGameUid("g1");
		plugin.saveNickname("Nick");
		plugin.saveAreaId("1");
		plugin.saveAreaName("East");
		plugin.saveServerId("2");
		plugin.saveServerName("Dawn");
	}

	private String hash() throws Exception {
		userData();
		plugin.GetHash_OnlyUseOnDemo();
		return take("GetHashCallback_OnlyUseOnDemo");
	}

	/** The user pays, and Play signs purchases with the key pair whose public half the game holds. */
	private void paid() throws Exception {
		// A fresh key pair for each test. The public half, X.509-encoded in Base64, goes to
		// GoogleConsoleKey so the SDK's signature check accepts Host's signatures.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Host.billing.paid = true;
		Host.billing.signingKey = keys.getPrivate();
		Constants.GoogleConsoleKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** Android starts the billing screen the SDK asks for; it runs until it ends or shows Play's purchase screen. */
	private ISBillingActivity open() {
		ISBillingActivity billing = Robolectric.buildActivity(ISBillingActivity.class, started()).setup().get();
		// Up to 500 settle rounds. Stopping at the first intent-sender request leaves Play's
		// purchase screen waiting for Host.pay.
		for (int i = 0; i < 500 && !billing.isFinishing() && shadowOf(billing).getLastIntentSenderRequest() == null; i++) {
			Host.settle();
		}
		return billing;
	}

	/** The next billing screen the SDK starts, once its requests are done. */
	private Intent started() {
		for (int i = 0; i < 500; i++) {
			Host.settle();
			Intent intent = shadowOf(game).getNextStartedActivity();
			// One without a component is not the SDK's (Play's purchase screen, which Host.pay answers).
			if (intent != null && intent.getComponent() != null) {
				// Any started intent that has a component must be the billing screen.
				assertEquals(ISBillingActivity.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		fail("no billing screen");
		return null;
	}

	private static boolean sent(String method) {
		// messages is read under its own lock. m[1] holds the method name.
		synchronized (UnityPlayer.messages) {
			return UnityPlayer.messages.stream().anyMatch(m -> m[1].equals(method));
		}
	}

	private static ArrayList<String> owned() throws Exception {
		// Asks with API version 3 and no continuation token. INAPP_PURCHASE_DATA_LIST holds the
		// JSON of each owned purchase.
		Bundle owned = Host.billing.getPurchases(3, "", "inapp", null);
		return owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	private byte[] read(String name) throws Exception {
		// The Payment_Data_ prefix plus the name gives the file in app-private storage.
		try (FileInputStream in = game.openFileInput("Payment_Data_" + name)) {
			return in.readAllBytes();
		}
	}

	/** A payment file as the SDK reads it back. */
	private String file(String name) throws Exception {
		byte[] data = read(name);
		// An empty file stands for a cleared value and is read as the empty string without
		// decrypting.
		return data.length == 0 ? "" : decrypt(data);
	}

	private static String decrypt(byte[] data) throws Exception {
		// Reflection calls the SDK's own Encryption.Decrypt, so the test reads files exactly as
		// the SDK does.
		Method decrypt = Class.forName("com.zallavio.ISGameSDK.Encryption").getMethod("Decrypt", byte[].class, String.class);
		decrypt.setAccessible(true);
		return new String((byte[]) decrypt.invoke(null, data, "SDK12345"));
	}
}
