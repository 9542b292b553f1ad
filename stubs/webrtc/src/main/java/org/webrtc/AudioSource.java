/*
 * Stand-in for the native WebRTC library's AudioSource: the native library cannot run here.
 */
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
