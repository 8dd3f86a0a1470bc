// Stand-in for Adjust's attribution tracker: logs each call and keeps it in calls.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {
    /** Each call as "name(arguments)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String call) {
        calls.add(call);
        System.out.println("[Adjust] " + call);
    }

    public static void onCreate(AdjustConfig config) {
        log("onCreate(" + config + ")");
    }

    public static void onResume() {
        log("onResume()");
    }

    public static void onPause() {
        log("onPause()");
    }

    public static void trackEvent(AdjustEvent event) {
        log("trackEvent(" + event + ")");
    }
}
