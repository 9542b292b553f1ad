package com.intel.webrtc.base;

/**
 * A remote stream captured from a camera.
 */
public class RemoteCameraStream extends RemoteStream {
    public RemoteCameraStream(String id, String remoteUserId, boolean hasVideo, boolean hasAudio) {
        super(id, remoteUserId, hasVideo, hasAudio);
    }
}
