/*
 * Callback for a request's outcome: the response body on success, or an integer code on error.
 */
package tw.net.drateria.assistant113.action.sdk;

public interface ResultListener {
	void onResponse(String body);
	void onError(int code);
}
