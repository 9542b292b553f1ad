/*
 * Connects to a conference signaling server over socket.io and turns its events into calls on the
 * owning ConferenceClient and on registered observers. connectToRoom parses the JSON token, then
 * starts a Looper thread that creates the socket, binds the event listeners in bindCallbacks and
 * connects. When the "connect" event fires, the token is emitted, and its acknowledgement drives
 * the join: room users, own identity, the CONNECTED state and the initial streams. Later server
 * events update the room's users, streams and recorders and reach ConferenceClientObserver
 * instances, some through helpers that start one thread per observer callback. sendMsg emits
 * outgoing events only while socketClient is set, and disconnect clears it and quits the socket
 * thread.
 */
package com.intel.webrtc.conference;

import android.os.Looper;
import android.util.Log;

import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.conference.ConferenceClient.ConferenceClientObserver;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocketClient {
    private static final String TAG = "WooGeen-SocketClient";
    public static final String PUBLISH = "publish";
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNPUBLISH = "unpublish";
    public static final String UNSUBSCRIBE = "unsubscribe";
    /**
     * The wire name is not the constant's name: SENDDATA goes out as customMessage, while incoming
     * custom messages arrive as the custom_message event.
     */
    public static final String SENDDATA = "customMessage";
    public static final String STARTRECORDER = "startRecorder";
    public static final String STOPRECORDER = "stopRecorder";
    public static final String GETREGION = "getRegion";
    public static final String SETREGION = "setRegion";

    /**
     * Application listeners for room events, added and removed through the two RoomClientObserver
     * methods and iterated by most listeners below.
     */
    private List<ConferenceClientObserver> observers = new ArrayList<>();
    /**
     * Receivers of signaling_message_erizo payloads; only the constructor adds to this list, so it
     * holds at most the room plus nothing else.
     */
    private List<SocketClientObserver> socketClientObservers = new ArrayList<>();

    private ConferenceClient room;
    /**
     * Null until the socket thread runs IO.socket, and null again after disconnect; sendMsg and
     * disconnect test it to decide whether a connection exists.
     */
    private Socket socketClient;
    /**
     * The parsed token is kept so connectedCallback can emit it as the "token" event once the
     * socket connects.
     */
    private JSONObject jsonToken;
    /**
     * Assigned on the socket thread inside run; disconnect quits it so that Looper.loop returns
     * and that thread ends.
     */
    private Looper looper;

    /**
     * Registering the room here means erizo signaling reaches it without any further call.
     */
    SocketClient(ConferenceClient room) {
        this.room = room;
        socketClientObservers.add(room);
    }

    /**
     * Observer of socket.io communication.
     *
     */
    interface SocketClientObserver {
        /**
         * local is true when the payload carried streamId and false when it carried peerId;
         * streamId then holds whichever of the two was present, and message is the "mess" field.
         */
        void onMessage(boolean local, String streamId, String message);
    }

    void addRoomClientObserver(ConferenceClientObserver observer) {
        Log.d(TAG, "Add a RoomClientObserver for SocketClient.");
        this.observers.add(observer);
    }

    void removeRoomClientObserver(ConferenceClientObserver observer) {
        // List.remove returns false for an observer that was never added, so removing one twice
        // has no effect.
        this.observers.remove(observer);
    }

    void removeSocketClientObserver(SocketClientObserver observer) {
        this.socketClientObservers.remove(observer);
    }

    /**
     * Each invokeOn helper runs one observer callback on a fresh thread, so the socket.io event
     * thread does not wait for the observer; callbacks to different observers can therefore run
     * concurrently and finish in any order.
     */
    void invokeOnUserJoined(final ConferenceClientObserver observer, final User user) {
        Thread thread = new Thread() {
            public void run() {
                observer.onUserJoined(user);
            }
        };
        thread.start();
    }

    void invokeOnUserLeft(final ConferenceClientObserver observer, final User user) {
        Thread thread = new Thread() {
            public void run() {
                observer.onUserLeft(user);
            }
        };
        thread.start();
    }

    void invokeOnStreamAdded(final ConferenceClientObserver observer, final RemoteStream stream) {
        Thread thread = new Thread() {
            public void run() {
                observer.onStreamAdded(stream);
            }
        };
        thread.start();
    }

    void invokeOnStreamRemoved(final ConferenceClientObserver observer, final RemoteStream stream) {
        Thread thread = new Thread() {
            public void run() {
                observer.onStreamRemoved(stream);
            }
        };
        thread.start();
    }

    /**
     * All three fields must be present: a missing "from", "data" or "to" throws JSONException,
     * which is logged here, and this observer is not called.
     */
    void invokeOnMessageReceived(final ConferenceClientObserver observer, final JSONObject message) {
        // Parse to get msg related information.
        try {
            final String sender = message.getString("from");
            final String data = message.getString("data");
            String to = message.getString("to");
            // Only the exact text "all" counts as broadcast; for example
            // {"from":"u1","data":"hi","to":"all"} gives onMessageReceived("hi", "u1", true),
            // while any other "to" value gives false.
            final boolean broadcast = to.equals("all");
            // Invoke the callback.
            Thread thread = new Thread() {
                public void run() {
                    observer.onMessageReceived(data, sender, broadcast);
                }
            };
            thread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws WoogeenException only when the token text cannot be parsed or lacks "host" or
     * "secure"; network and join failures arrive later through room.onRoomConnectFailed.
     */
    public void connectToRoom(String token) throws WoogeenException {
        Log.d(TAG, "Token is " + token);
        // parse URL
        String host;
        String protocol;
        final String url;

        try {
            jsonToken = new JSONObject(token);
            host = jsonToken.getString("host");
            protocol = jsonToken.getBoolean("secure") ? "https" : "http";
            url = protocol + "://" + host;
        } catch (JSONException e) {
            throw new WoogeenException("Invalid token.");
        }

        // Setup runs on its own thread, so this method returns before the socket exists or
        // connects. Join success or failure is reported later through the room. Looper.prepare
        // gives the thread a Looper, and Looper.loop blocks there until disconnect() quits it.
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                looper = Looper.myLooper();
                Log.d(TAG, "Socket thread is started.");
                IO.Options opt = new IO.Options();
                // forceNew makes IO.socket build a new manager instead of sharing one cached for
                // the same URL, and reconnection lets socket.io retry after a dropped link.
                opt.forceNew = true;
                opt.reconnection = true;
                try {
                    socketClient = IO.socket(url, opt);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Exception is in connectToRoom.");
                    return;
                }
                // Listeners are bound before connect so the connect and connect_error events
                // cannot fire before a handler exists.
                bindCallbacks();
                socketClient.connect();
                Looper.loop();
            }
        };
        thread.start();

    }

    /**
     * Requires socketClient to be non-null; each server event name is tied to one listener field,
     * and socket.io calls these listeners on its own event thread, not on the Looper thread.
     */
    private void bindCallbacks() {
        socketClient.on("add_stream", addStreamCallback)
                .on("remove_stream", removeStreamCallback)
                .on("update_stream", updateStreamCallback)
                .on("user_join", clientJoinCallback)
                .on("user_leave", clientLeaveCallback)
                .on("custom_message", messageCallback)
                .on("signaling_message_erizo", signalingMessageErizoCallback)
                .on("add_recorder", addRecorderCallback)
                .on("remove_recorder", removeRecorderCallback)
                .on("reuse_recorder", reuseRecorderCallback)
                .on("disconnect", disconnectedCallback)
                .on("connect_error", connectionErrorCallback)
                .on("connect", connectedCallback)
                .on("error", errorCallback);
    }

    /**
     * Forwards each erizo signaling payload unchanged to every SocketClientObserver; a missing id
     * or "mess" field throws JSONException before any observer is called.
     */
    private Emitter.Listener signalingMessageErizoCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            try {
                if (args == null || args[0] == null) {
                    Log.e(TAG, "signaling_message_erizo callback replied with unexpected message.");
                    return;
                }
                arg = (JSONObject) args[0];
                // Erizo messages carry either a streamId or a peerId.
                boolean local = arg.has("streamId");
                String streamId = local ? arg.getString("streamId") : arg.getString("peerId");
                String msg = arg.getString("mess");

                for (SocketClientObserver socketClientObserver : socketClientObservers) {
                    socketClientObserver.onMessage(local, streamId, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    };

    /**
     * The room is told first, then every observer is called directly on the socket.io thread, one
     * after another.
     */
    private Emitter.Listener disconnectedCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "onDisconnect");
            room.onRoomDisconnect();
            for (ConferenceClientObserver observer : observers) {
                observer.onServerDisconnected();
            }
        }
    };

    private Emitter.Listener connectionErrorCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // args[0] is the socket.io error object, used only as text; this failure reaches the
            // room, not the observers.
            String msg = args[0].toString();
            Log.e(TAG, "Socket.IO is not connected:" + msg);
            room.onRoomConnectFailed(new WoogeenException("Socket.IO connected failed: " + msg));
        }
    };

    private Emitter.Listener connectedCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "onConnection successfully");
            // The acknowledgement decides the join: args[0] is a status string, and on "success"
            // args[1] is an object holding p2p, clientId, users and streams.
            socketClient.emit("token", jsonToken, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        if (args == null || args[0] == null) {
                            room.onRoomConnectFailed(new WoogeenException(
                                    "connect callback replied with unexpected message."));
                            return;
                        }
                        Log.d(TAG, "args:" + args[0].toString());
                        String callbackStatus = (String) args[0];
                        if (callbackStatus.equals("success")) {
                            JSONObject obj = (JSONObject) args[1];
                            // A p2p room is rejected before any user is added to the room.
                            boolean p2p = obj.getBoolean("p2p");
                            if (p2p) {
                                room.onRoomConnectFailed(new WoogeenException("P2P room is not supported."));
                                return;
                            }
                            String myId = obj.getString("clientId");
                            JSONArray users = obj.getJSONArray("users");
                            User myself = null;
                            // Every listed user is added to the room, including this client;
                            // myself is the entry whose id equals clientId.
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject userObj = users.getJSONObject(i);
                                final User inRoomUser = new User(userObj);
                                room.addUser(inRoomUser);
                                if (inRoomUser.getId().equals(myId)) {
                                    myself = inRoomUser;
                                }
                            }
                            // With no matching entry the join fails, though the users from the
                            // loop above are already in the room.
                            if (myself == null) {
                                room.onRoomConnectFailed(new WoogeenException(
                                        "Received message invalid. Failed to find myself information."));
                                return;
                            }
                            // The state is set before onRoomConnected, so code reacting to the
                            // connection sees CONNECTED.
                            room.changeState(ConferenceClient.RoomState.CONNECTED);
                            room.onRoomConnected(myself);


                            JSONArray streams = obj.getJSONArray("streams");
                            // Streams present at join are added to the room and announced to
                            // observers on new threads, after onRoomConnected.
                            for (int i = 0; i < streams.length(); i++) {
                                JSONObject streamObj = streams.getJSONObject(i);
                                RemoteStream remoteStream = buildRemoteStream(streamObj);
                                // A stream whose description could not be parsed is skipped.
                                if (remoteStream == null) {
                                    continue;
                                }
                                room.addRemoteStream(remoteStream);
                                for (ConferenceClientObserver observer : observers) {
                                    invokeOnStreamAdded(observer, remoteStream);
                                }
                            }

                        } else {
                            // On any other status args[1] is read as the error text; for ("error",
                            // "bad token") the exception message ends with ".bad token".
                            String msg = (String) args[1];
                            room.onRoomConnectFailed(new WoogeenException("Received unexpected data from server."+msg));
                        }
                    } catch (JSONException e) {
                        room.onRoomConnectFailed(new WoogeenException(
                                "Received unexpected message from server while joining a conference."));
                        e.printStackTrace();
                    } catch (WoogeenException e) {
                        room.onRoomConnectFailed(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * The room leaves with a null argument, then observers learn of the disconnect directly on the
     * socket.io thread.
     */
    private Emitter.Listener errorCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "onError");
            room.leave(null);
            for (ConferenceClientObserver observer : observers) {
                observer.onServerDisconnected();
            }
        }
    };

    /**
     * Expects a payload of the form {"user":{...}}; the inner try handles a User that cannot be
     * built, the outer one a missing "user" field, and either case leaves the room and observers
     * untouched.
     */
    private Emitter.Listener clientLeaveCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "client leave callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];

                Log.d(TAG, "ClientLeave Receive event: " + arg.toString());
                try {
                    JSONObject obj = arg.getJSONObject("user");
                    try {
                        final User leftUser = new User(obj);
                        // A new User is built from the payload and passed to removeUser, then each
                        // observer is told on its own thread.
                        room.removeUser(leftUser);
                        for (ConferenceClientObserver observer : observers) {
                            invokeOnUserLeft(observer, leftUser);
                        }
                    } catch (WoogeenException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

        }
    };

    /**
     * Same payload form as user_leave; the user is added to the room before observers are
     * notified, each on a new thread.
     */
    private Emitter.Listener clientJoinCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "client join callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
                Log.d(TAG, "ClientJoin Receive event: " + arg.toString());
                try {
                    JSONObject obj = arg.getJSONObject("user");
                    User newJoinedUser = new User(obj);
                    room.addUser(newJoinedUser);
                    for (ConferenceClientObserver observer : observers) {
                        invokeOnUserJoined(observer, newJoinedUser);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (WoogeenException e) {
                    e.printStackTrace();
                }
        }
    };

    /**
     * The raw message goes to invokeOnMessageReceived once per observer, so it is parsed again for
     * each one, and a malformed message logs one stack trace per observer.
     */
    private Emitter.Listener messageCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "message callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
                Log.d(TAG, "Received custom message." + arg.toString());
                for (ConferenceClientObserver observer : observers) {
                    invokeOnMessageReceived(observer, arg);
                }
        }
    };

    /**
     * A stream description that buildRemoteStream cannot parse is turned into a WoogeenException
     * and logged here; nothing reaches the room or observers.
     */
    private Emitter.Listener addStreamCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "add stream callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
                Log.d(TAG, "Receive addStream : " + arg.toString());

                try {
                    String streamId = arg.getString("id");
                    RemoteStream remoteStream = buildRemoteStream(arg);

                    if (remoteStream == null)
                        throw new WoogeenException("received unknown stream");

                    // Skip streams that are already known to the room.
                    boolean duplicateStream = false;
                    // Streams are matched by id, so an add_stream for an id already received, for
                    // example in the join acknowledgement, adds nothing and notifies no one.
                    for (RemoteStream rs : room.getRemoteStreams()) {
                        if (rs.getId().equals(streamId)) {
                            duplicateStream = true;
                            break;
                        }
                    }
                    if (!duplicateStream) {
                        room.addRemoteStream(remoteStream);
                        for (ConferenceClientObserver observer : observers) {
                            invokeOnStreamAdded(observer, remoteStream);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (WoogeenException e) {
                    e.printStackTrace();
                }
        }
    };

    /**
     * room.removeRemoteStream returns the removed stream, or null for an unknown id; observers are
     * then called directly on the socket.io thread.
     */
    private Emitter.Listener removeStreamCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "remove stream callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
                Log.d(TAG, "Receive removeStream : " + arg.toString());
                String id = "";
                try {
                    id = arg.getString("id");
                    RemoteStream remoteStream = room.removeRemoteStream(id);
                    if (remoteStream == null) {
                        Log.e(TAG, "removeStream is unknown.");
                        return;
                    }else {
                        for (ConferenceClientObserver observer : observers) {
                            observer.onStreamRemoved(remoteStream);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
        }
    };

    /**
     * The payload is handed unparsed to room.onStreamUpdated, and no observer is called from here.
     */
    private Emitter.Listener updateStreamCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "update stream callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
            Log.d(TAG, "Receive updateStream");
            room.onStreamUpdated(arg);
        }
    };

    /**
     * The id is read once for the log line and again for each observer; when it is missing, the
     * log line throws first, so no observer is called.
     */
    private Emitter.Listener addRecorderCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "add recorder callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
            try {
                Log.d(TAG, "Add recorder " + arg.getString("id"));
                for (ConferenceClientObserver observer : observers) {
                    observer.onRecorderAdded(arg.getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener removeRecorderCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "remove recorder callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
            try {
                Log.d(TAG, "Remove recorder " + arg.getString("id"));
                for (ConferenceClientObserver observer : observers) {
                    observer.onRecorderRemoved(arg.getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same pattern as add and remove recorder, ending in onRecorderContinued for each observer.
     */
    private Emitter.Listener reuseRecorderCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject arg;
            if (args == null || args[0] == null) {
                Log.e(TAG, "remove recorder callback replied with unexpected message.");
                return;
            }
            arg = (JSONObject) args[0];
            try {
                Log.d(TAG, "Reuse recorder " + arg.getString("id"));
                for (ConferenceClientObserver observer : observers) {
                    observer.onRecorderContinued(arg.getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The five overloads differ only in payload type and in passing an ack or a recipient; each
     * throws when socketClient is null, that is before the socket thread has created it, after a
     * malformed URL, or after disconnect.
     */
    public void sendMsg(String event, JSONObject msg) throws WoogeenException {
        if (socketClient != null) {
            // A non-null socket may still be unconnected; socket.io-client buffers emits made
            // before the connection opens.
            socketClient.emit(event, msg);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    public void sendMsg(String event, String msg) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    public void sendMsg(String event, JSONObject msg, Ack ack) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg, ack);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    public void sendMsg(String event, String msg, Ack ack) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg, ack);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    public void sendMsg(String event, JSONObject msg, String recipient, Ack ack) throws WoogeenException {
        if (socketClient != null) {
            // The recipient goes out as the event's second argument, ahead of the ack callback.
            socketClient.emit(event, msg, recipient, ack);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    /**
     * A second call does nothing, because the first one sets socketClient to null.
     */
    public void disconnect() {
        if (socketClient != null) {
            Log.d(TAG, "SocketIOClient Disconnected.");
            socketClient.disconnect();
            // Clearing the field first makes any later sendMsg throw instead of emitting on a
            // closed socket.
            socketClient = null;
            // Quitting the Looper makes Looper.loop return, so the socket thread started by
            // connectToRoom finishes.
            looper.quit();
        }
    }

    /**
     * Returns null instead of throwing when the description cannot be parsed; "audio" defaults to
     * false when absent, while "id", "from" and "video" are required.
     */
    private RemoteStream buildRemoteStream(JSONObject obj) {
        RemoteStream remoteStream = null;
        String id = null;
        try {
            id = obj.getString("id");
            String from = obj.getString("from");
            boolean data = false;
            boolean audio = false;
            if (obj.has("audio")) {
                audio = obj.getBoolean("audio");
            }
            // getString turns a boolean or a nested object into text, so a plain boolean video
            // flag builds a camera stream and an object falls to the else branch.
            if (obj.getString("video").equals("true") || obj.getString("video").equals("false")) {
                data = obj.getBoolean("video");
                remoteStream = new RemoteCameraStream(id, from, data, audio);
            } else {
                // Without "device", or with an unknown device, the stream is a camera stream with
                // video; "mcu" builds a mixed stream and "screen" builds a screen stream.
                JSONObject videoStreamObj = obj.getJSONObject("video");
                if (!videoStreamObj.has("device")) {
                    remoteStream = new RemoteCameraStream(id, from, true, audio);
                } else if (videoStreamObj.getString("device").equals("mcu")) {
                    remoteStream = new RemoteMixedStream(id, true, audio);
                    // For {"device":"mcu","resolutions":[{"width":1280,"height":720}]} one
                    // resolution is added, passed as height 720 and then width 1280.
                    JSONArray arrayJson = videoStreamObj.getJSONArray("resolutions");

                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject resJson = (JSONObject) arrayJson.get(i);
                        // A JSON null entry is no JSONObject: the cast throws, and the whole
                        // description is invalid.
                        if (resJson == null) {
                            break;
                        }
                        int videoHeight = resJson.getInt("height");
                        int videoWidth = resJson.getInt("width");
                        ((RemoteMixedStream) remoteStream).addSupportedResolution(videoHeight, videoWidth);
                    }
                } else if (videoStreamObj.getString("device").equals("screen")) {
                    remoteStream = new RemoteScreenStream(id, from, true, audio);
                } else {
                    remoteStream = new RemoteCameraStream(id, from, true, audio);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSON format from MCU");
            e.printStackTrace();
            remoteStream = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened when handling message from MCU.");
            e.printStackTrace();
            remoteStream = null;
        }
        return remoteStream;
    }
}
