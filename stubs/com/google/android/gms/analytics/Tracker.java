// Stand-in for a Google Analytics tracker: send() logs each hit and keeps it in hits.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A hit is the tracker's fields ("&tid", "&uid", "&cd" the screen) with the builder's parameters. */
public class Tracker {
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());
    public long sessionTimeout;
    public boolean autoActivityTracking;
    private final Map<String, String> fields = new TreeMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeout = seconds;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
        System.out.println("[Analytics] " + hit);
    }
}
