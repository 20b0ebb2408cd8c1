/*
 * STAND-IN for the Tapjoy SDK (no registry serves it): only the members the app calls. Connecting succeeds;
 * tracked purchases are recorded in trackedPurchases, nothing more.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Tapjoy {
    private static final String TAG = "Tapjoy";
    private static boolean connected;
    public static final List<String> trackedPurchases = new ArrayList<>();

    public static void setGcmSender(String senderId) {
        Log.d(TAG, "GCM sender " + senderId);
    }

    /**
     * This always succeeds at once and calls onConnectSuccess before returning, unlike the SDK's
     * network connect, which can fail.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void setActivity(Activity activity) {
        Log.d(TAG, "activity " + activity);
    }

    public static void setUserID(String userId) {
        Log.d(TAG, "user id " + userId);
    }

    public static void onActivityStart(Activity activity) {
        Log.d(TAG, "start " + activity);
    }

    public static void onActivityStop(Activity activity) {
        Log.d(TAG, "stop " + activity);
    }

    /**
     * Only skuDetails is kept; the other arguments are ignored.
     */
    public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
        trackedPurchases.add(skuDetails);
    }
}
