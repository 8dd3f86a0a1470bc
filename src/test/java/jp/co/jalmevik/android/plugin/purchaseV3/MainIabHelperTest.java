/*
 * The clearMessages method empties the static Unity message record before each test. start can
 * install Host's billing service and set it to paid, then builds MainActivity, settles and returns
 * its helper. sent picks out the arguments sent to the purchase object for one callback, in order.
 * The tests cover a cancelled purchase, a missing billing service, a paid purchase that is
 * consumed, an unknown payload, nothing owned, and the product list succeeding and failing.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import examples.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainIabHelper's jobs as Unity calls them on the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainIabHelperTest {
    private MainActivity activity;

    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    /**
     * With withBilling false, Host.start is skipped here, so no billing service resolves unless
     * the test has already called Host.start itself.
     */
    private MainIabHelper start(boolean withBilling, boolean paid) {
        if (withBilling) {
            Host.start();
            // Host.billing only exists after Host.start, so paid can only be set when billing is
            // installed.
            Host.billing.paid = paid;
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        return activity.mMainIabHelper;
    }

    /** The messages sent to Unity's object and method for that callback. */
    private static List<String> sent(String callback) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (m[0].equals(AppValues.UNITY_PURCHASE_OBJECT_NAME) && m[1].equals(callback)) {
                out.add(m[2]);
            }
        }
        return out;
    }

    @Test
    public void purchaseUnpaidIsCancelled() {
        MainIabHelper helper = start(true, false);
        helper.mainLaunchPurchaseFlow("gem_100");
        Host.settle();
        assertEquals(List.of("cancelled"), sent(AppValues.PURCHASE_CALLBACK));
    }

    @Test
    public void purchaseWithoutBillingServiceSends11() {
        MainIabHelper helper = start(false, false);
        helper.mainLaunchPurchaseFlow("gem_100");
        Host.settle();
        assertEquals(List.of("11"), sent(AppValues.PURCHASE_CALLBACK));
    }

    @Test
    public void paidPurchaseIsAppliedAndConsumed() throws Exception {
        MainIabHelper helper = start(true, true);
        helper.mainLaunchPurchaseFlow("gem_100");
        Host.settle();
        // pay answers the activity's last IntentSender request with RESULT_OK, acting as the user.
        // The settle before it is what lets the purchase screen request exist.
        Host.pay(activity);
        Host.settle();
        assertEquals(List.of("1"), sent(AppValues.PURCHASE_CALLBACK));
        assertFalse(helper.checkHasCache());
        // An empty owned list under API 3 shows that the purchase was consumed, not just reported.
        assertTrue(Host.billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void ownedPurchaseWithUnissuedPayloadGivesError() {
        Host.start();
        Host.billing.paid = true;
        // The owned purchase is made before the activity exists. start(false, false) then skips
        // Host.start, because calling it again would replace Host.billing with a new service that
        // has no purchases.
        Host.billing.getBuyIntent(3, "jp.co.jalmevik.android.plugin", "gem_100", "inapp", "never-issued");
        MainIabHelper helper = start(false, false);
        assertTrue(helper.checkHasCache());
        helper.processOwnedItems();
        Host.settle();
        assertEquals("error", sent(AppValues.PURCHASE_CALLBACK).get(0));
    }

    @Test
    public void nothingOwnedSends9() {
        MainIabHelper helper = start(true, false);
        assertFalse(helper.checkHasCache());
        helper.processOwnedItems();
        // No settle is needed here: "9" has already been sent by the time processOwnedItems
        // returns.
        assertEquals(List.of("9"), sent(AppValues.PURCHASE_CALLBACK));
    }

    @Test
    public void productListHasIdentifierAndTitle() throws Exception {
        MainIabHelper helper = start(true, false);
        helper.loadProductList();
        Host.settle();
        JSONArray list = new JSONArray(sent(AppValues.PURCHASE_PRODUCTLIST_CALLBACK).get(0));
        // The catalogue path is relative to the working directory. Its productId and title are
        // expected to appear as Identifier and Title in the first entry.
        JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), "UTF-8"));
        assertEquals(catalogue.length(), list.length());
        assertEquals(catalogue.getJSONObject(0).getString("productId"), list.getJSONObject(0).getString("Identifier"));
        assertEquals(catalogue.getJSONObject(0).getString("title"), list.getJSONObject(0).getString("Title"));
    }

    @Test
    public void failedProductListSendsEmpty() throws Exception {
        MainIabHelper helper = start(true, false);
        // The app server fails while its product data is missing.
        Path catalogue = Paths.get("stubs/catalogue.json");
        // The file is moved aside so the server fails. The finally block puts it back even if
        // loadProductList throws, so later tests still find it.
        Path aside = Paths.get("target/catalogue.json.aside");
        Files.move(catalogue, aside);
        try {
            helper.loadProductList();
            Host.settle();
        } finally {
            Files.move(aside, catalogue);
        }
        // A failed list gives exactly one message, and its argument is an empty string.
        assertEquals(List.of(""), sent(AppValues.PURCHASE_PRODUCTLIST_CALLBACK));
    }
}
