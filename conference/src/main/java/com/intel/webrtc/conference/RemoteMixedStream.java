package com.intel.webrtc.conference;

import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's mix of the conference's streams. It lists the resolutions it can be subscribed
 * with, and tells its observers when its layout changes.
 */
public class RemoteMixedStream extends RemoteStream {

    /**
     * Observer of a mixed stream; add it with {@link Stream#addObserver(StreamObserver)}.
     */
    public interface RemoteMixedStreamObserver extends Stream.StreamObserver {
        void onVideoLayoutChanged();
    }

    /** A width and height. */
    public static class Resolution {
        public final int width;
        public final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final List<Resolution> resolutions = new ArrayList<>();

    RemoteMixedStream(String id, boolean hasVideo, boolean hasAudio) {
        super(id, null, hasVideo, hasAudio);
    }

    void addSupportedResolution(int height, int width) {
        resolutions.add(new Resolution(width, height));
    }

    /**
     * @return the resolutions the server offers for this stream.
     */
    public List<Resolution> getSupportedResolutions() {
        return resolutions;
    }

    void onVideoLayoutChanged() {
        for (StreamObserver observer : new ArrayList<>(observers)) {
            if (observer instanceof RemoteMixedStreamObserver) {
                ((RemoteMixedStreamObserver) observer).onVideoLayoutChanged();
            }
        }
    }
}
