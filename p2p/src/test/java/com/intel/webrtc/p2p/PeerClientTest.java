/*
 * Tests PeerClient end to end: alice and bob connect to one in-memory hub, and each test drives
 * them through invitations, publishing, data and stats while waiting on observer events. Events
 * turns each callback into "name:peer" text, and Result collects one callback outcome; both are
 * polled with a ten-second limit, so assertions also check arrival order. Some checks read by
 * reflection the SDP a channel applied, and one test plays the remote peer by hand with raw
 * signaling messages.
 */
package com.intel.webrtc.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ClientContext;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.LocalScreenStream;
import com.intel.webrtc.base.LocalScreenStreamParameters;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class PeerClientTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own hub and ids never collide
     * across tests.
     */
    private final InMemorySignalingChannel.Hub hub = new InMemorySignalingChannel.Hub();

    /** Every event as "name:peer" text, and the last remote stream. */
    private static class Events implements PeerClient.PeerClientObserver {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * volatile because it is written on the delivery thread and read on the test thread.
         */
        volatile RemoteStream stream;

        String next() throws InterruptedException {
            String event = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event", event);
            return event;
        }

        public void onServerDisconnected() { queue.add("disconnected"); }
        public void onInvited(String peerId) { queue.add("invited:" + peerId); }
        public void onAccepted(String peerId) { queue.add("accepted:" + peerId); }
        public void onDenied(String peerId) { queue.add("denied:" + peerId); }
        public void onChatStarted(String peerId) { queue.add("started:" + peerId); }
        public void onChatStopped(String peerId) { queue.add("stopped:" + peerId); }
        public void onStreamAdded(RemoteStream s) { stream = s; queue.add("added:" + s.getRemoteUserId()); }
        public void onStreamRemoved(RemoteStream s) { queue.add("removed:" + s.getRemoteUserId()); }
        public void onDataReceived(String peerId, String message) { queue.add("data:" + peerId + ":" + message); }
    }

    /** Waits for one callback; returns its result or its exception. */
    private static class Result<T> implements ActionCallback<T> {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        /**
         * "ok" marks a null success, because LinkedBlockingQueue refuses null elements.
         */
        public void onSuccess(T value) { queue.add(value == null ? "ok" : value); }
        public void onFailure(WoogeenException e) { queue.add(e); }

        Object get() throws InterruptedException {
            Object value = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no result", value);
            return value;
        }
    }

    private final Events aliceEvents = new Events();
    private final Events bobEvents = new Events();
    private PeerClient alice;
    private PeerClient bob;

    @Before
    public void setUp() throws Exception {
        // Same device setup as the example: a front camera at index 0 and the SDK's application
        // and EGL contexts, all before the clients connect.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        EglBase egl = EglBase.create();
        ClientContext.setVideoHardwareAccelerationOptions(egl.getEglBaseContext(), egl.getEglBaseContext());
        alice = client("alice", aliceEvents);
        bob = client("bob", bobEvents);
    }

    private PeerClient client(String id, Events events) throws Exception {
        PeerClient client = new PeerClient(new PeerClientConfiguration(), new InMemorySignalingChannel(hub));
        client.addObserver(events);
        Result<String> connected = new Result<>();
        client.connect(id, connected);
        // The hub's connect returns the token as the id, so each client is known by the name
        // passed in.
        assertEquals(id, connected.get());
        return client;
    }

    private void startChat() throws Exception {
        // Expected order: bob is invited, alice hears the acceptance before her chat start, then
        // bob's chat starts.
        alice.invite("bob", null);
        assertEquals("invited:alice", bobEvents.next());
        bob.accept("alice", null);
        assertEquals("accepted:bob", aliceEvents.next());
        assertEquals("started:bob", aliceEvents.next());
        assertEquals("started:alice", bobEvents.next());
    }

    @Test
    public void chatWithStreamDataAndStats() throws Exception {
        startChat();
        LocalCameraStream stream = new LocalCameraStream(null);
        PublishOptions options = new PublishOptions();
        options.setMaximumVideoBandwidth(500);
        Result<Void> published = new Result<>();
        // With options, the 500 video cap applies to this publish and stays on alice afterwards.
        alice.publish(stream, "bob", options, published);
        assertEquals("ok", published.get());
        assertEquals("added:alice", bobEvents.next());
        RemoteStream remote = bobEvents.stream;
        assertTrue(remote instanceof RemoteCameraStream);
        // The name survives the connection, and a camera stream arrives as RemoteCameraStream with
        // one video and one audio track.
        assertEquals(stream.getName(), remote.getName());
        assertEquals(1, remote.getMediaStream().videoTracks.size());
        assertEquals(1, remote.getMediaStream().audioTracks.size());

        alice.send("hello", "bob", null);
        assertEquals("data:alice:hello", bobEvents.next());
        bob.send("hi", "alice", null);
        assertEquals("data:bob:hi", aliceEvents.next());
        // Alice's bandwidth went into the remote SDP she applied.
        assertTrue(remoteSdp(alice.channels.get("bob")).contains("a=mid:video\r\nb=AS:500\r\n"));

        Result<ConnectionStats> stats = new Result<>();
        alice.getConnectionStats("bob", stream, stats);
        ConnectionStats connectionStats = (ConnectionStats) stats.get();
        // Two stats entries, one per track of the camera stream, each with a track id that starts
        // with the stream's name.
        assertEquals(2, connectionStats.mediaTracksStatsList.size());
        for (ConnectionStats.MediaTrackStats trackStats : connectionStats.mediaTracksStatsList) {
            assertTrue(trackStats.trackId.startsWith(stream.getName()));
        }

        Result<Void> again = new Result<>();
        // Publishing a stream already published to this peer fails in the channel with
        // WoogeenIllegalArgumentException.
        alice.publish(stream, "bob", again);
        assertTrue(again.get() instanceof WoogeenIllegalArgumentException);

        alice.unpublish(stream, "bob", null);
        assertEquals("removed:alice", bobEvents.next());

        // Stopping from one side is reported on both: alice at once, bob when STOP arrives.
        alice.stop("bob", null);
        assertEquals("stopped:bob", aliceEvents.next());
        assertEquals("stopped:alice", bobEvents.next());
        stream.close();
    }

    @Test
    public void textsSentBeforeTheChannelOpensArriveInOrder() throws Exception {
        startChat();
        // Sent straight after the chat starts, without waiting for the data channel; all three
        // must arrive, in sending order.
        alice.send("one", "bob", null);
        alice.send("two", "bob", null);
        alice.send("three", "bob", null);
        assertEquals("data:alice:one", bobEvents.next());
        assertEquals("data:alice:two", bobEvents.next());
        assertEquals("data:alice:three", bobEvents.next());
    }

    @Test
    public void statsOfAStreamWithoutAudio() throws Exception {
        startChat();
        LocalCameraStream camera = new LocalCameraStream(null);
        LocalScreenStream screen = new LocalScreenStream(new LocalScreenStreamParameters(null, null, 640, 480, false));
        alice.publish(camera, "bob", null);
        // Two publishes to the same peer give two added events; with null callbacks, a failure
        // shows only as a missing event.
        alice.publish(screen, "bob", null);
        assertEquals("added:alice", bobEvents.next());
        assertEquals("added:alice", bobEvents.next());

        Result<ConnectionStats> screenStats = new Result<>();
        alice.getConnectionStats("bob", screen, screenStats);
        List<ConnectionStats.MediaTrackStats> tracks = ((ConnectionStats) screenStats.get()).mediaTracksStatsList;
        assertEquals(1, tracks.size());
        assertTrue(tracks.get(0) instanceof ConnectionStats.VideoSenderMediaTrackStats);
        assertEquals(screen.getMediaStream().videoTracks.get(0).id(), tracks.get(0).trackId);
        Result<ConnectionStats> allStats = new Result<>();
        // A null stream asks for every published track: two for the camera plus one for the screen
        // gives 3.
        alice.getConnectionStats("bob", null, allStats);
        assertEquals(3, ((ConnectionStats) allStats.get()).mediaTracksStatsList.size());
        camera.close();
        screen.close();
    }

    @Test
    public void deniedInvitationAndCallsWithoutAChat() throws Exception {
        alice.invite("bob", null);
        assertEquals("invited:alice", bobEvents.next());
        bob.deny("alice", null);
        assertEquals("denied:bob", aliceEvents.next());

        Result<Void> noChat = new Result<>();
        // Fails in chat before the null stream is checked, because the denied invitation left no
        // chat.
        alice.publish(null, "bob", noChat);
        assertEquals(WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE,
                ((WoogeenP2PException) noChat.get()).getCode());
        Result<Void> noInvitation = new Result<>();
        // deny already consumed the invitation, so accepting it now fails.
        bob.accept("alice", noInvitation);
        assertEquals(WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE,
                ((WoogeenP2PException) noInvitation.get()).getCode());

        // A client that never connected fails chat calls with P2P_CONN_CLIENT_NOT_INITIALIZED.
        PeerClient unconnected = new PeerClient(null, new InMemorySignalingChannel(hub));
        Result<Void> notConnected = new Result<>();
        unconnected.invite("bob", notConnected);
        assertEquals(WoogeenP2PException.Code.P2P_CONN_CLIENT_NOT_INITIALIZED,
                ((WoogeenP2PException) notConnected.get()).getCode());
    }

    @Test
    public void audioCapStaysWhenTheOfferLacksACodec() throws Exception {
        // carol is a bare signaling channel, not a PeerClient, so the test writes the invitation
        // and the offer itself and reads alice's replies from toCarol.
        InMemorySignalingChannel carol = new InMemorySignalingChannel(hub);
        BlockingQueue<String> toCarol = new LinkedBlockingQueue<>();
        carol.addObserver(new SignalingChannelInterface.SignalingChannelObserver() {
            public void onServerDisconnected() { }
            public void onMessage(String message, String from) { toCarol.add(message); }
        });
        carol.connect("carol", new Result<>());
        carol.sendMessage("{\"type\":\"chat-invitation\"}", "alice", null);
        assertEquals("invited:carol", aliceEvents.next());
        alice.accept("carol", null);
        // Opus comes first; G722 is not offered.
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 103\r\nc=IN IP4 0.0.0.0\r\n"
                + "a=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\na=rtpmap:103 ISAC/16000\r\n");
        carol.sendMessage(new JSONObject().put("type", "chat-signal").put("data", offer).toString(), "alice", null);
        String message;
        // Skips each message from alice until one has type answer, waiting up to ten seconds for
        // each.
        do {
            message = toCarol.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", message);
        } while (!message.contains("\"type\":\"answer\""));
        // The remote description alice applied carries a bandwidth line in its audio section,
        // though the offer had none.
        assertTrue(remoteSdp(alice.channels.get("carol")).contains("a=mid:audio\r\nb=AS:"));
        alice.stop("carol", null);
    }

    private static String remoteSdp(PeerConnectionChannel channel) throws Exception {
        // Reads PeerConnectionChannel's private peerConnection field by reflection to get the
        // applied remote SDP; the string must match that field's name.
        Field field = PeerConnectionChannel.class.getDeclaredField("peerConnection");
        field.setAccessible(true);
        return ((PeerConnection) field.get(channel)).getRemoteDescription().description;
    }
}
