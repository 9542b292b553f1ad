/*
 * Robolectric tests of local camera and screen streams. They use the CameraDevice shadow to supply
 * two cameras and to feed preview frames by hand. Before each test, setUp registers the cameras,
 * refreshes the static camera list and sets the application and EGL contexts. The tests cover
 * parameter checks, a capturer shared between streams, camera switching, camera parameters,
 * filters on preview frames, enabling tracks and attaching renderers.
 */
package com.intel.webrtc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class LocalStreamTest {

    @Before
    public void setUp() {
        CameraDevice.addCameras();
        // Re-reads the device's cameras (the list is static).
        LocalCameraStreamParameters.getCameraList();
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        EglBase egl = EglBase.create();
        ClientContext.setVideoHardwareAccelerationOptions(egl.getEglBaseContext(), egl.getEglBaseContext());
    }

    /**
     * Collects every frame handed to it, so tests can count and inspect them.
     */
    private static class Renderer implements Stream.VideoRendererInterface {
        final List<VideoRenderer.I420Frame> frames = new ArrayList<>();

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            frames.add(frame);
        }
    }

    @Test
    public void parametersListCamerasAndCheckTheirArguments() throws Exception {
        assertEquals(Arrays.asList(LocalCameraStreamParameters.CameraType.BACK,
                LocalCameraStreamParameters.CameraType.FRONT),
                Arrays.asList(LocalCameraStreamParameters.getCameraList()));
        new LocalCameraStreamParameters(true, true);
        // Expects the two-argument constructor to select camera id 1, the front camera as
        // addCameras registers it.
        assertEquals(1, LocalCameraStreamParameters.getCameraId());
        LocalCameraStreamParameters.setCamera(LocalCameraStreamParameters.CameraType.BACK);
        assertEquals(0, LocalCameraStreamParameters.getCameraId());
        // Expects out-of-range values to be adjusted: width -639 reads back as 640 and height 0 as
        // 1.
        LocalCameraStreamParameters.setResolution(-639, 0);
        assertEquals(640, LocalCameraStreamParameters.getResolutionWidth());
        assertEquals(1, LocalCameraStreamParameters.getResolutionHeight());
        // Expects a frame rate of 5 to read back as 15.
        LocalCameraStreamParameters.setFps(5);
        assertEquals(15, LocalCameraStreamParameters.getFps());
        try {
            // Only ids 0 and 1 exist, so 2 must be rejected.
            LocalCameraStreamParameters.setCameraId(2);
            fail("camera id out of range");
        } catch (WoogeenIllegalArgumentException expected) {
        }
        try {
            new LocalCameraStreamParameters(false, false, false);
            fail("neither audio nor video");
        } catch (WoogeenStreamException e) {
            assertEquals(WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED, e.getCode());
        }
        // With no cameras left, asking for video must report device not found, while the
        // audio-only stream below still succeeds.
        ShadowCamera.clearCameraInfo();
        try {
            new LocalCameraStreamParameters(true, false, true);
            fail("no camera");
        } catch (WoogeenStreamException e) {
            assertEquals(WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND, e.getCode());
        }
        // Audio alone needs no camera.
        LocalCameraStream audioOnly = new LocalCameraStream(new LocalCameraStreamParameters(false, true, true));
        assertTrue(audioOnly.hasAudio());
        assertFalse(audioOnly.hasVideo());
        audioOnly.close();
    }

    @Test
    public void cameraStreamsShareTheCapturerUntilBothClose() throws Exception {
        LocalCameraStream first = new LocalCameraStream(null);
        assertEquals(1, first.getMediaStream().videoTracks.size());
        assertEquals(1, first.getMediaStream().audioTracks.size());
        assertEquals(640, first.getResolutionWidth());
        assertEquals(480, first.getResolutionHeight());
        // Remembers the camera the first stream opened; the second stream must reuse it rather
        // than open another.
        Camera camera = CameraDevice.camera;
        LocalCameraStream second = new LocalCameraStream(new LocalCameraStreamParameters(true, true, true));
        assertEquals(camera, CameraDevice.camera);

        AtomicReference<Object> result = new AtomicReference<>();
        // Expects switchCamera to report a failure while two streams are open.
        LocalCameraStream.switchCamera(callback(result));
        assertTrue(result.get() instanceof WoogeenException);

        // Closing one stream keeps the camera open and the capturer at 640 wide. Only closing the
        // last stream releases the camera and resets the width to 0.
        first.close();
        assertFalse(((ShadowCamera) Shadow.extract(camera)).isReleased());
        assertEquals(640, PCFactory.getCapturerWidth());
        second.close();
        assertTrue(((ShadowCamera) Shadow.extract(camera)).isReleased());
        assertEquals(0, PCFactory.getCapturerWidth());
        assertFalse(second.hasVideo());
    }

    @Test
    public void switchCameraMovesToTheOtherCamera() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Before any stream exists there is no open camera, so a failure is expected.
        LocalCameraStream.switchCamera(callback(result));
        assertTrue("no camera open", result.get() instanceof WoogeenException);

        LocalCameraStream stream = new LocalCameraStream(null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        LocalCameraStream.switchCamera(callback(result));
        // Success comes as Boolean.FALSE, and the opened camera moves from id 1 (front) to id 0
        // (back).
        assertEquals(Boolean.FALSE, result.get());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        stream.close();
    }

    @Test
    public void cameraParametersAreReadBackFromTheCamera() throws Exception {
        // Null while no camera is open.
        assertNull(LocalCameraStream.getCameraParameters());
        LocalCameraStream stream = new LocalCameraStream(null);
        Camera.Parameters parameters = LocalCameraStream.getCameraParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        parameters.setPreviewFrameRate(24);
        LocalCameraStream.setCameraParameters(parameters);
        // The change must reach the shadowed camera and also be read back through the stream.
        assertEquals(24, CameraDevice.camera.getParameters().getPreviewFrameRate());
        assertEquals(24, LocalCameraStream.getCameraParameters().getPreviewFrameRate());
        stream.close();
    }

    @Test
    public void previewFramesPassTheFilterToRenderers() throws Exception {
        LocalCameraStream stream = new LocalCameraStream(null);
        Renderer renderer = new Renderer();
        stream.attach(renderer);
        // Sized as a 4:2:0 frame of 640x480: 307200 luma bytes plus 153600 chroma bytes, 460800 in
        // all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 1);
        try {
            LocalCameraStream.setFilter(new VideoFrameFilterInterface() {
                @Override
                public byte[] filterFrame(byte[] data, int width, int height) {
                    // Overwrites only the luma region (width*height bytes) with 9, so the first
                    // byte of the rendered Y plane shows whether the filter ran.
                    Arrays.fill(data, 0, width * height, (byte) 9);
                    return data;
                }
            });
            // clone() gives each call its own buffer, since the filter writes into the array it
            // receives.
            CameraDevice.previewCallback.onPreviewFrame(frame.clone(), CameraDevice.camera);
            LocalCameraStream.removeFilter();
            CameraDevice.previewCallback.onPreviewFrame(frame.clone(), CameraDevice.camera);
        } finally {
            // Repeated in finally so that a failing call cannot leave the static filter set for
            // later tests.
            LocalCameraStream.removeFilter();
        }
        assertEquals(2, renderer.frames.size());
        assertEquals(9, renderer.frames.get(0).yuvPlanes[0].get(0));
        assertEquals(1, renderer.frames.get(1).yuvPlanes[0].get(0));
        assertEquals(640, renderer.frames.get(1).width);

        stream.detach(renderer);
        // After detach the frame must not reach the renderer, so the count stays at 2.
        CameraDevice.previewCallback.onPreviewFrame(frame.clone(), CameraDevice.camera);
        assertEquals(2, renderer.frames.size());
        stream.close();
    }

    @Test
    public void screenStreamIsBuiltFromItsParameters() {
        LocalScreenStream stream = new LocalScreenStream(
                new LocalScreenStreamParameters(new Intent(), null, 720, 1280, false));
        assertTrue(stream.hasVideo());
        assertFalse(stream.hasAudio());
        assertNotNull(stream.getName());
        stream.close();
        // After close the stream must report no video.
        assertFalse(stream.hasVideo());
    }

    @Test
    public void streamActsOnItsTracksAndRenderers() throws Exception {
        LocalCameraStream stream = new LocalCameraStream(null);
        // disableVideo returns true when it changes the state and false on a second call.
        assertTrue(stream.disableVideo());
        assertFalse(stream.getMediaStream().videoTracks.get(0).enabled());
        assertFalse(stream.disableVideo());
        assertTrue(stream.enableVideo());
        assertTrue(stream.disableAudio());
        assertFalse(stream.getMediaStream().audioTracks.get(0).enabled());
        assertTrue(stream.enableAudio());

        Renderer renderer = new Renderer();
        stream.attach(renderer);
        try {
            // Attaching the same renderer twice, or detaching one that is not attached, must throw
            // WoogeenIllegalArgumentException.
            stream.attach(renderer);
            fail("same renderer twice");
        } catch (WoogeenIllegalArgumentException expected) {
        }
        stream.detach(renderer);
        try {
            stream.detach(renderer);
            fail("renderer not attached");
        } catch (WoogeenIllegalArgumentException expected) {
        }
        stream.close();
    }

    /**
     * Stores either the Boolean result or the exception in one reference, so tests tell the
     * outcomes apart with instanceof.
     */
    private static ActionCallback<Boolean> callback(final AtomicReference<Object> result) {
        return new ActionCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result.set(value);
            }

            @Override
            public void onFailure(WoogeenException e) {
                result.set(e);
            }
        };
    }
}
