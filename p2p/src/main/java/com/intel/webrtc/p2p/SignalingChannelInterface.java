package com.intel.webrtc.p2p;

import com.intel.webrtc.base.ActionCallback;

/**
 * The SignalingChannelInterface class represents the actual channel that transmits control
 * and signaling messages between Intel Collaboration Suite Client and Signaling
 * Server.
 * <p>
 * An object of this class represents a signaling channel to communicate with Intel
 * Collaboration Suite Signaling Server.
 */
public interface SignalingChannelInterface {
    /**
     * Callback for events the channel raises on its own, as opposed to the per-call ActionCallback
     * results of connect, disconnect and sendMessage.
     */
    public interface SignalingChannelObserver {
        void onServerDisconnected();
        void onMessage(final String message, final String target);
    }

    /**
     * connect
     * <p>
     * Connect the signaling channel
     * <p>
     *
     * @param token  The token used for connecting to server.
     * @param callback Callback function to invoke when this operation is finished
     */
    public void connect(final String token, final ActionCallback<String> callback);

    /**
     * disconnect
     * <p>
     * Disconnect the signaling channel
     * <p>
     *
     * @param callback Callback function to invoke when this operation is finished
     */
    public void disconnect(final ActionCallback<Void> callback);

    /**
     * Send message to a member
     * <p>
     *
     * @param message    message to be sent
     * @param receiverId target member's Id.
     *
     * @param callback Callback function to invoke when this operation is finished
     *
     */
    public void sendMessage(final String message, final String receiverId, final ActionCallback<Void> callback);
    /**
     * Observers registered here receive the SignalingChannelObserver events. Pair each call with
     * removeObserver so that a discarded observer stops receiving them.
     */
    public void addObserver(SignalingChannelObserver obs);
    public void removeObserver(SignalingChannelObserver obs);
}
