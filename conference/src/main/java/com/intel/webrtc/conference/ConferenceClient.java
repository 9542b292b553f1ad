package com.intel.webrtc.conference;

import android.util.Base64;
import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.Publishable;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * The ConferenceClient handles all the conference related operations such as
 * joining a conference and subscribing a remote stream.
 */
public final class ConferenceClient implements SocketClient.SocketClientObserver {

    private static final String TAG = "WooGeen-ConferenceClient";

    /**
     * Starting values, used until a publish with options overwrites them; read through
     * getMaxVideoBw and getMaxAudioBw.
     */
    private int maxVideoBw = 200;
    private int maxAudioBw = 30;
    /**
     * Codec for publishing, replaced by each publish with options.
     */
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    /**
     * Codec used for a subscribe when no subscribe options are set.
     */
    private MediaCodec.VideoCodec DEFAULT_VIDEOCODEC = MediaCodec.VideoCodec.VP8;
    /**
     * Set by subscribe with options and cleared only when a subscribe succeeds. While non-null it
     * also shapes two-argument subscribe calls.
     */
    private SubscribeOptions subscribeOptions = null;

    // /////////////////////////////////////////////////
    // Play, Pause Methods
    // /////////////////////////////////////////////////
    private static final int MSG_VIDEO_ON = 101;
    /**
     * Action codes are used only to select the action text in mkCtrlPayload; the numbers
     * themselves are never sent.
     */
    private static final int MSG_VIDEO_OFF = 102;
    private static final int MSG_AUDIO_ON = 103;
    private static final int MSG_AUDIO_OFF = 104;

    enum RoomState {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    enum ConferenceStreamAction {
        PUBLISH, UNPUBLISH, SUBSCRIBE, UNSUBSCRIBE
    }

    private ActionCallback<User> connectCallback;
    private Hashtable<String, ActionCallback<Void>> publishCallbacks;
    private Hashtable<String, ActionCallback<RemoteStream>> subscribeCallbacks;
    private List<ConferencePeerConnectionChannel> localPCChannels;
    private List<ConferencePeerConnectionChannel> remotePCChannels;
    private List<ExternalStream> externalStreams;
    private RoomState state;
    private SocketClient socketClient;
    private List<ConferenceClientObserver> roomClientObservers;
    private List<User> users;
    private List<RemoteStream> remoteStreams;

    public ConferenceClient(ConferenceClientConfiguration configuration) {
        localPCChannels = new ArrayList<>();
        remotePCChannels = new ArrayList<>();
        externalStreams = new ArrayList<>();
        state = RoomState.DISCONNECTED;
        publishCallbacks = new Hashtable<>();
        subscribeCallbacks = new Hashtable<>();
        roomClientObservers = new ArrayList<>();
        users = new ArrayList<>();
        remoteStreams = new ArrayList<>();
        // The client registers itself as the socket observer, so socket events reach onMessage
        // here.
        socketClient = new SocketClient(this);
        for (ConferenceClientObserver roomClientObserver : roomClientObservers) {
            socketClient.addRoomClientObserver(roomClientObserver);
        }
        configure(configuration);
    }

    // Configuration method
    private void configure(ConferenceClientConfiguration config) {
        // A null configuration falls back to a default one.
        if (config == null) {
            config = new ConferenceClientConfiguration();
        }
        List<PeerConnection.IceServer> iceServers = config.getIceServers();
        for (PeerConnection.IceServer iceServer : iceServers) {
            ConferencePeerConnectionChannel.addIceServerInternal(iceServer);
        }
    }

    /**
     * Adds observer for ConferenceClient.
     *
     * @param observer ConferenceClient observer.
     * @see ConferenceClientObserver
     */
    public void addObserver(ConferenceClientObserver observer) {
        // Observers are kept here for onStreamRemoved, and are also registered with the socket
        // client when one exists.
        roomClientObservers.add(observer);

        if (socketClient != null) {
            socketClient.addRoomClientObserver(observer);
        }
    }

    /**
     * Removes observer for ConferenceClient.
     *
     * @param observer ConferenceClient observer.
     * @see ConferenceClientObserver
     */
    public void removeObserver(ConferenceClientObserver observer) {
        roomClientObservers.remove(observer);

        if (socketClient != null) {
            socketClient.removeRoomClientObserver(observer);
        }
    }

    void addUser(User user) {
        if (user != null) {
            users.add(user);
        }
    }

    void removeUser(User user) {
        if (user != null) {
            // Users are matched by id, not by identity, and only the first match is removed.
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getId().equals(user.getId())) {
                    users.remove(i);
                    return;
                }
            }
        }
    }

    void addRemoteStream(RemoteStream remoteStream) {
        if (remoteStream != null) {
            remoteStreams.add(remoteStream);
        }
    }

    void removeRemoteStream(RemoteStream remoteStream) {
        if (remoteStream != null) {
            // Matched by id; only the first match is removed.
            for (int i = 0; i < remoteStreams.size(); i++) {
                if (remoteStreams.get(i).getId().equals(remoteStream.getId())) {
                    remoteStreams.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns the removed stream, or null when the id is null or not found.
     */
    RemoteStream removeRemoteStream(String id) {
        RemoteStream rStream = null;
        if (id != null) {
            for (int i = 0; i < remoteStreams.size(); i++) {
                if (remoteStreams.get(i).getId().equals(id)) {
                    rStream = remoteStreams.get(i);
                    remoteStreams.remove(i);
                    return rStream;
                }
            }
        }
        return rStream;
    }

    /**
     * Joins a conference with toke.
     *
     * @param token    Token for joinning the conference. This token is base64 encoded.
     * @param callback Callback to handle success or failure on operation. Success means
     *                 joined the conference successfully.
     * @see ConferenceClient.ConferenceClientObserver
     */
    public void join(String token, final ActionCallback<User> callback) {
        Log.d(TAG, "Join a conference.");
        if ((token == null) || token.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Invalid token."));
            }
            return;
        }
        // The token arrives base64 encoded, and the decoded text is what goes to the server. Input
        // that decodes to an empty string is rejected below.
        byte[] tokenBase64 = Base64.decode(token, Base64.DEFAULT);
        String decodedToken = new String(tokenBase64);
        if (decodedToken.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Invalid token after decoding."));
            }
            return;
        }
        // The token is checked before the state, so an invalid token is reported even while
        // connected.
        if (state != RoomState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot connect to conference while connecting or connected."));
            }
            return;
        }
        // State becomes CONNECTING before the attempt, so a second join made during the attempt is
        // refused by the check above.
        state = RoomState.CONNECTING;
        try {
            socketClient.connectToRoom(decodedToken);
        } catch (WoogeenException e) {
            state = RoomState.DISCONNECTED;
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        // Stored only after connectToRoom returns without error. onRoomConnected or
        // onRoomConnectFailed consume it later.
        connectCallback = callback;
    }

    /**
     * Publishes a stream to the conference with options. In current implementation,
     * this function is used to publish a LocalStream or ExternalStream. The result
     * will be notified by the callback.
     * By default the videoCodec is VP8.
     *
     * @param stream   Stream is the media stream to be published. In current implementation,
     *                 it can be a LocalStream or ExternalStream instance.
     * @param callback Callback that will be called when the stream is published, or
     *                 the publish fails.
     */
    public synchronized void publish(Publishable stream,
                                     PublishOptions option,
                                     final ActionCallback<Void> callback) {
        if (option == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("publish options is null."));
            }
            return;
        }

        // These values stay in the fields after this call, so a later publish without options
        // reuses them instead of the 200 and 30 starting values.
        maxVideoBw = option.getMaximumVideoBandwidth();
        maxAudioBw = option.getMaximumAudioBandwidth();
        videoCodec = option.getVideoCodec();
        publish(stream, callback);
    }

    /**
     * Publishes a stream to conference with default options. In current implementation,
     * this function is used to publish a LocalStream or ExternalStream. The result
     * will be notified by the callback.
     *
     * @param stream   Stream is the media stream to be published. In current implementation,
     *                 it can be a LocalStream or ExternalStream instance.
     * @param callback Callback that will be called when the stream is published, or
     *                 the publish fails.
     */
    public synchronized void publish(Publishable stream, final ActionCallback<Void> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Conference is not connected."));
            }
            return;
        }

        // Checked before the null test: instanceof is false for null, so a null stream falls
        // through to the check below.
        if (stream instanceof ExternalStream) {
            publish((ExternalStream) stream, callback);
            return;
        }

        // Two duplicate guards apply. publishCallbacks holds streams whose publish is still in
        // flight, and the loop below catches streams that already have a channel.
        if ((stream == null)
                || (((LocalStream) stream).getMediaStream() == null)
                || publishCallbacks.containsKey(stream.getId())) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot publish a null stream or published stream."));
            }
            return;
        }

        final Publishable fstream = stream;
        ConferencePeerConnectionChannel peerConnectionChannel = null;

        for (int i = 0; i < localPCChannels.size(); i++) {
            peerConnectionChannel = localPCChannels.get(i);
            if (peerConnectionChannel.getStreamId().equals(fstream.getId())) {
                Log.d(TAG, "Already published the stream.");
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Cannot publish a published stream."));
                }
                return;
            }
        }
        Log.d(TAG, "Publish stream ");
        ConferencePeerConnectionChannel.setVideoCodecInternal(videoCodec);

        try {
            JSONObject pubMsg = new JSONObject();
            JSONObject video = new JSONObject();
            video.put("device", "camera");
            video.put("resolution", "");
            video.put("attributes", "");
            pubMsg.put("state", "erizo");
            pubMsg.put("video", ((LocalStream)stream).hasVideo() ? video : false);
            pubMsg.put("audio", ((LocalStream)stream).hasAudio());

            socketClient.sendMsg(SocketClient.PUBLISH, pubMsg, "", new Ack() {
                public void call(Object... arg0) {
                    // Only the literal replies "error" and "timeout" count as failure. Any other
                    // first value, including null, is taken as success, and the second value must
                    // then hold the stream id.
                    if ((arg0[0] != null)
                            && ((arg0[0].toString().equals("error")) || (arg0[0].toString().equals("timeout")))) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Server replied with error message: " + arg0[0].toString()));
                        }
                        return;
                    }
                    // The server reply replaces the stream's id. From here on the stream, its
                    // channel and its publishCallbacks entry are all keyed by the server-assigned
                    // id, not by the id checked for duplicates above.
                    fstream.setId(arg0[1].toString());
                    ConferencePeerConnectionChannel peerConnectionChannel = new ConferencePeerConnectionChannel(
                            socketClient, ConferenceClient.this, (LocalStream) fstream);
                    localPCChannels.add(peerConnectionChannel);
                    // The callback is registered before sendOffer so that a result reported
                    // through onStreamActionSuccess or onStreamActionFailed finds it. It is not
                    // called here on success; the outcome comes from those handlers or from
                    // onRoomDisconnect.
                    publishCallbacks.put(fstream.getId(), callback);
                    peerConnectionChannel.sendOffer();
                }
            });

        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
            }
        }
    }

    private synchronized void publish(final ExternalStream stream,
                                      final ActionCallback<Void> callback) {
        // An external stream is identified by its URL, and an empty URL cannot be published.
        if ((stream == null) || stream.getUrl().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot publish a null stream or without a url."));
            }
            return;
        }

        // Duplicates are detected by URL rather than id, because the id is assigned only by the
        // server reply.
        for (int i = 0; i < externalStreams.size(); i++) {
            if (externalStreams.get(i).getUrl().equals(stream.getUrl())) {
                Log.d(TAG, "Already published the stream.");
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Cannot publish a published stream."));
                }
                return;
            }
        }

        Log.d(TAG, "Publish rtsp stream " + stream.getUrl());

        try {
            JSONObject pubMsg = new JSONObject();
            pubMsg.put("state", "url");

            JSONObject video = new JSONObject();
            video.put("device", "camera");
            video.put("resolution", "");
            video.put("attributes", "");

            pubMsg.put("video", video);
            pubMsg.put("audio", "true");

            // Optional fields: transport is sent only when non-empty, and bufferSize only when
            // non-zero.
            if(!stream.getTransport().equals("")){
                pubMsg.put("transport", stream.getTransport());
            }
            if(stream.getBufferSize() != 0){
                pubMsg.put("bufferSize", stream.getBufferSize());
            }

            // The URL goes in the extra send argument, where the local path passes an empty
            // string.
            socketClient.sendMsg(SocketClient.PUBLISH, pubMsg, stream.getUrl(), new Ack() {
                public void call(Object... arg0) {
                    // Unlike the local publish path, only an explicit "success" counts here. The
                    // stream is recorded only after that, with its id taken from the second reply
                    // value.
                    if (!arg0[0].toString().equals("success")) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Server replied with error message:" + arg0[0].toString()));
                        }
                        return;
                    }
                    stream.setId(arg0[1].toString());
                    externalStreams.add(stream);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });
        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Unpublishes a stream from conference. In current implementation, this
     * function is used to unpublish LocalStream or ExternalStream. The result
     * will be notified by the callback
     *
     * @param stream   Stream is the media stream to be unpublished. In
     *                 current implementation, it can be a LocalStream or
     *                 ExternalStream instance.
     * @param callback Callback that will be called when the stream is unpublished,
     *                 or the unpublish fails
     */
    public synchronized void unpublish(Publishable stream, final ActionCallback<Void> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Client is not joined to a conference."));
            }
            return;
        }

        if (stream instanceof ExternalStream) {
            unpublish((ExternalStream) stream, callback);
            return;
        }

        // An empty id cannot match any channel, so it fails early.
        if ((localPCChannels == null) || (stream == null)
                || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }
        final Publishable fstream = stream;
        for (int i = 0; i < localPCChannels.size(); i++) {
            final ConferencePeerConnectionChannel peerConnectionChannel = localPCChannels.get(i);
            if (peerConnectionChannel.getStreamId().equals(fstream.getId())) {
                Log.d(TAG, "UnPublish" + fstream.getId());
                try {
                    socketClient.sendMsg(SocketClient.UNPUBLISH, fstream.getId(), new Ack() {
                        public void call(Object... args) {
                            // The channel is closed and dropped only on a "success" reply. On any
                            // other reply it stays in localPCChannels, and the stream still counts
                            // as published.
                            if (args[0].toString().equals("success")) {
                                peerConnectionChannel.close();
                                localPCChannels.remove(peerConnectionChannel);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Unpublish stream failed because server return invalid ack."));
                                }
                            }
                        }
                    });
                } catch (WoogeenException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
                // Stops at the first matching channel. Reaching the failure below means no channel
                // carries this stream id.
                return;
            }
        }
        if (callback != null) {
            callback.onFailure(new WoogeenException("There is no established peerconection to unpublish stream."));
        }
    }

    private void unpublish(final ExternalStream stream, final ActionCallback<Void> callback) {
        if ((stream == null) || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }
        for (int i = 0; i < externalStreams.size(); i++) {
            final ExternalStream s = externalStreams.get(i);
            // The stored stream is found by URL, but the id sent is the argument's, and the stored
            // instance is the one removed.
            if (s.getUrl().equals(stream.getUrl())) {
                Log.d(TAG, "UnPublish rtsp stream " + stream.getUrl());
                try {
                    socketClient.sendMsg(SocketClient.UNPUBLISH, stream.getId(), new Ack() {
                        public void call(Object... args) {
                            if (args[0].toString().equals("success")) {
                                externalStreams.remove(s);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Unpublish stream failed because server return invalid ack."));
                                }
                            }
                        }
                    });
                } catch (WoogeenException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
                return;
            }
        }
        if (callback != null) {
            callback.onFailure(new WoogeenException("Cannot unpublish a stream which is not published yet."));
        }
    }

    /**
     * Subscribes a stream from the conference with options. In current
     * implementation, this function is used to subscribe a RemoteStream. The
     * result will be notified by the callback.
     *
     * @param stream   Stream is the media stream to be subscribed. In current
     *                 implementation, it should be a RemoteStream instance.
     * @param callback Callback that will be called when the stream is
     *                 subscribed, or the subscribe fails
     */
    public synchronized void subscribe(RemoteStream stream,
                                       SubscribeOptions option, final ActionCallback<RemoteStream> callback) {
        if ((stream == null) || (option == null)) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream or subscribe option is null."));
            }
            return;
        }

        // A non-zero width or height is accepted only for a RemoteMixedStream. Both zero means no
        // resolution request.
        if (((option.getResolutionHeight() != 0)
                || (option.getResolutionWidth() != 0))
                && !(stream instanceof RemoteMixedStream)) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Can't set resolution option for a non-mixed stream."));
            }
            return;
        }

        if (!option.hasAudio() && !option.hasVideo()) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Can't subscribe a stream without video and audio."));
            }
            return;
        }

        // Kept in a field rather than passed down, so the two-argument subscribe and its reply
        // handler both read it. It stays set until a subscribe succeeds and onStreamActionSuccess
        // clears it, so if the call below fails early, these options still apply to the next
        // subscribe.
        subscribeOptions = option;

        subscribe(stream, callback);
    }

    /**
     * Subscribes a stream from the conference with default options. In current
     * implementation, this function is used to subscribe a RemoteStream. The
     * result will be notified by the callback.
     *
     * @param stream   Stream is the media stream to be subscribed. In current
     *                 implementation, it should be a RemoteStream instance.
     * @param callback Callback that will be called when the stream is
     *                 subscribed, or the subscribe fails
     */
    public synchronized void subscribe(final RemoteStream stream, final ActionCallback<RemoteStream> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Client is not joined to a conference."));
            }
            return;
        }

        // subscribeCallbacks holds subscribes still in flight, and the loop below catches those
        // already established. Both cases are reported as an invalid stream.
        if ((stream == null) || stream.getId().equals("") || subscribeCallbacks.containsKey(stream.getId())) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }

        ConferencePeerConnectionChannel peer = null;

        for (int i = 0; i < remotePCChannels.size(); i++) {
            peer = remotePCChannels.get(i);
            if (peer.getStreamId().equals(stream.getId())) {
                Log.d(TAG, "Already subscribed this stream.");
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Stream is invalid."));
                }
                return;
            }
        }
        Log.d(TAG, "Subscribe " + stream.getId());
        try {
            boolean audio = stream.hasPublishedAudio();
            boolean video = stream.hasPublishedVideo();
            boolean resolutionSet = false;

            JSONObject resObj = new JSONObject();
            JSONObject resOption = new JSONObject();

            if(subscribeOptions != null) {
                // A media kind is requested only if the stream publishes it and the options ask
                // for it. A stream with only audio published, subscribed with options asking only
                // for video, ends up requesting neither.
                audio &= subscribeOptions.hasAudio();
                video &= subscribeOptions.hasVideo();

                if (subscribeOptions.getResolutionHeight() != 0
                        || subscribeOptions.getResolutionWidth() != 0) {
                    resolutionSet = true;
                    resObj.put("width", subscribeOptions.getResolutionWidth());
                    resObj.put("height", subscribeOptions.getResolutionHeight());
                    resOption.put("resolution", resObj);
                }
            }

            final boolean hasVideo = video;
            final boolean hasAudio = audio;

            JSONObject subMsg = new JSONObject();
            subMsg.put("streamId", stream.getId());
            subMsg.put("audio", audio);
            // The video field takes one of three shapes: false, true, or the resolution object.
            // With width 640 and height 480 it becomes "video": {"resolution": {"width": 640,
            // "height": 480}}. Setting only one dimension still sends both, the other as 0.
            subMsg.put("video", video ? (resolutionSet ? resOption : true) : false);

            socketClient.sendMsg(SocketClient.SUBSCRIBE, subMsg, "", new Ack() {
                public void call(Object... arg0) {
                    // Same reply convention as publish: "error" or "timeout" fail, and anything
                    // else goes on to build the channel.
                    if ((arg0[0] != null)
                            && ((arg0[0].toString().equals("error")) || (arg0[0].toString().equals("timeout")))) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Server replied with error message: " + arg0[0].toString()));
                        }
                        return;
                    }
                    // The codec is set right before the channel is built, so it comes from
                    // subscribeOptions as they stand when the reply arrives, not when subscribe
                    // was called. With no options the default VP8 is used.
                    ConferencePeerConnectionChannel.setVideoCodecInternal(subscribeOptions == null ?
                            DEFAULT_VIDEOCODEC : subscribeOptions.getVideoCodec());
                    ConferencePeerConnectionChannel peerConnectionChannel = new ConferencePeerConnectionChannel(
                            socketClient, ConferenceClient.this, stream, hasVideo, hasAudio);
                    // Registered before sendOffer, as in publish, so the outcome handlers can find
                    // the callback.
                    subscribeCallbacks.put(stream.getId(), callback);
                    remotePCChannels.add(peerConnectionChannel);
                    peerConnectionChannel.sendOffer();
                }
            });

        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Unsubscribes a stream from the conference. In current implementation,
     * this function is used to unsubscribe a RemoteStream. The result will be
     * notified by the callback.
     *
     * @param stream   Stream is the media stream to be unsubscribed. In current
     *                 implementation, it should be a RemoteStream instance.
     * @param callback Callback that will be called when the stream is
     *                 unsubscribed, or the unsubscribe fails
     */
    public synchronized void unsubscribe(RemoteStream stream, ActionCallback<Void> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Client is not joined to a conference."));
            }
            return;
        }

        if ((remotePCChannels == null) || (stream == null)
                || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }
        ConferencePeerConnectionChannel peer = null;

        for (int i = 0; i < remotePCChannels.size(); i++) {
            peer = remotePCChannels.get(i);

            if (peer.getStreamId().equals(stream.getId())) {
                Log.d(TAG, "UnSubscribe" + stream.getId());
                // No ack is requested here. Success is reported as soon as the message is sent,
                // and the channel is closed without waiting for the server.
                try {
                    socketClient.sendMsg(SocketClient.UNSUBSCRIBE, stream.getId());
                } catch (WoogeenException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                peer.close();
                remotePCChannels.remove(peer);
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }
        }
        if (callback != null) {
            callback.onFailure(new WoogeenException("Invalid remote stream."));
        }
    }

    /**
     * Start recording a LocalStream
     *
     * @param callback return a recordAck to callback.
     */
    public void startRecorder(ActionCallback<RecordAck> callback) {
        if (state == RoomState.CONNECTED) {
            startRecorder(null, callback);
        } else if (callback != null) {
            callback.onFailure(new WoogeenException("Client is not joined to a conference."));
        }
    }

    /**
     * Start recording
     *
     * @param opt recording options, may be null
     * @param callback return a recordAck to callback.
     */
    public void startRecorder(RecordOptions opt, final ActionCallback<RecordAck> callback) {
        if (state == RoomState.CONNECTED) {
            try {
                JSONObject recordArgs = new JSONObject();
                if(opt != null) {
                    // Empty ids are left out of the request rather than sent as empty strings.
                    // With opt null the request is an empty object.
                    if(!opt.getRecorderId().equals("")) {
                        recordArgs.put("recorderId", opt.getRecorderId());
                    }
                    if(!opt.getAudioStreamId().equals("")) {
                        recordArgs.put("audioStreamId", opt.getAudioStreamId());
                    }
                    if(!opt.getVideoStreamId().equals("")) {
                        recordArgs.put("videoStreamId", opt.getVideoStreamId());
                    }
                    // Any audio codec other than OPUS is sent as "pcmu", and any video codec other
                    // than VP8 as "h264".
                    recordArgs.put("audioCodec", opt.getAudioCodec().equals(MediaCodec.AudioCodec.OPUS) ? "opus" : "pcmu");
                    recordArgs.put("videoCodec", opt.getVideoCodec().equals(MediaCodec.VideoCodec.VP8) ? "vp8" : "h264");
                }

                socketClient.sendMsg(SocketClient.STARTRECORDER, recordArgs, new Ack(){
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "startRecorder");
                        if (callback == null) {
                            return;
                        }
                        try {
                            if (args[0].toString().equals("success")) {
                                // A success reply must carry a JSON object with host, path and
                                // recorderId. A missing key ends in the JSONException handler
                                // below.
                                JSONObject object = (JSONObject) args[1];
                                RecordAck ack = new RecordAck();
                                ack.setHost(object.getString("host"));
                                ack.setPath(object.getString("path"));
                                ack.setRecorderId(object.getString("recorderId"));
                                callback.onSuccess(ack);
                            } else {
                                String errorMessage = args[1].toString();
                                callback.onFailure(new WoogeenException(errorMessage));
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(new WoogeenException("Start recorder failed."));
                            }
                        }
                    }
                });

            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Start recorder failed" + e.getMessage()));
                }
            }
        } else if (callback != null) {
            callback.onFailure(new WoogeenException("Client is not joined to a conference."));
        }
    }

    /**
     * Stop recorder
     *
     * @param opt recording options holding the recorder id
     * @param callback return a recordAck to callback.
     */
    public void stopRecorder(RecordOptions opt, final ActionCallback<RecordAck> callback) {
        if (state == RoomState.CONNECTED) {
            try {
                JSONObject stopArgs = new JSONObject();

                // Stopping needs a non-empty recorder id. Without one nothing is sent and the
                // callback fails.
                if(opt != null && !opt.getRecorderId().equals("")){
                    stopArgs.put("recorderId", opt.getRecorderId());

                    socketClient.sendMsg(SocketClient.STOPRECORDER, stopArgs, new Ack(){
                        @Override
                        public void call(Object... args) {
                            Log.d(TAG, "stopRecorder");
                            if (callback == null) {
                                return;
                            }
                            try {
                                if (args[0].toString().equals("success")) {
                                    // Only host and recorderId are read from the stop reply; the
                                    // path is not set on this RecordAck.
                                    JSONObject object = (JSONObject) args[1];
                                    RecordAck ack = new RecordAck();
                                    ack.setHost(object.getString("host"));
                                    ack.setRecorderId(object.getString("recorderId"));
                                    callback.onSuccess(ack);
                                } else {
                                    String errorMessage = args[1].toString();
                                    callback.onFailure(new WoogeenException(errorMessage));
                                }
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Stop recorder failed."));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure(new WoogeenException("Stop recorder failed. Need options."));
                    }
                }

            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Stop recorder failed." + e.getMessage()));
                }
            }
        } else if (callback != null) {
            callback.onFailure(new WoogeenException("Client is not joined to a conference."));
        }
    }

    /**
     * Leaves a conference which the client currently joins.
     *
     * @param callback Callback that will be called when it has left the
     *                 conference, or an error occurred.
     */
    public void leave(ActionCallback<Void> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Client is not joined to a conference."));
            }
            return;
        }
        Log.d(TAG, "DisConnect");
        socketClient.disconnect();
        // The caches are emptied right after the socket is told to disconnect. Channels and
        // pending callbacks are not touched here.
        users.clear();
        remoteStreams.clear();
        externalStreams.clear();
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    // /////////////////////////////////////////////////////
    // Internal method to handle RoomClient-related events.
    // ///////////////////////////////////////////////////
    void onRoomConnected(User myself) {
        // connectCallback serves one join only. It is cleared after use so that a later connect
        // event cannot call it again.
        if (connectCallback != null) {
            connectCallback.onSuccess(myself);
        }
        connectCallback = null;
    }

    /**
     * Besides failing the join, this closes the socket and empties the cached lists. The failure
     * is rewrapped, so the caller always gets a WoogeenException carrying the original message.
     */
    void onRoomConnectFailed(Exception e) {
        if (connectCallback != null) {
            connectCallback.onFailure(new WoogeenException(e.getMessage()));
        }
        connectCallback = null;
        state = RoomState.DISCONNECTED;
        socketClient.disconnect();
        users.clear();
        remoteStreams.clear();
        externalStreams.clear();
    }

    void onStreamRemoved(Stream stream) {
        for (ConferenceClientObserver roomClientObserver : roomClientObservers) {
            roomClientObserver.onStreamRemoved((RemoteStream) stream);
        }
    }

    void onStreamUpdated(JSONObject msg) {
        // A message needs id and event, and also data, which the getString call below enforces by
        // throwing.
        if (msg != null && msg.has("id") && msg.has("event")) {
            try {
                String id = msg.getString("id");
                String event = msg.getString("event");
                // Throws if the message carries no data.
                msg.getString("data");
                for (int i = 0; i < remoteStreams.size(); i++) {
                    RemoteStream stream = remoteStreams.get(i);
                    if (stream.getId().equals(id)) {
                        // Only mixed streams accept updates, and of those only VideoLayoutChanged
                        // does anything. The first stream with a matching id decides the outcome.
                        if ((stream instanceof RemoteMixedStream)) {
                            if (event.equals("VideoLayoutChanged")) {
                                ((RemoteMixedStream) stream).onVideoLayoutChanged();
                            } else {
                                Log.d(TAG, "Unsupported event");
                            }
                        } else {
                            Log.d(TAG, "Stream update event only supports mixed stream");
                            return;
                        }
                        return;
                    }
                }
                Log.d(TAG, "Invalid stream or type.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Stream update message is invalid.");
            return;
        }
    }

    void onRoomDisconnect() {
        ConferencePeerConnectionChannel peer = null;
        // Drains by always taking the first element and removing it, so no index walks a list that
        // is shrinking.
        while ((localPCChannels != null) && (localPCChannels.size() > 0)) {
            peer = localPCChannels.get(0);
            peer.close();
            localPCChannels.remove(peer);
        }
        while ((remotePCChannels != null) && (remotePCChannels.size() > 0)) {
            peer = remotePCChannels.get(0);
            peer.close();
            remotePCChannels.remove(peer);
        }
        // Pending callbacks are failed after the channels are closed. invokeFailureOnAllCallbacks
        // also empties each map, so a later publish or subscribe of the same id is not rejected as
        // a duplicate.
        if ((publishCallbacks != null) && (publishCallbacks.size() > 0)) {
            invokeFailureOnAllCallbacks(ConferenceStreamAction.PUBLISH, new WoogeenException(
                    "Left conference before publish complete."));
        }
        if ((subscribeCallbacks != null) && (subscribeCallbacks.size() > 0)) {
            invokeFailureOnAllCallbacks(ConferenceStreamAction.SUBSCRIBE, new WoogeenException(
                    "Left conference before subscribe complete."));
        }
        // Returning to DISCONNECTED is what lets join run again.
        changeState(RoomState.DISCONNECTED);
        users.clear();
        remoteStreams.clear();
        externalStreams.clear();
    }

    void onStreamActionSuccess(ConferenceStreamAction action, Stream stream) {
        ActionCallback<Void> publishCallback;
        ActionCallback<RemoteStream> subscribeCallback;
        switch (action) {
            case PUBLISH:
                publishCallback = publishCallbacks.get(stream.getId());
                if (publishCallback != null) {
                    publishCallback.onSuccess(null);
                }
                // The entry is removed whether or not a callback was stored. Each publish result
                // is reported at most once, and the id is then free for a new publish.
                publishCallbacks.remove(stream.getId());
                break;

            case SUBSCRIBE:
                subscribeCallback = subscribeCallbacks.get(stream.getId());
                if (subscribeCallback != null) {
                    subscribeCallback.onSuccess((RemoteStream) stream);
                }
                subscribeCallbacks.remove(stream.getId());
                // Clearing here stops the options of a finished subscribe from applying to the
                // next subscribe made without options.
                subscribeOptions = null;
                break;
        }
    }

    void onStreamActionFailed(ConferenceStreamAction action, Stream stream,
                              WoogeenException e) {
        ActionCallback<Void> publishCallback;
        ActionCallback<RemoteStream> subscribeCallback;
        String streamId = stream.getId();
        switch (action) {
            case PUBLISH:
                publishCallback = publishCallbacks.get(streamId);
                if (publishCallback != null) {
                    publishCallback.onFailure(e);
                }
                publishCallbacks.remove(streamId);
                break;

            case SUBSCRIBE:
                subscribeCallback = subscribeCallbacks.get(streamId);
                if (subscribeCallback != null) {
                    subscribeCallback.onFailure(e);
                }
                subscribeCallbacks.remove(stream.getId());
                break;
        }
    }

    // /////////////////////////////////////////////////////
    // Internal method to handle CallbackInternal events.
    // ///////////////////////////////////////////////////
    void invokeFailureOnAllCallbacks(ConferenceStreamAction action, WoogeenException e) {
        switch (action) {
            case PUBLISH:
                if(publishCallbacks == null){
                    break;
                }
                Iterator<Map.Entry<String, ActionCallback<Void>>> publishIterator = publishCallbacks
                        .entrySet().iterator();
                // Entries are removed through the iterator, which is the way to drop them during
                // iteration without a ConcurrentModificationException.
                while (publishIterator.hasNext()) {
                    Map.Entry<String, ActionCallback<Void>> entry = publishIterator
                            .next();
                    if (entry.getValue() != null) {
                        entry.getValue().onFailure(e);
                    }
                    publishIterator.remove();
                }
                break;

            case SUBSCRIBE:
                if(subscribeCallbacks == null) {
                    break;
                }
                Iterator<Map.Entry<String, ActionCallback<RemoteStream>>> subscribeIterator = subscribeCallbacks
                        .entrySet().iterator();
                while (subscribeIterator.hasNext()) {
                    Map.Entry<String, ActionCallback<RemoteStream>> entry = subscribeIterator
                            .next();
                    if (entry.getValue() != null) {
                        entry.getValue().onFailure(e);
                    }
                    subscribeIterator.remove();
                }
                break;
        }
    }

    // ////////////////////////////////////////////////////
    // Internal method to Manage PeerConnectionChannel
    // //////////////////////////////////////////////////
    private void getConnectionStats(final Stream stream, final ActionCallback<ConnectionStats> callback) {
        ConferencePeerConnectionChannel peerConnectionChannel = null;
        int i = 0;

        if (stream == null) {
            Log.d(TAG, "Stream is disposed, please try later");
            return;
        }
        String streamId = stream.getId();
        if (localPCChannels == null) {
            Log.d(TAG, "There is no peerconnection channel to publish stream");
        } else {
            // Published channels are searched before subscribed ones, and the first channel with a
            // matching stream id answers.
            for (i = 0; i < localPCChannels.size(); i++) {
                peerConnectionChannel = localPCChannels.get(i);
                if (peerConnectionChannel != null) {
                    if (peerConnectionChannel.getStreamId().equals(streamId)) {
                        peerConnectionChannel.getStats(callback);
                        return;
                    }
                }
            }
        }

        if (remotePCChannels == null) {
            Log.d(TAG, "There is no peerconnection channel to subscribe stream");
        } else {
            for (i = 0; i < remotePCChannels.size(); i++) {
                peerConnectionChannel = remotePCChannels.get(i);
                if (peerConnectionChannel != null) {
                    if (peerConnectionChannel.getStreamId().equals(streamId)) {
                        peerConnectionChannel.getStats(callback);
                        return;
                    }
                }
            }
        }
        Log.d(TAG,
                "There is no peerconnection channel to get statistics of the stream");
    }

    public void send(String message, final ActionCallback<Void> callback){
        // A null receiver is sent as "all".
        send(message, null, callback);
    }

    /**
     * Send custom message to the server.
     * @param message custom message
     * @param receiver receiver of the meesage. can be "all" or the user ID
     * @param callback Callback that will be called when the operation finished.
     */
    public void send(String message, String receiver, final ActionCallback<Void> callback) {
        if (message == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("message cannot be null."));
            }
            return;
        }
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Client is not joined to a conference."));
            }
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("type", "data");
            json.put("data", message);
            if (receiver != null) {
                json.put("receiver", receiver);
            } else {
                json.put("receiver", "all");
            }
            socketClient.sendMsg(SocketClient.SENDDATA, json, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        if (args[0].toString().equals("success")) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(new WoogeenException("Send message failed. Server returns: " + args[0].toString()));
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Send message failed."));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
            }
        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    // ////////////////////////////////////////////////
    // Internal methods for RoomClient interact
    // //////////////////////////////////////////////
    void changeState(RoomState state) {
        // A change to the current state is ignored and not logged.
        if (this.state == state) {
            return;
        }
        Log.d(TAG, "Change State=" + state);
        this.state = state;
    }

    void removePeerConnectionChannel(String streamId) {
        if (remotePCChannels == null) {
            return;
        }
        ConferencePeerConnectionChannel peer = null;
        String name = "";
        // Walks both lists as one index range. Indexes below localPCChannels.size() address
        // published channels, and the rest address subscribed ones, shifted down by that size.
        // With 2 local and 3 remote channels, i = 4 reads remotePCChannels.get(2).
        for (int i = 0; i < localPCChannels.size() + remotePCChannels.size(); i++) {
            if (i < localPCChannels.size()) {
                peer = localPCChannels.get(i);
            } else {
                peer = remotePCChannels.get(i - localPCChannels.size());
            }
            if (peer.getStreamId().equals(streamId)) {
                peer.close();
                // This test runs before the removal below, so it still sees the size the index was
                // computed against and picks the right list and message name.
                if (i < localPCChannels.size()) {
                    localPCChannels.remove(peer);
                    name = SocketClient.UNPUBLISH;
                } else {
                    remotePCChannels.remove(peer);
                    name = SocketClient.UNSUBSCRIBE;
                }
                try {
                    // The server is told only after the channel is already closed and dropped. A
                    // send failure is only logged, so the local removal stands either way.
                    socketClient.sendMsg(name, streamId);
                } catch (WoogeenException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    void addLocalPeerConnectionChannel(ConferencePeerConnectionChannel pcc) {
        if (pcc == null) {
            return;
        }
        if (localPCChannels == null) {
            localPCChannels = new ArrayList<ConferencePeerConnectionChannel>();
        }

        // Adding a channel that is already present does nothing.
        if (!localPCChannels.contains(pcc)) {
            localPCChannels.add(pcc);
        }
    }

    /**
     * Pause the video of a published stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be paused.
     *                 It can only be a LocalStream published instance.
     * @param callback Callback that will be called when video is paused, or an error occurred
     */
    public void pauseVideo(Publishable stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause video on a NULL stream."));
            }
            return;
        }

        // true selects the published lists for the lookup and the "out" direction in the control
        // message.
        processStreamSetting(stream.getId(), true, MSG_VIDEO_OFF, callback);
    }

    /**
     * Pause the video of a subscribed stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be paused.
     *                 It can only be a RemoteStream subscribed instance.
     * @param callback Callback that will be called when video is paused, or an error occurred
     */
    public void pauseVideo(RemoteStream stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause video on a NULL stream."));
            }
            return;
        }

        // false selects the subscribed channels for the lookup and the "in" direction in the
        // control message.
        processStreamSetting(stream.getId(), false, MSG_VIDEO_OFF, callback);
    }

    /**
     * Play the video of a published stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be played.
     *                 It can only be a LocalStream published instance.
     * @param callback Callback that will be called when video is played, or an error occurred
     */
    public void playVideo(Publishable stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play video on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), true, MSG_VIDEO_ON, callback);
    }

    /**
     * Play the video of a subscribed stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be played.
     *                 It can only be a RemoteStream subscribed instance.
     * @param callback Callback that will be called when video is played, or an error occurred
     */
    public void playVideo(RemoteStream stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play video on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_VIDEO_ON, callback);
    }

    /**
     * Pause the audio of a published stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be paused.
     *                 It can only be a LocalStream published instance.
     * @param callback Callback that will be called when audio is paused, or an error occurred
     */
    public void pauseAudio(Publishable stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause audio on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), true, MSG_AUDIO_OFF, callback);
    }

    /**
     * Pause the audio of a subscribed stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be paused.
     *                 It can only be a RemoteStream subscribed instance.
     * @param callback Callback that will be called when audio is paused, or an error occurred
     */
    public void pauseAudio(RemoteStream stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause audio on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_AUDIO_OFF, callback);
    }

    /**
     * Play the audio of a published stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be played.
     *                 It can only be a LocalStream published instance.
     * @param callback Callback that will be called when audio is played, or an error occurred
     */
    public void playAudio(Publishable stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play audio on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), true, MSG_AUDIO_ON, callback);
    }

    /**
     * Play the audio of a subscribed stream. The result will be notified by the callback
     *
     * @param stream   Stream is the media stream to be played.
     *                 It can only be a RemoteStream subscribed instance.
     * @param callback Callback that will be called when audio is played, or an error occurred
     */
    public void playAudio(RemoteStream stream, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play audio on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_AUDIO_ON, callback);
    }

    private void processStreamSetting(String streamId, boolean local, int action, ActionCallback<Void> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("client is not connected to any room."));
            }
            return;
        }

        if ((streamId == null) || streamId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("stream id is invalid."));
            }
            return;
        }

        try {
            JSONObject jsonObject = null;
            boolean found = false;

            if (local) {
                // For a local stream, both published channels and external streams are searched.
                // External streams have no channel, so they are matched by their own id.
                for (int i = 0; i < localPCChannels.size(); i++) {
                    if (localPCChannels.get(i).getStreamId().equals(streamId)) {
                        found = true;
                        break;
                    }
                }

                for (int i = 0; i < externalStreams.size(); i++) {
                    if (externalStreams.get(i).getId().equals(streamId)) {
                        found = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < remotePCChannels.size(); i++) {
                    if (remotePCChannels.get(i).getStreamId().equals(streamId)) {
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                jsonObject = mkCtrlPayload(streamId, local, action);
            } else {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("invalid stream."));
                }
                return;
            }

            if (jsonObject == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("failed to generate JSON message."));
                }
                return;
            }

            socketClient.sendMsg(SocketClient.SENDDATA, jsonObject, new Ack() {
                public void call(Object... args) {
                    if (args[0].toString().equals("success")) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            // The failure text is read from the second reply value, so a
                            // non-success reply is expected to carry one.
                            callback.onFailure(new WoogeenException("stream setting failed." + args[1].toString()));
                        }
                    }
                }
            });

        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        }
    }

    /**
     * Builds {"type": "control", "payload": {"streamId": id, "action": a}}. The action joins kind,
     * direction and switch with dashes: pausing video on a published stream gives "video-out-off",
     * and playing audio on a subscribed one gives "audio-in-on". Any action code other than the
     * four MSG_ constants throws.
     */
    private JSONObject mkCtrlPayload(String streamId, boolean local, int action) throws Exception {
        JSONObject child = new JSONObject();
        child.put("streamId", streamId);
        switch (action) {
            case MSG_VIDEO_ON:
                child.put("action", "video-" + (local ? "out" : "in") + "-on");
                break;
            case MSG_VIDEO_OFF:
                child.put("action", "video-" + (local ? "out" : "in") + "-off");
                break;
            case MSG_AUDIO_ON:
                child.put("action", "audio-" + (local ? "out" : "in") + "-on");
                break;
            case MSG_AUDIO_OFF:
                child.put("action", "audio-" + (local ? "out" : "in") + "-off");
                break;
            default:
                throw new WoogeenException("unknown action message");
        }

        JSONObject parent = new JSONObject();
        parent.put("type", "control");
        parent.put("payload", child);
        return parent;
    }

    int getMaxVideoBw() {
        return maxVideoBw;
    }

    int getMaxAudioBw() {
        return maxAudioBw;
    }

    MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    /**
     * A list of users.
     * @return Users who have joinned the conference.
     * @see User
     */
    public List<User> getUsers() {
        // Returns the internal list itself, not a copy. Callers see later joins and leaves, and
        // any change they make affects this client.
        return users;
    }

    /**
     * A list of remoteStreams.
     * @return remoteStreams published by other users.
     * @see RemoteStream
     */
    public List<RemoteStream> getRemoteStreams() {
        // Returns the internal list itself, not a copy, so it reflects later additions and
        // removals.
        return remoteStreams;
    }

    /**
     * Gets the region of a subsribed mixed stream.
     * @param stream mixed stream.
     * @param callback Callback that will be called with region Id when region is got, or an error occurred
     */
    public void getRegion(RemoteStream stream, final ActionCallback<String> callback)
    {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Conference is not connected."));
            }
            return;
        }

        if(stream == null){
            if (callback != null) {
                callback.onFailure(new WoogeenException("stream is invalid."));
            }
            return;
        }

        Log.d(TAG, "getRegion: " + stream.getId());

        try {
            JSONObject getMsg = new JSONObject();
            getMsg.put("id", stream.getId());
            socketClient.sendMsg(SocketClient.GETREGION, getMsg, new Ack(){
                @Override
                public void call(Object... arg0) {
                    // On failure the second reply value carries the error text. On success it must
                    // be a JSON object with a region field.
                    if (!arg0[0].toString().equals("success")) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException(arg0[1].toString()));
                        }
                        return;
                    }

                    try{
                        JSONObject regionObj = (JSONObject)arg0[1];
                        String regionId = regionObj.getString("region");
                        if (callback != null) {
                            callback.onSuccess(regionId);
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
            }
        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Set the region of a subscribed mixed stream.
     * @param stream mixed stream.
     * @param region Id of the region which the mixed stream will be put into.
     * @param callback called when action succeeded or failed.
     */
    public void setRegion(RemoteStream stream, String region, final ActionCallback<Void> callback) {
        if (state != RoomState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Conference is not connected."));
            }
            return;
        }

        // The region is passed through as given; only null is rejected.
        if(stream == null || region == null){
            if (callback != null) {
                callback.onFailure(new WoogeenException("stream or region is invalid."));
            }
            return;
        }

        try {
            JSONObject setMsg = new JSONObject();
            setMsg.put("id", stream.getId());
            setMsg.put("region", region);
            Log.d(TAG, "setRegion");
            socketClient.sendMsg(SocketClient.SETREGION, setMsg, new Ack(){
                @Override
                public void call(Object... arg0) {
                    if (!arg0[0].toString().equals("success")) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException(arg0[1].toString()));
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
            }
        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    // Observer interface to get socketClient events. Not for public.
    @Override
    public void onMessage(boolean local, String streamId, String message) {
        ConferencePeerConnectionChannel peerConnectionChannel = null;
        // A signaling message goes to the first channel in the chosen list whose stream id
        // matches. A message for an unknown stream is dropped.
        List<ConferencePeerConnectionChannel> channels = local ? localPCChannels
                : remotePCChannels;
        for (int i = 0; i < channels.size(); i++) {
            peerConnectionChannel = channels.get(i);
            if (peerConnectionChannel.getStreamId().equals(streamId)) {
                peerConnectionChannel.onMessage(message);
                break;
            }
        }
    }

    public interface ConferenceClientObserver {

        /**
         * The callback of new user joined. Triggered when other participant
         * joined the same conference.
         *
         * @param user User who has joined the conference.
         */
        void onUserJoined(User user);

        /**
         * The callback of somebody left the conference. Triggered when
         * participant left the same conference.
         *
         * @param user User who has left the conference.
         */
        void onUserLeft(User user);

        /**
         * The callback of new remote stream published. Triggered when another
         * participant published a stream.
         *
         * @param stream New stream instance that published by others.
         * @see RemoteStream
         */
        void onStreamAdded(RemoteStream stream);

        /**
         * The callback of one remote stream removed. Triggered when Another
         * participant removed one stream.
         *
         * @param stream The stream instance that published by others and already removed.
         * @see RemoteStream
         */
        void onStreamRemoved(RemoteStream stream);

        /**
         * The callback of server disconnected.
         */
        void onServerDisconnected();

        /**
         * The callback of receiving custom message.
         * @param message The message content
         */
        void onMessageReceived(String message, String senderId, boolean isPublic);

        /**
         * Triggered when some user starts recording.
         * @param recorderId id of the recorder
         */
        void onRecorderAdded(String recorderId);

        /**
         * Triggered when some user stops recording.
         * @param recorderId id of the recorder
         */
        void onRecorderRemoved(String recorderId);

        /**
         * Triggered when the server is recovered from recording errors.
         * @param recorderId id of the recorder
         */
        void onRecorderContinued(String recorderId);
    }
}
