// Stand-in for Google's OAuth token source: a token per account and scope, kept in the device's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiActivity;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleAuthUtil {
    /**
     * Account user data set while the app's access to the account needs the user's consent again
     * (after a revoke); the consent screen's host clears it when the user consents.
     */
    public static final String CONSENT_NEEDED = "standin.consentNeeded";

    /**
     * The account must be a "com.google" account on the device; the first request makes its token.
     * An account that needs consent gets UserRecoverableAuthException, whose intent is the consent screen.
     */
    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException, GoogleAuthException {
        AccountManager accounts = AccountManager.get(context);
        Account account = new Account(String.valueOf(accountName), GoogleApiClient.ACCOUNT_TYPE);
        if (accountName == null || !Arrays.asList(accounts.getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)).contains(account)) {
            throw new GoogleAuthException("BadUsername: " + accountName);
        }
        if (accounts.getUserData(account, CONSENT_NEEDED) != null) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(context, GoogleApiActivity.class)
                    .putExtra("authAccount", accountName).putExtra("scope", scope));
        }
        synchronized (GoogleAuthUtil.class) {
            String token = accounts.peekAuthToken(account, scope);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                accounts.setAuthToken(account, scope, token);
            }
            System.out.println("[Google] token for " + accountName);
            return token;
        }
    }
}
