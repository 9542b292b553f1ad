/*
 * A screen-capture local stream: PCFactory builds its media from the parameters, and close
 * notifies PCFactory before the inherited close runs.
 */
package com.intel.webrtc.base;

/**
 * A locally captured stream of the device's screen.
 */
public class LocalScreenStream extends LocalStream {
    public LocalScreenStream(LocalScreenStreamParameters parameters) {
        this.mediaStream = PCFactory.createMediaStream(parameters);
        this.streamId = "";
    }

    @Override
    public synchronized void close() {
        PCFactory.onLocalStreamClosed(this);
        super.close();
    }
}
