package com.zallavio.ISGameSDK;

import android.app.Activity;

import com.adjust.sdk.Adjust;

/**
 * Base activity of the SDK's launch and binding activities: reports resume and pause to Adjust.
 */
public class ISGameActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}
}
