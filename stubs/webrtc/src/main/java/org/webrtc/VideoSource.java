/*
 * Stand-in for the native WebRTC library's VideoSource: takes its capturer's frames and hands
 * them to its tracks.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private boolean disposed;

    VideoSource(VideoCapturer capturer) {
        capturer.setFrameSink(this);
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    void onFrame(VideoRenderer.I420Frame frame) {
        if (disposed) {
            return;
        }
        for (VideoTrack track : tracks) {
            track.deliverFrame(frame);
        }
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
