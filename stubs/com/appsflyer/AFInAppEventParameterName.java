/*
 * STAND-IN for the AppsFlyer SDK (no registry serves it): only the members the app calls.
 */
package com.appsflyer;

/**
 * AppsFlyer's own values start with af_, unlike these.
 */
public class AFInAppEventParameterName {
    public static final String CONTENT_ID = "content_id";
    public static final String CONTENT_TYPE = "content_type";
    public static final String REVENUE = "revenue";
    public static final String CURRENCY = "currency";
}
