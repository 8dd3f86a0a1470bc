// Stand-in for Google Play services' API client: connects as the device's first "com.google" account.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() answers on the main looper: onConnected when the AccountManager holds a "com.google"
 * account, else onConnectionFailed with SIGN_IN_REQUIRED and a resolution that starts
 * GoogleApiActivity for result.
 */
public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves every API and scope, so they are not kept. */
        public Builder addApi(Object api, Object options) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final OnConnectionFailedListener failedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private Account account;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        if (builder.callbacks != null) {
            callbacks.add(builder.callbacks);
        }
        failedListener = builder.failedListener;
    }

    public void connect() {
        if (connecting || account != null) {
            return;
        }
        connecting = true;
        main.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length > 0) {
                account = accounts[0];
                System.out.println("[Google] connected as " + account.name);
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            } else {
                System.out.println("[Google] no " + ACCOUNT_TYPE + " account: sign-in required");
                if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent(context, GoogleApiActivity.class).putExtra("accountType", ACCOUNT_TYPE)));
                }
            }
        });
    }

    /** Adds a listener as the builder's addConnectionCallbacks does. */
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        // Unlike the library, a listener added while the client is already connected is not sent
        // onConnected at once.
        callbacks.add(listener);
    }

    public Context getContext() {
        return context;
    }

    public void disconnect() {
        connecting = false;
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Returns nothing, where the library's clearDefaultAccountAndReconnect returns a PendingResult
     * of Status.
     */
    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    /** Stand-in only: the signed-in account's name, null when not connected. */
    public String getAccountName() {
        return account == null ? null : account.name;
    }
}
