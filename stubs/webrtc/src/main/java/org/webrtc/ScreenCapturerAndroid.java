/*
 * Stand-in for the native WebRTC library's ScreenCapturerAndroid. A screen (MediaProjection) is a
 * device that cannot be had here: this one keeps the permission data and the capture size, and
 * produces no frames.
 */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void setFrameSink(VideoSource source) {
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
