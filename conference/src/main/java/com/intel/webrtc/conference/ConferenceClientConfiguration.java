package com.intel.webrtc.conference;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Settings of a ConferenceClient: the ICE servers its connections use (none by default).
 */
public class ConferenceClientConfiguration {
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public void addIceServer(PeerConnection.IceServer iceServer) {
        if (iceServer != null) {
            iceServers.add(iceServer);
        }
    }
}
