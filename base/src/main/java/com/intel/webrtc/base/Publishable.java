package com.intel.webrtc.base;

/**
 * A stream that can be published; the server assigns its id.
 */
public interface Publishable {
    String getId();

    void setId(String id);
}
