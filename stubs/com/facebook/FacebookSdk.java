// Stand-in for Facebook's SDK set-up: there is nothing to set up, so it only logs the call and keeps the context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context context;

    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext;
        System.out.println("[Facebook] sdkInitialize(" + applicationContext.getPackageName() + ")");
    }

    public static Context getApplicationContext() {
        return context;
    }
}
