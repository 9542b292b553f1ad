/*
 * Runs WebRTC factory work on one dedicated handler thread. Each blocking entry method posts a
 * message with a type code and payload, then waits on a new one-count latch until FactoryHandler
 * has handled it. Results come back through shared static fields. Every method that uses the latch
 * is synchronized on the class, so only one request owns the latch, message and result slots at a
 * time. Camera, screen and audio sources are shared between local streams through reference counts
 * in MediaSourceFactory, and onLocalStreamClosed decrements those counts.
 */
package com.intel.webrtc.base;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

class PCFactory{
	
    /**
     * Created lazily, either by handleMessage once isInited is true or by
     * createVideoSource/createAudioSource while still null. DESTROY_FACTORY disposes it and sets
     * it back to null.
     */
    private static PeerConnectionFactory factory = null;
    private static final String TAG = "WooGeen-PCFactory";
    /**
     * Guarded by its own monitor in the addIceServer methods. CREATE_PEER_CONNECTION passes the
     * whole list, so a server added later affects only peer connections created after it.
     */
    private static List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
    private static Boolean isInited = false; //set once the Android globals are initialized on the factory thread
    private static WoogeenException errorOccurred = null;

    /**
     * A single instance, so every local camera stream with video shares one capturer and one
     * source.
     */
    private static final MediaSourceFactory mediaSourceFactory = new MediaSourceFactory();
    
    /**
     * Keeps at most one capturer and source per video kind, camera or screen, plus one audio
     * source. Each is created on its first get and disposed when its count drops back to 0.
     */
    private static class MediaSourceFactory {
        private VideoSource cameraVideoSource;
        private VideoSource screenVideoSource;
        private AudioSource sharedAudioSource;
        private Camera1Capturer cameraCapturer;
        private ScreenCapturerAndroid screenCapturer;
        /**
         * Each count is the number of gets not yet matched by a release.
         */
        private int cameraVideoSourceRef = 0;
        private int screenVideoSourceRef = 0;
        private int audioSourceRef = 0;
        /**
         * Recorded when the camera capturer is created and reset to 0 when it is released.
         */
        private int cameraResolutionWidth;
        private int cameraResolutionHeight;
        /**
         * Set before a switch starts and cleared in either switch callback, so a second switch is
         * refused while one is pending.
         */
        private boolean switchInProgress = false;
        
        /**
         * Texture mode, device, size and frame rate come from static getters of
         * LocalCameraStreamParameters. The source is built from the capturer before capture
         * starts.
         */
        private void createCameraCapturer(LocalCameraStreamParameters param) {
            CameraEnumerator enumerator = new Camera1Enumerator(LocalCameraStreamParameters.captureToTexture());
            // getCameraId indexes the device-name array, so an id outside its range throws
            // ArrayIndexOutOfBoundsException.
            cameraCapturer = (Camera1Capturer) enumerator.createCapturer(enumerator.getDeviceNames()[LocalCameraStreamParameters.getCameraId()], null);
            cameraResolutionWidth = LocalCameraStreamParameters.getResolutionWidth();
            cameraResolutionHeight = LocalCameraStreamParameters.getResolutionHeight();
            cameraVideoSource = createVideoSource(cameraCapturer);
            cameraCapturer.startCapture(LocalCameraStreamParameters.getResolutionWidth(), LocalCameraStreamParameters.getResolutionHeight(), LocalCameraStreamParameters.getFps());
        }
        
        /**
         * Permission data and callback come from param, and startCapture is given 0 as the frame
         * rate.
         */
        private void createScreenCapturer(LocalScreenStreamParameters param) {
             screenCapturer = new ScreenCapturerAndroid(param.getPermissionData(), param.getCallback());
             screenVideoSource = createVideoSource(screenCapturer);
             Log.d(TAG, "start capture"+param.getResolutionWidth());
             screenCapturer.startCapture(param.getResolutionWidth(), param.getResolutionHeight(), 0);
        }
        
        /**
         * Creates the capturer only on the first call. Later calls reuse the existing source
         * whatever their parameters, and each call adds one reference. For example, two camera
         * streams raise the count to 2; closing one leaves 1 and the source stays live.
         */
        VideoSource getVideoSource(LocalCameraStreamParameters param) {
            if (cameraCapturer == null) {
                createCameraCapturer(param);
            }
            addCameraVideoSourceRef();
            return cameraVideoSource;
        }
        
        VideoSource getVideoSource(LocalScreenStreamParameters param) {
            if (screenCapturer == null) {
                createScreenCapturer(param);
            }
            addScreenVideoSourceRef();
            return screenVideoSource;
        }
        
        /**
         * Follows the same create-once, count-every-call pattern as the video sources.
         */
        AudioSource getAudioSource() {
            if (sharedAudioSource == null) {
                sharedAudioSource = createAudioSource();
           }
            addAudioSourceRef();
           return sharedAudioSource;
        }
        
        /**
         * Synchronized on the MediaSourceFactory instance, the same lock the release methods take.
         */
        private synchronized void addCameraVideoSourceRef() {
            cameraVideoSourceRef++;
        }

        private synchronized void addScreenVideoSourceRef() {
            screenVideoSourceRef++;
        }

        private synchronized void addAudioSourceRef() {
            audioSourceRef++;
        }
        
        /**
         * Each call must match one successful get. At 0 the capturer is stopped first, so no frame
         * reaches a disposed source, then the source and the capturer are disposed. The recorded
         * size is reset so getCapturerWidth/Height report 0 while no camera is open.
         */
        synchronized void releaseCameraVideoSourceRef() {
            if (--cameraVideoSourceRef == 0) {
                cameraCapturer.stopCapture();
                cameraVideoSource.dispose();
                cameraVideoSource = null;
                cameraCapturer.dispose();
                cameraCapturer = null;
                cameraResolutionWidth = 0;
                cameraResolutionHeight = 0;
           }
        }
        
        /**
         * Uses the same stop-then-dispose order as the camera release, with no recorded size to
         * reset.
         */
        synchronized void releaseScreenVideoSourceRef() {
           if (--screenVideoSourceRef == 0) {
                screenCapturer.stopCapture();
                screenVideoSource.dispose();
                screenVideoSource = null;
                screenCapturer.dispose();
                screenCapturer = null;
            }
        }
        
        /**
         * Audio has no capturer, so only the source is disposed at 0.
         */
        synchronized void releaseAudioSourceRef() {
            if (--audioSourceRef == 0) {
                sharedAudioSource.dispose();
                sharedAudioSource = null;
            }
        }
        
        /**
         * Read without the lock. Returns 0 before any camera opens and after the last camera
         * release.
         */
        int getCapturerWidth() {
            return cameraResolutionWidth;
        }

        int getCapturerHeight() {
            return cameraResolutionHeight;
        }
        
        /**
         * Checks run in this order: the capturer is shared (count above 1), no camera is open, a
         * switch is pending. Each failure reports through the callback when it is non-null and
         * returns without switching. On success the result, whether the camera now faces front,
         * arrives asynchronously from the capturer's switch handler.
         */
        void switchCamera(final ActionCallback<Boolean> callback) {
            
            if (cameraVideoSourceRef > 1) {
                if (callback != null)
                    callback.onFailure(new WoogeenException("Another stream is using the same videocapturer, switch video capturer failed"));
                return;
            }
            
            if (cameraCapturer == null) {
                if (callback != null)
                    callback.onFailure(new WoogeenException("No camera is open so far, so cannot switch the camera"));
                return;
            }
            
            if (switchInProgress) {
                if (callback != null)
                    callback.onFailure(new WoogeenException("Camera is switching."));
                return;
            }
            
            switchInProgress = true;
            cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                
                @Override
                public void onCameraSwitchError(String errorDescription) {
                    switchInProgress = false;
                    if (callback != null)
                        callback.onFailure(new WoogeenException(errorDescription));
                }
                
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    switchInProgress = false;
                    if (callback != null)
                        callback.onSuccess(isFrontCamera);
                }
            });
        }
        
        /**
         * Does nothing when no camera is open. getCameraParameters returns null in that case.
         */
        void setCameraParameters(Camera.Parameters parameters) {
            if (cameraCapturer != null)
                cameraCapturer.setCameraParameters(parameters);
        }

        Camera.Parameters getCameraParameters() {
            return cameraCapturer == null ? null : cameraCapturer.getCameraParameters();
        }
    }
    
    private static HandlerThread factoryThread;
    private static FactoryHandler factoryHandler;
    /**
     * Replaced on every request. The class-level lock on the entry methods keeps them from being
     * overwritten while a request is in flight.
     */
    private static CountDownLatch countDownLatch;
    private static Message message;
    /**
     * Every created connection is appended here, and createPeerConnection returns the last
     * element.
     */
    private static Vector<PeerConnection> peerConnections = new Vector<PeerConnection>();
    /**
     * Result slot for CREATE_MEDIASTREAM, cleared to null before each request.
     */
    private static MediaStream mediaStream;
    /**
     * Read only when INITIALIZE_GLOBAL is handled, so it must be set before
     * initializeAndroidGlobal to take effect.
     */
    private static boolean isVp8HwAccelerationEnabled = true;
    private static final int INITIALIZE_GLOBAL = 1;
    private static final int CREATE_PEER_CONNECTION = 2;
    private static final int SET_VIDEOHW_ACCOPT = 3;
    private static final int DESTROY_FACTORY = 4;
    private static final int CREATE_MEDIASTREAM = 5;
    
    /**
     * Copied into the options whenever a factory is built. A change afterwards does not reach a
     * factory that already exists.
     */
    static int networkIgnoreMask = 0;
    
    private static class FactoryHandler extends Handler {

        FactoryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs before dispatch on every message. The init message itself sees isInited false,
            // so the factory is built on the next message. For example, initializeAndroidGlobal
            // then createPeerConnection: the second message builds the factory and then uses it.
            if (isInited && factory == null) {
                Log.d(TAG, "Create new factory");
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = networkIgnoreMask;
                options.disableEncryption = false;
                options.disableNetworkMonitor = false;
                factory = new PeerConnectionFactory(options);
            }

            switch (msg.what) {
                case INITIALIZE_GLOBAL:
                    Log.d(TAG, "Initialize Android Globals");
                    // A repeated init only counts down the latch.
                    if (!isInited) {
                        Context context = (Context) msg.obj;
                        PeerConnectionFactory.initializeAndroidGlobals(context, isVp8HwAccelerationEnabled);
                        isInited = true;
                    }
                    break;
                case CREATE_PEER_CONNECTION:
                    Log.d(TAG, "Create PeerConnection.");
                    PeerConnectionChannel.PeerConnectionObserver peerconnectionObserver = (PeerConnectionChannel.PeerConnectionObserver) msg.obj;
                    MediaConstraints peerConnectionMediaConstraints = new MediaConstraints();
                    peerConnectionMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
                    // Uses the factory built at the top of this method or by a source helper.
                    PeerConnection peerConnection = factory.createPeerConnection(iceServers, peerConnectionMediaConstraints, peerconnectionObserver);
                    peerConnections.add(peerConnection);
                    break;
                case SET_VIDEOHW_ACCOPT:
                    Log.d(TAG, "set video hardware acceleration options");
                    // Payload order is local context first, then remote.
                    Object[] eglContexts = (Object[]) msg.obj;
                    EglBase.Context localEglCtx = (EglBase.Context)eglContexts[0];
                    EglBase.Context remoteEglCtx = (EglBase.Context)eglContexts[1];
                    factory.setVideoHwAccelerationOptions(localEglCtx, remoteEglCtx);
                    break;
                case DESTROY_FACTORY:
                    if (factory != null) {
                        factory.dispose();
                        factory = null;
                        Log.d(TAG, "Dispose the Factory");
                    }
                    break;
                case CREATE_MEDIASTREAM:
                    Log.d(TAG, "Create MediaStream");
                    Object[] mediaSources = (Object[]) msg.obj;
                    VideoSource videoSource = (VideoSource) mediaSources[0];
                    AudioSource audioSource = (AudioSource) mediaSources[1];
                    // Track ids extend the stream id. For example, a random value of 42 gives
                    // "Local42", "Local42v0" and "Local42a0"; a negative value gives ids such as
                    // "Local-7".
                    String streamId = "Local" + new Random().nextInt();
                    mediaStream = factory.createLocalMediaStream(streamId);
                    // A null source is skipped, so the stream can be video-only or audio-only.
                    if (videoSource != null) {
                        VideoTrack videoTrack = factory.createVideoTrack(streamId + "v0", videoSource);
                        mediaStream.addTrack(videoTrack);
                    }
                    if (audioSource != null) {
                        AudioTrack audioTrack = factory.createAudioTrack(streamId + "a0", audioSource);
                        mediaStream.addTrack(audioTrack);
                    }
                    break;
            }
            // Counted down for every message code, including DESTROY_FACTORY when there is no
            // factory, which releases the waiting caller.
            countDownLatch.countDown();
        }
    }
    
    /**
     * Not synchronized itself. Every caller is a class-synchronized entry method.
     */
    private static void initHandlerIfNeeded() {
        if (factoryThread == null) {
            factoryThread = new HandlerThread("Factory Thread");
            factoryThread.start();
            factoryHandler = new FactoryHandler(factoryThread.getLooper());
        }
    }

    /**
     * Blocks until the handler thread has created the connection. Any exception is only logged.
     */
    static synchronized PeerConnection createPeerConnection(PeerConnectionChannel.PeerConnectionObserver peerconnectionObserver) {
        initHandlerIfNeeded();
        try {
            countDownLatch = new CountDownLatch(1);
            message = factoryHandler.obtainMessage();
            message.what = CREATE_PEER_CONNECTION;
            message.obj = peerconnectionObserver;
            message.sendToTarget();
            countDownLatch.await();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return peerConnections.lastElement();
    }

    /**
     * Sources are acquired on the calling thread, adding their references, before the message is
     * posted. hasVideo and hasAudio decide which sources are requested. A first camera get also
     * creates the capturer here.
     */
    static synchronized MediaStream createMediaStream(LocalCameraStreamParameters param) throws WoogeenStreamException {
        initHandlerIfNeeded();
        countDownLatch = new CountDownLatch(1);
        mediaStream = null;
        message = factoryHandler.obtainMessage();
        message.what = CREATE_MEDIASTREAM;
        VideoSource videoSource = param.hasVideo() ? mediaSourceFactory.getVideoSource(param) : null; 
        AudioSource audioSource = param.hasAudio() ? mediaSourceFactory.getAudioSource() : null;
        message.obj = new Object[] {videoSource, audioSource};
        message.sendToTarget();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mediaStream;
    }
    
    /**
     * Video is always requested for screen sharing; audio only when param asks for it.
     */
    static synchronized MediaStream createMediaStream(LocalScreenStreamParameters param) {
        initHandlerIfNeeded();
        countDownLatch = new CountDownLatch(1);
        mediaStream = null;
        message = factoryHandler.obtainMessage();
        message.what = CREATE_MEDIASTREAM;
        VideoSource videoSource = mediaSourceFactory.getVideoSource(param);
        AudioSource audioSource = param.hasAudio() ? mediaSourceFactory.getAudioSource() : null;
        message.obj = new Object[] {videoSource, audioSource};
        message.sendToTarget();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mediaStream;
    }
    
    /**
     * The caller's video source is not reference-counted here; only the shared audio source is.
     */
    static synchronized MediaStream createMediaStream(VideoSource videoSource, boolean needAudio) throws WoogeenStreamException {
        initHandlerIfNeeded();
        countDownLatch = new CountDownLatch(1);
        mediaStream = null;
        message = factoryHandler.obtainMessage();
        message.what = CREATE_MEDIASTREAM;
        AudioSource audioSource = needAudio ? mediaSourceFactory.getAudioSource() : null;
        message.obj = new Object[] {videoSource, audioSource, null};
        message.sendToTarget();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mediaStream;
    }

    /**
     * Builds the factory with the same options the handler uses if none exists yet. It is called
     * from MediaSourceFactory on the caller's thread.
     */
    static VideoSource createVideoSource(VideoCapturer capturer) {
        if (factory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = networkIgnoreMask;
            options.disableEncryption = false;
            options.disableNetworkMonitor = false;
            factory = new PeerConnectionFactory(options);
        }
        return factory.createVideoSource(capturer);
    }

    static AudioSource createAudioSource() {
        if (factory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = networkIgnoreMask;
            options.disableEncryption = false;
            options.disableNetworkMonitor = false;
            factory = new PeerConnectionFactory(options);
        }
        return factory.createAudioSource(new MediaConstraints());
    }

    /**
     * Must run before a peer connection is created, because the handler builds the factory only
     * after isInited is set.
     */
    static synchronized void initializeAndroidGlobal(Context context) {
        initHandlerIfNeeded();
        try {
            countDownLatch = new CountDownLatch(1);
            message = factoryHandler.obtainMessage();
            message.what = INITIALIZE_GLOBAL;
            message.obj = context;
            message.sendToTarget();
            countDownLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The factory must already exist when this message is handled.
     */
    static synchronized void setVideoHardwareAccelerationOptions(EglBase.Context localEglCtx, EglBase.Context remoteEglCtx) {
        initHandlerIfNeeded();
        try {
            countDownLatch = new CountDownLatch(1);
            message = factoryHandler.obtainMessage();
            message.what = SET_VIDEOHW_ACCOPT;
            message.obj = new Object[] {localEglCtx, remoteEglCtx};
            message.sendToTarget();
            countDownLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets a process-wide flag on PeerConnectionFactory directly, without going through the
     * handler thread.
     */
    static void enableCustomizedVideoEncoder() {
        PeerConnectionFactory.enableCustomizedEncoderFactory(true);
    }
    
    /**
     * Only VP8 has a stored preference; any other codec is logged and ignored.
     */
    static void setCodecHardwareAccelerationEnabled(MediaCodec.VideoCodec videoCodec, boolean enableHwAcceleration) {
        if (videoCodec == MediaCodec.VideoCodec.VP8) {
            isVp8HwAccelerationEnabled = enableHwAcceleration;
        } else {
            Log.w(TAG, "Cannot set codec hardware acceleration preference for " + videoCodec.toString());
        }
    }

    /**
     * The STUN form carries only an address. The TURN overload below also takes credentials.
     */
    static void addIceServer(String iceServerAddr) {
        Log.d(TAG, "Add Stun Server");
        PeerConnection.IceServer stunServer = new PeerConnection.IceServer(iceServerAddr);
        synchronized (iceServers) {
            iceServers.add(stunServer);
        }
    }

    static void addIceServer(String iceServerAddr, String username, String password) {
        Log.d(TAG, "Add Turn Server");
        PeerConnection.IceServer turnServer = new PeerConnection.IceServer(iceServerAddr, username, password);
        synchronized (iceServers) {
            iceServers.add(turnServer);
        }
    }

    static void addIceServer(PeerConnection.IceServer iceServer) {
        synchronized (iceServers) {
            iceServers.add(iceServer);
        }
    }
    
    /**
     * Refused while more than one stream holds the camera source; see switchCamera.
     */
    static void switchVideoCapturer(ActionCallback<Boolean> callback) {
        mediaSourceFactory.switchCamera(callback);
    }
    
    static void setCameraParameters(Camera.Parameters parameters) {
        mediaSourceFactory.setCameraParameters(parameters);
    }

    static Camera.Parameters getCameraParameters() {
        return mediaSourceFactory.getCameraParameters();
    }
    
    static int getCapturerWidth() {
        return mediaSourceFactory.getCapturerWidth();
    }

    static int getCapturerHeight() {
        return mediaSourceFactory.getCapturerHeight();
    }
    
    /**
     * Releases one reference for each source kind the stream reports. For example, a camera stream
     * with audio releases one camera reference and one audio reference. This keeps the counts in
     * step only while hasVideo and hasAudio match what createMediaStream acquired.
     */
    static void onLocalStreamClosed(LocalStream stream) {
        if (stream instanceof LocalCameraStream && stream.hasVideo()) {
            mediaSourceFactory.releaseCameraVideoSourceRef();
        }
        if (stream instanceof LocalScreenStream && stream.hasVideo()) {
            mediaSourceFactory.releaseScreenVideoSourceRef();
        }
        if (stream.hasAudio()) {
            mediaSourceFactory.releaseAudioSourceRef();
        }
    }
}
