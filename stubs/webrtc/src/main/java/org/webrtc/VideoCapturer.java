/*
 * Stand-in for the native WebRTC library's VideoCapturer.
 */
package org.webrtc;

public interface VideoCapturer {
    /** Called by the factory when a source is made for this capturer. */
    void setFrameSink(VideoSource source);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();
}
