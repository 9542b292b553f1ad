package com.intel.webrtc.base;

/**
 * Thrown when a local stream or its parameters cannot be created.
 */
public class WoogeenStreamException extends WoogeenException {
    public enum Code {
        /** Neither audio nor video is enabled. */
        STREAM_LOCAL_DEVICE_NOT_ENABLED,
        /** The requested device does not exist. */
        STREAM_LOCAL_DEVICE_NOT_FOUND
    }

    private final Code code;

    public WoogeenStreamException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
