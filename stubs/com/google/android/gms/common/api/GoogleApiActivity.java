// Stand-in for Google's sign-in (account choice) screen: started for result by a connection resolution, answered by the host.
package com.google.android.gms.common.api;

import android.app.Activity;

/**
 * The host adds a "com.google" account to the AccountManager and answers RESULT_OK (the client then
 * connects again), or answers RESULT_CANCELED.
 */
public class GoogleApiActivity extends Activity {
}
