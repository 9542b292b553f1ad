/*
 * Stand-in for the native WebRTC library's PeerConnectionFactory: makes the stand-in streams,
 * tracks, sources and peer connections, and keeps the settings it is given.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    private static Context applicationContext;
    private static boolean videoHwAcceleration;
    private static boolean customizedEncoderFactory;

    private final Options options;
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;

    public PeerConnectionFactory(Options options) {
        this.options = options;
    }

    public static boolean initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context;
        PeerConnectionFactory.videoHwAcceleration = videoHwAcceleration;
        return true;
    }

    public static void enableCustomizedEncoderFactory(boolean enable) {
        customizedEncoderFactory = enable;
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
    }
}
