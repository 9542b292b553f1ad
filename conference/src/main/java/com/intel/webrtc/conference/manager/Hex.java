/*
 * Converts bytes to and from hexadecimal text. The byte-array encode splits each byte into its
 * high and low four bits and maps each half to a digit. Decode reverses this pair by pair and
 * rejects an odd length or a non-hex character with a DecoderException. The Object overloads take
 * a byte array or a String, which is turned into bytes with the platform charset, and delegate to
 * the byte-array methods; any other type is refused.
 */
package com.intel.webrtc.conference.manager;

/**
 * Hexadecimal text of bytes: each byte becomes two lower-case hex digits, and back.
 */
class Hex implements BinaryEncoder, BinaryDecoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * @return the hex digits of source, as ASCII bytes.
     */
    @Override
    public byte[] encode(byte[] source) {
        byte[] out = new byte[source.length * 2];
        for (int i = 0; i < source.length; i++) {
            // The mask drops sign extension. For example, byte 0xAB is -85, and -85 >> 4 is -6,
            // whose low four bits are 0xa. That gives the digits 'a' then 'b'.
            out[2 * i] = (byte) DIGITS[(source[i] >> 4) & 0x0f];
            out[2 * i + 1] = (byte) DIGITS[source[i] & 0x0f];
        }
        return out;
    }

    @Override
    public Object encode(Object source) throws EncoderException {
        if (source instanceof byte[]) {
            return encode((byte[]) source);
        }
        if (source instanceof String) {
            return encode(((String) source).getBytes());
        }
        throw new EncoderException("Hex can only encode byte[] or String.");
    }

    /**
     * @param source hex digits as ASCII bytes, an even number of them
     */
    @Override
    public byte[] decode(byte[] source) throws DecoderException {
        if (source.length % 2 != 0) {
            throw new DecoderException("Odd number of hex digits.");
        }
        byte[] out = new byte[source.length / 2];
        for (int i = 0; i < out.length; i++) {
            // The byte widens to an int code point. Character.digit accepts both upper- and
            // lower-case hex letters and returns -1 for anything else, including negative bytes.
            int high = Character.digit(source[2 * i], 16);
            int low = Character.digit(source[2 * i + 1], 16);
            if (high < 0 || low < 0) {
                // The index is the position in source of the first bad digit in the pair.
                throw new DecoderException("Illegal hex digit at " + (high < 0 ? 2 * i : 2 * i + 1) + ".");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    @Override
    public Object decode(Object source) throws DecoderException {
        if (source instanceof byte[]) {
            return decode((byte[]) source);
        }
        if (source instanceof String) {
            return decode(((String) source).getBytes());
        }
        throw new DecoderException("Hex can only decode byte[] or String.");
    }
}
