package com.intel.webrtc.base;

/**
 * A stream the server pulls from a URL (for example RTSP) instead of one captured here.
 */
public class ExternalStream implements Publishable {
    private final String url;
    private String id = "";
    private String transport = "";
    private int bufferSize = 0;

    public ExternalStream(String url) {
        this.url = url == null ? "" : url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the transport ("tcp" or "udp"); empty means the server's default.
     */
    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport == null ? "" : transport;
    }

    /**
     * @return the server's buffer size for the stream; 0 means the server's default.
     */
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
