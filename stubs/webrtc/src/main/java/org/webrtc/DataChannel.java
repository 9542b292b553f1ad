/*
 * Stand-in for the native WebRTC library's DataChannel. A channel opens once its peer connection
 * has negotiated data and is joined to another peer connection in this process; messages then go
 * to the channel of the same label there.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    /** Channel options; the stand-in's channels are reliable and ordered. */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    private final PeerConnection owner;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    /** The channel of the same label on the joined peer connection. */
    volatile DataChannel remote;

    DataChannel(String label, PeerConnection owner) {
        this.label = label;
        this.owner = owner;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    void changeState(final State newState) {
        state = newState;
        owner.post(new Runnable() {
            @Override
            public void run() {
                Observer o = observer;
                if (o != null) {
                    o.onStateChange();
                }
            }
        });
    }

    /** Sends a copy of the buffer's remaining bytes; false while the channel is not open. */
    public boolean send(Buffer buffer) {
        final DataChannel target = remote;
        if (state != State.OPEN || target == null) {
            return false;
        }
        ByteBuffer source = buffer.data.duplicate();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        final Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
        target.owner.post(new Runnable() {
            @Override
            public void run() {
                Observer o = target.observer;
                if (o != null) {
                    o.onMessage(copy);
                }
            }
        });
        return true;
    }

    public void close() {
        if (state != State.CLOSED) {
            changeState(State.CLOSED);
        }
        remote = null;
    }
}
