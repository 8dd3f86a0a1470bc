/*
 * Runs on the looper given at construction and passes each message to the owning client's deliver
 * method.
 */
package tw.net.drateria.assistant113.action.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ResponseHandler extends Handler {
	
	private ActionClient owner;
	   
	ResponseHandler(ActionClient client, Looper looper) {
		super(looper);
		owner = client;
	}
	
	@Override
	public final void handleMessage(Message msg) {
	  owner.deliver(msg);
	}
}
