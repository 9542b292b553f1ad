/*
 * Runs one WebRTC connection to a single remote peer. It sends offers, answers and ICE candidates
 * as JSON through the signaling interface, and turns PeerConnection observer callbacks into
 * PeerClient notifications. Publish and unpublish are serialized by a negotiation state guarded by
 * negotiationLock. While the connection is not up or a negotiation is in flight, changes are
 * queued, and checkWaitedList drains them one at a time when ICE connects or signaling returns to
 * STABLE. Remote candidates wait until a remote description is set, outgoing data messages wait
 * until the data channel opens, and an ICE disconnect starts a 15-second check on timeoutThread
 * that stops the chat unless the link recovers.
 */
package com.intel.webrtc.p2p;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Class to handle P2P communication and data delivery.
 */
class P2PPeerConnectionChannel extends PeerConnectionChannel {
    private static final String TAG = "WooGeen-PeerConnectionChannel";
    /**
     * Id of the remote peer; every signaling message is addressed to it and every PeerClient
     * callback reports it.
     */
    private String destId;
    private PeerClient peer;
    private SignalingChannelInterface signalingClient;
    private Map<String, RemoteStream> remoteStreams = new Hashtable<>();
    private boolean audioCodecWorkaround = false;

    /**
     * Within this class, state moves from MATCHED to CONNECTING in createOffers, to CONNECTED when
     * ICE connects, and back to READY after a failed create or set; OFFERED and PENDING are not
     * assigned here.
     */
    enum PeerConnectionState {
        READY, OFFERED, PENDING, MATCHED, CONNECTING, CONNECTED
    }

    /**
     * NULL is idle, and only then do publish and unpublish act at once; WAIT_ACCEPT means a local
     * change or request is in flight, SEND_ACCEPT that this side accepted a remote request, and
     * RECEIVE_ACCEPT is set when offering while connected. checkWaitedList is what returns it to
     * NULL.
     */
    enum LocalNegotiationState {
        WAIT_ACCEPT, RECEIVE_ACCEPT, SEND_ACCEPT, NULL
    }

    private PeerConnectionState state;

    /**
     * Deferred publishes and unpublishes, created on first use; checkWaitedList drains one entry
     * per call, taking added streams before removed ones.
     */
    private Vector<LocalStream> addedStreamList;
    private Vector<LocalStream> removedStreamList;
    /**
     * Messages sent before the data channel is open. They are flushed by onStateChanges or
     * onDataChannels.
     */
    private Vector<DataChannel.Buffer> localMsgList;
    private LocalNegotiationState negotiationState;
    /** Guards negotiationState and the stream queues; one per channel, never replaced. */
    private final Object negotiationLock = new Object();
    /**
     * Set when a remote negotiation request could not be accepted at once; checkWaitedList answers
     * it after both stream queues are empty.
     */
    private boolean renegotiationNeeded;

    /**
     * Started in the constructor and quit in close; its looper runs the delayed disconnect checks.
     */
    private final HandlerThread timeoutThread;

    /**
     * Streams counted as published, including those only queued, so a duplicate publish or an
     * unpublish of an unknown stream is rejected.
     */
    private Set<LocalStream> publishedStreams;

    /**
     * Time of the latest ICE disconnect. A connect or check resets it to the Long.MAX_VALUE date,
     * so a pending timeout computes a negative elapsed time and does nothing.
     */
    private Date lastDisconnect;
    private Object lastDisconnectLock = new Object();
    /**
     * Used both as the delay of the disconnect check and as the elapsed time it must see before
     * stopping the chat.
     */
    private static final int disconnectTimeout = 1000 * 15; // 15 seconds

    /**
     * Last state reported by onSignalingChanges, null until the first report; onSetSuccesss reads
     * it to tell which description was just applied.
     */
    private PeerConnection.SignalingState signalingState;

    public PeerConnectionState getState() {
        return state;
    }

    /**
     * Handles a remote renegotiation request. It accepts at once when connected and idle, or when
     * both sides wait and the local id sorts first by String.compareTo: with selfId "a" and destId
     * "b", "a" accepts. Otherwise the request is stored for checkWaitedList.
     */
    public void dispatchRenegotiation() {
        synchronized (negotiationLock) {
            if ((state == PeerConnectionState.CONNECTED && negotiationState == LocalNegotiationState.NULL)
                    || (negotiationState == LocalNegotiationState.WAIT_ACCEPT
                    && peer.selfId.compareTo(destId) < 0)) {
                try {
                    JSONObject message = new JSONObject();
                    message.put("type", ChatActionType.NEGOTIATION_ACCEPTED);
                    // The null callback means a failed send is not reported back; exceptions are
                    // only printed.
                    signalingClient.sendMessage(message.toString(), destId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stream changes queue from here until checkWaitedList resets the state to NULL.
                changeNegotiationState(LocalNegotiationState.SEND_ACCEPT);
            } else {
                Log.d(TAG, "Store this negotiation request.");
                renegotiationNeeded = true;
            }
        }
    }

    /**
     * Negotiation starts idle and the state READY. The timeout thread is started here so its
     * looper exists before any disconnect callback builds a Handler on it.
     */
    public P2PPeerConnectionChannel(PeerClient peer,
                             SignalingChannelInterface client, String targetId) {
        super();
        publishedStreams = new HashSet<>();
        signalingClient = client;
        this.peer = peer;
        peerConnectionThread = new HandlerThread("peerConnectionThread");
        dataChannelObserver = new DataChannelObserver(this);
        signalingState = null;
        changeNegotiationState(LocalNegotiationState.NULL);
        destId = targetId;
        state = PeerConnectionState.READY;
        renegotiationNeeded = false;

        timeoutThread = new HandlerThread("Timeout Process Thread");
        timeoutThread.start();
    }

    /**
     * Static pass-throughs that let package code set the base class's ICE servers and video codec.
     */
    static void addIceServerInternal(PeerConnection.IceServer server){
        PeerConnectionChannel.addIceServer(server);
    }

    static void setVideoCodecInternal(MediaCodec.VideoCodec codec) {
        PeerConnectionChannel.setVideoCodec(codec);
    }

    /**
     * onChatStarted fires only on the transition into CONNECTED, so the second report (ICE
     * CONNECTED then COMPLETED) does not notify again.
     */
    public void changeState(PeerConnectionState state) {
        if (this.state != state) {
            this.state = state;
            Log.d(TAG, "Change state to " + state);
            if (state == PeerConnectionState.CONNECTED && peer != null) {
                peer.onChatStarted(destId);
            }
        }
    }

    /**
     * Takes no lock itself; every caller except the constructor holds negotiationLock.
     */
    public void changeNegotiationState(LocalNegotiationState state) {
        if (negotiationState != state) {
            negotiationState = state;
            if (state != null) {
                Log.d(TAG, "Change NegotiationState to " + state);
            }
        }
    }

    /**
     * An offer made while connected is a renegotiation, marked RECEIVE_ACCEPT; the first offer
     * moves MATCHED to CONNECTING. createOffer runs outside the lock.
     */
    public void createOffers() {
        synchronized (negotiationLock) {
            if (state == PeerConnectionState.CONNECTED) {
                changeNegotiationState(LocalNegotiationState.RECEIVE_ACCEPT);
            }
        }
        createOffer();
        if (state == PeerConnectionState.MATCHED) {
            changeState(PeerConnectionState.CONNECTING);
        }
    }

    /**
     * The callback reports success as soon as the stream is queued, before it reaches the peer
     * connection. When connected and idle, the state goes to WAIT_ACCEPT and the stream is added
     * outside the lock.
     */
    public void publish(LocalStream stream, ActionCallback<Void> callback) {
        synchronized (negotiationLock) {
            if (publishedStreams.contains(stream)) {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Stream has been published already."));
                }
                return;
            }

            // Recorded before the branch, so publishing the same stream again while it is still
            // queued is rejected as a duplicate.
            publishedStreams.add(stream);
            if (state != PeerConnectionState.CONNECTED
                    || negotiationState != LocalNegotiationState.NULL) {
                if (addedStreamList == null) {
                    addedStreamList = new Vector<>();
                }
                Log.d(TAG, "Add stream to localStreamList.");
                addedStreamList.add(stream);
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
            // From here, later publish or unpublish calls queue until this negotiation finishes
            // and checkWaitedList runs.
            changeNegotiationState(LocalNegotiationState.WAIT_ACCEPT);
        }

        // operate PeerConnection without lock
        super.publish(stream);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Mirrors publish: the change is queued or applied under WAIT_ACCEPT. Either way the stream
     * leaves publishedStreams at once, so publishing it again is accepted.
     */
    public void unpublish(LocalStream stream, ActionCallback<Void> callback) {
        synchronized (negotiationLock) {
            if (!publishedStreams.contains(stream)) {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException(
                            "Stream hasn't been published yet or stream isn't for this peerclient."));
                }
                return;
            }

            if (state != PeerConnectionState.CONNECTED
                    || negotiationState != LocalNegotiationState.NULL) {
                if (removedStreamList == null) {
                    removedStreamList = new Vector<>();
                }
                Log.d(TAG, "add this stream to removedStreamList.");
                removedStreamList.add(stream);
                if (publishedStreams.contains(stream)) {
                    publishedStreams.remove(stream);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
            changeNegotiationState(LocalNegotiationState.WAIT_ACCEPT);
        }

        // operate PeerConnection without lock
        super.unpublish(stream);
        if (publishedStreams.contains(stream)) {
            publishedStreams.remove(stream);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Text is sent UTF-8 encoded as a non-binary buffer. Without an open data channel, one is
     * created if needed and the message waits in localMsgList.
     */
    public void sendData(String message) {
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer data = ByteBuffer.wrap(message.getBytes(charset));
        DataChannel.Buffer buf = new DataChannel.Buffer(data, false);
        synchronized (negotiationLock) {
            // Creating the first data channel changes the session, so negotiation is marked in
            // flight and stream changes made meanwhile are queued.
            if (localDataChannel == null) {
                changeNegotiationState(LocalNegotiationState.WAIT_ACCEPT);
                super.createDataChannel();
            }
        }
        Log.d(TAG, "SendData");
        // Until the channel is open and the queue flushed, messages wait in order. The lock keeps
        // onStateChanges from flushing between the check and the queueing.
        synchronized (this) {
            if (localDataChannel == null || localDataChannel.state() != DataChannel.State.OPEN
                    || (localMsgList != null && !localMsgList.isEmpty())) {
                if (localMsgList == null) {
                    localMsgList = new Vector<>();
                }
                localMsgList.add(buf);
                return;
            }
            localDataChannel.send(buf);
        }
    }

    /**
     * Expects the inner "data" object of a signal message, as built by onIceCandidates and
     * onCreateSuccesss; types other than candidates, offer and answer are ignored, and an empty
     * string returns at once.
     */
    public void dispatchMessage(String message) {
        if (message.equals("")) {
            return;
        }
        try {
            Log.d(TAG, "Received:" + message);
            // Recomputed from every incoming message, candidates included. Set when one of these
            // codecs is listed before opus; a codec that is not listed does not count. When set,
            // the audio b=AS line is left out of the remote SDP.
            String upperMessage = message.toUpperCase();
            // "opus" is searched in the original case. When it is absent, opusIndex is -1, no
            // index can come before it, and the flag is false.
            int opusIndex = message.indexOf("opus");
            if (-1 < upperMessage.indexOf("PCMU") && upperMessage.indexOf("PCMU") < opusIndex
                    || -1 < upperMessage.indexOf("PCMA") && upperMessage.indexOf("PCMA") < opusIndex
                    || -1 < upperMessage.indexOf("ISAC") && upperMessage.indexOf("ISAC") < opusIndex
                    || -1 < upperMessage.indexOf("G722") && upperMessage.indexOf("G722") < opusIndex) {
                audioCodecWorkaround = true;
            } else {
                audioCodecWorkaround = false;
            }
            // Turns escaped "\/" back into "/" before parsing, so the SDP and candidate strings
            // reach WebRTC unescaped.
            JSONObject ob = new JSONObject(message.replaceAll("\\\\/", "/"));
            String type = ob.getString("type");
            if (type.equals("candidates")) {
                IceCandidate remoteCandidate = new IceCandidate(
                        ob.getString("sdpMid"), ob.getInt("sdpMLineIndex"),
                        ob.getString("candidate"));
                // hasRemote is set in onSetSuccesss once a remote description is applied;
                // candidates arriving earlier are queued and drained there.
                if (hasRemote) {
                    super.addCandidate(remoteCandidate);
                } else {
                    Log.d(TAG, "Add candidate to QueueRemoteCandidate list.");
                    if (queuedRemoteCandidates == null) {
                        queuedRemoteCandidates = new Vector<>();
                    }
                    queuedRemoteCandidates.add(remoteCandidate);
                }
            } else if (type.equals("offer") || type.equals("answer")) {
                // A b=AS bandwidth line (kbps in SDP) goes right after the first matching mid
                // line; for example, with a max video bandwidth of 500, "a=mid:video\r\n" becomes
                // "a=mid:video\r\nb=AS:500\r\n".
                SessionDescription remoteSdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type),
                        audioCodecWorkaround ? ob.getString("sdp")
                                .replaceFirst("a=mid:video\r\n",
                                        "a=mid:video\r\nb=AS:" + peer.getMaxVideoBw() + "\r\n")
                                .replaceAll("\\\\/", "/")
                                : ob.getString("sdp").replaceFirst("a=mid:audio\r\n",
                                "a=mid:audio\r\nb=AS:" + peer.getMaxAudioBw() + "\r\n")
                                .replaceFirst("a=mid:video\r\n",
                                        "a=mid:video\r\nb=AS:" + peer.getMaxVideoBw() + "\r\n")
                                .replaceAll("\\\\/", "/"));
                // operate PeerConnection without lock
                super.setRemoteDescription(remoteSdp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every queue so nothing pending is drained after close, and ends the timeout thread.
     */
    @Override
    public synchronized void close() {
        Log.d(TAG, "Dispose PeerConnectionChannel.");
        super.close();
        timeoutThread.quitSafely();
        if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates.clear();
        }
        if (addedStreamList != null) {
            addedStreamList.clear();
        }
        if (removedStreamList != null) {
            removedStreamList.clear();
        }
        if (localMsgList != null) {
            localMsgList.clear();
        }
    }

    // Use a flag to process statistic in sequential.
    private ActionCallback<ConnectionStats> statsCallback = null;
    private Stream streamForStats = null;

    /**
     * Only one request runs at a time; a second call fails at once through its own callback. The
     * stored stream later filters the report.
     */
    protected void getStats(Stream stream, ActionCallback<ConnectionStats> callback) {
        if (statsCallback == null) {
            statsCallback = callback;
            streamForStats = stream;
            super.getStats();
        } else {
            Log.d(TAG, "Last getStats() is still under going, please try it later");
            callback.onFailure(
                    new WoogeenException("Last getStats() is still under going, please try it later"));
        }
    }

    /**
     * Decodes a read-only view as UTF-8, so the buffer's own position is untouched. Malformed
     * bytes make the decoder throw, and the message is dropped without notice.
     */
    public void onDataChannelMessage(DataChannel.Buffer data) {
        try {
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = decoder.decode(data.data.asReadOnlyBuffer());
            if (peer != null) {
                peer.onDataReceived(destId, charBuffer.toString());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Flushes queued messages in order once the channel is OPEN; any other channel state leaves
     * the queue as it is.
     */
    public synchronized void onStateChanges() {
        if (localDataChannel != null && localDataChannel.state() == DataChannel.State.OPEN) {
            if (localMsgList != null) {
                for (int i = 0; i < localMsgList.size(); i++) {
                    localDataChannel.send(this.localMsgList.get(i));
                }
                localMsgList.clear();
            }
        }
    }

    /**
     * Sends the candidate wrapped as {"type": chat-signal, "data": {...}}; the inner object is
     * what the remote dispatchMessage parses.
     */
    public void onIceCandidates(IceCandidate candidate) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "candidates");
            json.put("candidate", candidate.sdp);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("sdpMid", candidate.sdpMid);
            Log.d(TAG, "Sending candidate to " + destId);
            JSONObject message = new JSONObject();
            message.put("type", ChatActionType.SIGNAL);
            message.put("data", json);
            signalingClient.sendMessage(message.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onErrors() {
        return;
    }

    public void onSignalingChanges(PeerConnection.SignalingState newState) {
        signalingState = newState;
    }

    public void onIceConnectionChanges(PeerConnection.IceConnectionState newState) {
        if (newState == PeerConnection.IceConnectionState.COMPLETED
                || newState == PeerConnection.IceConnectionState.CONNECTED) {
            changeState(PeerConnectionState.CONNECTED);
            synchronized (lastDisconnectLock) {
                lastDisconnect = new Date(Long.MAX_VALUE);
            }
            // Resets negotiation to idle and starts the next queued change, if any.
            checkWaitedList();
        } else if (newState == PeerConnection.IceConnectionState.CHECKING) {
            synchronized (lastDisconnectLock) {
                lastDisconnect = new Date(Long.MAX_VALUE);
            }
        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            //check the timeout first, if it hasn't passed, try to just wait
            synchronized (lastDisconnectLock) {
                // Each disconnect restarts the clock. For example, disconnect at 0 s and reconnect
                // at 5 s: the check at 15 s sees a negative elapsed time and returns. A second
                // disconnect at 10 s makes the first check see 5 s and return, while the check at
                // 25 s sees 15 s and stops the chat.
                lastDisconnect = new Date();
            }

            // Needs timeoutThread started and not yet quit, or its looper is unavailable.
            Handler handler = new Handler(timeoutThread.getLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Check disconnect timeout.");
                   if ((new Date()).getTime() - lastDisconnect.getTime() < disconnectTimeout)
                       return;

                    if (destId != null && peer != null) {
                        peer.stop(destId, new ActionCallback<Void>() {
                            @Override
                            public void onSuccess(final Void result) {
                                Log.d(TAG, "disconnect timeout stop success");
                            }

                            @Override
                            public void onFailure(final WoogeenException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }, disconnectTimeout);
        } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
            peer.onChatStopped(destId);
        }
    }

    public void onIceConnectionReceivingChanges(boolean change) {
    }

    public void onIceGatheringChanges(PeerConnection.IceGatheringState newState) {
    }

    /**
     * A track count other than one audio and one video is only logged; the stream is still
     * handled.
     */
    public void onAddStreams(MediaStream stream) {
        Log.d(TAG, "audio" + stream.audioTracks.size() + "  video"
                + stream.videoTracks.size());
        if (stream.audioTracks.size() != 1 || stream.videoTracks.size() != 1) {
            Log.e(TAG, "Weird-looking stream: " + stream);
        }

        boolean hasVideo = !stream.videoTracks.isEmpty();
        boolean hasAudio = !stream.audioTracks.isEmpty();
        // create RemoteStream and save it
        RemoteStream remoteStream = null;
        try {
            // The stream's type is looked up by label in PeerClient's table. A label with no
            // CAMERA or SCREEN entry drops the stream with a warning.
            PeerClient.StreamType remoteStreamType = peer.streamTypeHashtable.get(stream.label());

            if (PeerClient.StreamType.CAMERA == remoteStreamType) {
                remoteStream = new RemoteCameraStream(stream.label(), destId, hasVideo, hasAudio);
            } else if (PeerClient.StreamType.SCREEN == remoteStreamType) {
                remoteStream = new RemoteScreenStream(stream.label(), destId, hasVideo, hasAudio);
            } else {
                Log.w(TAG, "Received remote stream with unknown type, from " + destId);
                return;
            }

            if (peer != null && remoteStream != null) {
                remoteStreams.put(stream.label(), remoteStream);
                remoteStream.setMediaStream(stream);
                peer.onStreamAdded(destId, remoteStream);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Error occured when create RemoteStream.");
        }
    }

    /**
     * The media stream is detached before the removal is reported. The label entry is removed
     * whether or not it was known.
     */
    public void onRemoveStreams(MediaStream stream) {
        if (peer != null && remoteStreams.containsKey(stream.label())) {
            RemoteStream remoteStream = remoteStreams.get(stream.label());
            remoteStream.setMediaStream(null);
            peer.onStreamRemoved(destId, remoteStream);
        }
        remoteStreams.remove(stream.label());
    }

    /**
     * The first channel reported becomes localDataChannel and receives the queued messages; later
     * channels only get the observer.
     */
    public void onDataChannels(DataChannel dataChannel) {
        if (localDataChannel == null) {
            localDataChannel = dataChannel;
            localDataChannel.registerObserver(dataChannelObserver);
            for (int i = 0; localMsgList != null && i < localMsgList.size(); i++) {
                localDataChannel.send(localMsgList.get(i));
            }
            if (localMsgList != null) {
                localMsgList.clear();
            }
        } else {
            dataChannel.registerObserver(dataChannelObserver);
        }
    }

    /**
     * Asks the remote peer for permission to renegotiate, and marks this side waiting so stream
     * changes queue meanwhile.
     */
    public void onRenegotiationNeededs() {
        try {
            JSONObject message = new JSONObject();
            message.put("type", ChatActionType.NEGOTIATION_NEEDED);
            signalingClient.sendMessage(message.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        synchronized (negotiationLock) {
            changeNegotiationState(LocalNegotiationState.WAIT_ACCEPT);
        }
    }

    /**
     * Serves both offers and answers. The local description is applied before sending, and the
     * type is the canonical "offer" or "answer" that dispatchMessage expects.
     */
    public void onCreateSuccesss(SessionDescription sdp) {
        try {
            // Prepare signaling message.
            JSONObject data = new JSONObject();
            data.put("type", sdp.type.canonicalForm());
            data.put("sdp", sdp.description);
            super.setLocalDescription(sdp);
            JSONObject message = new JSONObject();
            message.put("type", ChatActionType.SIGNAL);
            message.put("data", data);
            signalingClient.sendMessage(message.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after either a local or a remote description is applied; signalingState tells them
     * apart. HAVE_REMOTE_OFFER or STABLE means the remote side is known, so queued candidates can
     * be added.
     */
    public void onSetSuccesss() {
        if (peerConnection == null) {
            Log.d(TAG, "If it runs into here, it means that the peerconnection is closed"
                    + " before it finishes building.");
            return;
        }
        if (signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER
                || signalingState == PeerConnection.SignalingState.STABLE) {
            if (queuedRemoteCandidates != null && queuedRemoteCandidates.size() > 0) {
                super.drainRemoteCandidate();
            }
            hasRemote = true;
            // STABLE while connected means a renegotiation has completed, so the next queued
            // change may start.
            if (signalingState == PeerConnection.SignalingState.STABLE) {
                if (state == PeerConnectionState.CONNECTED) {
                    checkWaitedList();
                }
            }
        }

        // While connecting, a missing local description means this side has made no offer, so it
        // answers the remote one.
        if (state == PeerConnectionState.CONNECTING
                && peerConnection.getLocalDescription() == null) {
            super.createAnswer();
            return;
        }

        if (state == PeerConnectionState.CONNECTED
                && signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            super.createAnswer();
        }
    }

    /**
     * A failed create sends chat-closed to the peer and returns the state to READY; onSetFailures
     * does the same for a failed set.
     */
    public void onCreateFailures() {
        try {
            JSONObject message = new JSONObject();
            message.put("type", ChatActionType.STOP);
            signalingClient.sendMessage(message.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        changeState(PeerConnectionState.READY);
    }

    public void onSetFailures() {
        try {
            JSONObject message = new JSONObject();
            message.put("type", ChatActionType.STOP);
            signalingClient.sendMessage(message.toString(), destId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        changeState(PeerConnectionState.READY);
    }

    /**
     * Starts at most one change per call; the next one starts when that negotiation reaches STABLE
     * again in onSetSuccesss. For example, with two queued adds and a stored request: first add,
     * then second add, then the acceptance.
     */
    private void checkWaitedList() {
        synchronized (negotiationLock) {
            changeNegotiationState(LocalNegotiationState.NULL);
            if (addedStreamList != null && addedStreamList.size() > 0) {
                Log.d(TAG, "Drain localStream to peer connection.");
                changeNegotiationState(LocalNegotiationState.WAIT_ACCEPT);
                super.publish(addedStreamList.get(0));
                addedStreamList.remove(0);
            } else if (removedStreamList != null && removedStreamList.size() > 0) {
                Log.d(TAG, "Drain the stream from the peer connection.");
                changeNegotiationState(LocalNegotiationState.WAIT_ACCEPT);
                super.unpublish(removedStreamList.get(0));
                removedStreamList.remove(0);
            } else if (renegotiationNeeded) {
                Log.d(TAG, "Accept re-negotiation request which has received before.");
                try {
                    JSONObject message = new JSONObject();
                    message.put("type", ChatActionType.NEGOTIATION_ACCEPTED);
                    signalingClient.sendMessage(message.toString(), destId, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                changeNegotiationState(LocalNegotiationState.SEND_ACCEPT);
                renegotiationNeeded = false;
            }
        }
    }

    public void onBufferedAmountChanges(long previousAmount) {
    }

    public void onPeerConnectionStatsReady(final ConnectionStats connectionStats) {
        if (statsCallback == null) {
            Log.d(TAG, "There is no statsCallback to get StatsReport");
            return;
        }
        // Cleared on every outcome, before the callback runs, so the next getStats call is
        // accepted, also one made from the callback.
        ActionCallback<ConnectionStats> callback = statsCallback;
        Stream stream = streamForStats;
        statsCallback = null;
        streamForStats = null;

        if (connectionStats == null) {
            callback.onFailure(new WoogeenException("Failed to get statistic data."));
        } else {
            // keep only the audio/video track reports whose trackId matches the requested stream;
            // a kind of track the stream lacks matches none
            if (null != stream && null != stream.getMediaStream()) {
                // The index advances only when an entry is kept, since removing shifts the next
                // entry into the same index; only the stream's first video and audio track ids are
                // compared.
                for (int i = 0; i < connectionStats.mediaTracksStatsList.size(); ) {
                    ConnectionStats.MediaTrackStats mediaTrackStats = connectionStats.mediaTracksStatsList.get(i);

                    if (mediaTrackStats instanceof ConnectionStats.VideoSenderMediaTrackStats ||
                            mediaTrackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                        if (stream.getMediaStream().videoTracks.isEmpty()
                                || !mediaTrackStats.trackId.equals(
                                stream.getMediaStream().videoTracks.get(0).id())) {
                            connectionStats.mediaTracksStatsList.remove(i);
                        } else {
                            ++i;
                        }
                    } else if (mediaTrackStats instanceof ConnectionStats.AudioSenderMediaTrackStats ||
                            mediaTrackStats instanceof ConnectionStats.AudioReceiverMediaTrackStats) {
                        if (stream.getMediaStream().audioTracks.isEmpty()
                                || !mediaTrackStats.trackId.equals(
                                stream.getMediaStream().audioTracks.get(0).id())) {
                            connectionStats.mediaTracksStatsList.remove(i);
                        } else {
                            ++i;
                        }
                    } else {
                        // Reports that are not audio or video track stats are kept unfiltered.
                        ++i;
                    }
                }
            }

            callback.onSuccess(connectionStats);
        }
    }
}
