/*
 * Runs ConferenceClient against a local stub ConferenceServer under Robolectric. Class setup
 * starts the server on free ports and creates one room through ManagerClient, and every join in
 * these tests signs into that room with a token from token(). Before each test, setUp registers a
 * front camera, the application context and an EGL context, which the camera streams need. Events
 * and Result turn observer and action callbacks into blocking queues, so a test can wait up to ten
 * seconds for each answer in turn.
 */
package com.intel.webrtc.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.Camera;
import android.util.Base64;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ClientContext;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.conference.manager.ManagerClient;
import com.intel.webrtc.stub.server.ConferenceServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

/**
 * Robolectric supplies Android classes such as Camera and Base64 on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceClientTest {
    private static ConferenceServer server;
    private static ManagerClient manager;
    private static String roomId;

    @BeforeClass
    public static void startServer() throws Exception {
        // The REST port goes into the manager URL. The second free port is the socket port the
        // server puts into tokens, and clients connect to that one.
        int restPort = ManagerClientTest.freePort();
        server = new ConferenceServer("127.0.0.1", restPort, ManagerClientTest.freePort(), "service", "key");
        server.start();
        manager = new ManagerClient("http://127.0.0.1:" + restPort + "/", "service", "key");
        // The room is created once for the whole class and shared by all tests.
        roomId = manager.createRoom(new Room("conference")).getId();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing, so LocalCameraStream finds a camera to open.
        ShadowCamera.addCameraInfo(0, front);
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        EglBase egl = EglBase.create();
        // One EGL context serves as both the encoder and the decoder context for hardware video.
        ClientContext.setVideoHardwareAccelerationOptions(egl.getEglBaseContext(), egl.getEglBaseContext());
    }

    /** Every event as text; await skips the others until the one wanted. */
    private static class Events implements ConferenceClient.ConferenceClientObserver,
            RemoteMixedStream.RemoteMixedStreamObserver {
        /**
         * Each entry is {event name, payload}. Events that have no payload carry an empty string.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        Object await(String name) throws InterruptedException {
            // Polls in 100 ms steps for up to ten seconds. Events with other names are taken off
            // the queue and dropped, so a later await cannot see them, and tests must await events
            // in the order they need them.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Object[] event = queue.poll(100, TimeUnit.MILLISECONDS);
                if (event != null && event[0].equals(name)) {
                    return event[1];
                }
            }
            throw new AssertionError("no " + name);
        }

        public void onUserJoined(User user) { queue.add(new Object[] {"joined", user}); }
        public void onUserLeft(User user) { queue.add(new Object[] {"left", user}); }
        public void onStreamAdded(RemoteStream stream) { queue.add(new Object[] {"added", stream}); }
        public void onStreamRemoved(RemoteStream stream) { queue.add(new Object[] {"removed", stream}); }
        public void onServerDisconnected() { queue.add(new Object[] {"disconnected", ""}); }
        public void onMessageReceived(String message, String sender, boolean isPublic) {
            // The payload reads sender:message:isPublic, for example "u1:hello:true".
            queue.add(new Object[] {"message", sender + ":" + message + ":" + isPublic});
        }
        public void onRecorderAdded(String id) { queue.add(new Object[] {"recorderAdded", id}); }
        public void onRecorderRemoved(String id) { queue.add(new Object[] {"recorderRemoved", id}); }
        public void onRecorderContinued(String id) { queue.add(new Object[] {"recorderContinued", id}); }
        public void onVideoLayoutChanged() { queue.add(new Object[] {"layout", ""}); }
    }

    private static class Result<T> implements ActionCallback<T> {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        /**
         * LinkedBlockingQueue refuses null, so a null success value is queued as the marker "ok".
         */
        public void onSuccess(T value) { queue.add(value == null ? "ok" : value); }
        public void onFailure(WoogeenException e) { queue.add(e); }

        Object get() throws InterruptedException {
            // A null result here means nothing arrived within ten seconds.
            Object value = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no result", value);
            return value;
        }

        T success() throws InterruptedException {
            Object value = get();
            if (value instanceof WoogeenException) {
                throw new AssertionError(((WoogeenException) value).getMessage());
            }
            // Turns the "ok" marker back into null for callbacks that carry no value.
            @SuppressWarnings("unchecked") T result = value.equals("ok") ? null : (T) value;
            return result;
        }

        String failure() throws InterruptedException {
            Object value = get();
            assertTrue("expected a failure, got " + value, value instanceof WoogeenException);
            return ((WoogeenException) value).getMessage();
        }
    }

    private static String token(String user) throws Exception {
        // The manager's token JSON is Base64-encoded without line breaks, which is the form join
        // decodes. Every user joins as a presenter.
        return Base64.encodeToString(manager.createToken(roomId, user, "presenter").getBytes(), Base64.NO_WRAP);
    }

    private static User join(ConferenceClient client, String user) throws Exception {
        Result<User> joined = new Result<>();
        client.join(token(user), joined);
        return joined.success();
    }

    @Test
    public void twoClientsPublishSubscribeAndTalk() throws Exception {
        Events aEvents = new Events();
        Events bEvents = new Events();
        ConferenceClient a = new ConferenceClient(new ConferenceClientConfiguration());
        // A null configuration is accepted as well as an empty one.
        ConferenceClient b = new ConferenceClient(null);
        a.addObserver(aEvents);
        b.addObserver(bEvents);
        User aUser = join(a, "alice");
        assertEquals("alice", aUser.getName());
        // The first stream a joining client learns of is the server's mix. The stub offers two
        // resolutions for it.
        RemoteMixedStream mix = (RemoteMixedStream) aEvents.await("added");
        assertEquals(2, mix.getSupportedResolutions().size());
        User bUser = join(b, "bob");
        assertTrue(bEvents.await("added") instanceof RemoteMixedStream);
        // Alice is told of Bob only once he joins after her.
        assertEquals("bob", ((User) aEvents.await("joined")).getName());
        // The count includes the local user: both Alice and Bob appear in Bob's list.
        assertEquals(2, b.getUsers().size());

        LocalCameraStream camera = new LocalCameraStream(null);
        PublishOptions options = new PublishOptions();
        // The 500 cap is expected to reappear as "b=AS:500" under the video section of the answer.
        options.setMaximumVideoBandwidth(500);
        Result<Void> published = new Result<>();
        a.publish(camera, options, published);
        published.success();
        // The video cap went into the server's answer, whose lines end in CRLF.
        assertTrue(remoteSdp(a).contains("a=mid:video\r\nb=AS:500\r\n"));
        RemoteStream remote = (RemoteStream) bEvents.await("added");
        // Bob sees Alice's camera under the local stream's id, with Alice's user id as its owner.
        assertEquals(camera.getId(), remote.getId());
        assertEquals(aUser.getId(), remote.getRemoteUserId());

        Result<RemoteStream> subscribed = new Result<>();
        b.subscribe(remote, subscribed);
        RemoteStream media = subscribed.success();
        assertEquals(1, media.getMediaStream().videoTracks.size());
        assertEquals(1, media.getMediaStream().audioTracks.size());

        RemoteMixedStream bMix = null;
        for (RemoteStream stream : b.getRemoteStreams()) {
            if (stream instanceof RemoteMixedStream) {
                bMix = (RemoteMixedStream) stream;
            }
        }
        // Finds the mixed stream among Bob's remote streams; if there were several, the last one
        // found would win.
        SubscribeOptions resolution = new SubscribeOptions();
        // A resolution may be set only when subscribing to a mixed stream; refusedCalls checks the
        // refusal for other streams.
        resolution.setResolution(640, 480);
        Result<RemoteStream> mixSubscribed = new Result<>();
        b.subscribe(bMix, resolution, mixSubscribed);
        mixSubscribed.success();
        // The observer is added before setRegion, so the layout change that follows reaches
        // bEvents.
        bMix.addObserver(bEvents);
        Result<Void> region = new Result<>();
        // Moves Alice's camera into region "2" of the mix; getRegion then reads the same region
        // back.
        b.setRegion(remote, "2", region);
        region.success();
        bEvents.await("layout");
        Result<String> regionId = new Result<>();
        b.getRegion(remote, regionId);
        assertEquals("2", regionId.success());

        // With no receiver the message goes to everyone, so the flag is true. Addressing Alice's
        // id sends it privately, so the flag is false.
        a.send("hello", null);
        assertEquals(aUser.getId() + ":hello:true", bEvents.await("message"));
        b.send("hi", aUser.getId(), null);
        assertEquals(bUser.getId() + ":hi:false", aEvents.await("message"));

        Result<Void> paused = new Result<>();
        a.pauseVideo(camera, paused);
        paused.success();
        Result<Void> played = new Result<>();
        b.playAudio(media, played);
        played.success();

        Result<RecordAck> started = new Result<>();
        // With no options, the server chooses the recorder. Bob is told of it under the id that
        // the ack carries.
        a.startRecorder(started);
        RecordAck ack = started.success();
        assertEquals(ack.getRecorderId(), bEvents.await("recorderAdded"));
        RecordOptions recorder = new RecordOptions();
        recorder.setRecorderId(ack.getRecorderId());
        // Stopping needs the recorder id, taken from the start ack.
        Result<RecordAck> stopped = new Result<>();
        a.stopRecorder(recorder, stopped);
        assertEquals(ack.getRecorderId(), stopped.success().getRecorderId());
        assertEquals(ack.getRecorderId(), bEvents.await("recorderRemoved"));

        // An external stream is only a URL to the server; Bob sees it added under the same id as
        // the local object.
        ExternalStream external = new ExternalStream("rtsp://127.0.0.1/camera");
        Result<Void> externalPublished = new Result<>();
        a.publish(external, externalPublished);
        externalPublished.success();
        assertEquals(external.getId(), ((RemoteStream) bEvents.await("added")).getId());
        // The server counts both connected clients in the room.
        assertEquals(2, manager.getUsers(roomId).size());

        Result<Void> unpublished = new Result<>();
        a.unpublish(external, unpublished);
        unpublished.success();
        assertEquals(external.getId(), ((RemoteStream) bEvents.await("removed")).getId());
        Result<Void> cameraUnpublished = new Result<>();
        a.unpublish(camera, cameraUnpublished);
        cameraUnpublished.success();
        assertEquals(camera.getId(), ((RemoteStream) bEvents.await("removed")).getId());
        camera.close();

        Result<Void> left = new Result<>();
        a.leave(left);
        left.success();
        assertEquals(aUser.getId(), ((User) bEvents.await("left")).getId());
        // Rejoins every 100 ms until join yields a User, failing after ten seconds. A failed join
        // shortly after leaving does not fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Result<User> again = new Result<>();
            a.join(token("alice"), again);
            Object value = again.get();
            if (value instanceof User) {
                break;
            }
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // A null callback is allowed when the result is not checked.
        a.leave(null);
        b.leave(null);
    }

    private static String remoteSdp(ConferenceClient client) throws Exception {
        // Reads the private localPCChannels list of ConferenceClient and the private
        // peerConnection of the first channel. At that point only the camera has been published,
        // so this is the camera's connection, and the method returns its remote SDP text.
        Field channels = ConferenceClient.class.getDeclaredField("localPCChannels");
        channels.setAccessible(true);
        Field connection = PeerConnectionChannel.class.getDeclaredField("peerConnection");
        connection.setAccessible(true);
        Object channel = ((List<?>) channels.get(client)).get(0);
        return ((PeerConnection) connection.get(channel)).getRemoteDescription().description;
    }

    @Test
    public void joinAfterAFailedConnect() throws Exception {
        ConferenceClient client = new ConferenceClient(null);
        // The token points at a free port where nothing listens, so the join must fail. The same
        // client must then still be able to join the real server.
        String noServer = "{\"host\":\"127.0.0.1:" + ManagerClientTest.freePort() + "\",\"secure\":false}";
        Result<User> failed = new Result<>();
        client.join(Base64.encodeToString(noServer.getBytes(), Base64.NO_WRAP), failed);
        failed.failure();
        join(client, "dave");
        client.leave(null);
    }

    @Test
    public void refusedCalls() throws Exception {
        ConferenceClient client = new ConferenceClient(null);
        Result<User> empty = new Result<>();
        // An empty token and a token that is not JSON both give "Invalid token."
        client.join("", empty);
        assertEquals("Invalid token.", empty.failure());
        Result<User> notJson = new Result<>();
        client.join(Base64.encodeToString("not json".getBytes(), Base64.NO_WRAP), notJson);
        assertEquals("Invalid token.", notJson.failure());

        // Publishing, subscribing and sending all fail before the client has joined.
        LocalCameraStream camera = new LocalCameraStream(null);
        Result<Void> publish = new Result<>();
        client.publish(camera, publish);
        publish.failure();
        // Built locally, this stream was never announced by the server, so the client does not
        // know it.
        RemoteStream stream = new com.intel.webrtc.base.RemoteCameraStream("id", "user", true, true);
        Result<RemoteStream> subscribe = new Result<>();
        client.subscribe(stream, subscribe);
        subscribe.failure();
        Result<Void> send = new Result<>();
        client.send("text", send);
        send.failure();

        join(client, "carol");
        Result<User> twice = new Result<>();
        // A second join while already joined fails.
        client.join(token("carol"), twice);
        twice.failure();
        SubscribeOptions resolution = new SubscribeOptions();
        resolution.setResolution(640, 480);
        Result<RemoteStream> nonMixed = new Result<>();
        client.subscribe(stream, resolution, nonMixed);
        assertEquals("Can't set resolution option for a non-mixed stream.", nonMixed.failure());
        Result<RecordAck> noId = new Result<>();
        // Default options carry an empty recorder id, which stopRecorder refuses.
        client.stopRecorder(new RecordOptions(), noId);
        noId.failure();
        Result<Void> unsubscribe = new Result<>();
        client.unsubscribe(stream, unsubscribe);
        assertEquals("Invalid remote stream.", unsubscribe.failure());
        client.leave(null);
        camera.close();
    }
}
