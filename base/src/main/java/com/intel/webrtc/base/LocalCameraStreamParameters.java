/*
 * Holds capture settings for a local camera stream. The camera index, frame rate, resolution and
 * texture flag are static, so every instance shares them, while each instance records only whether
 * it carries audio and video. The camera count and facing list are read from the Android camera
 * API when the class loads and read again before each setter that depends on them. Building an
 * instance with video resets the shared camera, rate and resolution to defaults, so the static
 * setters only take effect when called after the constructor.
 */
package com.intel.webrtc.base;

import android.hardware.Camera;

public class LocalCameraStreamParameters {

    private static final String TAG = "WooGeen-LocalCameraStreamParameters";

    public enum CameraType {
        BACK, FRONT, UNKNOWN
    }

    private static int cameraNum;
    private static CameraType[] cameraList;
    private static boolean hasCamera;
    private static int cameraIndex;
    private static int frameRate;
    private static int resolutionWidth, resolutionHeight;
    /**
     * Stays true until a constructor stores its captureToTexture argument.
     */
    private static boolean useTexture = true;
    private boolean videoEnabled = false;
    private boolean audioEnabled = false;

    static {
        updateCamera();
    }

    /**
     * Builds a new array on every call, so a camera added or removed since the last call is picked
     * up; with zero cameras the array is empty and hasCamera is false.
     */
    private static void updateCamera() {
        cameraNum = Camera.getNumberOfCameras();
        cameraList = new CameraType[cameraNum];
        if (cameraNum < 1) {
            hasCamera = false;
        } else {
            hasCamera = true;
            updateCameraList();
        }
    }

    @Deprecated
    public LocalCameraStreamParameters(boolean hasVideo, boolean hasAudio) throws WoogeenStreamException {
        this(hasVideo, hasAudio, true);
    }

    public LocalCameraStreamParameters(boolean hasVideo, boolean hasAudio,
                                       boolean captureToTexture) throws WoogeenStreamException {
        // At least one of audio or video is required; the texture check that follows throws an
        // unchecked RuntimeException, not the stream exception.
        if (!hasVideo && !hasAudio) {
            throw new WoogeenStreamException("video and audio for stream parameters are set to false, actually, it needs set at least one parameter as true!",
                    WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED);
        }
        if (captureToTexture && !ClientContext.getEglContextSet()) {
            throw new RuntimeException("Local EglContext is not set." +
                    "Please set useTexture as false or use ClientContext.setVideoHardwareAccelerationOptions");
        }
        audioEnabled = hasAudio;
        if (hasVideo) {
            if (!hasCamera) {
                throw new WoogeenStreamException("The device does not have a camera!",
                        WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
            }
            // The defaults are 30 fps, 640x480, and the lowest-indexed FRONT camera, or index 0
            // when there is no FRONT camera.
            frameRate = 30;
            cameraIndex = 0;
            for (int i = 0; i < cameraNum; i++) {
                if (cameraList[i] != null && cameraList[i] == CameraType.FRONT) {
                    cameraIndex = i;
                    break;
                }
            }
            setResolution(640, 480);
            videoEnabled = true;
        }
        useTexture = captureToTexture;
    }

    private static void updateCameraList() {
        if (cameraNum == 0) {
            return;
        }
        Camera.CameraInfo newCameraInfo = new Camera.CameraInfo();
        // Any facing value other than back is recorded as FRONT.
        for (int i = 0; i < cameraNum; i++) {
            Camera.getCameraInfo(i, newCameraInfo);
            if (newCameraInfo == null) {
                cameraList[i] = CameraType.UNKNOWN;
            } else if (newCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraList[i] = CameraType.BACK;
            } else {
                cameraList[i] = CameraType.FRONT;
            }
        }
    }


    /**
     * Gets a list of the supported cameras.
     *
     * @return An array containing the supported camera types.
     */
    public static CameraType[] getCameraList() {
        // The returned array is the shared field itself, not a copy; a later update puts a new
        // array in the field and leaves this one unchanged.
        updateCamera();
        return cameraList;
    }


    public static void setResolution(int width, int height) throws WoogeenStreamException {
        updateCamera();
        if (!hasCamera) {
            throw new WoogeenStreamException("The device does not have a camera!",
                    WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
        }
        // A non-positive size is mapped to 1 minus itself, so 0 becomes 1 and -639 becomes 640;
        // positive sizes pass unchanged.
        if (width <= 0) {
            width = 1 - width;
        }
        if (height <= 0) {
            height = 1 - height;
        }
        resolutionWidth = width;
        resolutionHeight = height;
    }

    public static void setFps(int fps) {
        // Rates below 15 are raised to 15, and there is no upper limit.
        if (fps < 15) {
            fps = 15;
        }
        frameRate = fps;
    }

    public static void setCameraId(int cameraIndex) throws WoogeenIllegalArgumentException {
        updateCamera();
        // Legal ids run from 0 to cameraNum - 1; an illegal id leaves the previous index in place.
        if (isIdLegal(cameraIndex)) {
            LocalCameraStreamParameters.cameraIndex = cameraIndex;
            return;
        } else {
            throw new WoogeenIllegalArgumentException("Illegal camera ID!");
        }
    }

    public static void setCamera(CameraType type) throws WoogeenStreamException {
        updateCamera();
        // The index is reset before the search, so when no camera of the requested type exists the
        // exception is thrown with index 0 selected.
        LocalCameraStreamParameters.cameraIndex = 0;
        for (int i = 0; i < cameraNum; i++) {
            if (cameraList[i] == type) {
                cameraIndex = i;
                return;
            }
        }
        throw new WoogeenStreamException("The device doesn't have any " + type.name() + " camera.",
                WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
    }

    private static boolean isIdLegal(int cameraId) {
        return (cameraId >= 0) && (cameraId < cameraNum);
    }

    /**
     * These package-private getters return the shared settings as they stand at the moment of the
     * call.
     */
    static int getCameraId() {
        return cameraIndex;
    }

    static int getFps() {
        return frameRate;
    }

    static int getResolutionWidth() {
        return resolutionWidth;
    }

    static int getResolutionHeight() {
        return resolutionHeight;
    }

    static boolean captureToTexture() {
        return useTexture;
    }

    boolean hasVideo() {
        return videoEnabled;
    }

    boolean hasAudio() {
        return audioEnabled;
    }
}
