/*
 * STAND-IN for the Tapjoy SDK (no registry serves it): only the members the app calls.
 */
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
