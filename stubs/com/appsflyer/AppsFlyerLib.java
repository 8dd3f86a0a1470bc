// Stand-in for AppsFlyer's tracker: logs each call and keeps it in calls; attribution is always an organic install.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * After each startTracking the registered conversion listener is called once, on the main looper,
 * with organic install data; "is_first_launch" is "true" only on the first start of the install
 * (kept in the preferences file "standin.appsflyer").
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /** Each call as "name(arguments)". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private Map<String, String> conversionData;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private void log(String call) {
        calls.add(call);
        System.out.println("[AppsFlyer] " + call);
    }

    public void setGCMProjectNumber(String projectNumber) {
        log("setGCMProjectNumber(" + projectNumber + ")");
    }

    public void setCurrencyCode(String currencyCode) {
        log("setCurrencyCode(" + currencyCode + ")");
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        log("setDeviceTrackingDisabled(" + disabled + ")");
    }

    public void setCustomerUserId(String id) {
        log("setCustomerUserId(" + id + ")");
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType cryptType, String... emails) {
        List<String> hashed = new ArrayList<>();
        for (String email : emails) {
            try {
                byte[] digest = MessageDigest.getInstance(cryptType.name()).digest(email.getBytes(StandardCharsets.UTF_8));
                hashed.add(String.format("%032x", new BigInteger(1, digest)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        log("setUserEmails(" + cryptType + ", " + hashed + ")");
    }

    /**
     * Only logs, unlike AppsFlyer, which sends the event to its servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        log("trackEvent(" + eventName + ", " + new TreeMap<>(eventValues) + ")");
    }

    /**
     * No request is made: the conversion data is built here, unlike AppsFlyer, which gets it from
     * its servers.
     */
    public synchronized void startTracking(Application application, String devKey) {
        log("startTracking(" + devKey + ")");
        SharedPreferences prefs = application.getSharedPreferences("standin.appsflyer", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).commit();
        conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", String.valueOf(firstLaunch));
        deliver();
    }

    public synchronized void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        log("registerConversionListener(" + listener.getClass().getName() + ")");
        this.listener = listener;
        deliver();
    }

    private void deliver() {
        if (listener == null || conversionData == null) {
            return;
        }
        final AppsFlyerConversionListener to = listener;
        final Map<String, String> data = conversionData;
        conversionData = null;
        new Handler(Looper.getMainLooper()).post(() -> to.onInstallConversionDataLoaded(data));
    }
}
