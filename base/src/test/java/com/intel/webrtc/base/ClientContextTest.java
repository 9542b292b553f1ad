/*
 * Checks the setup order of ClientContext. Codec, network and encoder settings come before the
 * application context, texture capture fails until EGL contexts are set, and a camera stream works
 * once they are.
 */
package com.intel.webrtc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;

/**
 * Runs in its own JVM (surefire forks per class), so ClientContext starts unset here.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientContextTest {
    @Test
    public void textureCaptureNeedsEglContextsFromClientContext() throws Exception {
        // Gives Robolectric two cameras, so camera parameters and streams can be built.
        CameraDevice.addCameras();
        ClientContext.setCodecHardwareAccelerationEnabled(MediaCodec.VideoCodec.VP8, false);
        ClientContext.setNetworkIgnoreMask(0);
        ClientContext.enableCustomizedVideoEncoder();
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        try {
            // The third true asks for texture capture, which must fail with a message naming
            // EglContext while no EGL contexts are set.
            new LocalCameraStreamParameters(true, true, true);
            fail("texture capture without EGL contexts");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("EglContext"));
        }
        // Without texture capture no EGL context is needed.
        new LocalCameraStreamParameters(true, false, false);

        EglBase egl = EglBase.create();
        ClientContext.setVideoHardwareAccelerationOptions(egl.getEglBaseContext(), egl.getEglBaseContext());
        // Null parameters give a default camera stream; with EGL contexts set, it must get one
        // video track.
        LocalCameraStream stream = new LocalCameraStream(null);
        assertEquals(1, stream.getMediaStream().videoTracks.size());
        stream.close();
        assertEquals(RuntimeEnvironment.getApplication(), ClientContext.getApplicationContext());
    }
}
