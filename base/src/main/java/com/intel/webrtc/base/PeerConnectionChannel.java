/*
 * Wraps one WebRTC PeerConnection for a signaling channel. connection() creates it lazily through
 * PCFactory, and each operation (publish, offer, answer, descriptions, candidates, data channel)
 * goes through it and does nothing if creation failed. Results come back two ways.
 * ChannelSdpObserver rewrites created SDP to favour the chosen video codec before forwarding it to
 * the abstract on…s methods. PeerConnectionObserver and DataChannelObserver forward connection and
 * data-channel events the same way. Subclasses carry out the signaling by implementing those
 * methods, and close() tears the connection down and hands disposal to a separate thread.
 */
package com.intel.webrtc.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * One PeerConnection and its signaling state, shared by the conference and P2P channels. The
 * connection is made on first use; its events come to the on…s methods, on the connection's own
 * thread.
 */
public abstract class PeerConnectionChannel {
    private static final String TAG = "WooGeen-PeerConnectionChannel";
    /**
     * Static, so one choice holds for every channel in the process; it starts at VP8.
     */
    private static MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;

    /**
     * Null until the first operation needs it, and null again after close(). The methods below
     * call connection() and then use this field directly, relying on connection() having just set
     * it.
     */
    protected PeerConnection peerConnection;
    protected final SdpObserver sdpObserver = new ChannelSdpObserver();
    private final PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver(this);
    protected DataChannelObserver dataChannelObserver = new DataChannelObserver(this);
    protected DataChannel localDataChannel;
    /** Disposes the connection, off the thread of its events. */
    protected HandlerThread peerConnectionThread = new HandlerThread("PeerConnectionThread");
    /**
     * Remote candidates wait here until the remote description is set, and drainRemoteCandidate
     * then feeds them in. Vector synchronizes on itself, the same lock drainRemoteCandidate takes.
     */
    protected Vector<IceCandidate> queuedRemoteCandidates = new Vector<>();
    protected Vector<IceCandidate> queuedLocalCandidates = new Vector<>();
    /**
     * Cleared by close().
     */
    protected boolean hasRemote = false;
    /**
     * These two flags become the OfferToReceiveVideo and OfferToReceiveAudio constraints of every
     * offer and answer.
     */
    protected boolean hasVideo = true;
    protected boolean hasAudio = true;

    protected PeerConnectionChannel() {
    }

    protected static void addIceServer(PeerConnection.IceServer iceServer) {
        PCFactory.addIceServer(iceServer);
    }

    /**
     * The codec put first in the video line of the offers made after this call.
     */
    protected static void setVideoCodec(MediaCodec.VideoCodec codec) {
        if (codec != null) {
            videoCodec = codec;
        }
    }

    /**
     * Synchronized so that two threads cannot both create a connection. If PCFactory returns null,
     * onErrors is called and null is returned. The field stays null, so the next call tries again
     * and may report the error again.
     */
    private synchronized PeerConnection connection() {
        if (peerConnection == null) {
            peerConnection = PCFactory.createPeerConnection(peerConnectionObserver);
            if (peerConnection == null) {
                onErrors();
            }
        }
        return peerConnection;
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        // String.valueOf gives "true" or "false", the text form the constraint values take.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(hasAudio)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(hasVideo)));
        return constraints;
    }

    protected void publish(LocalStream stream) {
        // A stream without a MediaStream is skipped silently.
        if (connection() != null && stream.getMediaStream() != null) {
            peerConnection.addStream(stream.getMediaStream());
        }
    }

    protected void unpublish(LocalStream stream) {
        if (connection() != null && stream.getMediaStream() != null) {
            peerConnection.removeStream(stream.getMediaStream());
        }
    }

    protected void createOffer() {
        if (connection() != null) {
            peerConnection.createOffer(sdpObserver, sdpConstraints());
        }
    }

    protected void createAnswer() {
        if (connection() != null) {
            peerConnection.createAnswer(sdpObserver, sdpConstraints());
        }
    }

    protected void setLocalDescription(SessionDescription sdp) {
        if (connection() != null) {
            peerConnection.setLocalDescription(sdpObserver, sdp);
        }
    }

    protected void setRemoteDescription(SessionDescription sdp) {
        if (connection() != null) {
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        }
    }

    protected void addCandidate(IceCandidate candidate) {
        if (connection() != null) {
            peerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Adds the remote candidates that came before the remote description.
     */
    protected void drainRemoteCandidate() {
        List<IceCandidate> candidates;
        // Copies and clears under the queue's lock, then adds the candidates outside it, so
        // addCandidate, which takes this channel's lock through connection(), never runs while the
        // queue lock is held. Candidates queued during the loop wait for the next drain.
        synchronized (queuedRemoteCandidates) {
            candidates = new ArrayList<>(queuedRemoteCandidates);
            queuedRemoteCandidates.clear();
        }
        for (IceCandidate candidate : candidates) {
            addCandidate(candidate);
        }
    }

    /**
     * Creates the data channel for messages; it becomes this channel's local data channel.
     */
    protected void createDataChannel() {
        if (connection() != null) {
            // The new channel goes through onDataChannels just like one opened by the remote side,
            // so a single handler sets it up either way.
            onDataChannels(peerConnection.createDataChannel("message", new DataChannel.Init()));
        }
    }

    /**
     * Asks for the connection's statistics; they come to onPeerConnectionStatsReady, null on
     * failure.
     */
    protected void getStats() {
        // When there is no connection, or getStats returns false, null is reported at once.
        // Otherwise the observer converts the reports later, when they arrive.
        if (peerConnection == null || !peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                onPeerConnectionStatsReady(ConnectionStats.fromReports(reports));
            }
        }, null)) {
            onPeerConnectionStatsReady(null);
        }
    }

    /**
     * Closes the data channel and the connection; the connection is disposed on
     * peerConnectionThread.
     */
    protected synchronized void close() {
        // The data channel is closed and dropped first, so a later createDataChannel starts fresh.
        if (localDataChannel != null) {
            localDataChannel.close();
            localDataChannel = null;
        }
        // The field is cleared under the lock before disposal is queued. Concurrent callers then
        // see no connection, and a later connection() call creates a new one.
        final PeerConnection pc = peerConnection;
        peerConnection = null;
        hasRemote = false;
        if (pc == null) {
            return;
        }
        if (!peerConnectionThread.isAlive()) {
            peerConnectionThread.start();
        }
        // dispose() runs on peerConnectionThread, not on the caller's thread.
        new Handler(peerConnectionThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                pc.dispose();
            }
        });
        // quitSafely lets the already posted dispose run before the looper stops.
        peerConnectionThread.quitSafely();
    }

    /**
     * Moves the preferred codec's payload types to the front of the SDP's video line.
     */
    static String preferVideoCodec(String sdp, MediaCodec.VideoCodec codec) {
        // A limit of -1 keeps trailing empty strings, so a final CRLF survives the join.
        String[] lines = sdp.split("\r\n", -1);
        String name = codec.name();
        List<String> preferred = new ArrayList<>();
        int mLine = -1;
        for (int i = 0; i < lines.length; i++) {
            // Only the first video section counts: mLine marks it, and the next m= line after it
            // ends the scan.
            if (lines[i].startsWith("m=video ")) {
                mLine = i;
            } else if (mLine >= 0 && lines[i].startsWith("m=")) {
                break;
            } else if (mLine >= 0 && lines[i].startsWith("a=rtpmap:")
                    && lines[i].substring(lines[i].indexOf(' ') + 1).toUpperCase().startsWith(name + "/")) {
                // A line like "a=rtpmap:96 VP8/90000" gives payload "96" when its encoding name,
                // ignoring case, is the codec name followed by a slash.
                preferred.add(lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' ')));
            }
        }
        // With no video section, or no payload of that codec, the SDP comes back unchanged.
        if (mLine < 0 || preferred.isEmpty()) {
            return sdp;
        }
        String[] parts = lines[mLine].split(" ");
        // Keeps the first three fields, then the preferred payloads in the order found, then the
        // rest without duplicates. For example, "m=video 9 UDP/TLS/RTP/SAVPF 100 96 97" with VP8
        // at 96 becomes "m=video 9 UDP/TLS/RTP/SAVPF 96 100 97".
        StringBuilder line = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2]);
        for (String payload : preferred) {
            line.append(' ').append(payload);
        }
        for (int i = 3; i < parts.length; i++) {
            if (!preferred.contains(parts[i])) {
                line.append(' ').append(parts[i]);
            }
        }
        lines[mLine] = line.toString();
        return String.join("\r\n", lines);
    }

    /**
     * The hooks below are what subclasses implement; the observer classes at the end of this class
     * call them.
     */
    public abstract void onSignalingChanges(PeerConnection.SignalingState signalingState);

    public abstract void onIceConnectionChanges(PeerConnection.IceConnectionState iceConnectionState);

    public abstract void onIceConnectionReceivingChanges(boolean receiving);

    public abstract void onIceGatheringChanges(PeerConnection.IceGatheringState iceGatheringState);

    public abstract void onIceCandidates(IceCandidate candidate);

    public abstract void onAddStreams(MediaStream mediaStream);

    public abstract void onRemoveStreams(MediaStream mediaStream);

    public abstract void onDataChannels(DataChannel dataChannel);

    public abstract void onRenegotiationNeededs();

    public abstract void onCreateSuccesss(SessionDescription sessionDescription);

    public abstract void onSetSuccesss();

    public abstract void onCreateFailures();

    public abstract void onSetFailures();

    public abstract void onErrors();

    public abstract void onBufferedAmountChanges(long previousAmount);

    public abstract void onStateChanges();

    public abstract void onDataChannelMessage(DataChannel.Buffer buffer);

    public abstract void onPeerConnectionStatsReady(ConnectionStats connectionStats);

    private class ChannelSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Every created offer or answer is rewritten with the codec current at that moment,
            // before the subclass sees it.
            onCreateSuccesss(new SessionDescription(sdp.type, preferVideoCodec(sdp.description, videoCodec)));
        }

        @Override
        public void onSetSuccess() {
            onSetSuccesss();
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "Create SDP failed: " + error);
            onCreateFailures();
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "Set SDP failed: " + error);
            onSetFailures();
        }
    }

    /**
     * Hands the PeerConnection's events to its channel.
     */
    public static class PeerConnectionObserver implements PeerConnection.Observer {
        private final PeerConnectionChannel channel;

        public PeerConnectionObserver(PeerConnectionChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            channel.onSignalingChanges(newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            channel.onIceConnectionChanges(newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            channel.onIceConnectionReceivingChanges(receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            channel.onIceGatheringChanges(newState);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            channel.onIceCandidates(candidate);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            channel.onAddStreams(stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            channel.onRemoveStreams(stream);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            channel.onDataChannels(dataChannel);
        }

        @Override
        public void onRenegotiationNeeded() {
            channel.onRenegotiationNeededs();
        }
    }

    /**
     * Hands a DataChannel's events to its channel.
     */
    public static class DataChannelObserver implements DataChannel.Observer {
        private final PeerConnectionChannel channel;

        public DataChannelObserver(PeerConnectionChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
            channel.onBufferedAmountChanges(previousAmount);
        }

        @Override
        public void onStateChange() {
            channel.onStateChanges();
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            channel.onDataChannelMessage(buffer);
        }
    }
}
