package com.intel.webrtc.conference.manager;

/**
 * Interface for binary-to-binary encoders.
 */
interface BinaryEncoder extends Encoder {

    /**
     * Encodes the specified object. 
     * 
     * 
     * @param source
     *            object to encode
     * @return an encoded object
     * @throws EncoderException
     *             if the parameter cannot be encoded
     */
    public byte[] encode(byte[] source) throws EncoderException;

}
