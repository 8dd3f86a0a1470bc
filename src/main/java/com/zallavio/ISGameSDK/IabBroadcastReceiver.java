/*
 * Forwards each broadcast it receives to the listener given at construction and ignores the
 * intent's contents, so which broadcasts arrive depends on how it is registered.
 */
package com.zallavio.ISGameSDK;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when Google Play announces that the purchases changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener every broadcast is dropped.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
