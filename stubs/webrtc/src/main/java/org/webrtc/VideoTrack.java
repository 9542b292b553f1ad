/*
 * Stand-in for the native WebRTC library's VideoTrack: frames of its source go to its renderers
 * while the track is enabled.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins its source when built; while enabled(), each source frame reaches every renderer;
 * dispose() detaches both.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    void deliverFrame(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
    }

    @Override
    public void dispose() {
        renderers.clear();
        if (source != null) {
            source.removeTrack(this);
        }
    }
}
