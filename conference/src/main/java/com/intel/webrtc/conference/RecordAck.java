/*
 * Holds the host, path and recorder id that the server returns for a recorder call; each starts as
 * an empty string, and only code in this package can set them.
 */
package com.intel.webrtc.conference;

/**
 * The server's answer to starting or stopping a recorder.
 */
public class RecordAck {
    private String host = "";
    private String path = "";
    private String recorderId = "";

    public String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    public String getRecorderId() {
        return recorderId;
    }

    void setRecorderId(String recorderId) {
        this.recorderId = recorderId;
    }
}
