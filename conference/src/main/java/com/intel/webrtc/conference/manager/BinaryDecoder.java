/*
 * Declares a decoder that turns one byte array into another, failing with DecoderException.
 */
package com.intel.webrtc.conference.manager;

interface BinaryDecoder extends Decoder {
    public byte[] decode(byte[] source) throws DecoderException;
}
