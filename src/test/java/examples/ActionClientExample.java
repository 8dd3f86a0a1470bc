/*
 * main runs the nested Run class through JUnitCore so that Robolectric sets up an Android
 * environment before any SDK code runs. Run starts an HttpServer on a free port, fills the static
 * SdkConstants fields and signs one parameter map. It then sends three requests with one shared
 * listener. The third request targets a closed port so that the error callback runs. send starts
 * each request and keeps idling the main looper until the listener sets done.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.net.drateria.assistant113.action.sdk.ActionClient;
import tw.net.drateria.assistant113.action.sdk.ResultListener;
import tw.net.drateria.assistant113.action.sdk.SdkConstants;

/**
 * Example: signs an action's parameters and sends it with ActionClient, by GET and by POST, to a
 * small HTTP server on 127.0.0.1 that echoes what it got; prints what the listener receives.
 */
public class ActionClientExample {

	public static void main(String[] args) {
		// The exit status is 0 only when the Robolectric run passed, so a failure shows up in the
		// shell.
		System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		/**
		 * The listener writes this field and send's loop reads it; volatile makes a write from
		 * whichever thread runs the listener visible to the loop.
		 */
		private volatile boolean done;

		@Test
		public void run() throws Exception {
			// Port 0 lets the system choose a free port, and a backlog of 0 uses the system
			// default.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// The reply places the method, the raw query (printed as "null" when there is
				// none) and the body side by side, so the printed response shows where
				// ActionClient put the parameters.
				byte[] reply = (exchange.getRequestMethod() + " query=" + exchange.getRequestURI().getRawQuery()
						+ " body=" + body).getBytes(StandardCharsets.UTF_8);
				// The length counts reply bytes, not String characters, because Content-Length is
				// measured in bytes.
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			server.start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/action";
			SdkConstants.serial = "example-serial";
			SdkConstants.packageName = "com.example.game";
			SdkConstants.signKey = "example-key";

			HashMap params = new HashMap();
			params.put("act", "checkin");
			// signParams works on the map itself; the next line reads the "sign" entry back from
			// that same map.
			ActionClient.signParams(params);
			System.out.println("signed: sign=" + params.get("sign"));
			// Either callback ends send's wait. One listener can serve all three requests because
			// send resets done before each one.
			ResultListener listener = new ResultListener() {
				public void onResponse(String body) { System.out.println("onResponse: " + body); done = true; }
				public void onError(int code) { System.out.println("onError: " + code); done = true; }
			};
			send(new ActionClient(url, params, listener), false);
			send(new ActionClient(url, params, listener), true);
			send(new ActionClient("http://127.0.0.1:1/closed", params, listener), false);
			server.stop(0);
		}

		private void send(ActionClient client, boolean post) throws InterruptedException {
			done = false;
			// Both calls only start the request; send itself does nothing but wait.
			if (post) client.usePost(); else client.start2();
			// There is no time limit, so if neither callback fires, this loop does not end.
			while (!done) {
				Thread.sleep(10);
				// Results posted to the main looper are delivered only when it is idled, so the
				// loop idles it on every pass.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
