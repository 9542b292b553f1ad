package com.intel.webrtc.base;

import org.webrtc.VideoFrameFilter;

/**
 * Changes camera frames before they reach the stream. Set it with
 * {@link LocalCameraStream#setFilter(VideoFrameFilterInterface)}.
 */
public interface VideoFrameFilterInterface extends VideoFrameFilter {
}
