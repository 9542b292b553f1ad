/*
 * Stand-in for the native WebRTC library's AudioTrack: the native library cannot run here.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
