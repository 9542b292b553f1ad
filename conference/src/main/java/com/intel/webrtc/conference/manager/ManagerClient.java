/*
 * Sends REST requests to a conference management server on a dedicated background thread, while
 * each public call blocks until its own request finishes. A call builds a Params, posts it as a
 * Message to managerHandler, creates a fresh one-count CountDownLatch and waits on it. On the
 * background thread, handleMessage runs send, stores the response body in result or the failure in
 * lastException, and counts the latch down. The caller then rethrows the stored failure or parses
 * result as JSON into Room, Service or User objects. The fields count, result and lastException
 * are shared between the two threads, and the synchronized blocks keep only one request in flight.
 * send signs every request with HMAC-SHA256 over a timestamp, a nonce and an optional username and
 * role, keyed with the service key.
 */
package com.intel.webrtc.conference.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;
import com.intel.webrtc.conference.Room;
import com.intel.webrtc.conference.Service;
import com.intel.webrtc.conference.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class for ManagerClient.
 * Example:<br>
 * client = new ManagerClient(url, serviceId, key);<br>
 * client.getRooms();
 * 
 */
public final class ManagerClient {
    private static final String TAG = "WooGeen-ManagerClient";
    /**
     * Created fresh for each request inside the synchronized block; the handler counts it down in
     * finally, so the waiting caller wakes whether the request succeeded or failed.
     */
    private CountDownLatch count;
    /**
     * Failure of the most recent request, or null; the handler clears it before each send and
     * handleException reads it after the latch opens.
     */
    private WoogeenException lastException;
    /**
     * Background thread whose looper runs every HTTP request, which keeps network I/O off the
     * calling thread; it is started in the constructor.
     */
    private HandlerThread managerThread = new HandlerThread("ManagerThread");
    /**
     * Base url; send appends the request path by plain concatenation, so a base ending in .../api/
     * plus "rooms" gives .../api/rooms, and any separating slash must come from the base.
     */
    private String url;
    /**
     * Service id, sent in the Authorization header as mauth_serviceid.
     */
    private String service;
    /**
     * Secret used as the HMAC-SHA256 key in calculateSignature; the key itself is not placed in
     * the header.
     */
    private String key;
    /**
     * Body of the last response. The public methods synchronize on this client, so one request is
     * in flight at a time.
     */
    private String result;

    /**
     * Runs on managerThread's looper; each message carries one Params and leaves either result or
     * lastException set.
     */
    class ManagerHandler extends Handler {
        /**
         * Binds to the looper of the thread that constructs it; the client itself only uses the
         * looper constructor.
         */
        public ManagerHandler() {
        }

        public ManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cleared first so that an error from an earlier request is not reported for this one.
            lastException = null;
            try {
                Params param = (Params) msg.obj;
                // Reset before the call so that a failing send leaves an empty body instead of the
                // previous response.
                result = "";
                result = send(param.method, param.body, param.path, param.username, param.role);
            } catch (IOException e) {
                // Every send failure arrives as IOException, including a 403 rewrapped inside
                // send, so the caller gets a WoogeenException carrying the original message.
                lastException = new WoogeenException(e.getMessage());
            } catch (WoogeenException e) {
                lastException = e;
            } finally {
                // Placed in finally so the caller blocked on await is released even if the cast or
                // send throws something not caught here.
                count.countDown();
            }
        }

    }

    /**
     * Describes one request. path is relative to the base url from the constructor; empty
     * username and role mean the request is signed without them.
     */
    class Params {
        /**
         * HTTP verb; send treats only "POST" specially, by enabling output.
         */
        public String method;
        public String path;
        public String username;
        public String role;
        /**
         * Written as the request body only when it is non-null.
         */
        public JSONObject body;

        /**
         * Defaults to empty strings and no body; the client's own methods always use the
         * five-argument constructor.
         */
        public Params() {
            method = "";
            path = "";
            username = "";
            role = "";
            body = null;
        }

        public Params(String method, JSONObject body, String path, String username, String role) {
            this.method = method;
            this.body = body;
            this.path = path;
            this.username = username;
            this.role = role;
        }
    }

    /**
     * Created in the constructor once the thread is running; every request is posted through it.
     */
    private ManagerHandler managerHandler;

    /**
     * The constructor method.
     * 
     * @param url
     *            This is the conference server url.
     * @param id
     *            This is the service id assigned by Woogeen.
     * @param key
     *            This is the key assigned by Woogeen.
     */
    public ManagerClient(String url, String id, String key) {
        this.url = url;
        this.service = id;
        this.key = key;
        this.result = "";
        // start must come before getLooper, which waits until the thread has prepared its looper,
        // so the handler is never built without one.
        this.managerThread.start();
        managerHandler = new ManagerHandler(managerThread.getLooper());
    }

    /**
     * Rethrows the stored failure of the request just awaited; it must run after await and inside
     * the same synchronized block so another request cannot overwrite lastException first.
     */
    private void handleException() throws WoogeenException {
        if (lastException != null)
            throw lastException;
    }

    /**
     * This function will return an available room list.
     * 
     * @return An ArrayList contains available room.
     * @throws WoogeenException
     */
    public List<Room> getRooms() throws WoogeenException {
        Log.d(TAG, "GetRooms");
        // A dead thread would never count the latch down, so the call fails at once instead of
        // blocking forever.
        if (!managerThread.isAlive())
            throw new WoogeenException("Manager thread died.");
        // Empty username and role mean the request is signed with only the timestamp and nonce.
        Params param = new Params("GET", null, "rooms", "", "");
        Message message = managerHandler.obtainMessage();
        message.obj = param;
        List<Room> rooms = new ArrayList<Room>();
        // Holding this client's monitor across send, await and parsing keeps count, result and
        // lastException tied to this one request.
        synchronized (this) {
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                // Blocks the calling thread until handleMessage counts down; the one-count latch
                // is released by exactly that response.
                count.await();
            } catch (InterruptedException e) {
                throw new WoogeenException("Manager thread died.");
            }
            handleException();
            // An empty body or a body that is not an array makes getJsonArray throw
            // WoogeenException.
            JSONArray roomArray = getJsonArray(result);
            for (int i = 0; i < roomArray.length(); i++) {
                try {
                    // Any element that is not a JSON object aborts the whole call with a
                    // WoogeenException, and the rooms parsed so far are dropped.
                    rooms.add(new Room(roomArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new WoogeenException(e.getMessage());
                }
            }
        }
        return rooms;
    }

    /**
     * This function will generate a token for given room, user and role.
     * 
     * @param roomId
     *            Target room id
     * @param user
     *            user name
     * @param role
     *            user role in woogeen system
     * @return The decoded token, or null if the server returned nothing.
     * @throws WoogeenException
     */
    public String createToken(String roomId, String user, String role) throws WoogeenException {
        Log.d(TAG, "CreateToken");
        // Checked before encoding, because calling getBytes on null would throw
        // NullPointerException.
        if (user == null)
            throw new WoogeenIllegalArgumentException("username can't be null.");
        // Base64 with NO_WRAP keeps line breaks out of the header; for example, "bob" becomes
        // "Ym9i".
        user = Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
        synchronized (this) {
            if (!managerThread.isAlive())
                throw new WoogeenException("Manager thread died.");
            // A non-empty username and role make send add both to the header and to the signed
            // string.
            Params param = new Params("POST", null, "rooms/" + roomId + "/tokens", user, role);
            if (managerHandler != null) {
                Message message = managerHandler.obtainMessage();
                message.obj = param;
                count = new CountDownLatch(1);
                managerHandler.sendMessage(message);
                try {
                    count.await();
                } catch (InterruptedException e) {
                    throw new WoogeenException("Manager thread died.");
                }
            }
            handleException();
            // The response body is treated as Base64 text and decoded into the token string.
            return decodeFromBase64(result);
        }
    }

    /**
     * Returns null for a null body; otherwise returns the Base64-decoded bytes as a String in the
     * platform default charset.
     */
    private String decodeFromBase64(String s) {
        if (s != null && s != "")
            return new String(Base64.decode(s, Base64.DEFAULT));
        else
            return null;
    }

    /**
     * Wraps JSON parse failures as WoogeenException so callers handle a single checked type; an
     * empty body "" fails here.
     */
    private JSONArray getJsonArray(String string) throws WoogeenException {
        try {
            return new JSONArray(string);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new WoogeenException(e.getMessage());
        }
    }

    /**
     * Applies the same wrapping to single objects, for createRoom and getRoom.
     */
    private JSONObject getJsonObject(String string) throws WoogeenException {
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new WoogeenException(e.getMessage());
        }
    }

    /**
     * This function will return all available service lists.
     * 
     * @return An array containing all available services.
     * @throws WoogeenException
     */
    public List<Service> getServices() throws WoogeenException {
        Log.d(TAG, "GetServices");
        // The path keeps its trailing slash, so the request url ends in services/.
        Params param = new Params("GET", null, "services/", "", "");
        Message message = managerHandler.obtainMessage();
        message.obj = param;
        List<Service> servs = new ArrayList<Service>();
        if (!managerThread.isAlive())
            throw new WoogeenException("Manager thread died.");
        synchronized (this) {
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                count.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new WoogeenException("Manager thread died.");
            }
            handleException();
            JSONArray serviceArray = getJsonArray(result);
            for (int i = 0; i < serviceArray.length(); i++) {
                try {
                    servs.add(new Service(serviceArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new WoogeenException(e.getMessage());
                }
            }
        }
        return servs;
    }

    /**
     * This function will return a service based on the id.
     * 
     * @param id
     *            the id of requesting service.
     * @return A Service.
     * @throws WoogeenException
     */
    public Service getService(String id) throws WoogeenException {
        if (!managerThread.isAlive())
            throw new WoogeenException("Manager thread died.");
        // The id is appended unescaped, so a null id produces the path services/null.
        Params param = new Params("GET", null, "services/" + id, "", "");
        Message message = managerHandler.obtainMessage();
        message.obj = param;
        synchronized (this) {
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                count.await();
            } catch (InterruptedException e) {
                throw new WoogeenException("Manager thread died.");
            }
            handleException();
            try {
                // Parses result directly instead of through getJsonObject, but bad JSON still
                // surfaces as WoogeenException.
                return new Service(new JSONObject(result));
            } catch (JSONException e) {
                throw new WoogeenException(e.getMessage());
            }
        }
    }

    /**
     * This function will create a new room.
     * 
     * @param room
     *            Room object which specifies room characteristics.
     * @return A new room which has been assigned by the server.
     * @throws WoogeenException
     */
    public Room createRoom(Room room) throws WoogeenException {
        Log.d(TAG, "CreateRooms");
        if (!managerThread.isAlive())
            throw new WoogeenException("Manager thread died.");
        JSONObject json = new JSONObject();
        try {
            // Only the room name goes into the request body; other Room fields are not sent.
            json.put("name", room.getName());
        } catch (JSONException e1) {
            throw new WoogeenException(e1.getLocalizedMessage());
        }
        // Signed with username and role both "admin", which adds them to the header and to the
        // HMAC input.
        Params param = new Params("POST", json, "rooms/", "admin", "admin");
        Message message = managerHandler.obtainMessage();
        message.obj = param;
        synchronized (this) {
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                count.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new WoogeenException("Manager thread died.");
            }
            handleException();
            // The returned Room is built from the response, not from the argument.
            return new Room(getJsonObject(result));
        }
    }

    /**
     * This function will return a room based on it's id.
     * 
     * @param roomId
     *            It's the requesting room id.
     * @return The room which has the given room id.
     * @throws WoogeenException
     */
    public Room getRoom(String roomId) throws WoogeenException {
        Log.d(TAG, "GetRoom");
        Params param = new Params("GET", null, "rooms/" + roomId, "", "");
        Message message = managerHandler.obtainMessage();
        message.obj = param;
        if (!managerThread.isAlive())
            throw new WoogeenException("Manager thread died.");
        synchronized (this) {
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                count.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new WoogeenException("Manager thread died.");
            }
            handleException();
            return new Room(getJsonObject(result));
        }
    }

    /**
     * This function will delete a room based on it's id.
     * 
     * @param roomId
     *            It's the deleting room id.
     * @throws InterruptedException
     * @throws WoogeenException
     */
    public void deleteRoom(String roomId) throws InterruptedException, WoogeenException {
        Log.d(TAG, "DeleteRoom");
        synchronized (this) {
            if (!managerThread.isAlive())
                throw new WoogeenException("Manager thread died.");
            Params param = new Params("DELETE", null, "rooms/" + roomId, "", "");
            Message message = managerHandler.obtainMessage();
            message.obj = param;
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            // Unlike most calls, an interrupt during this wait reaches the caller as
            // InterruptedException and is not wrapped.
            count.await();
            // The response body is ignored; only a failure is reported.
            handleException();
        }
    }

    /**
     * This function will create a new service.
     * 
     * @param service
     *            A new service.
     * @return A service assigned by the server.
     * @throws WoogeenException
     */
    public Service createService(Service service) throws WoogeenException {
        Log.d(TAG, "CreateService");
        synchronized (this) {
            if (!managerThread.isAlive())
                throw new WoogeenException("Manager thread died.");
            JSONObject json = new JSONObject();
            try {
                // The body carries both the service name and its key.
                json.put("name", service.getName());
                json.put("key", service.getKey());
            } catch (JSONException e) {
                e.printStackTrace();
                throw new WoogeenException(e.getMessage());
            }
            Params param = new Params("POST", json, "services/", "", "");
            Message message = managerHandler.obtainMessage();
            message.obj = param;
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                count.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new WoogeenException("Manager thread died.");
            }
            handleException();
            // The create response body is passed as the id to a follow-up getService, which runs
            // under the same reentrant lock without blocking.
            return getService(result);
        }
    }

    /**
     * 
     * This function will delete a service based it's id.
     * 
     * @param serviceId
     *            the id of deleting service.
     * @throws InterruptedException
     * @throws WoogeenException
     */
    public void deleteService(String serviceId) throws InterruptedException, WoogeenException {
        Log.d(TAG, "DeleteService");
        synchronized (this) {
            if (!managerThread.isAlive())
                throw new WoogeenException("Manager thread died.");
            Params param = new Params("DELETE", null, "services/" + serviceId, "", "");
            Message message = managerHandler.obtainMessage();
            message.obj = param;
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            count.await();
            // As with deleteRoom, the response body is discarded and only a failure is reported.
            handleException();
        }
    }

    /**
     * This function will return user list of a specific room.
     * 
     * @param roomId
     *            Target room id
     * @return An ArrayList containing users in the room.
     * @throws WoogeenException
     */
    public List<User> getUsers(String roomId) throws WoogeenException {
        Log.d(TAG, "GetUsers");
        if (!managerThread.isAlive())
            throw new WoogeenException("Manager thread died.");
        // The path ends in a slash: rooms/<id>/users/.
        Params param = new Params("GET", null, "rooms/" + roomId + "/users/", "", "");
        Message message = managerHandler.obtainMessage();
        message.obj = param;
        List<User> userList = new ArrayList<User>();
        synchronized (this) {
            count = new CountDownLatch(1);
            managerHandler.sendMessage(message);
            try {
                count.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new WoogeenException("Manager thread died.");
            }
            // Does the same job as handleException, written inline.
            if (lastException != null)
                throw lastException;
            JSONArray userArray = getJsonArray(result);
            for (int i = 0; i < userArray.length(); i++) {
                try {
                    userList.add(new User(userArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new WoogeenException(e.getMessage());
                }
            }
        }
        return userList;
    }

    /**
     * Builds a signed Authorization header, opens an HttpURLConnection to url plus path, writes
     * the JSON body if there is one, and returns the response body; any status other than 200 ends
     * in an IOException.
     */
    private String send(String method, JSONObject data, String path, String username, String role)
            throws IOException, WoogeenException {
        String header = "MAuth realm=http://marte3.dit.upm.es,mauth_signature_method=HMAC_SHA256";
        String retString = "";
        try {
            // The millisecond timestamp and the random nonce go both into the header and into the
            // signed string, so the receiver can recompute the signature.
            String timestamp = String.valueOf(System.currentTimeMillis());
            Random rand = new SecureRandom();
            // nextInt(9999) yields 0 to 9998, so the nonce has one to four digits.
            String cnonce = String.valueOf(rand.nextInt(9999));
            // For example, timestamp 1000 and nonce 42 give "1000,42"; with a username and role
            // the string becomes "1000,42,<username>,<role>".
            String toSign = timestamp + "," + cnonce;
            // Username and role are added only as a pair: both go into the header, and both are
            // appended after the nonce in the signed string.
            if (username != "" && role != "") {
                header += ",mauth_username=" + username;
                header += ",mauth_role=" + role;
                toSign += "," + username + "," + role;
            }
            // The signature covers only toSign, not the header text built around it.
            String signature = calculateSignature(toSign, this.key);
            header += ",mauth_serviceid=" + this.service;
            header += ",mauth_cnonce=" + cnonce;
            header += ",mauth_timestamp=" + timestamp;
            header += ",mauth_signature=" + signature;
            // Path and base are joined as plain strings, with no escaping.
            URL sendUrl = new URL(this.url + path);
            HttpURLConnection conn = (HttpURLConnection) sendUrl.openConnection();
            conn.setRequestProperty("Authorization", header);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("WWW-Authenticate", "Authorization");
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setUseCaches(false);
            }
            // Connect timeout is 3000 ms; no read timeout is set, so a slow reply holds both the
            // manager thread and the waiting caller.
            conn.setConnectTimeout(3000);
            conn.setRequestMethod(method);
            String line = "";
            // Only createRoom and createService pass a body, and both use POST, so output is
            // enabled whenever data is written.
            if (data != null) {
                conn.connect();
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data.toString());
                wr.flush();
                wr.close();
            }
            // getResponseCode sends the request if it has not been sent yet, which is how requests
            // without a body are actually issued.
            switch (conn.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:// 200
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), "UTF-8"));
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without their line breaks, so a multi-line body arrives as
                    // a single line.
                    retString += line;
                }
                rd.close();
                conn.disconnect();
                break;
            // The 403 message "Unauthorized operation." survives the rewrap into IOException
            // below, and the handler then turns it back into a WoogeenException.
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new WoogeenException("Unauthorized operation.");
            default:
                // getResponseMessage is the HTTP status text, not the response body.
                throw new IOException("Connection Error.Response code:" + conn.getResponseCode()
                        + ", body: " + conn.getResponseMessage());
            }
        } catch (ConnectException ce) { // network error
            // Connection failures keep their message but lose their specific exception type.
            throw new IOException(ce.getMessage());
        } catch (Exception e) {
            // every other failure, including WoogeenException, is reported as IOException
            throw new IOException(e.getMessage());
        }
        // Reached only on a 200 response.
        return retString;
    }

    /**
     * Computes HMAC-SHA256 of toSign, keyed with secret, using the default-charset bytes of both;
     * the 32-byte MAC goes through Hex's encode and that output is Base64-encoded without line
     * breaks for the header.
     */
    private String calculateSignature(String toSign, String secret) throws Exception {
        try {
            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            sha256Hmac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
            byte[] byteHmac = sha256Hmac.doFinal(toSign.getBytes());
            return Base64.encodeToString(new Hex().encode(byteHmac), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after logging; send turns it into an IOException.
            throw e;
        }
    }
}
