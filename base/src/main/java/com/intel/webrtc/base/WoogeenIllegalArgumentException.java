package com.intel.webrtc.base;

/**
 * Thrown when an argument is not acceptable.
 */
public class WoogeenIllegalArgumentException extends WoogeenException {
    public WoogeenIllegalArgumentException(String message) {
        super(message);
    }
}
