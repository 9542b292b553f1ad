/*
 * Runs peer-to-peer chats over a signaling channel supplied by the app, using JSON control
 * messages with a type and optional data. The invitee records an invitation in invitedBy; accept
 * creates its P2PPeerConnectionChannel and sends ACCEPT. On ACCEPT the inviter creates its own
 * channel and starts the offers, after which SIGNAL and negotiation messages go to the channel for
 * that peer. selfId marks the client as connected and is checked before any chat call. Channels
 * report back through the package-private onChat, onStream and onData methods, which fan out to
 * the observers.
 */
package com.intel.webrtc.p2p;

import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalScreenStream;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * PeerClient runs peer-to-peer chats with other clients over the signaling channel the app hands
 * it: invitations, streams published to a peer and text over a data channel.
 */
public final class PeerClient {
    private static final String TAG = "WooGeen-PeerClient";

    /**
     * Sent by name in STREAM_TYPE messages and parsed back with valueOf, so the constant names are
     * part of what peers exchange.
     */
    enum StreamType {
        CAMERA, SCREEN
    }

    /**
     * Events of a PeerClient.
     */
    public interface PeerClientObserver {
        void onServerDisconnected();

        void onInvited(String peerId);

        void onAccepted(String peerId);

        void onDenied(String peerId);

        void onChatStarted(String peerId);

        void onChatStopped(String peerId);

        void onStreamAdded(RemoteStream stream);

        void onStreamRemoved(RemoteStream stream);

        void onDataReceived(String peerId, String message);
    }

    /** This client's id on the signaling channel; null before connect. */
    String selfId;
    /** Stream types the peers announced, by stream label. */
    final Hashtable<String, StreamType> streamTypeHashtable = new Hashtable<>();

    private final SignalingChannelInterface signalingChannel;
    /**
     * Iteration during event delivery works on a snapshot, so adding or removing an observer
     * meanwhile does not throw.
     */
    private final List<PeerClientObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * One entry per peer with an accepted chat, created by accept on one side and by the ACCEPT
     * message on the other, until the chat is closed; Hashtable rejects null keys, which chat
     * guards against.
     */
    final Map<String, P2PPeerConnectionChannel> channels = new Hashtable<>();
    /**
     * Pending invitations by peer id; accept and deny each remove the entry, so an invitation can
     * be answered only once.
     */
    private final Set<String> invitedBy = new HashSet<>();
    /**
     * Caps for everything this client publishes, starting at the PublishOptions defaults and
     * replaced by publish with options.
     */
    private int maxVideoBw;
    private int maxAudioBw;

    public PeerClient(PeerClientConfiguration configuration, SignalingChannelInterface signalingChannel) {
        if (configuration == null) {
            configuration = new PeerClientConfiguration();
        }
        // These calls are static, so ICE servers and codec are set on P2PPeerConnectionChannel as
        // a class, not on this instance.
        for (PeerConnection.IceServer iceServer : configuration.getIceServers()) {
            P2PPeerConnectionChannel.addIceServerInternal(iceServer);
        }
        P2PPeerConnectionChannel.setVideoCodecInternal(configuration.getVideoCodec());
        PublishOptions defaults = new PublishOptions();
        maxVideoBw = defaults.getMaximumVideoBandwidth();
        maxAudioBw = defaults.getMaximumAudioBandwidth();
        this.signalingChannel = signalingChannel;
        // The client listens to the channel from construction, before connect.
        signalingChannel.addObserver(signalingChannelObserver);
    }

    public void addObserver(PeerClientObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    public void removeObserver(PeerClientObserver observer) {
        observers.remove(observer);
    }

    /**
     * Connects the signaling channel; the id it returns is this client's id.
     */
    public void connect(String token, final ActionCallback<String> callback) {
        // A second connect while selfId is set fails. selfId is assigned only when the channel
        // reports success, so after a failed connect the client stays unconnected and may try
        // again.
        if (selfId != null) {
            fail(callback, new WoogeenP2PException("Already connected.",
                    WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            return;
        }
        signalingChannel.connect(token, new ActionCallback<String>() {
            @Override
            public void onSuccess(String id) {
                selfId = id;
                if (callback != null) {
                    callback.onSuccess(id);
                }
            }

            @Override
            public void onFailure(WoogeenException e) {
                fail(callback, e);
            }
        });
    }

    /**
     * Stops every chat and disconnects the signaling channel.
     */
    public void disconnect(ActionCallback<Void> callback) {
        if (!checkConnected(callback)) {
            return;
        }
        // Keys are copied first because stop removes each peer from the Hashtable through
        // onChatStopped, which would break iteration over the live key set. Chats are stopped
        // before selfId is cleared because stop requires a connected client.
        for (String peerId : channels.keySet().toArray(new String[0])) {
            stop(peerId, null);
        }
        selfId = null;
        invitedBy.clear();
        signalingChannel.disconnect(callback);
    }

    public void invite(String peerId, ActionCallback<Void> callback) {
        if (!checkConnected(callback)) {
            return;
        }
        // Only an existing chat blocks an invitation; a second invite before an answer sends
        // another invitation. The callback reports whether the signaling channel took the message.
        if (channels.containsKey(peerId)) {
            fail(callback, invalidState("A chat with " + peerId + " exists already."));
            return;
        }
        sendSignal(ChatActionType.INVITATION, null, peerId, callback);
    }

    public void accept(String peerId, ActionCallback<Void> callback) {
        if (!checkConnected(callback)) {
            return;
        }
        if (!invitedBy.remove(peerId)) {
            fail(callback, invalidState("No invitation from " + peerId + "."));
            return;
        }
        // The channel exists before ACCEPT goes out, so the inviter's first SIGNAL message, which
        // is dropped when no channel exists, has somewhere to go.
        createChannel(peerId);
        sendSignal(ChatActionType.ACCEPT, null, peerId, callback);
    }

    public void deny(String peerId, ActionCallback<Void> callback) {
        if (!checkConnected(callback)) {
            return;
        }
        // Denying consumes the invitation without creating a channel, so a later accept for that
        // peer fails.
        if (!invitedBy.remove(peerId)) {
            fail(callback, invalidState("No invitation from " + peerId + "."));
            return;
        }
        sendSignal(ChatActionType.DENY, null, peerId, callback);
    }

    /**
     * Stops the chat with a peer; both sides get onChatStopped.
     */
    public void stop(String peerId, ActionCallback<Void> callback) {
        if (!checkConnected(callback)) {
            return;
        }
        P2PPeerConnectionChannel channel = channels.get(peerId);
        if (channel == null) {
            fail(callback, invalidState("No chat with " + peerId + "."));
            return;
        }
        // STOP is sent without a callback, so no send failure reaches the caller; the local chat
        // is closed and success reported either way, and the peer closes its side when STOP
        // arrives.
        sendSignal(ChatActionType.STOP, null, peerId, null);
        closeChat(peerId);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void publish(LocalStream stream, String peerId, ActionCallback<Void> callback) {
        P2PPeerConnectionChannel channel = chat(peerId, callback);
        if (channel == null) {
            return;
        }
        // chat has already checked the connection and the chat; a stream without a MediaStream is
        // rejected before anything is signaled.
        if (stream == null || stream.getMediaStream() == null) {
            fail(callback, new WoogeenP2PException("Stream is invalid.",
                    WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            return;
        }
        // The peer is told the stream's label and whether it is a screen or camera stream, on the
        // signaling channel, before channel.publish runs; a JSON error is only logged and the
        // message still goes out with whatever was put.
        JSONObject data = new JSONObject();
        try {
            data.put("label", stream.getMediaStream().label());
            data.put("type", (stream instanceof LocalScreenStream ? StreamType.SCREEN : StreamType.CAMERA).name());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        sendSignal(ChatActionType.STREAM_TYPE, data, peerId, null);
        channel.publish(stream, callback);
    }

    /**
     * Publishes with bandwidth limits; they cap what this client sends to its peers.
     */
    public void publish(LocalStream stream, String peerId, PublishOptions options,
                        ActionCallback<Void> callback) {
        // The caps are stored on the client, not per stream or peer, so they also govern later
        // publishes without options and to other peers; null options keep the current caps.
        // Example: publishing with a video maximum of 500 leaves getMaxVideoBw at 500 afterwards.
        if (options != null) {
            maxVideoBw = options.getMaximumVideoBandwidth();
            maxAudioBw = options.getMaximumAudioBandwidth();
        }
        publish(stream, peerId, callback);
    }

    public void unpublish(LocalStream stream, String peerId, ActionCallback<Void> callback) {
        P2PPeerConnectionChannel channel = chat(peerId, callback);
        if (channel != null) {
            channel.unpublish(stream, callback);
        }
    }

    /**
     * Sends text to a peer over the chat's data channel.
     */
    public void send(String message, String peerId, ActionCallback<Void> callback) {
        P2PPeerConnectionChannel channel = chat(peerId, callback);
        if (channel == null) {
            return;
        }
        // Success is reported once sendData returns, not when the peer receives the text.
        if (message == null) {
            fail(callback, new WoogeenP2PException("Message cannot be null.",
                    WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            return;
        }
        channel.sendData(message);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void getConnectionStats(String peerId, Stream stream, ActionCallback<ConnectionStats> callback) {
        P2PPeerConnectionChannel channel = chat(peerId, callback);
        if (channel != null) {
            channel.getStats(stream, callback);
        }
    }

    int getMaxVideoBw() {
        return maxVideoBw;
    }

    int getMaxAudioBw() {
        return maxAudioBw;
    }

    void onChatStarted(String peerId) {
        for (PeerClientObserver observer : observers) {
            observer.onChatStarted(peerId);
        }
    }

    /**
     * The connection to a peer closed: the chat ends if it was still open.
     */
    void onChatStopped(String peerId) {
        // remove returns the channel only for the first report, so observers hear onChatStopped
        // once per chat even if a local stop and the channel both report it.
        if (channels.remove(peerId) != null) {
            for (PeerClientObserver observer : observers) {
                observer.onChatStopped(peerId);
            }
        }
    }

    void onDataReceived(String peerId, String message) {
        for (PeerClientObserver observer : observers) {
            observer.onDataReceived(peerId, message);
        }
    }

    void onStreamAdded(String peerId, RemoteStream stream) {
        for (PeerClientObserver observer : observers) {
            observer.onStreamAdded(stream);
        }
    }

    void onStreamRemoved(String peerId, RemoteStream stream) {
        for (PeerClientObserver observer : observers) {
            observer.onStreamRemoved(stream);
        }
    }

    /**
     * The entry is removed and reported before the channel is closed, so an onChatStopped caused
     * by close finds no entry and is not reported again.
     */
    private void closeChat(String peerId) {
        P2PPeerConnectionChannel channel = channels.get(peerId);
        if (channel != null) {
            onChatStopped(peerId);
            channel.close();
        }
    }

    private P2PPeerConnectionChannel createChannel(String peerId) {
        P2PPeerConnectionChannel channel = new P2PPeerConnectionChannel(this, signalingChannel, peerId);
        // New channels start MATCHED; onMessage moves a MATCHED channel to CONNECTING when an
        // offer arrives.
        channel.changeState(P2PPeerConnectionChannel.PeerConnectionState.MATCHED);
        channels.put(peerId, channel);
        return channel;
    }

    private P2PPeerConnectionChannel chat(String peerId, ActionCallback<?> callback) {
        if (!checkConnected(callback)) {
            return null;
        }
        // Hashtable.get throws NullPointerException on a null key, so a null peer is treated as
        // having no chat.
        P2PPeerConnectionChannel channel = peerId == null ? null : channels.get(peerId);
        if (channel == null) {
            fail(callback, invalidState("No chat with " + peerId + "."));
        }
        return channel;
    }

    private boolean checkConnected(ActionCallback<?> callback) {
        if (selfId == null) {
            fail(callback, new WoogeenP2PException("PeerClient is not connected.",
                    WoogeenP2PException.Code.P2P_CONN_CLIENT_NOT_INITIALIZED));
            return false;
        }
        return true;
    }

    private static WoogeenP2PException invalidState(String message) {
        return new WoogeenP2PException(message, WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE);
    }

    /**
     * With no callback, the error goes only to the log.
     */
    private static void fail(ActionCallback<?> callback, WoogeenException e) {
        if (callback != null) {
            callback.onFailure(e);
        } else {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Builds {"type": type, "data": data}, leaving data out when null; a JSON error becomes a
     * failure with P2P_CODE_UNKNOWN.
     */
    private void sendSignal(String type, JSONObject data, String peerId, ActionCallback<Void> callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            if (data != null) {
                message.put("data", data);
            }
            signalingChannel.sendMessage(message.toString(), peerId, callback);
        } catch (JSONException e) {
            fail(callback, new WoogeenP2PException(e.getMessage(), WoogeenP2PException.Code.P2P_CODE_UNKNOWN));
        }
    }

    /**
     * Routes each message from a peer by its chat action type.
     */
    private final SignalingChannelInterface.SignalingChannelObserver signalingChannelObserver =
            new SignalingChannelInterface.SignalingChannelObserver() {
        @Override
        public void onServerDisconnected() {
            // Each chat is closed and reported before selfId is cleared and observers hear of the
            // disconnect; keys are copied because closeChat removes entries.
            for (String peerId : channels.keySet().toArray(new String[0])) {
                closeChat(peerId);
            }
            selfId = null;
            for (PeerClientObserver observer : observers) {
                observer.onServerDisconnected();
            }
        }

        @Override
        public void onMessage(String message, String peerId) {
            try {
                JSONObject json = new JSONObject(message);
                String type = json.getString("type");
                // Looked up for every type; it is null when no chat with the sender exists, and
                // most branches then ignore the message.
                P2PPeerConnectionChannel channel = channels.get(peerId);
                switch (type) {
                    case ChatActionType.INVITATION:
                        // An invitation from a peer already in a chat is denied at once, without
                        // telling observers.
                        if (channel != null) {
                            sendSignal(ChatActionType.DENY, null, peerId, null);
                            return;
                        }
                        invitedBy.add(peerId);
                        for (PeerClientObserver observer : observers) {
                            observer.onInvited(peerId);
                        }
                        break;
                    case ChatActionType.ACCEPT:
                        // A duplicate ACCEPT for an existing chat is ignored; otherwise the
                        // inviter creates its channel, reports the acceptance and starts the
                        // offers.
                        if (channel == null) {
                            channel = createChannel(peerId);
                            for (PeerClientObserver observer : observers) {
                                observer.onAccepted(peerId);
                            }
                            channel.createOffers();
                        }
                        break;
                    case ChatActionType.DENY:
                        // Reported whether or not this side had invited that peer.
                        for (PeerClientObserver observer : observers) {
                            observer.onDenied(peerId);
                        }
                        break;
                    case ChatActionType.STOP:
                        // STOP also withdraws a pending invitation from that peer, and closes the
                        // chat if there is one, which reports onChatStopped here.
                        invitedBy.remove(peerId);
                        closeChat(peerId);
                        break;
                    case ChatActionType.STREAM_TYPE:
                        JSONObject data = json.getJSONObject("data");
                        // Records the type announced for the label; a later announcement for the
                        // same label replaces it.
                        streamTypeHashtable.put(data.getString("label"), StreamType.valueOf(data.getString("type")));
                        break;
                    case ChatActionType.SIGNAL:
                        if (channel == null) {
                            return;
                        }
                        JSONObject signal = json.getJSONObject("data");
                        // Only an offer on a MATCHED channel moves it to CONNECTING; any other
                        // signal passes to the channel with its state unchanged.
                        if (channel.getState() == P2PPeerConnectionChannel.PeerConnectionState.MATCHED
                                && "offer".equals(signal.optString("type"))) {
                            channel.changeState(P2PPeerConnectionChannel.PeerConnectionState.CONNECTING);
                        }
                        channel.dispatchMessage(signal.toString());
                        break;
                    case ChatActionType.NEGOTIATION_NEEDED:
                        if (channel != null) {
                            channel.dispatchRenegotiation();
                        }
                        break;
                    case ChatActionType.NEGOTIATION_ACCEPTED:
                        if (channel != null) {
                            channel.createOffers();
                        }
                        break;
                    default:
                        Log.w(TAG, "Unknown message type " + type);
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing field is logged and the message dropped.
                Log.e(TAG, "Invalid message from " + peerId + ": " + e.getMessage());
            }
        }
    };
}
