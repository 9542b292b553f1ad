package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.MediaCodec;

/**
 * SubscribeOptions defines options for subscribing a stream.
 *
 */
public class SubscribeOptions {
    /**
     * Defaults are VP8 video, with audio and video both requested.
     */
    private static final String TAG = "WooGeen-SubscribeOptions";

    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private boolean hasAudio = true;
    private boolean hasVideo = true;
    /**
     * Both stay 0 until setResolution is called.
     */
    private int resolutionHeight = 0;
    private int resolutionWidth = 0;

    /**
     * Set the resolution parameter for a subscription.
     * <p>
     *
     * @width Width of the resolution.
     * @height Height of the resolution.
     * @return void.
     */
    public void setResolution(int width, int height) {
        resolutionWidth = width;
        resolutionHeight = height;
    }

    /**
     * Get the height of resolution.
     *
     * @return Height of resolution.
     */
    public int getResolutionHeight() {
        return resolutionHeight;
    }

    /**
     * Get the width of resolution.
     *
     * @return Width of resolution.
     */
    public int getResolutionWidth() {
        return resolutionWidth;
    }

    /**
     * Get the video codec.
     *
     * @return Video codec method.
     */
    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }


    /**
     * Get the availability of audio.
     *
     * @return Availability of audio.
     */
    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * Get the availability of video.
     *
     * @return Availability of video.
     */
    public boolean hasVideo() {
        return hasVideo;
    }

    /**
     * Set the video codec method.
     *
     * @param videoCodec Video codec method.
     * @return void.
     */
    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        // A null codec is ignored, and the previous codec (VP8 by default) is kept.
        if (videoCodec == null) {
            Log.w(TAG, "Cannot set video codec to null.");
            return;
        }
        this.videoCodec = videoCodec;
    }

    /**
     * Set the availability of audio.
     *
     * @param hasAudio true if audio is supported.
     * @return void.
     */
    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    /**
     * Set the availability of video.
     *
     * @param hasVideo true if video is supported.
     * @return void.
     */
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }
}
