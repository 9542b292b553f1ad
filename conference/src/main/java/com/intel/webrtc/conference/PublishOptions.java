package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.MediaCodec;

/**
 * PublishOptions represents a set of options for publishing a stream to a conference.
 */
public class PublishOptions {
    private final static String TAG = "WooGeen-ConferencePublishOptions";

    /**
     * These defaults apply when the setters are never called or reject their input.
     */
    private int maxVideoBw = 200;
    private int maxAudioBw = 30;
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;

    /**
     * Get maximum video bandwidth.
     */
    public int getMaximumVideoBandwidth() {
        return maxVideoBw;
    }

    /**
     * Set maximum video bandwidth. Minimum is 30 kbps and maximum is 10 Mbps.
     * @param maximumVideoBandwidth
     */
    public void setMaximumVideoBandwidth(int maximumVideoBandwidth) {
        // An out-of-range value is ignored with a warning, and the previous value stays. The
        // accepted range is 30 to 10000 inclusive.
        if (maximumVideoBandwidth < 30) {
            Log.w(TAG, "Maximum video bandwidth cannot smaller than 30k.");
            return;
        }
        if (maximumVideoBandwidth > 10 * 1000) {
            Log.w(TAG, "Maximum video bandwidth cannot bigger than 10M.");
            return;
        }
        this.maxVideoBw = maximumVideoBandwidth;
    }

    /**
     * Get maximum audio bandwidth.
     */
    public int getMaximumAudioBandwidth() {
        return maxAudioBw;
    }

    /**
     * Set maximum audio bandwidth. It has to be bigger than 5 kbps and maximum is 600 kbps.
     * @param maximumAudioBandwidth
     */
    public void setMaximumAudioBandwidth(int maximumAudioBandwidth) {
        // The accepted range is 6 to 600 inclusive. A value of 5 is rejected, while 600 is
        // accepted.
        if (maximumAudioBandwidth <= 5) {
            Log.w(TAG, "Maximum audio bandwidth has to be bigger than 5k.");
            return;
        }
        if (maximumAudioBandwidth > 600) {
            Log.w(TAG, "Maximum audio bandwidth cannot bigger than 600k.");
            return;
        }
        this.maxAudioBw = maximumAudioBandwidth;
    }

    /**
     * Get video codec.
     */
    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    /**
     * Set video codec.
     * @param videoCodec Target codec.
     */
    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        // Null is ignored, so the codec stays VP8 or the last value set.
        if (videoCodec == null) {
            Log.w(TAG, "Cannot set video codec to null.");
            return;
        }
        this.videoCodec = videoCodec;
    }
}
