package com.intel.webrtc.conference;

import org.json.JSONObject;

/**
 * A conference room as the management API describes it. An app describes a new room with
 * {@link #Room(String)} and passes it to ManagerClient.createRoom.
 */
public class Room {
    private final String id;
    private final String name;

    public Room(String name) {
        this.id = "";
        this.name = name;
    }

    /**
     * Reads the room from the server's JSON; missing fields are empty.
     */
    public Room(JSONObject room) {
        this.id = room.optString("id", "");
        this.name = room.optString("name", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
