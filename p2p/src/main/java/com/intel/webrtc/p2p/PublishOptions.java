/*
 * Holds the video and audio bandwidth caps for publishing, in kbps, starting at 200 and 30. Each
 * setter keeps its field within fixed bounds: an out-of-range value is logged and ignored, so the
 * previous value stays.
 */
package com.intel.webrtc.p2p;

import android.util.Log;

public class PublishOptions {
    private final static String TAG = "WooGeen-P2PPublishOptions";

    private int maxVideoBw = 200; // kbps
    private int maxAudioBw = 30; // kbps

    public int getMaximumVideoBandwidth() {
        return maxVideoBw;
    }

    public void setMaximumVideoBandwidth(int maximumVideoBandwidth) {
        // Accepts 30 to 10000 inclusive; for example, 20 logs a warning and leaves the cap at 200.
        if (maximumVideoBandwidth < 30) {
            Log.w(TAG, "Maximum video bandwidth cannot smaller than 30k.");
            return;
        }
        if (maximumVideoBandwidth > 10000) {
            Log.w(TAG, "Maximum video bandwidth cannot bigger than 10M.");
            return;
        }
        maxVideoBw = maximumVideoBandwidth;
    }

    public int getMaximumAudioBandwidth() {
        return maxAudioBw;
    }

    public void setMaximumAudioBandwidth(int maximumAudioBandwidth) {
        // Accepts 5 to 600 inclusive; 700 is ignored.
        if (maximumAudioBandwidth < 5) {
            Log.w(TAG, "Maximum audio bandwidth cannot smaller than 5k.");
            return;
        }
        if (maximumAudioBandwidth > 600) {
            Log.w(TAG, "Maximum audio bandwidth cannot bigger than 600k.");
            return;
        }
        maxAudioBw = maximumAudioBandwidth;
    }
}
