/*
 * Runs the signaling for one WebRTC peer connection that either publishes a local stream to the
 * conference or subscribes to a remote one, sending SDP and ICE candidates through the socket
 * client as "signaling_message" payloads tagged with the stream id. sendOffer starts an offer, and
 * onCreateSuccesss sends it and keeps it in localDesc. When onMessage gets the answer, it stores
 * remoteDesc and only then applies the local description. onSetSuccesss then applies remoteDesc
 * and flushes any candidates queued in either direction. ICE state changes move the channel
 * between READY and CONNECTED and report success or failure to the ConferenceClient, and stats
 * requests are served one at a time.
 */
package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

class ConferencePeerConnectionChannel extends PeerConnectionChannel {
    private static final String TAG = "WooGeen-ConferencePeerConnectionChannel";
    private SocketClient socketClient;
    private ConferenceClient room;
    private boolean isLocal;
    /**
     * Set true only in onSetSuccesss once the peer connection holds a remote description; until
     * then candidates in both directions are queued.
     */
    private boolean remoteDescriptionSet = false;
    /**
     * The offer exactly as sent to the server; it is applied as the local description only after
     * the answer arrives.
     */
    private SessionDescription localDesc = null;
    /**
     * The answer with bandwidth lines inserted; it is applied from onSetSuccesss after the local
     * description succeeds.
     */
    private SessionDescription remoteDesc = null;
    private Stream stream = null;
    /**
     * Non-null while a getStats request is outstanding; cleared when the stats are delivered.
     */
    private ActionCallback<ConnectionStats> statsCallback = null;

    /**
     * READY at construction, after a CONNECTED channel closes and after a failed set; CONNECTED
     * once ICE connects.
     */
    enum PCState {
        CONNECTED, READY
    };

    private PCState state;

    static void addIceServerInternal(PeerConnection.IceServer ice) {
        addIceServer(ice);
    }

    static void setVideoCodecInternal(MediaCodec.VideoCodec videoCodec) {
        setVideoCodec(videoCodec);
    }

    /**
     * Publishing channel: the audio and video flags are taken from the local stream.
     */
    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient room,
            LocalStream localStream) {
        this(socketClient, room);
        isLocal = true;
        stream = localStream;
        hasVideo = localStream.hasVideo();
        hasAudio = localStream.hasAudio();
    }

    /**
     * Subscribing channel that leaves hasVideo and hasAudio untouched.
     */
    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient room,
            RemoteStream remoteStream) {
        this(socketClient, room);
        stream = remoteStream;
        isLocal = false;
    }

    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient room,
            RemoteStream remoteStream, boolean hasVideo, boolean hasAudio) {
        this(socketClient, room);
        stream = remoteStream;
        isLocal = false;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    /**
     * Every public constructor chains here, so each channel starts in READY.
     */
    private ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient room) {
        this.socketClient = socketClient;
        this.room = room;
        state = PCState.READY;
    }

    /**
     * Returns "" once close has nulled the stream of a connected channel.
     */
    public String getStreamId() {
        if (stream != null) {
            return stream.getId();
        } else {
            return "";
        }
    }

    /**
     * Acts only in READY; a publisher hands its local stream to the base class before the offer is
     * created.
     */
    public void sendOffer() {
        if (state == PCState.READY) {
            Log.d(TAG, "sendOffer");
            if (isLocal) {
                super.publish((LocalStream) stream);
            }
            super.createOffer();
        }
    }

    public void onBufferedAmountChanges(long previousAmount) {
        // Empty
    }

    public void onStateChanges() {
        // Empty
    }

    public void onDataChannelMessage(DataChannel.Buffer buffer) {
        // Empty
    }

    public void onIceCandidates(IceCandidate candidate) {
        if (remoteDescriptionSet) {
            JSONObject msg = new JSONObject();
            JSONObject candidateJsonObject = new JSONObject();
            try {
                candidateJsonObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                candidateJsonObject.put("sdpMid", candidate.sdpMid);
                // Adds "a=" whenever the candidate string does not start with it, so "candidate:1
                // 1 udp ..." is sent as "a=candidate:1 1 udp ...".
                if (candidate.sdp.indexOf("a=") != 0) {
                    candidateJsonObject.put("candidate", "a=" + candidate.sdp);
                } else {
                    candidateJsonObject.put("candidate", candidate.sdp);
                }
                msg.put("type", "candidate");
                msg.put("candidate", candidateJsonObject);
                // JSON or send failures are only printed, and the candidate is not queued again.
                socketClient.sendMsg("signaling_message", composeMsg(msg), "", null);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (WoogeenException e) {
                e.printStackTrace();
            }
        } else {
            // Kept until onSetSuccesss flushes it after the remote description is in place.
            queuedLocalCandidates.add(candidate);
        }
    }

    public void onIceConnectionChanges(PeerConnection.IceConnectionState iceConnectionState) {
        // Only a CONNECTED channel reports the failure and leaves the room, but close runs in
        // every case; the report must come first because close nulls the stream of a connected
        // channel.
        if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            if (state == PCState.CONNECTED) {
                room.onStreamActionFailed(isLocal ? ConferenceClient.ConferenceStreamAction.PUBLISH
                        : ConferenceClient.ConferenceStreamAction.SUBSCRIBE, stream,
                        new WoogeenException(
                                "Ice connection state failed, please check your network condition."));
                room.removePeerConnectionChannel(stream.getId());
            }
            close();
        }
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            // The action reported follows isLocal: PUBLISH for a local stream, SUBSCRIBE for a
            // remote one.
            changeState(PCState.CONNECTED);
            if (isLocal) {
                room.onStreamActionSuccess(ConferenceClient.ConferenceStreamAction.PUBLISH, stream);
            } else {
                room.onStreamActionSuccess(ConferenceClient.ConferenceStreamAction.SUBSCRIBE, stream);
            }
        }
    }

    public void onIceConnectionReceivingChanges(boolean receiving) {
        // Empty
    }

    public void onIceGatheringChanges(PeerConnection.IceGatheringState iceGatheringState) {
        // Empty
    }

    public void onErrors() {
        // Removal uses the stream id before close, which would null the stream of a connected
        // channel.
        if (state == PCState.CONNECTED) {
            room.removePeerConnectionChannel(getStreamId());
        }
        close();
    }

    public void onSignalingChanges(PeerConnection.SignalingState signalingState) {
        // Empty
    }

    public void onAddStreams(MediaStream mediaStream) {
        Log.d(TAG, "audio" + mediaStream.audioTracks.size() + "  video" + mediaStream.videoTracks.size());
        // Only logs; any track counts are accepted.
        if (mediaStream.audioTracks.size() != 1 || mediaStream.videoTracks.size() != 1) {
            Log.d(TAG, "Weird-looking stream: " + stream);
        }
        // A remote stream gets its MediaStream attached before success is reported, so listeners
        // can read it.
        if (!isLocal) {
            ((RemoteStream) stream).setMediaStream(mediaStream);
        }
        room.onStreamActionSuccess(ConferenceClient.ConferenceStreamAction.SUBSCRIBE, stream);
    }

    /**
     * Casts the stream to RemoteStream, clears its media and tells the room it was removed.
     */
    public void onRemoveStreams(MediaStream mediaStream) {
        ((RemoteStream) stream).setMediaStream(null);
        room.onStreamRemoved((RemoteStream) stream);
    }

    public void onDataChannels(DataChannel dataChannel) {
        // Empty
    }

    public void onRenegotiationNeededs() {
        // Empty
    }

    public void onCreateSuccesss(SessionDescription sessionDescription) {
        try {
            JSONObject msg = new JSONObject();
            // Strips every "a=ice-options:google-ice\r\n" line. The stripped copy is both sent and
            // stored, so the local description applied later matches the text the server saw.
            SessionDescription sdpCopy = new SessionDescription(sessionDescription.type,
                    sessionDescription.description.replaceAll("a=ice-options:google-ice\r\n", ""));
            // The type is lowercased for the wire, for example OFFER becomes "offer".
            msg.put("type", sdpCopy.type.toString().toLowerCase(Locale.US));
            msg.put("sdp", sdpCopy.description);
            socketClient.sendMsg("signaling_message", composeMsg(msg), "", null);
            // Stored only after the send returns; if JSON building or sending throws, localDesc
            // keeps its previous value.
            localDesc = sdpCopy;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (WoogeenException e) {
            e.printStackTrace();
        }
    }

    /**
     * sdpObserver calls this for both set calls. After onMessage sets the local description, no
     * remote description exists yet, so remoteDesc is applied. The second call finds it and
     * flushes the queues.
     */
    public void onSetSuccesss() {
        if (peerConnection.getRemoteDescription() == null) {
            peerConnection.setRemoteDescription(sdpObserver, remoteDesc);
        } else {
            remoteDescriptionSet = true;

            // Remote candidates that onMessage queued before the remote description existed.
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates.clear();

            // Local candidates are encoded exactly as in onIceCandidates, with the same "a="
            // prefixing.
            for (IceCandidate candidate : queuedLocalCandidates) {
                JSONObject msg = new JSONObject();
                JSONObject candidateJsonObject = new JSONObject();
                try {
                    candidateJsonObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    candidateJsonObject.put("sdpMid", candidate.sdpMid);
                    if (candidate.sdp.indexOf("a=") != 0) {
                        candidateJsonObject.put("candidate", "a=" + candidate.sdp);
                    } else {
                        candidateJsonObject.put("candidate", candidate.sdp);
                    }
                    msg.put("type", "candidate");
                    msg.put("candidate", candidateJsonObject);
                    socketClient.sendMsg("signaling_message", composeMsg(msg), "", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (WoogeenException e) {
                    e.printStackTrace();
                }
            }
            queuedLocalCandidates.clear();
        }
    }

    public void onCreateFailures() {
        close();
    }

    /**
     * Returns to READY, the state in which sendOffer creates a new offer.
     */
    public void onSetFailures() {
        changeState(PCState.READY);
    }

    /**
     * Wraps the payload as {"streamId": id, "msg": payload}, so it needs a non-null stream.
     */
    private JSONObject composeMsg(JSONObject jsonObject) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("streamId", stream.getId());
        msg.put("msg", jsonObject);
        return msg;
    }

    /**
     * Logs and assigns only on an actual change.
     */
    void changeState(PCState state) {
        if (this.state != state) {
            Log.d(TAG, "Change State=" + state);
            this.state = state;
        }
    }

    protected void onMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String msgType = (String) msg.get("type");
            if (msgType.equals("candidate")) {
                JSONObject candidate = msg.getJSONObject("candidate");
                // The IceCandidate is built from the sdpMid, sdpMLineIndex and candidate fields of
                // the message.
                IceCandidate remoteCandidate = new IceCandidate(candidate.getString("sdpMid"),
                        candidate.getInt("sdpMLineIndex"), candidate.getString("candidate"));
                if (remoteDescriptionSet) {
                    peerConnection.addIceCandidate(remoteCandidate);
                } else {
                    queuedRemoteCandidates.add(remoteCandidate);
                }
            } else if (msgType.equalsIgnoreCase("answer")) {
                // fromCanonicalForm("answer") gives ANSWER, and the room's audio and video caps
                // are inserted as b=AS lines. Applying the stored offer next triggers
                // onSetSuccesss, which then applies this answer.
                remoteDesc = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(msgType),
                        setMaxBw(msg.getString("sdp"), room.getMaxAudioBw(), room.getMaxVideoBw()));
                peerConnection.setLocalDescription(sdpObserver, localDesc);
            } else if (msgType.equals("offer")) {
                // Ignore
                Log.d(TAG, "Receiving an OFFER is unexpected.");
            } else if (msgType.equals("bye")) {
                // A "bye" from the server closes the channel the same way a local close does.
                close();
            } else if (msgType.equals("ready")) {
                Log.d(TAG, "Peer connection is ready");
            } else {
                Log.d(TAG, "Receiving an unexpected message." + message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // The peer connection is closed in any state; closing it again is harmless. Only a
        // CONNECTED channel drops its stream and returns to READY, so after that stream is null.
        if (state == PCState.CONNECTED) {
            Log.d(TAG, "StreamId=" + stream.getId() + " dispose");
            stream = null;
            changeState(PCState.READY);
        }
        super.close();
    }

    /**
     * Inserts a b=AS line after the first "a=mid:audio" and the first "a=mid:video" line only, with
     * the same line ending. For example, audioBw 30 turns "a=mid:audio\r\n" into
     * "a=mid:audio\r\nb=AS:30\r\n", and "a=mid:audio\n" into "a=mid:audio\nb=AS:30\n". Null input
     * returns null.
     */
    String setMaxBw(String sdp, int audioBw, int videoBw) {
        if (sdp == null) {
            return null;
        }
        sdp = sdp.replaceFirst("a=mid:audio(\r?\n)", "a=mid:audio$1" + "b=AS:" + audioBw + "$1");
        sdp = sdp.replaceFirst("a=mid:video(\r?\n)", "a=mid:video$1" + "b=AS:" + videoBw + "$1");
        // Also turns each escaped slash into a plain one, for example "a\/b" becomes "a/b".
        return sdp.replaceAll("\\\\/", "/");
    }

    /**
     * Delivers at most once per request and then clears the slot so the next getStats can proceed;
     * null stats are reported as onFailure(null).
     */
    public void onPeerConnectionStatsReady(ConnectionStats stats) {
        if (statsCallback == null) {
            Log.d(TAG, "There is no statsCallback to get StatsReport");
            return;
        }
        if (stats == null) {
            statsCallback.onFailure(null);
        } else {
            statsCallback.onSuccess(stats);
        }
        statsCallback = null;
    }

    /**
     * Only one request may be outstanding; a second caller fails at once with onFailure(null)
     * while the first keeps its slot.
     */
    public void getStats(ActionCallback<ConnectionStats> statsCallback) {
        if (this.statsCallback == null) {
            this.statsCallback = statsCallback;
            super.getStats();
        } else {
            Log.d(TAG, "Last getStats() is still under going, please try it later");
            statsCallback.onFailure(null);
        }
    }
}
