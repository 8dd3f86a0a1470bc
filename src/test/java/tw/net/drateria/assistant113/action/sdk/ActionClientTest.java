/*
 * Runs ActionClient against a local HttpServer whose /action handler records each request as
 * method, URI and body, then echoes the body plus the raw query with a status the test can change.
 * The listener appends either the reply body or the error code to results. awaitResult polls that
 * list while idling the main looper, where the callbacks are posted. Other tests call the static
 * helpers for signing, MD5, the package signature and the identity file directly.
 */
package tw.net.drateria.assistant113.action.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;


import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionClientTest {

	private HttpServer server;
	/**
	 * Written from server threads, hence the synchronized block in the handler.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Atomic so the handler thread sees a status a test sets.
	 */
	private final AtomicInteger status = new AtomicInteger(200);
	private final List<Object> results = new ArrayList<>();

	private final ResultListener listener = new ResultListener() {
		public void onResponse(String body) { results.add(body); }
		public void onError(int code) { results.add(code); }
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 binds any free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/action", exchange -> {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			}
			// getRawQuery gives null for a request without a query, which is then appended as
			// "null".
			byte[] reply = ("echo:" + body + exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status.get(), reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/action";
	}

	private void awaitResult() throws InterruptedException {
		// Polls for up to 500 rounds of 10 ms (about five seconds) and returns quietly if nothing
		// arrives, leaving the assertion to fail.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static HashMap params(String k, String v) {
		HashMap params = new HashMap();
		params.put(k, v);
		return params;
	}

	@Test
	public void getDeliversTheBodyOnTheMainThread() throws Exception {
		new ActionClient(url(), params("act", "view"), listener).start2();
		awaitResult();
		assertEquals("[echo:act=view]", results.toString());
		assertEquals("GET /action?act=view ", requests.get(0));

		results.clear();
		new ActionClient(url(), params("note", "a b&c=d"), listener).start2();
		awaitResult();
		// Parameters are form-encoded: a space becomes +, and & and = are escaped, so the value
		// cannot split into further pairs.
		assertEquals("[echo:note=a+b%26c%3Dd]", results.toString());
		assertEquals("GET /action?note=a+b%26c%3Dd ", requests.get(1));
	}

	@Test
	public void postSendsTheParamsInTheBody() throws Exception {
		new ActionClient(url(), params("act", "buy"), listener).usePost();
		awaitResult();
		// The POST carries the parameters in its body and has no query, so the echo ends in
		// "null".
		assertEquals("[echo:act=buynull]", results.toString());
		assertEquals("POST /action act=buy", requests.get(0));
	}

	@Test
	public void anErrorStatusIsRetriedOnceThenReported() throws Exception {
		status.set(500);
		new ActionClient(url(), params("act", "view"), listener).start2();
		awaitResult();
		assertEquals("[500]", results.toString());
		// Status 500 is answered twice, once for the first try and once for the retry, before
		// onError reports 500.
		assertEquals(2, requests.size());

		results.clear();
		new ActionClient("not a url", null, listener).start2();
		awaitResult();
		// An unusable URL gives error code 2 with no request made.
		assertEquals("[2]", results.toString());
	}

	@Test
	public void signParamsSignsTheSortedValuesWithTheKey() {
		SdkConstants.serial = "S1";
		SdkConstants.packageName = "pkg";
		SdkConstants.signKey = "secret";
		// signParams adds fields such as androidSDK and time, so the expected MD5 reads them back
		// from the returned map, in the order of the concatenation below, with signKey last.
		HashMap params = ActionClient.signParams(params("act", "view"));
		String expected = ActionClient.md5("view" + params.get("androidSDK") + "pkg" + "S1"
				+ params.get("time") + "1.4" + "secret");
		assertEquals(expected, params.get("sign"));
		// md5 must give the lowercase 32-digit hex of the standard MD5 digest.
		assertEquals("5d41402abc4b2a76b9719d911017c592", ActionClient.md5("hello"));
	}

	@Test
	public void getAppSignatureHashesTheFirstSignature() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.signed";
		info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
		shadowOf(context.getPackageManager()).installPackage(info);
		// "SHA" names SHA-1; Base64.DEFAULT adds a trailing newline, which getAppSignature must
		// match.
		String expected = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] {1, 2, 3}), Base64.DEFAULT);
		assertEquals(expected, ActionClient.getAppSignature(context, "com.example.signed"));
		// An unknown package gives an empty string rather than an exception.
		assertEquals("", ActionClient.getAppSignature(context, "com.example.missing"));
	}

	@Test
	public void readIdentityReadsTheFileOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage without the file gives an empty string.
		assertEquals("", ActionClient.readIdentity());
		File dir = new File(Environment.getExternalStorageDirectory(), "onlineAppTool");
		assertTrue(dir.mkdirs() || dir.isDirectory());
		try (FileOutputStream out = new FileOutputStream(new File(dir, "identity"))) {
			out.write("user-42".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("user-42", ActionClient.readIdentity());
	}
}
