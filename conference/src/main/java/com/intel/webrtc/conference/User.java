package com.intel.webrtc.conference;

import com.intel.webrtc.base.WoogeenException;

import org.json.JSONObject;

/**
 * A participant of a conference.
 */
public class User {
    private final String id;
    private final String name;
    private final String role;

    /**
     * Reads the user from the server's JSON, which must carry its id.
     */
    public User(JSONObject user) throws WoogeenException {
        if (user == null || !user.has("id")) {
            throw new WoogeenException("Invalid user information.");
        }
        this.id = user.optString("id");
        this.name = user.optString("name", "");
        this.role = user.optString("role", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
