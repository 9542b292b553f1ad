/*
 * Lists the video and audio codecs that can be chosen for publishing or playback. Each constant
 * overrides toString to return its lowercase codec name, so converting a constant to a string
 * gives values such as "vp8" or "opus" rather than the enum name.
 */
package com.intel.webrtc.base;

/**
 * Set codec for local publication or playback options.
 */
public class MediaCodec {
    /**
     * Codecs for Video.
     */
    public enum VideoCodec {VP8 {
        @Override
        public String toString() {
            return "vp8";
        }
    }, VP9 {
        @Override
        public String toString() {
            return "vp9";
        }
    }, H264 {
        @Override
        public String toString() {
            return "h264";
        }
    }}

    /**
     * Codecs for Audio.
     */
    public enum AudioCodec {PCMU {
        // The audio constants follow the same pattern; for example, AAC converts to "aac".
        @Override
        public String toString() {
            return "pcmu";
        }
    }, OPUS {
        @Override
        public String toString() {
            return "opus";
        }
    }, PCMA {
        @Override
        public String toString() {
            return "pcma";
        }
    }, ISAC {
        @Override
        public String toString() {
            return "isac";
        }
    }, AAC {
        @Override
        public String toString() {
            return "aac";
        }
    }}

}
