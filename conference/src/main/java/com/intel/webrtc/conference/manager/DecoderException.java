package com.intel.webrtc.conference.manager;

/**
 * Thrown when a Decoder cannot decode its input.
 */
class DecoderException extends Exception {
    DecoderException(String message) {
        super(message);
    }
}
