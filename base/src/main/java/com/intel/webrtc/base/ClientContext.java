package com.intel.webrtc.base;

import android.content.Context;

import org.webrtc.EglBase;

/**
 * Process-wide settings of the SDK. Set the application context first; the codec, network and
 * encoder settings must come before it to take effect.
 */
public class ClientContext {
    private static Context applicationContext;
    private static boolean eglContextSet = false;

    /**
     * Sets the application context and initializes the media engine with it.
     */
    public static void setApplicationContext(Context context) {
        applicationContext = context;
        PCFactory.initializeAndroidGlobal(context);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Sets the EGL contexts for video encoding and decoding; needed before a stream captures to
     * texture. Call it after {@link #setApplicationContext(Context)}.
     */
    public static void setVideoHardwareAccelerationOptions(EglBase.Context localEglContext,
                                                           EglBase.Context remoteEglContext) {
        PCFactory.setVideoHardwareAccelerationOptions(localEglContext, remoteEglContext);
        eglContextSet = true;
    }

    static boolean getEglContextSet() {
        return eglContextSet;
    }

    /**
     * Enables or disables hardware acceleration of a codec (only VP8 is supported). Call it before
     * {@link #setApplicationContext(Context)}.
     */
    public static void setCodecHardwareAccelerationEnabled(MediaCodec.VideoCodec codec, boolean enabled) {
        PCFactory.setCodecHardwareAccelerationEnabled(codec, enabled);
    }

    /**
     * Sets the network types (adapter type bit mask) that connections leave out. Call it before
     * the first stream or connection is made.
     */
    public static void setNetworkIgnoreMask(int mask) {
        PCFactory.networkIgnoreMask = mask;
    }

    /**
     * Uses the customized video encoder factory. Call it before the first connection is made.
     */
    public static void enableCustomizedVideoEncoder() {
        PCFactory.enableCustomizedVideoEncoder();
    }
}
