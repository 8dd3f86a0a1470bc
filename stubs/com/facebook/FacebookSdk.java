// Stand-in for Facebook's SDK set-up: there is nothing to set up, so it only logs the call.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
        System.out.println("[Facebook] sdkInitialize(" + applicationContext.getPackageName() + ")");
    }
}
