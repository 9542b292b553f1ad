/*
 * Stand-in for the native WebRTC library's Camera1Enumerator: lists the cameras that
 * android.hardware.Camera reports.
 */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    /** There is no texture here: frames are handed on as byte arrays either way. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    static String deviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = deviceName(i);
        }
        return names;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return new Camera1Capturer(i, eventsHandler);
            }
        }
        throw new IllegalArgumentException("No camera named " + deviceName);
    }
}
