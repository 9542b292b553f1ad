/*
 * Tests ManagerClient against a local stub ConferenceServer that listens on two free ports. The
 * tests create, read and delete rooms and services, check a token's host, run concurrent requests,
 * and map error answers to exceptions. Class setup starts one server for all tests and class
 * teardown stops it. manager(key) builds a client for the server's "service", with the key under
 * test.
 */
package com.intel.webrtc.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;
import com.intel.webrtc.conference.manager.ManagerClient;
import com.intel.webrtc.stub.server.ConferenceServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerClientTest {
    private static ConferenceServer server;
    private static int restPort;
    private static int socketPort;

    static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket closes on return, so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        restPort = freePort();
        socketPort = freePort();
        server = new ConferenceServer("127.0.0.1", restPort, socketPort, "service", "key");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ManagerClient manager(String key) {
        return new ManagerClient("http://127.0.0.1:" + restPort + "/", "service", key);
    }

    @Test
    public void roomsServicesUsersAndTokens() throws Exception {
        ManagerClient manager = manager("key");
        Room room = manager.createRoom(new Room("first"));
        assertEquals("first", manager.getRoom(room.getId()).getName());
        Room second = manager.createRoom(new Room("second"));
        // The counts assume that only this test's rooms exist on the server; the concurrent test
        // deletes its two rooms once it ends.
        assertEquals(2, manager.getRooms().size());
        manager.deleteRoom(second.getId());
        assertEquals(1, manager.getRooms().size());
        assertEquals(room.getId(), manager.getRooms().get(0).getId());

        Service service = manager.createService(new Service("other", "otherKey"));
        assertEquals("other", manager.getService(service.getId()).getName());
        // Two services: the one created here plus the "service" the server was started with.
        assertEquals(2, manager.getServices().size());
        manager.deleteService(service.getId());
        assertEquals(1, manager.getServices().size());

        JSONObject token = new JSONObject(manager.createToken(room.getId(), "user", "presenter"));
        // The token carries the socket port, not the REST port used for management calls.
        assertEquals("127.0.0.1:" + socketPort, token.getString("host"));
        // No client has joined this room, so its user list is empty.
        assertTrue(manager.getUsers(room.getId()).isEmpty());
    }

    @Test
    public void concurrentCallsEachGetTheirOwnAnswer() throws Exception {
        ManagerClient manager = manager("key");
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<String> ids = new ArrayList<>();
        try {
            List<Future<?>> done = new ArrayList<>();
            for (String name : new String[] {"left", "right"}) {
                // Each room is created on the test thread, then one worker reads it 40 times. A
                // wrong name would mean one caller received an answer meant for the other.
                String id = manager.createRoom(new Room(name)).getId();
                ids.add(id);
                done.add(threads.submit(() -> {
                    for (int i = 0; i < 40; i++) {
                        assertEquals(name, manager.getRoom(id).getName());
                    }
                    return null;
                }));
            }
            for (Future<?> future : done) {
                // get rethrows a worker's assertion failure, wrapped in an ExecutionException, and
                // gives up after 30 seconds.
                future.get(30, TimeUnit.SECONDS);
            }
        } finally {
            // Interrupts the workers if a get failed or timed out.
            threads.shutdownNow();
        }
        for (String id : ids) {
            manager.deleteRoom(id);
        }
    }

    @Test
    public void failuresComeBackAsExceptions() throws Exception {
        try {
            // A wrong key is answered with "Unauthorized operation."
            manager("wrong").getRooms();
            fail("wrong key");
        } catch (WoogeenException e) {
            assertEquals("Unauthorized operation.", e.getMessage());
        }
        try {
            manager("key").getRoom("unknown");
            fail("unknown room");
        } catch (WoogeenException e) {
            // For an unknown room, the exception message includes the HTTP status 404.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        try {
            // A null user name is refused with WoogeenIllegalArgumentException rather than a
            // general WoogeenException.
            manager("key").createToken("unknown", null, "presenter");
            fail("null user");
        } catch (WoogeenIllegalArgumentException expected) {
        }
        try {
            // Nothing listens on this free port, so the failed connection surfaces as a
            // WoogeenException.
            new ManagerClient("http://127.0.0.1:" + freePort() + "/", "service", "key").getRooms();
            fail("no server");
        } catch (WoogeenException expected) {
        }
    }
}
