package com.intel.webrtc.conference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service of the conference server: its rooms are signed for with its key. An app describes a
 * new service with {@link #Service(String, String)}.
 */
public class Service {
    private final String id;
    private final String name;
    private final String key;

    public Service(String name, String key) {
        this.id = "";
        this.name = name;
        this.key = key;
    }

    /**
     * Reads the service from the server's JSON, which must carry its id and name.
     */
    public Service(JSONObject service) throws JSONException {
        this.id = service.getString("id");
        this.name = service.getString("name");
        this.key = service.optString("key", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
