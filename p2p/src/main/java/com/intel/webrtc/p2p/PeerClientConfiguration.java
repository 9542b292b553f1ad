/*
 * Holds the ICE servers and video codec that a PeerClient passes to P2PPeerConnectionChannel when
 * built; both setters ignore null, and the codec defaults to VP8.
 */
package com.intel.webrtc.p2p;

import com.intel.webrtc.base.MediaCodec;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Settings of a PeerClient: the ICE servers and the preferred video codec.
 */
public class PeerClientConfiguration {
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;

    public List<PeerConnection.IceServer> getIceServers() {
        // Returns the list itself, so changes made to it show up in this configuration.
        return iceServers;
    }

    public void addIceServer(PeerConnection.IceServer iceServer) {
        if (iceServer != null) {
            iceServers.add(iceServer);
        }
    }

    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        if (videoCodec != null) {
            this.videoCodec = videoCodec;
        }
    }
}
