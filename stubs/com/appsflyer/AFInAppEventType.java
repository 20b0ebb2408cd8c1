/*
 * STAND-IN for the AppsFlyer SDK (no registry serves it): only the members the app calls.
 */
package com.appsflyer;

public class AFInAppEventType {
    /**
     * AppsFlyer's own value is af_purchase.
     */
    public static final String PURCHASE = "purchase";
}
