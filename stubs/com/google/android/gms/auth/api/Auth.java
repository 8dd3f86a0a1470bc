// Stand-in for Google's sign-in API entry point: revoking access signs the client out.
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            boolean signedIn = client.isConnected();
            client.disconnect();
            return new PendingResult<>(new Status(signedIn));
        }
    }
}
