// Stand-in for Google's sign-in (account choice) and consent screens: started for result by a connection resolution or a token's UserRecoverableAuthException, answered by the host.
package com.google.android.gms.common.api;

import android.app.Activity;

/**
 * The host adds a "com.google" account to the AccountManager and answers RESULT_OK (the client then
 * connects again), or answers RESULT_CANCELED. On the consent screen (extras "authAccount" and
 * "scope") the host consents by clearing the account's GoogleAuthUtil.CONSENT_NEEDED and answering RESULT_OK.
 */
public class GoogleApiActivity extends Activity {
}
