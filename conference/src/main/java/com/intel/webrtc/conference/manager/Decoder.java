/*
 * Declares a general decoder from one Object to another, failing with DecoderException.
 */
package com.intel.webrtc.conference.manager;

interface Decoder {
    public Object decode(Object source) throws DecoderException;
}
