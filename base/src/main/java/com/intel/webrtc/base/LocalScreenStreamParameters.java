package com.intel.webrtc.base;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * What a screen stream captures: the MediaProjection permission result the app got from the
 * user, the capture size and whether audio is captured too.
 */
public class LocalScreenStreamParameters {
    private final Intent permissionData;
    private final MediaProjection.Callback callback;
    private final int resolutionWidth;
    private final int resolutionHeight;
    private final boolean audioEnabled;

    public LocalScreenStreamParameters(Intent permissionData, MediaProjection.Callback callback,
                                       int width, int height, boolean hasAudio) {
        this.permissionData = permissionData;
        this.callback = callback;
        this.resolutionWidth = width;
        this.resolutionHeight = height;
        this.audioEnabled = hasAudio;
    }

    Intent getPermissionData() {
        return permissionData;
    }

    MediaProjection.Callback getCallback() {
        return callback;
    }

    int getResolutionWidth() {
        return resolutionWidth;
    }

    int getResolutionHeight() {
        return resolutionHeight;
    }

    boolean hasAudio() {
        return audioEnabled;
    }
}
