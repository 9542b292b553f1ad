/*
 * Stand-in for the native WebRTC library's AudioSource: the native library cannot run here.
 */
package org.webrtc;

public class AudioSource {
    /** No microphone is opened here, so there is nothing to release. */
    public void dispose() {
    }
}
