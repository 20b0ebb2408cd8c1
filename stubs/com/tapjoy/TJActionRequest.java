/*
 * STAND-IN for the Tapjoy SDK (no registry serves it): only the members the app calls.
 */
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
