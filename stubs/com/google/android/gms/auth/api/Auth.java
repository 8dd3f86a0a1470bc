// Stand-in for Google's sign-in API entry point: revoking access signs the client out and takes back the app's access.
package com.google.android.gms.auth.api;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        /** Takes back the app's access: the account's next token needs the user's consent again. */
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            boolean signedIn = client.isConnected();
            if (signedIn) {
                AccountManager.get(client.getContext()).setUserData(new Account(client.getAccountName(),
                        GoogleApiClient.ACCOUNT_TYPE), GoogleAuthUtil.CONSENT_NEEDED, "true");
            }
            client.disconnect();
            return new PendingResult<>(new Status(signedIn));
        }
    }
}
