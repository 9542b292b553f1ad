/*
 * Stand-in for the native WebRTC library's Camera1Capturer: drives android.hardware.Camera (under
 * Robolectric, its ShadowCamera is the device). Preview frames go through the frame filter, if
 * one is set, to the video source's tracks and their renderers.
 */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Capturer implements CameraVideoCapturer, Camera.PreviewCallback {
    private static volatile VideoFrameFilter videoFrameFilter;

    private final CameraEventsHandler eventsHandler;
    private int cameraIndex;
    private Camera camera;
    private VideoSource sink;
    private int width;
    private int height;
    private int framerate;

    Camera1Capturer(int cameraIndex, CameraEventsHandler eventsHandler) {
        this.cameraIndex = cameraIndex;
        this.eventsHandler = eventsHandler;
    }

    /** Sets the filter for every camera capturer; null removes it. */
    public static void setVideoFrameFilter(VideoFrameFilter filter) {
        videoFrameFilter = filter;
    }

    @Override
    public void setFrameSink(VideoSource source) {
        sink = source;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        // Opens the camera on the calling thread before returning, whereas the library's capturer
        // opens it asynchronously on its own camera thread.
        openCamera();
    }

    private void openCamera() {
        try {
            camera = Camera.open(cameraIndex);
        } catch (RuntimeException e) {
            camera = null;
            if (eventsHandler != null) {
                eventsHandler.onCameraError(e.getMessage());
            }
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Sets the requested size exactly as given, whereas the library picks the closest preview
        // size the camera supports.
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFrameRate(framerate);
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public synchronized void stopCapture() {
        closeCamera();
    }

    @Override
    public void dispose() {
        stopCapture();
        sink = null;
    }

    /** Moves to the next camera and goes on capturing with the same size and rate. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        boolean front;
        // The switch and the handler call both happen on the caller's thread, whereas the library
        // does them on its camera thread.
        synchronized (this) {
            int count = Camera.getNumberOfCameras();
            if (count < 2) {
                if (handler != null) {
                    handler.onCameraSwitchError("No camera to switch to.");
                }
                return;
            }
            if (camera == null) {
                if (handler != null) {
                    handler.onCameraSwitchError("Camera is not capturing.");
                }
                return;
            }
            closeCamera();
            cameraIndex = (cameraIndex + 1) % count;
            openCamera();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        if (handler != null) {
            handler.onCameraSwitchDone(front);
        }
    }

    public synchronized void setCameraParameters(Camera.Parameters parameters) {
        if (camera != null) {
            camera.setParameters(parameters);
        }
    }

    public synchronized Camera.Parameters getCameraParameters() {
        return camera == null ? null : camera.getParameters();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        VideoSource target = sink;
        if (target == null || data == null) {
            return;
        }
        VideoFrameFilter filter = videoFrameFilter;
        if (filter != null) {
            data = filter.filterFrame(data, width, height);
        }
        target.onFrame(VideoRenderer.I420Frame.fromNv21(width, height, data));
    }
}
