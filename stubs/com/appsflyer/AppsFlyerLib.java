/*
 * STAND-IN for the AppsFlyer SDK (no registry serves it): only the members the app calls. Tracked events are
 * recorded in trackedEvents, nothing more.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    public static final List<String> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCollectIMEI(boolean collect) {
        Log.d(TAG, "collect IMEI " + collect);
    }

    public void setAndroidIdData(String androidId) {
        Log.d(TAG, "android id " + androidId);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void startTracking(Application application, String devKey) {
        Log.d(TAG, "tracking started");
    }

    /**
     * This only records the event, whereas the SDK sends it to AppsFlyer.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        trackedEvents.add(eventName + " " + eventValues);
    }
}
