/*
 * Each test starts Host, builds MainActivity and settles. It then builds an HttpRequest whose
 * handler on the main looper records every message as what or what:obj in got. post returns its
 * body on the calling thread. postForLogin and getForUuid report only through handler codes, which
 * arrive after Host.settle runs the background work and the looper. The publication helper serves
 * an RSA-encrypted payload from a one-off local server, so the timestamp and key checks can be
 * driven directly.
 */
package jp.co.jalmevik.android.plugin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import examples.Host;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.UserID;
import jp.co.jalmevik.android.plugin.login.LoginManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HttpRequest against the app-server stand-in, from the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private MainActivity activity;
    private HttpRequest request;
    /** The messages the handler got, as what or what:obj. */
    private final List<String> got = new ArrayList<>();

    @Before
    public void start() {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // The handler is bound to the main looper, so messages sent from background work arrive
        // only when settle idles that looper.
        request = new HttpRequest(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // For example, what 6 with obj "abc" is recorded as "6:abc", and a null obj gives
                // just "6".
                got.add(msg.what + (msg.obj == null ? "" : ":" + msg.obj));
            }
        });
    }

    @Test
    public void postReturnsTheBodyOn200AndNullOtherwise() throws Exception {
        String body = request.post(AppValues.TOP_URL + "/purchase/menu_list", "market=google&social_id=s1");
        assertTrue(new JSONArray(body).length() > 0);
        // An unknown path on the server does not answer 200, so post returns null.
        assertNull(request.post(AppValues.TOP_URL + "/purchase/nothing", "x=1"));
    }

    @Test
    public void postForLoginSendsTheSessionOr7() throws Exception {
        request.postForLogin(AppValues.TOP_SSL_URL + "/auth/login");
        Host.settle();
        assertEquals(1, got.size());
        // The regex needs one or more word characters after "6:", so an empty session does not
        // match.
        assertTrue(got.get(0), got.get(0).matches("6:\\w+"));
        request.postForLogin(AppValues.TOP_SSL_URL + "/auth/nothing");
        Host.settle();
        // Index 1 is used because got still holds the first call's entry.
        assertEquals("7", got.get(1));
    }

    @Test
    public void postForLoginThatCannotConnectSends7Once() throws Exception {
        request.postForLogin("https://127.0.0.1:1/auth/login");
        Host.settle();
        // The comparison needs exact list equality, so the failed connection must report "7"
        // exactly once, with no second message.
        assertEquals(List.of("7"), got);
    }

    @Test
    public void networkInfoThenPublicationStoresTheUuid() throws Exception {
        // network_info must come before publication; it reports 1 and leaves a nonce in
        // LoginManager.mNonce.
        request.getForUuid(AppValues.TOP_SSL_URL + "/auth/network_info", true);
        Host.settle();
        assertEquals(List.of("1"), got);
        assertFalse(LoginManager.mNonce.isEmpty());
        request.getForUuid(AppValues.TOP_SSL_URL + "/auth/publication", false);
        Host.settle();
        assertEquals(List.of("1", "3"), got);
        // 36 characters is the length of a UUID in hyphenated text form.
        assertEquals(36, UserID.getUUID(activity).length());
        assertFalse(activity.getSharedPreferences("reward", Context.MODE_PRIVATE).getString("tracking_id", "").isEmpty());
    }

    @Test
    public void publicationOffByMoreThanAnHourGives5AndUndecryptableGives4() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();
        // The generated public key is saved as public.der in the app's files. The test expects a
        // publication encrypted with this pair's private key to decrypt, and one made with a fresh
        // pair not to.
        try (OutputStream out = activity.openFileOutput("public.der", Context.MODE_PRIVATE)) {
            out.write(server.getPublic().getEncoded());
        }
        long now = System.currentTimeMillis() / 1000;
        // now - 3700 s is one hour, one minute and forty seconds ago, just past the one-hour
        // limit, so this call is expected to report 5.
        request.getForUuid(publication(server, now - 3700), false);
        Host.settle();
        // This pair's key does not match public.der, so the payload cannot be decrypted and the
        // call reports 4.
        request.getForUuid(publication(generator.generateKeyPair(), now), false);
        Host.settle();
        assertEquals(List.of("5", "4"), got);
        // Neither call stored a UUID, so it stays empty.
        assertEquals("", UserID.getUUID(activity));
    }

    /** The URL of a one-off server answering a publication signed with that key, with that timestamp. */
    private static String publication(KeyPair signer, long ts) throws Exception {
        // Encrypting with the private key under PKCS#1 padding produces data that only the
        // matching public key can recover. With a 2048-bit key this allows up to 245 bytes, which
        // the short JSON payload fits within.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, signer.getPrivate());
        String value = Base64.getEncoder().encodeToString(rsa.doFinal(("{\"u\":\"u1\",\"t\":\"t1\",\"ts\":" + ts + "}").getBytes("UTF-8")));
        byte[] body = ("{\"succeeded\":true,\"value\":\"" + value + "\"}").getBytes("UTF-8");
        // Each call starts its own server on a free port, and it answers any path with the same
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/auth/publication";
    }
}
