// Stand-in for Facebook's app-event logger: it only logs the activation.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        System.out.println("[Facebook] activateApp(" + application.getPackageName() + ")");
    }
}
