package com.intel.webrtc.base;

import org.webrtc.MediaStream;

/**
 * A stream published by another party. Its media arrives once it is subscribed.
 */
public abstract class RemoteStream extends Stream {
    private final String remoteUserId;
    private final boolean publishedVideo;
    private final boolean publishedAudio;

    protected RemoteStream(String id, String remoteUserId, boolean hasVideo, boolean hasAudio) {
        this.streamId = id;
        this.remoteUserId = remoteUserId;
        this.publishedVideo = hasVideo;
        this.publishedAudio = hasAudio;
    }

    /**
     * @return the id of the user who published the stream, or null when unknown.
     */
    public String getRemoteUserId() {
        return remoteUserId;
    }

    public boolean hasPublishedVideo() {
        return publishedVideo;
    }

    public boolean hasPublishedAudio() {
        return publishedAudio;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }
}
