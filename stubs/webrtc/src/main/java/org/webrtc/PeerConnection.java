/*
 * Stand-in for the native WebRTC library's PeerConnection: the native library cannot run here.
 * It writes offer and answer SDP text from its streams, tracks, codecs and data channels, moves
 * through the signaling states, gathers one local host candidate, reports ICE CHECKING then
 * CONNECTED once both descriptions are set, reads remote streams from the remote SDP, asks for
 * renegotiation when streams or a first data channel are added, and carries data-channel messages
 * to another peer connection in this process when the two descriptions name each other. No media
 * flows. Observer callbacks run on this connection's own thread, as the native ones do.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2"}, {"0", "PCMU/8000"}, {"8", "PCMA/8000"}, {"103", "ISAC/16000"},
            {"9", "G722/8000"}};
    static final String[][] VIDEO_CODECS = {
            {"96", "VP8/90000"}, {"98", "VP9/90000"}, {"100", "H264/90000"}};

    /**
     * Live connections keyed by ufrag, so that two connections in one process can find each other
     * through the a=ice-ufrag lines of their descriptions; the library links peers over the
     * network instead.
     */
    private static final Map<String, PeerConnection> ALL = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final Object LINK_LOCK = new Object();

    private final String ufrag = "pc" + COUNTER.incrementAndGet() + "x"
            + Long.toHexString(System.nanoTime() & 0xffffff);
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection " + ufrag);
        t.setDaemon(true);
        return t;
    });
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;
    private int sdpVersion;
    private PeerConnection linked;

    /** No ICE server is contacted here: the only candidate is a local host one. */
    PeerConnection(Observer observer) {
        this.observer = observer;
        ALL.put(ufrag, this);
    }

    void post(Runnable task) {
        if (!thread.isShutdown()) {
            thread.execute(task);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Always returns true, whereas the library's addStream returns false when the native stream
     * cannot be added.
     */
    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        renegotiationNeeded();
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            renegotiationNeeded();
        }
    }

    private void renegotiationNeeded() {
        post(observer::onRenegotiationNeeded);
    }

    /**
     * The init argument is ignored, unlike in the library, which applies its options to the new
     * channel.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, this);
        dataChannels.add(channel);
        SessionDescription local = localDescription;
        if (local == null || !local.description.contains("m=application")) {
            renegotiationNeeded();
        } else {
            post(this::joinPeer);
        }
        return channel;
    }

    /**
     * The candidate itself is not used: the result depends only on a remote description being set,
     * whereas the library hands the candidate to ICE.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && candidate != null;
    }

    /**
     * Never fails, and of the constraints only OfferToReceiveAudio and OfferToReceiveVideo are
     * read, whereas the library also honours others such as IceRestart.
     */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints))));
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription remote = remoteDescription;
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before a remote offer is set.");
                return;
            }
            sdpObserver.onCreateSuccess(
                    new SessionDescription(SessionDescription.Type.ANSWER, writeAnswer(remote.description)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState next = nextState(sdp, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + (sdp == null ? "null" : sdp.type.canonicalForm())
                        + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                // Reports a single loopback host candidate whose port has no socket behind it;
                // with three connections created so far, the port is 40003. The library gathers
                // candidates from the device's network interfaces.
                observer.onIceCandidate(new IceCandidate(firstMid(sdp.description), 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + COUNTER.get() % 20000)
                                + " typ host generation 0 ufrag " + ufrag));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState next = nextState(sdp, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + (sdp == null ? "null" : sdp.type.canonicalForm())
                        + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            changeSignalingState(next);
            readRemoteStreams(sdp.description);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * The state after applying sdp: an offer is taken in STABLE or again in its own have-offer
     * state; an answer only in the other side's have-offer state. Null when not allowed.
     */
    private SignalingState nextState(SessionDescription sdp, SignalingState haveOffer, SignalingState answering) {
        if (sdp == null || sdp.description == null || signalingState == SignalingState.CLOSED) {
            return null;
        }
        if (sdp.type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == haveOffer ? haveOffer : null;
        }
        // Any type other than an offer counts as an answer, so a pranswer also returns to STABLE,
        // whereas the library moves to a have-pranswer state.
        return signalingState == answering ? SignalingState.STABLE : null;
    }

    private void changeSignalingState(SignalingState next) {
        if (signalingState != next) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
    }

    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null
                || signalingState != SignalingState.STABLE) {
            return;
        }
        // CHECKING and CONNECTED are reported back to back without any connectivity check, and
        // receiving changes are never reported; the library waits on its checks.
        if (iceConnectionState == IceConnectionState.NEW) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        joinPeer();
    }

    /**
     * Joins this connection to the one its remote description names, if that one's remote
     * description names this one, and opens the negotiated data channels on both sides.
     */
    private void joinPeer() {
        synchronized (LINK_LOCK) {
            if (linked == null) {
                String remoteUfrag = ufragOf(remoteDescription);
                PeerConnection peer = remoteUfrag == null ? null : ALL.get(remoteUfrag);
                if (peer == null || !ufrag.equals(ufragOf(peer.remoteDescription))) {
                    return;
                }
                linked = peer;
                peer.linked = this;
            }
            openChannels();
            linked.openChannels();
        }
    }

    private void openChannels() {
        SessionDescription local = localDescription;
        if (linked == null || local == null || !local.description.contains("m=application")) {
            return;
        }
        for (DataChannel channel : dataChannels) {
            if (channel.remote == null && channel.state() == DataChannel.State.CONNECTING) {
                final DataChannel counterpart = new DataChannel(channel.label(), linked);
                counterpart.remote = channel;
                channel.remote = counterpart;
                linked.dataChannels.add(counterpart);
                counterpart.changeState(DataChannel.State.OPEN);
                final Observer peerObserver = linked.observer;
                // Announced before this side opens, so the peer has the channel before a message.
                linked.post(() -> peerObserver.onDataChannel(counterpart));
                channel.changeState(DataChannel.State.OPEN);
            }
        }
    }

    private static String ufragOf(SessionDescription sdp) {
        if (sdp == null) {
            return null;
        }
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) {
                return line.substring("a=ice-ufrag:".length()).trim();
            }
        }
        return null;
    }

    private static String firstMid(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                return line.substring("a=mid:".length()).trim();
            }
        }
        return "audio";
    }

    /** Streams named by a=msid lines of the remote SDP: new labels are added, missing ones removed. */
    private void readRemoteStreams(String sdp) {
        Map<String, List<String[]>> tracks = new LinkedHashMap<>();
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' ') > 0 ? line.indexOf(' ') : line.length());
            } else if (line.startsWith("a=msid:") && kind != null) {
                String[] parts = line.substring("a=msid:".length()).trim().split(" ");
                if (parts.length == 2) {
                    tracks.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(new String[] {kind, parts[1]});
                }
            }
        }
        for (String label : new ArrayList<>(remoteStreams.keySet())) {
            if (!tracks.containsKey(label)) {
                observer.onRemoveStream(remoteStreams.remove(label));
            }
        }
        for (Map.Entry<String, List<String[]>> entry : tracks.entrySet()) {
            if (remoteStreams.containsKey(entry.getKey())) {
                continue;
            }
            MediaStream stream = new MediaStream(entry.getKey());
            for (String[] track : entry.getValue()) {
                if (track[0].equals("audio")) {
                    stream.addTrack(new AudioTrack(track[1]));
                } else if (track[0].equals("video")) {
                    stream.addTrack(new VideoTrack(track[1], null));
                }
            }
            remoteStreams.put(entry.getKey(), stream);
            observer.onAddStream(stream);
        }
    }

    private boolean hasLocal(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private String writeOffer(MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            String wanted = constraints == null ? null
                    : constraints.get("OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
            boolean receive = "true".equals(wanted) || remoteStreamsHave(kind);
            if (hasLocal(kind) || receive) {
                kinds.add(kind + (receive ? ":recv" : ""));
            }
        }
        if (!dataChannels.isEmpty()) {
            kinds.add("data");
        }
        StringBuilder sdp = header(kinds);
        for (String kind : kinds) {
            if (kind.equals("data")) {
                dataSection(sdp);
            } else {
                String name = kind.split(":")[0];
                mediaSection(sdp, name, codecs(name), kind.endsWith(":recv"));
            }
        }
        return sdp.toString();
    }

    private boolean remoteStreamsHave(String kind) {
        for (MediaStream stream : remoteStreams.values()) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private String writeAnswer(String offer) {
        List<String> kinds = new ArrayList<>();
        Map<String, List<String[]>> offered = new LinkedHashMap<>();
        Map<String, Boolean> remoteSends = new LinkedHashMap<>();
        String kind = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                kind = parts[0].equals("application") ? "data" : parts[0];
                kinds.add(kind);
                List<String[]> list = new ArrayList<>();
                for (int i = 3; i < parts.length && !kind.equals("data"); i++) {
                    for (String[] codec : codecs(kind)) {
                        if (codec[0].equals(parts[i])) {
                            list.add(codec);
                        }
                    }
                }
                offered.put(kind, list);
                remoteSends.put(kind, false);
            } else if (kind != null && (line.equals("a=sendrecv") || line.equals("a=sendonly"))) {
                remoteSends.put(kind, true);
            }
        }
        StringBuilder sdp = header(kinds);
        for (String k : kinds) {
            if (k.equals("data")) {
                dataSection(sdp);
            } else {
                mediaSection(sdp, k, offered.get(k).toArray(new String[0][]), remoteSends.get(k));
            }
        }
        return sdp.toString();
    }

    private static String[][] codecs(String kind) {
        return kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS;
    }

    private StringBuilder header(List<String> kinds) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + Math.abs(ufrag.hashCode()) + " " + (++sdpVersion) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (String kind : kinds) {
            bundle.append(' ').append(kind.split(":")[0]);
        }
        line(sdp, bundle.toString());
        line(sdp, "a=ice-ufrag:" + ufrag);
        // The password comes from the ufrag's hash instead of being random as in the library.
        line(sdp, "a=ice-pwd:" + Integer.toHexString(ufrag.hashCode()) + "0000000000000000");
        line(sdp, "a=ice-options:google-ice");
        return sdp;
    }

    /**
     * No a=fingerprint or a=setup line is written, though the library's descriptions carry them
     * for DTLS.
     */
    private void mediaSection(StringBuilder sdp, String kind, String[][] codecs, boolean receive) {
        StringBuilder m = new StringBuilder("m=" + kind + " 9 UDP/TLS/RTP/SAVPF");
        for (String[] codec : codecs) {
            m.append(' ').append(codec[0]);
        }
        line(sdp, m.toString());
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=mid:" + kind);
        boolean send = hasLocal(kind);
        line(sdp, send && receive ? "a=sendrecv" : send ? "a=sendonly" : receive ? "a=recvonly" : "a=inactive");
        line(sdp, "a=rtcp-mux");
        for (String[] codec : codecs) {
            line(sdp, "a=rtpmap:" + codec[0] + " " + codec[1]);
        }
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                line(sdp, "a=msid:" + stream.label() + " " + track.id());
            }
        }
    }

    private static void dataSection(StringBuilder sdp) {
        line(sdp, "m=application 9 DTLS/SCTP 5000");
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=mid:data");
        line(sdp, "a=sctpmap:5000 webrtc-datachannel 1024");
    }

    private static void line(StringBuilder sdp, String text) {
        sdp.append(text).append("\r\n");
    }

    /** One report per track of the connection (or only the given one), keyed by its track id. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            double now = System.currentTimeMillis();
            List<MediaStream> remote = new ArrayList<>(remoteStreams.values());
            for (int side = 0; side < 2; side++) {
                String direction = side == 0 ? "send" : "recv";
                for (MediaStream stream : side == 0 ? localStreams : remote) {
                    List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                    tracks.addAll(stream.videoTracks);
                    for (MediaStreamTrack t : tracks) {
                        if (track != null && !track.id().equals(t.id())) {
                            continue;
                        }
                        String mediaType = t instanceof AudioTrack ? "audio" : "video";
                        // Every report counts zero bytes and holds three values, whereas the
                        // library's reports carry many more measured values.
                        reports.add(new StatsReport("ssrc_" + Math.abs(t.id().hashCode()) + "_" + direction,
                                "ssrc", now, new StatsReport.Value[] {
                                        new StatsReport.Value("googTrackId", t.id()),
                                        new StatsReport.Value("mediaType", mediaType),
                                        new StatsReport.Value(side == 0 ? "bytesSent" : "bytesReceived", "0")}));
                    }
                }
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    /**
     * The close runs later on this connection's thread, so just after close returns the states
     * still read as before; the library's close has already finished by then.
     */
    public void close() {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            ALL.remove(ufrag);
            synchronized (LINK_LOCK) {
                if (linked != null) {
                    linked.linked = null;
                    linked = null;
                }
            }
            for (DataChannel channel : dataChannels) {
                channel.close();
            }
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            changeSignalingState(SignalingState.CLOSED);
        });
    }

    /**
     * Local streams are not disposed here, whereas the library's dispose also removes and disposes
     * them.
     */
    public void dispose() {
        close();
        post(thread::shutdown);
    }
}
