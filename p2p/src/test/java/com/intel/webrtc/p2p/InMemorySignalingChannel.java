/*
 * Implements signaling inside one process. A Hub maps each connected id to its channel;
 * sendMessage looks up the receiver there and hands the message to the receiver's observers on the
 * hub's single delivery thread. Because one thread delivers every message of a hub, messages reach
 * observers in the order they were sent, after sendMessage has returned.
 */
package com.intel.webrtc.p2p;

import com.intel.webrtc.base.ActionCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's part of P2P: a signaling channel that routes messages between the PeerClients of one
 * process. The token given to connect is the client's id. Messages are delivered in order on one
 * thread of the hub, as a server would deliver them.
 */
public class InMemorySignalingChannel implements SignalingChannelInterface {

    /** The clients that can reach each other. */
    public static class Hub {
        private final Map<String, InMemorySignalingChannel> clients = new ConcurrentHashMap<>();
        /**
         * A daemon thread, so a hub left running does not keep the JVM alive after the tests end.
         */
        private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Signaling hub");
            thread.setDaemon(true);
            return thread;
        });
    }

    private final Hub hub;
    private final List<SignalingChannelObserver> observers = new CopyOnWriteArrayList<>();
    private String id;

    public InMemorySignalingChannel(Hub hub) {
        this.hub = hub;
    }

    @Override
    public void connect(String token, ActionCallback<String> callback) {
        // Null, empty and already taken tokens all fail with P2P_CONN_AUTH_FAILED; putIfAbsent
        // claims the id atomically. The callback must not be null, since it is called directly.
        if (token == null || token.isEmpty() || hub.clients.putIfAbsent(token, this) != null) {
            callback.onFailure(new WoogeenP2PException(WoogeenP2PException.Code.P2P_CONN_AUTH_FAILED));
            return;
        }
        id = token;
        callback.onSuccess(token);
    }

    @Override
    public void disconnect(ActionCallback<Void> callback) {
        if (id != null) {
            hub.clients.remove(id);
            id = null;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void sendMessage(final String message, String receiverId, ActionCallback<Void> callback) {
        // Fails when the sender is not connected or the receiver id is unknown; the sender id is
        // captured now, so a later disconnect does not change who the message is from.
        final InMemorySignalingChannel receiver = receiverId == null ? null : hub.clients.get(receiverId);
        if (id == null || receiver == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException(WoogeenP2PException.Code.P2P_MESSAGING_TARGET_UNREACHABLE));
            }
            return;
        }
        final String sender = id;
        hub.delivery.execute(() -> {
            for (SignalingChannelObserver observer : receiver.observers) {
                observer.onMessage(message, sender);
            }
        });
        // Success means only that the message was queued for delivery.
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void addObserver(SignalingChannelObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(SignalingChannelObserver observer) {
        observers.remove(observer);
    }
}
