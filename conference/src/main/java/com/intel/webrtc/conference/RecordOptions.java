/*
 * Carries the choices for a recorder call: a recorder id, the audio and video stream ids, and the
 * two codecs. The setters keep every field non-null: a null string becomes an empty string and a
 * null codec is ignored, so the getters never return null.
 */
package com.intel.webrtc.conference;

import com.intel.webrtc.base.MediaCodec;

/**
 * What a recorder records: its id (to continue or stop one), the streams for audio and video,
 * and their codecs. Empty ids leave the choice to the server.
 */
public class RecordOptions {
    private String recorderId = "";
    private String audioStreamId = "";
    private String videoStreamId = "";
    /**
     * OPUS and VP8 stay the codecs unless a caller sets another one.
     */
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.OPUS;
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;

    public String getRecorderId() {
        return recorderId;
    }

    public void setRecorderId(String recorderId) {
        // A null id is stored as empty, which is the same as not choosing an id.
        this.recorderId = recorderId == null ? "" : recorderId;
    }

    public String getAudioStreamId() {
        return audioStreamId;
    }

    public void setAudioStreamId(String audioStreamId) {
        this.audioStreamId = audioStreamId == null ? "" : audioStreamId;
    }

    public String getVideoStreamId() {
        return videoStreamId;
    }

    public void setVideoStreamId(String videoStreamId) {
        this.videoStreamId = videoStreamId == null ? "" : videoStreamId;
    }

    public MediaCodec.AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(MediaCodec.AudioCodec audioCodec) {
        // A null codec leaves the previous choice in place instead of clearing it.
        if (audioCodec != null) {
            this.audioCodec = audioCodec;
        }
    }

    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        if (videoCodec != null) {
            this.videoCodec = videoCodec;
        }
    }
}
