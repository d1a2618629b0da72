// Stand-in for the AppsFlyer SDK: keeps tracked events in `tracked` instead of sending them; the install id lives in preferences.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    public static final List<Map.Entry<String, Map<String, Object>>> tracked =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private boolean debugLog;
    private String androidId, devKey, customerUserId;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener) {
        this.devKey = key;
        this.listener = listener;
        return this;
    }

    /**
     * Only logs here, whereas the AppsFlyer SDK's startTracking begins reporting sessions to its
     * servers.
     */
    public void startTracking(Application application, String key) {
        devKey = key;
        log("startTracking key=" + key + " androidId=" + androidId);
    }

    // a deep link is the data URI of the launching intent; its query parameters are the attribution
    public void sendDeepLinkData(Activity activity) {
        Uri uri = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (uri == null || listener == null) return;
        Map<String, String> data = new HashMap<>();
        data.put("link", uri.toString());
        for (String name : uri.getQueryParameterNames()) data.put(name, uri.getQueryParameter(name));
        listener.onAppOpenAttribution(data);
    }

    public void sendPushNotificationData(Activity activity) {
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null)
            log("push data: " + activity.getIntent().getExtras());
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        tracked.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(eventName, new HashMap<>(eventValues)));
        log("trackEvent " + eventName + " " + eventValues + " customerUserId=" + customerUserId);
    }

    private void log(String message) {
        if (debugLog) Log.d("AppsFlyer", message);
    }
}
