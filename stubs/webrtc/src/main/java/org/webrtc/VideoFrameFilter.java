/*
 * Stand-in for the native WebRTC library's frame filter hook of the camera capturer.
 */
package org.webrtc;

public interface VideoFrameFilter {
    /**
     * Takes one NV21 camera frame and returns the frame to pass on (the same array, changed in
     * place, or a new one of the same size).
     */
    byte[] filterFrame(byte[] nv21Data, int width, int height);
}
