/*
 * Declares a general encoder from one Object to another, failing with EncoderException.
 */
package com.intel.webrtc.conference.manager;

interface Encoder {
    public Object encode(Object source) throws EncoderException;
}
