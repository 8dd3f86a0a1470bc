package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ISGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "ISGCMBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is handed to ISGCMIntentService while a wake lock is held. The service must
		// release it through completeWakefulIntent. RESULT_OK reports the broadcast as handled.
		ISLog.i(TAG , "Receive Server Notification Messages.");
		// Explicitly specify that ISGCMIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				ISGCMIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}

}
