package com.intel.webrtc.base;

import android.util.Log;

/**
 * Bandwidth limits for publishing. Integer.MAX_VALUE means no limit was set.
 */
public class PublishOptions{
	private static final String TAG = "WooGeen-PublishOptions";
    private int maxVideoBw = Integer.MAX_VALUE;
    private int maxAudioBw = Integer.MAX_VALUE;

    /**
     * Get the maximum video bandwidth.
     * @return The current set bandwidth. Set to maximum integer value by default
     */
    public int getMaximumVideoBandwidth() {
        return maxVideoBw;
    }

    /**
     * Set the maximum bandwidth to send video. Values of 30 or less are
     * ignored and the current value is kept.
     * @param maximumVideoBandwidth Maximum bandwidth for video.
     */
    public void setMaximumVideoBandwidth(int maximumVideoBandwidth) {
    	// The bound is exclusive. For example, 30 keeps the old value and 31 is accepted.
    	if(maximumVideoBandwidth <= 30){
            Log.w(TAG, "Invalid bandwidth value " + maximumVideoBandwidth);
    		return;
    	}
    	maxVideoBw = maximumVideoBandwidth;
    }

    /**
     * Get maximum audio bandwidth.
     * @return The current set bandwidth. Set to maximum integer value by default
     */
    public int getMaximumAudioBandwidth() {
        return maxAudioBw;
    }

    /**
     * Set the maximum bandwidth to send audio. Values of 0 or less are
     * ignored and the current value is kept.
     * @param maximumAudioBandwidth Maximum bandwidth for audio.
     */
    public void setMaximumAudioBandwidth(int maximumAudioBandwidth) {
    	// For example, 0 keeps the old value and 1 is accepted.
    	if(maximumAudioBandwidth <= 0){
            Log.w(TAG, "Invalid bandwidth value " + maximumAudioBandwidth);
    		return;
    	}
    	maxAudioBw = maximumAudioBandwidth;
    }
}
