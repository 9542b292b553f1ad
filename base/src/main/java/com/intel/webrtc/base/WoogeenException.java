package com.intel.webrtc.base;

/**
 * Base exception of the SDK.
 */
public class WoogeenException extends Exception {
    public WoogeenException(String message) {
        super(message);
    }
}
