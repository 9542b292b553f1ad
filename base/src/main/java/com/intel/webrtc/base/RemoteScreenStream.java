package com.intel.webrtc.base;

/**
 * A remote stream captured from a screen.
 */
public class RemoteScreenStream extends RemoteStream {
    public RemoteScreenStream(String id, String remoteUserId, boolean hasVideo, boolean hasAudio) {
        super(id, remoteUserId, hasVideo, hasAudio);
    }
}
