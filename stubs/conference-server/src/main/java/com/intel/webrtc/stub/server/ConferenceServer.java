/*
 * Stand-in for the conference server, which cannot be had here. A small in-memory replacement:
 * the REST management API that ManagerClient calls (services, rooms, users, tokens; requests are
 * signed with MAuth HMAC-SHA256 and checked against the service's key) and the Socket.IO events
 * that ConferenceClient sends and listens for (token join, publish, subscribe, signaling answers,
 * custom messages, recorders, regions of the room's mixed stream, user and stream events).
 * No media flows: SDP answers name the streams' tracks only. It listens on this machine only.
 *
 * Run: ConferenceServer [host] [restPort] [socketPort] [serviceId] [serviceKey]
 */
package com.intel.webrtc.stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps all services, rooms, tokens and joined clients in maps on one instance, guarded by that
 * instance's monitor, so REST calls and Socket.IO events share one state. A token made over REST
 * is stored under its tokenId and removed when a client joins with it, so each token admits one
 * join. From then on, the client's session id keys its user, streams, subscriptions and room until
 * a disconnect drops them and removes the streams it owns.
 */
public class ConferenceServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final String host;
    private final int restPort;
    private final int socketPort;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, String[]> services = new LinkedHashMap<>(); // id -> {name, key}
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, Room> roomOfClient = new HashMap<>();
    private HttpServer http;
    private SocketIOServer socketIO;

    /** A room: its users and streams by id, its recorders and the regions of its mix. */
    private static class Room {
        final String id;
        final String name;
        final String mixId;
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        final Map<String, SocketIOClient> clients = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> streams = new LinkedHashMap<>();
        final Map<String, String> owners = new HashMap<>();
        final Map<String, List<String>> subscriptions = new HashMap<>();
        final Map<String, String> recorders = new HashMap<>();
        final Map<String, String> regions = new HashMap<>();

        Room(String id, String name) {
            this.id = id;
            this.name = name;
            this.mixId = id + "-mix";
        }
    }

    public ConferenceServer(String host, int restPort, int socketPort, String serviceId, String serviceKey) {
        this.host = host;
        this.restPort = restPort;
        this.socketPort = socketPort;
        services.put(serviceId, new String[] {"superService", serviceKey});
    }

    public static void main(String[] args) throws Exception {
        ConferenceServer server = new ConferenceServer(
                args.length > 0 ? args[0] : System.getProperty("server.host", "127.0.0.1"),
                Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("server.restPort", "3000")),
                Integer.parseInt(args.length > 2 ? args[2] : System.getProperty("server.socketPort", "8080")),
                args.length > 3 ? args[3] : System.getProperty("server.serviceId", "service"),
                args.length > 4 ? args[4] : System.getProperty("server.serviceKey", "key"));
        server.start();
        System.out.println("Conference server: REST http://" + server.host + ":" + server.restPort
                + "/, Socket.IO " + server.host + ":" + server.socketPort);
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, restPort), 0);
        http.createContext("/", this::handleRest);
        http.start();
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(socketPort);
        socketIO = new SocketIOServer(config);
        bindEvents();
        socketIO.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (socketIO != null) {
            socketIO.stop();
        }
    }

    private String newId(String prefix) {
        return prefix + ids.incrementAndGet() + Long.toHexString(System.nanoTime() & 0xfffff);
    }

    // ---------------------------------------------------------------- REST management API

    private void handleRest(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            String[] reply = restReply(exchange);
            code = Integer.parseInt(reply[0]);
            body = reply[1];
        } catch (RuntimeException e) {
            code = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private synchronized String[] restReply(HttpExchange exchange) throws IOException {
        Map<String, String> auth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!signatureValid(auth)) {
            return new String[] {"403", "Unauthorized"};
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] parts = path.split("/");
        Map<String, Object> request = new HashMap<>();
        byte[] input = exchange.getRequestBody().readAllBytes();
        if (input.length > 0) {
            request = JSON.readValue(input, Map.class);
        }
        if (parts[0].equals("rooms")) {
            if (parts.length == 1 && method.equals("GET")) {
                List<Object> list = new ArrayList<>();
                for (Room room : rooms.values()) {
                    list.add(roomJson(room));
                }
                return ok(JSON.writeValueAsString(list));
            }
            if (parts.length == 1 && method.equals("POST")) {
                Room room = new Room(newId("room"), String.valueOf(request.get("name")));
                rooms.put(room.id, room);
                return ok(JSON.writeValueAsString(roomJson(room)));
            }
            Room room = rooms.get(parts[1]);
            if (room == null) {
                return new String[] {"404", "Room not found"};
            }
            if (parts.length == 2 && method.equals("GET")) {
                return ok(JSON.writeValueAsString(roomJson(room)));
            }
            if (parts.length == 2 && method.equals("DELETE")) {
                rooms.remove(room.id);
                return ok("");
            }
            if (parts.length == 3 && parts[2].equals("tokens") && method.equals("POST")) {
                return ok(createToken(room, auth));
            }
            if (parts.length == 3 && parts[2].equals("users") && method.equals("GET")) {
                return ok(JSON.writeValueAsString(new ArrayList<Object>(room.users.values())));
            }
        } else if (parts[0].equals("services")) {
            if (parts.length == 1 && method.equals("GET")) {
                List<Object> list = new ArrayList<>();
                for (String id : services.keySet()) {
                    list.add(serviceJson(id));
                }
                return ok(JSON.writeValueAsString(list));
            }
            if (parts.length == 1 && method.equals("POST")) {
                String id = newId("service");
                services.put(id, new String[] {String.valueOf(request.get("name")), String.valueOf(request.get("key"))});
                return ok(id);
            }
            if (!services.containsKey(parts[1])) {
                return new String[] {"404", "Service not found"};
            }
            if (parts.length == 2 && method.equals("GET")) {
                return ok(JSON.writeValueAsString(serviceJson(parts[1])));
            }
            if (parts.length == 2 && method.equals("DELETE")) {
                services.remove(parts[1]);
                return ok("");
            }
        }
        return new String[] {"404", "Not found"};
    }

    private static String[] ok(String body) {
        return new String[] {"200", body};
    }

    private static Map<String, Object> roomJson(Room room) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", room.id);
        json.put("name", room.name);
        return json;
    }

    private Map<String, Object> serviceJson(String id) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", services.get(id)[0]);
        return json;
    }

    /** A token for the room, Base64 of JSON that names the Socket.IO host and this token. */
    private String createToken(Room room, Map<String, String> auth) throws IOException {
        String user = auth.containsKey("mauth_username")
                ? new String(Base64.getDecoder().decode(auth.get("mauth_username")), StandardCharsets.UTF_8) : "";
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("tokenId", newId("token"));
        token.put("host", host + ":" + socketPort);
        token.put("secure", false);
        Map<String, Object> grant = new HashMap<>(token);
        grant.put("room", room.id);
        grant.put("user", user);
        grant.put("role", auth.getOrDefault("mauth_role", ""));
        tokens.put((String) token.get("tokenId"), grant);
        return Base64.getEncoder().encodeToString(JSON.writeValueAsString(token).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseAuthorization(String header) {
        Map<String, String> fields = new HashMap<>();
        if (header == null || !header.startsWith("MAuth ")) {
            return fields;
        }
        for (String field : header.substring(6).split(",")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
            }
        }
        return fields;
    }

    /** mauth_signature must be Base64(hex(HMAC-SHA256(key, "timestamp,cnonce[,username,role]"))). */
    private boolean signatureValid(Map<String, String> auth) {
        String[] service = services.get(auth.get("mauth_serviceid"));
        String signature = auth.get("mauth_signature");
        if (service == null || signature == null) {
            return false;
        }
        String toSign = auth.get("mauth_timestamp") + "," + auth.get("mauth_cnonce");
        if (auth.containsKey("mauth_username") && auth.containsKey("mauth_role")) {
            toSign += "," + auth.get("mauth_username") + "," + auth.get("mauth_role");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(service[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            String expected = Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.US_ASCII));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    signature.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- Socket.IO signaling

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static void error(AckRequest ack, String message) {
        if (ack.isAckRequested()) {
            ack.sendAckData("error", message);
        }
    }

    private void toOthers(Room room, String self, String event, Object data) {
        for (Map.Entry<String, SocketIOClient> entry : room.clients.entrySet()) {
            if (!entry.getKey().equals(self)) {
                entry.getValue().sendEvent(event, data);
            }
        }
    }

    private void toAll(Room room, String event, Object data) {
        toOthers(room, null, event, data);
    }

    private static String id(SocketIOClient client) {
        return client.getSessionId().toString();
    }

    @SuppressWarnings("unchecked")
    private void bindEvents() {
        socketIO.addEventListener("token", Map.class, (client, token, ack) -> {
            synchronized (this) {
                Map<String, Object> grant = tokens.remove(String.valueOf(token.get("tokenId")));
                Room room = grant == null ? null : rooms.get((String) grant.get("room"));
                if (room == null) {
                    error(ack, "Invalid token.");
                    return;
                }
                String clientId = id(client);
                Map<String, Object> user = map("id", clientId, "name", grant.get("user"), "role", grant.get("role"));
                toOthers(room, clientId, "user_join", map("user", user));
                room.users.put(clientId, user);
                room.clients.put(clientId, client);
                roomOfClient.put(clientId, room);
                List<Object> streams = new ArrayList<>();
                streams.add(map("id", room.mixId, "from", "", "audio", true, "video", map("device", "mcu",
                        "resolutions", List.of(map("width", 640, "height", 480), map("width", 1280, "height", 720)))));
                streams.addAll(room.streams.values());
                ack.sendAckData("success", map("p2p", false, "clientId", clientId,
                        "users", new ArrayList<Object>(room.users.values()), "streams", streams));
            }
        });
        socketIO.addDisconnectListener(client -> {
            synchronized (this) {
                String clientId = id(client);
                Room room = roomOfClient.remove(clientId);
                if (room == null) {
                    return;
                }
                room.clients.remove(clientId);
                Map<String, Object> user = room.users.remove(clientId);
                room.subscriptions.remove(clientId);
                for (String streamId : new ArrayList<>(room.streams.keySet())) {
                    if (clientId.equals(room.owners.get(streamId))) {
                        removeStream(room, streamId);
                    }
                }
                toAll(room, "user_leave", map("user", user));
            }
        });
        socketIO.addMultiTypeEventListener("publish", (client, args, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                Map<String, Object> options = (Map<String, Object>) args.get(0);
                if (room == null || options == null) {
                    error(ack, "Not joined.");
                    return;
                }
                boolean url = "url".equals(options.get("state"));
                if (url && (args.size() < 2 || String.valueOf((Object) args.get(1)).isEmpty())) {
                    error(ack, "No URL to publish.");
                    return;
                }
                String streamId = newId("stream");
                Object audio = options.get("audio");
                Map<String, Object> stream = map("id", streamId, "from", id(client),
                        "audio", audio instanceof Boolean ? audio : Boolean.parseBoolean(String.valueOf(audio)),
                        "video", options.get("video"));
                room.streams.put(streamId, stream);
                room.owners.put(streamId, id(client));
                ack.sendAckData("success", streamId);
                toOthers(room, id(client), "add_stream", stream);
            }
        }, Map.class, String.class);
        socketIO.addEventListener("unpublish", String.class, (client, streamId, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                if (room == null || !id(client).equals(room.owners.get(streamId))) {
                    error(ack, "Stream is not published by this client.");
                    return;
                }
                removeStream(room, streamId);
                ack.sendAckData("success");
            }
        });
        socketIO.addMultiTypeEventListener("subscribe", (client, args, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                Map<String, Object> options = (Map<String, Object>) args.get(0);
                String streamId = options == null ? null : String.valueOf(options.get("streamId"));
                if (room == null || !(room.streams.containsKey(streamId) || room.mixId.equals(streamId))) {
                    error(ack, "Stream not found.");
                    return;
                }
                room.subscriptions.computeIfAbsent(id(client), k -> new ArrayList<>()).add(streamId);
                ack.sendAckData("success", streamId);
            }
        }, Map.class, String.class);
        socketIO.addEventListener("unsubscribe", String.class, (client, streamId, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                List<String> subscribed = room == null ? null : room.subscriptions.get(id(client));
                if (subscribed == null || !subscribed.remove(streamId)) {
                    error(ack, "Stream is not subscribed.");
                } else if (ack.isAckRequested()) {
                    ack.sendAckData("success");
                }
            }
        });
        socketIO.addMultiTypeEventListener("signaling_message", (client, args, ack) -> {
            synchronized (this) {
                onSignaling(client, (Map<String, Object>) args.get(0));
            }
        }, Map.class, String.class);
        socketIO.addEventListener("customMessage", Map.class, (client, message, ack) -> {
            synchronized (this) {
                onCustomMessage(client, message, ack);
            }
        });
        socketIO.addEventListener("startRecorder", Map.class, (client, options, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                if (room == null) {
                    error(ack, "Not joined.");
                    return;
                }
                String recorderId = (String) options.get("recorderId");
                boolean reuse = recorderId != null && room.recorders.containsKey(recorderId);
                if (recorderId != null && !reuse) {
                    error(ack, "Recorder " + recorderId + " does not exist.");
                    return;
                }
                if (!reuse) {
                    recorderId = newId("recorder");
                }
                // Only a path is made up and kept. Nothing is written to it, whereas a real
                // conference server records the room's media to its recording file.
                String path = "/tmp/" + recorderId + ".mkv";
                room.recorders.put(recorderId, path);
                ack.sendAckData("success", map("host", host, "path", path, "recorderId", recorderId));
                toAll(room, reuse ? "reuse_recorder" : "add_recorder", map("id", recorderId));
            }
        });
        socketIO.addEventListener("stopRecorder", Map.class, (client, options, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                String recorderId = String.valueOf(options.get("recorderId"));
                if (room == null || room.recorders.remove(recorderId) == null) {
                    error(ack, "Recorder " + recorderId + " does not exist.");
                    return;
                }
                ack.sendAckData("success", map("host", host, "recorderId", recorderId));
                toAll(room, "remove_recorder", map("id", recorderId));
            }
        });
        socketIO.addEventListener("getRegion", Map.class, (client, options, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                String streamId = String.valueOf(options.get("id"));
                if (room == null || !(room.streams.containsKey(streamId) || room.mixId.equals(streamId))) {
                    error(ack, "Stream not found.");
                    return;
                }
                ack.sendAckData("success", map("region", room.regions.getOrDefault(streamId, "1")));
            }
        });
        socketIO.addEventListener("setRegion", Map.class, (client, options, ack) -> {
            synchronized (this) {
                Room room = roomOfClient.get(id(client));
                String streamId = String.valueOf(options.get("id"));
                if (room == null || !(room.streams.containsKey(streamId) || room.mixId.equals(streamId))) {
                    error(ack, "Stream not found.");
                    return;
                }
                room.regions.put(streamId, String.valueOf(options.get("region")));
                ack.sendAckData("success");
                toAll(room, "update_stream", map("id", room.mixId, "event", "VideoLayoutChanged",
                        "data", new LinkedHashMap<>(room.regions)));
            }
        });
    }

    private void removeStream(Room room, String streamId) {
        room.streams.remove(streamId);
        room.owners.remove(streamId);
        room.regions.remove(streamId);
        toAll(room, "remove_stream", map("id", streamId));
    }

    @SuppressWarnings("unchecked")
    private void onCustomMessage(SocketIOClient client, Map<String, Object> message, AckRequest ack) {
        Room room = roomOfClient.get(id(client));
        if (room == null) {
            error(ack, "Not joined.");
            return;
        }
        if ("control".equals(message.get("type"))) {
            Map<String, Object> payload = (Map<String, Object>) message.get("payload");
            String streamId = String.valueOf(payload.get("streamId"));
            String action = String.valueOf(payload.get("action"));
            List<String> subscribed = room.subscriptions.getOrDefault(id(client), List.of());
            boolean mine = action.contains("-out-") ? id(client).equals(room.owners.get(streamId))
                    : subscribed.contains(streamId);
            // A valid control action is only acknowledged. No track is muted or unmuted here,
            // since no media flows, whereas a real server would change the stream.
            if (mine && action.matches("(audio|video)-(in|out)-(on|off)")) {
                ack.sendAckData("success");
            } else {
                error(ack, "Invalid stream or action.");
            }
            return;
        }
        String receiver = String.valueOf(message.get("receiver"));
        Map<String, Object> event = map("from", id(client), "to", receiver, "data", message.get("data"));
        if (receiver.equals("all")) {
            toOthers(room, id(client), "custom_message", event);
        } else if (room.clients.containsKey(receiver)) {
            room.clients.get(receiver).sendEvent("custom_message", event);
        } else {
            error(ack, "No such user: " + receiver);
            return;
        }
        ack.sendAckData("success");
    }

    /** Answers an offer: for the client's publication it receives, for a subscription it sends. */
    @SuppressWarnings("unchecked")
    private void onSignaling(SocketIOClient client, Map<String, Object> message) {
        Room room = roomOfClient.get(id(client));
        String streamId = String.valueOf(message.get("streamId"));
        Map<String, Object> msg = (Map<String, Object>) message.get("msg");
        if (room == null || msg == null || !"offer".equals(msg.get("type"))) {
            return;
        }
        boolean published = id(client).equals(room.owners.get(streamId));
        String answer = answer(String.valueOf(msg.get("sdp")), published ? null : streamId);
        client.sendEvent("signaling_message_erizo", map(published ? "streamId" : "peerId", streamId,
                "mess", map("type", "answer", "sdp", answer)));
    }

    /**
     * An answer with the offer's sections and their first codec. For a subscription it names the
     * subscribed stream's tracks; lines end in "\r\n", as SDP has them.
     */
    private static String answer(String offer, String sendStreamId) {
        StringBuilder sdp = new StringBuilder("v=0\no=- 1 2 IN IP4 127.0.0.1\ns=-\nt=0 0\n");
        sdp.append("a=ice-ufrag:server").append(Math.abs(offer.hashCode())).append('\n');
        String kind = null;
        String firstPayload = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.split(" ");
                kind = parts[0].substring(2);
                firstPayload = parts.length > 3 ? parts[3] : null;
                sdp.append(parts.length > 3 && !kind.equals("application")
                        ? parts[0] + " " + parts[1] + " " + parts[2] + " " + parts[3] : line).append('\n');
                sdp.append("c=IN IP4 0.0.0.0\na=mid:").append(kind).append('\n');
                if (kind.equals("application")) {
                    continue;
                }
                sdp.append(sendStreamId == null ? "a=recvonly\n" : "a=sendonly\n");
                if (sendStreamId != null) {
                    sdp.append("a=msid:").append(sendStreamId).append(' ').append(sendStreamId)
                            .append(kind.charAt(0)).append("0\n");
                }
            } else if (firstPayload != null && line.startsWith("a=rtpmap:" + firstPayload + " ")) {
                sdp.append(line).append('\n');
            }
        }
        return sdp.toString().replace("\n", "\r\n");
    }
}
