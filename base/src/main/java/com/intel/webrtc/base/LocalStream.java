package com.intel.webrtc.base;

/**
 * A stream captured on this device.
 */
public abstract class LocalStream extends Stream implements Publishable {
    protected int resolutionWidth = 0;
    protected int resolutionHeight = 0;

    protected LocalStream() {
        isLocal = true;
    }

    @Override
    public void setId(String id) {
        streamId = id;
    }

    /**
     * @return the width of the captured video, 0 when unknown.
     */
    public int getResolutionWidth() {
        return resolutionWidth;
    }

    /**
     * @return the height of the captured video, 0 when unknown.
     */
    public int getResolutionHeight() {
        return resolutionHeight;
    }

    /**
     * Closes the stream and releases its tracks.
     */
    @Override
    public void close() {
        super.close();
    }
}
