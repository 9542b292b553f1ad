package com.intel.webrtc.base;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test helper: Robolectric's camera that also remembers the last preview callback set, so a test
 * can hand it a frame as the device would. Also adds a back and a front camera.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    static volatile Camera.PreviewCallback previewCallback;
    static volatile Camera camera;

    @RealObject
    private Camera realCamera;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
        camera = realCamera;
    }

    static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }
}
