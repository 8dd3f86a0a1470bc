/*
 * Runnable that calls execute on its client, so the client's work can be handed to an executor or
 * thread.
 */
package tw.net.drateria.assistant113.action.sdk;

final class FetchTask implements Runnable {

	private final ActionClient client;

	FetchTask(ActionClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		client.execute();
	}
}
