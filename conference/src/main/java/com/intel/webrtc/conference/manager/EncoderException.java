package com.intel.webrtc.conference.manager;

/**
 * Thrown when an Encoder cannot encode its input.
 */
class EncoderException extends Exception {
    EncoderException(String message) {
        super(message);
    }
}
