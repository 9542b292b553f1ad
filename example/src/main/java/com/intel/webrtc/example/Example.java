/*
 * Runs two SDK scenarios inside one Robolectric JUnit test. The first is a conference against an
 * in-process ConferenceServer, reached through ManagerClient. The second is a peer-to-peer chat
 * between two PeerClients joined by an in-memory signaling hub. Each asynchronous step is made
 * blocking: SDK callbacks go into a Waiter, observer events go into a queue, and each step polls
 * with a ten-second limit. The steps therefore run strictly in order, and a missing event ends the
 * run with an AssertionError.
 */
package com.intel.webrtc.example;

import android.hardware.Camera;
import android.util.Base64;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ClientContext;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.conference.ConferenceClient;
import com.intel.webrtc.conference.Room;
import com.intel.webrtc.conference.User;
import com.intel.webrtc.conference.manager.ManagerClient;
import com.intel.webrtc.p2p.InMemorySignalingChannel;
import com.intel.webrtc.p2p.PeerClient;
import com.intel.webrtc.stub.server.ConferenceServer;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.EglBase;

/**
 * What an app does with the SDK: a conference on the stand-in server, then a P2P chat. Robolectric
 * is its Android host (its camera stands for the device's), so it runs as a JUnit test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // Runs the class through JUnit so Robolectric still supplies the Android classes; each
        // failure is printed with its stack trace, and the exit status is 0 on success and 1
        // otherwise.
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        System.out.println(result.wasSuccessful() ? "Example finished." : "Example failed.");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits for a callback and returns its result; a failure ends the example. */
    static class Waiter<T> implements ActionCallback<T> {
        /**
         * One entry per callback. LinkedBlockingQueue refuses null elements, so a null success
         * value is stored as the Waiter.class marker and turned back into null by result.
         */
        private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        public void onSuccess(T result) {
            results.add(result == null ? Waiter.class : result);
        }

        public void onFailure(WoogeenException e) {
            results.add(e);
        }

        @SuppressWarnings("unchecked")
        T result(String step) throws Exception {
            // poll returns null after ten seconds, and that timeout is reported like a failure
            // callback, so a step either yields its value or stops the example with the step's
            // name in the message.
            Object result = results.poll(10, TimeUnit.SECONDS);
            if (result == null || result instanceof Exception) {
                throw new AssertionError(step + " failed: " + (result == null ? "timed out" : ((Exception) result).getMessage()));
            }
            return result == Waiter.class ? null : (T) result;
        }
    }

    /**
     * Takes the next observer event in arrival order; callers cast it to the type they expect, so
     * each scenario depends on events arriving in the order its steps trigger them.
     */
    private static Object next(BlockingQueue<Object> events, String what) throws InterruptedException {
        Object event = events.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no " + what);
        }
        return event;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port; the socket is closed on return and
        // only the number is kept for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void run() throws Exception {
        // Gives Robolectric's camera shadow one front-facing camera at index 0 and hands the SDK
        // the application and EGL contexts, before either scenario creates a LocalCameraStream.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        EglBase egl = EglBase.create();
        ClientContext.setVideoHardwareAccelerationOptions(egl.getEglBaseContext(), egl.getEglBaseContext());

        // restPort is both given to the server and used in the ManagerClient URL; the second port
        // goes only to the server. Service name and key are the same on both sides.
        int restPort = freePort();
        ConferenceServer server = new ConferenceServer("127.0.0.1", restPort, freePort(), "service", "key");
        server.start();
        try {
            conference(new ManagerClient("http://127.0.0.1:" + restPort + "/", "service", "key"));
        } finally {
            server.stop();
        }
        p2p();
    }

    private void conference(ManagerClient manager) throws Exception {
        Room room = manager.createRoom(new Room("example"));
        System.out.println("Room created: " + room.getId() + " (" + room.getName() + ")");
        ConferenceClient alice = new ConferenceClient(null);
        ConferenceClient bob = new ConferenceClient(null);
        // Records only what the scenario waits for: added streams as RemoteStream objects, and
        // messages and departures as "message:" and "left:" strings.
        final BlockingQueue<Object> bobEvents = new LinkedBlockingQueue<>();
        bob.addObserver(new ConferenceClient.ConferenceClientObserver() {
            public void onUserJoined(User user) { }
            public void onUserLeft(User user) { bobEvents.add("left:" + user.getName()); }
            public void onStreamAdded(RemoteStream stream) { bobEvents.add(stream); }
            public void onStreamRemoved(RemoteStream stream) { }
            public void onServerDisconnected() { }
            public void onMessageReceived(String message, String sender, boolean isPublic) {
                bobEvents.add("message:" + message);
            }
            public void onRecorderAdded(String id) { }
            public void onRecorderRemoved(String id) { }
            public void onRecorderContinued(String id) { }
        });
        Waiter<User> aliceJoined = new Waiter<>();
        alice.join(token(manager, room, "alice"), aliceJoined);
        System.out.println("Alice joined as " + aliceJoined.result("join").getId());
        Waiter<User> bobJoined = new Waiter<>();
        bob.join(token(manager, room, "bob"), bobJoined);
        System.out.println("Bob joined as " + bobJoined.result("join").getId() + "; users: " + bob.getUsers().size());
        // The first stream Bob hears of after joining is consumed and dropped, so the next stream
        // event in the queue is the one Alice publishes below.
        next(bobEvents, "mixed stream");

        LocalCameraStream camera = new LocalCameraStream(null);
        Waiter<Void> published = new Waiter<>();
        alice.publish(camera, published);
        published.result("publish");
        System.out.println("Alice published " + camera.getId());
        RemoteStream remote = (RemoteStream) next(bobEvents, "published stream");
        Waiter<RemoteStream> subscribed = new Waiter<>();
        bob.subscribe(remote, subscribed);
        // subscribe returns the stream that carries the media, whose track counts are printed.
        RemoteStream media = subscribed.result("subscribe");
        System.out.println("Bob subscribed " + media.getId() + ": " + media.getMediaStream().videoTracks.size()
                + " video and " + media.getMediaStream().audioTracks.size() + " audio track(s)");

        Waiter<Void> sent = new Waiter<>();
        alice.send("Hello from Alice", sent);
        sent.result("send");
        System.out.println("Bob received " + next(bobEvents, "message"));

        Waiter<Void> left = new Waiter<>();
        alice.leave(left);
        left.result("leave");
        System.out.println("Alice left; Bob saw " + next(bobEvents, "leave"));
        // Bob leaves without waiting for a result; the camera is closed once both clients are
        // done.
        bob.leave(null);
        camera.close();
    }

    private static String token(ManagerClient manager, Room room, String user) throws Exception {
        // The manager's token string is Base64-encoded without line breaks (NO_WRAP), and that
        // encoded text is what join takes.
        return Base64.encodeToString(manager.createToken(room.getId(), user, "presenter").getBytes(), Base64.NO_WRAP);
    }

    private void p2p() throws Exception {
        // Both clients share one Hub so they can reach each other; the names passed to connect
        // become their ids on it.
        InMemorySignalingChannel.Hub hub = new InMemorySignalingChannel.Hub();
        PeerClient alice = new PeerClient(null, new InMemorySignalingChannel(hub));
        PeerClient bob = new PeerClient(null, new InMemorySignalingChannel(hub));
        final BlockingQueue<Object> aliceEvents = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> bobEvents = new LinkedBlockingQueue<>();
        alice.addObserver(new Peer(aliceEvents));
        bob.addObserver(new Peer(bobEvents));
        Waiter<String> aliceConnected = new Waiter<>();
        alice.connect("alice", aliceConnected);
        Waiter<String> bobConnected = new Waiter<>();
        bob.connect("bob", bobConnected);
        System.out.println("P2P clients connected: " + aliceConnected.result("connect") + ", "
                + bobConnected.result("connect"));

        // The reads follow the handshake: invite makes Bob report the invitation, accept makes
        // Alice report the acceptance and then the chat start, and Bob reports his own chat start.
        alice.invite("bob", null);
        System.out.println("Bob " + next(bobEvents, "invitation"));
        bob.accept("alice", null);
        System.out.println("Alice: " + next(aliceEvents, "acceptance") + ", " + next(aliceEvents, "chat start"));
        System.out.println("Bob: " + next(bobEvents, "chat start"));

        LocalCameraStream camera = new LocalCameraStream(null);
        Waiter<Void> published = new Waiter<>();
        alice.publish(camera, "bob", published);
        published.result("publish");
        RemoteStream remote = (RemoteStream) next(bobEvents, "stream");
        System.out.println("Bob got a stream from " + remote.getRemoteUserId() + ": "
                + remote.getMediaStream().videoTracks.size() + " video and "
                + remote.getMediaStream().audioTracks.size() + " audio track(s)");
        alice.send("Hi Bob", "bob", null);
        System.out.println("Bob received " + next(bobEvents, "text"));
        // Stopping closes Alice's side at once and reports it to her observer; Bob learns of it
        // from a STOP message, which this scenario does not wait for.
        alice.stop("bob", null);
        System.out.println("Chat " + next(aliceEvents, "chat stop"));
        camera.close();
    }

    /** Puts a PeerClient's events into a queue. */
    private static class Peer implements PeerClient.PeerClientObserver {
        /**
         * Every event except disconnection and stream removal is added, as readable text or the
         * RemoteStream itself.
         */
        private final BlockingQueue<Object> events;

        Peer(BlockingQueue<Object> events) {
            this.events = events;
        }

        public void onServerDisconnected() { }
        public void onInvited(String peerId) { events.add("invited by " + peerId); }
        public void onAccepted(String peerId) { events.add("accepted by " + peerId); }
        public void onDenied(String peerId) { events.add("denied by " + peerId); }
        public void onChatStarted(String peerId) { events.add("chat started with " + peerId); }
        public void onChatStopped(String peerId) { events.add("stopped with " + peerId); }
        public void onStreamAdded(RemoteStream stream) { events.add(stream); }
        public void onStreamRemoved(RemoteStream stream) { }
        public void onDataReceived(String peerId, String message) { events.add("'" + message + "' from " + peerId); }
    }
}
