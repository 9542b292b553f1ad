package com.intel.webrtc.base;

import android.hardware.Camera;
import android.util.Log;

import org.webrtc.Camera1Capturer;

/**
 * A Locally captured MediaStream over camera device.
 */
public class LocalCameraStream extends LocalStream {

    private static final String TAG="WooGeen-LocalCameraStream";
    /**
     * Gets a LocalStream object based on the media stream constraints.
     *
     * @param localStreamParameters Local stream parameters; if null, video and
     *            audio are both enabled and frames are captured to texture.
     * @throws WoogeenStreamException
     *             if the stream parameters cannot be created
     */
    public LocalCameraStream(LocalCameraStreamParameters localStreamParameters) throws WoogeenStreamException {
        // A null argument means video, audio and texture capture. That constructor throws if no
        // EGL context is set, or if video is on and the device has no camera.
        if(localStreamParameters==null) {
            localStreamParameters = new LocalCameraStreamParameters(true, true, true);
        }
        this.mediaStream = PCFactory.createMediaStream(localStreamParameters);
        // The id starts as an empty string, not null.
        this.streamId = ""; // empty id
        // The size is taken from the factory's capturer, and only after the stream has been
        // created.
        this.resolutionWidth = PCFactory.getCapturerWidth();
        this.resolutionHeight = PCFactory.getCapturerHeight();
    }

    /**
     * Switches the camera being used for the captured frames.
     *
     * @param callback
     *            The callback is invoked when the switch is done. The parameter
     *            denotes everything is alright or not.
     */
    public static void switchCamera(ActionCallback<Boolean> callback) {
        PCFactory.switchVideoCapturer(callback);
    }

    /**
     * Closes the stream.
     */
    @Override
    public synchronized void close() {
        // The factory is notified before the base class closes the stream. Keep this order.
        PCFactory.onLocalStreamClosed(this);
        super.close();
    }

    /**
     * Set parameters of camera hardware's device.
     * This interface is provided for developers who have regular knowledge about Parameters of camera hardware device.
     *@param  parameters The Parameters of hardware devices.
     */
    public static void setCameraParameters(Camera.Parameters parameters) {
        PCFactory.setCameraParameters(parameters);
    }
    /**
     * Get parameters of camera hardware's device.
     *@return return parameters of hardware devices.
     */
    public static Camera.Parameters getCameraParameters() {
        return PCFactory.getCameraParameters();
    }
    /**
     * Set filter of video frame.
     * This interface is provided for developers who want to modify the data captured by camera hardware
     *@param  filter The VideoFrameFilterInterface.
     */
    public static void setFilter(VideoFrameFilterInterface filter) {
        // A null filter is only logged and the current filter stays in place. Use removeFilter to
        // clear it.
        if (filter == null)
            Log.e(TAG, "Cannot set a null filter");
        else {
            // This is a static setter on the capturer class, so the filter is not tied to this
            // stream instance.
            Camera1Capturer.setVideoFrameFilter(filter);
        }
    }

    /**
     * @brief Remove the filter on the video frame.
     */
    public static void removeFilter() {
        Camera1Capturer.setVideoFrameFilter(null);
    }
}
