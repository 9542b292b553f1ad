/*
 * Stand-in for the native WebRTC library's CameraVideoCapturer.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Only onCameraError is declared here, whereas the library's handler declares several more
     * callbacks.
     */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
