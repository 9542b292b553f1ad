package com.intel.webrtc.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;

/**
 * Class of a media stream.
 *
 */

public abstract class Stream{
	private static final String TAG = "WooGeen-Stream";
	protected MediaStream mediaStream = null;
    protected String streamId = "";
    protected boolean isLocal = false;
    // Hashtable is synchronized during the operation
    private Hashtable<VideoRendererInterface, VideoRenderer> videoRendersHashTable= new Hashtable<VideoRendererInterface, VideoRenderer>();

    protected List<StreamObserver> observers = new ArrayList<StreamObserver>();
    
    private HashMap<String, String> attributes = null;
     /**
     * Interface for stream status observers.
     */
    public interface StreamObserver{
    	
    }
    
	/**
	 * Add a StreamObserver to the stream
	 * @param observer
	 * 		The observer to be added
	 */
	public void addObserver(StreamObserver observer){
		if(observers != null && observer != null){
			observers.add(observer);
		}
	}
	/**
	 * Remove a StreamObserver from the stream
	 * @param observer
	 * 		The observer to be removed
	 */
	public void removeObserver(StreamObserver observer){
		if(observers != null && observer != null){
			observers.remove(observer);
		}
	}

    /**
     * Appearance and size of a VideoRenderer are decided by the implementation
     * of {@link VideoRendererInterface}.
     */
    public interface VideoRendererInterface extends VideoRenderer.Callbacks {

    }

    /**
     * Attach a {@link Stream.VideoRendererInterface} to this stream in order to
     * show the video stream on it. A stream can be attached to multiple
     * renderer. If the video track is no longer available, the renderer won't
     * work.
     */
    public void attach(VideoRendererInterface videoRenderInterface) throws WoogeenIllegalArgumentException {
        if (videoRenderInterface == null) {
            throw new WoogeenIllegalArgumentException("Video render implementation cannot be null");
        }
        
        
        if (videoRendersHashTable.containsKey(videoRenderInterface)) {
            throw new WoogeenIllegalArgumentException("Have attached an identical render.");
        }

        // Renderers go to the first video track only. Without a track, the renderer is still
        // recorded but shows nothing.
        VideoRenderer videoRenderer = new VideoRenderer(videoRenderInterface);
        videoRendersHashTable.put(videoRenderInterface, videoRenderer);
        if (mediaStream != null && !mediaStream.videoTracks.isEmpty()) {
            mediaStream.videoTracks.get(0).addRenderer(videoRenderer);
        }
    }

    /**
     * Detach a {@link Stream.VideoRendererInterface} from this stream. A
     * detached view won't show the video stream anymore.
     * @param videoRenderInterface {@link Stream.VideoRendererInterface}
     */
    public void detach(final VideoRendererInterface videoRenderInterface) throws WoogeenIllegalArgumentException {
        if (videoRenderInterface == null) {
            throw new WoogeenIllegalArgumentException("Video render implementation cannot be null");
        }
        
        // Detaching a renderer that was never attached, or was already detached, throws.
        if (!videoRendersHashTable.containsKey(videoRenderInterface)) {
            throw new WoogeenIllegalArgumentException("No such render.");
        }
        
        VideoRenderer videoRenderer = videoRendersHashTable.get(videoRenderInterface);
        // The entry is removed even when no video track exists, so the renderer can be attached
        // again later.
        videoRendersHashTable.remove(videoRenderInterface);
        if (mediaStream != null && !mediaStream.videoTracks.isEmpty()) {
            mediaStream.videoTracks.get(0).removeRenderer(videoRenderer);
        }
    }
    
    /**
     * Detach all renders attached before.
     */
    public void detach() {
        if (mediaStream != null && !mediaStream.videoTracks.isEmpty()) {
            for (VideoRendererInterface videoRendererInterface : videoRendersHashTable.keySet()) {
                mediaStream.videoTracks.get(0).removeRenderer(videoRendersHashTable.get(videoRendererInterface));
            }
        }
        
        // The map is cleared even if there was no track to remove renderers from.
        videoRendersHashTable.clear();
    }

    public String getId() {
        return streamId;
    }

    /**
     * @return the name of the stream.
     */
    public String getName() {
        if (mediaStream != null) {
            return mediaStream.label();
        }
        return "";
    }

    /**
     * Enable audio track if the stream has audio.
     */
    public boolean enableAudio() {
        // Returns true only when the state actually changed. A missing track or one already
        // enabled gives false. The same holds for the three methods below.
        if (hasAudio() && !mediaStream.audioTracks.get(0).enabled()) {
            Log.d(TAG, "enableAudio");
            mediaStream.audioTracks.get(0).setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Enable video track if the stream has video.
     */
    public boolean enableVideo() {
        if (hasVideo() && !mediaStream.videoTracks.get(0).enabled()) {
            Log.d(TAG, "enableVideo");
            mediaStream.videoTracks.get(0).setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Disable audio track if the stream has audio.
     */
    public boolean disableAudio() {
        if (hasAudio() && mediaStream.audioTracks.get(0).enabled()) {
            Log.d(TAG, "disableAudio");
            mediaStream.audioTracks.get(0).setEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * Disable video track if the stream has video.
     */
    public boolean disableVideo() {
        if (hasVideo() && mediaStream.videoTracks.get(0).enabled()) {
            Log.d(TAG, "disableVideo");
            mediaStream.videoTracks.get(0).setEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * @return Whether the stream has audio track.
     */
    public boolean hasAudio() {
        return (mediaStream != null) && (!mediaStream.audioTracks.isEmpty());
    }

    /**
     * @return Whether the stream has video track.
     */
    public boolean hasVideo() {
        return (mediaStream != null) && (!mediaStream.videoTracks.isEmpty());
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }
    
    public void setAttributes(HashMap<String, String> attributes){
    	this.attributes = attributes;
    }
    
    public HashMap<String, String> getAttributes(){
    	return attributes;
    }

    /**
     * Renderers are removed and tracks disabled before the stream is disposed. mediaStream is left
     * null, so later hasAudio/hasVideo calls return false.
     */
    protected void close() {
        detach();
        disableAudio();
        disableVideo();
        if (mediaStream != null) {
            mediaStream.dispose();
            mediaStream = null;
        }
    }
}
