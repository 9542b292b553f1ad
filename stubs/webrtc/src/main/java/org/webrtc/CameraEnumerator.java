/*
 * Stand-in for the native WebRTC library's CameraEnumerator.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
