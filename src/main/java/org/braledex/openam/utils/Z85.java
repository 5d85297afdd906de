/*
 * Converts between bytes and base-85 text in groups. Each 4 bytes form a big-endian 32-bit number,
 * written as 5 digits from ALPHABET with the most significant digit first. The decoder reverses
 * this through the VALUES table, which is built once from ALPHABET. Both directions accept only
 * whole groups and throw IllegalArgumentException otherwise, so callers must supply whole groups
 * themselves.
 */
package org.braledex.openam.utils;

import java.util.Arrays;

/**
 * The Z85 encoding of ZeroMQ RFC 32: every 4 bytes become 5 printable characters, so binary data such as an HMAC
 * can be carried as a JSON string.
 */
public final class Z85 {

    /** Encodes bytes to Z85 text. */
    public static final Encoder ENCODER = new Encoder();
    /** Decodes Z85 text to bytes. */
    public static final Decoder DECODER = new Decoder();

    private static final char[] ALPHABET = ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + ".-:+=^!/*?&<>()[]{}@%$#").toCharArray();
    /**
     * Reverse lookup from character to digit, where -1 marks characters outside the alphabet.
     * Every alphabet character is ASCII, so 128 entries are enough.
     */
    private static final int[] VALUES = new int[128];

    static {
        Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    /**
     * Holder of the encoder and decoder only; never instantiated.
     */
    private Z85() {
    }

    /**
     * Turns bytes into Z85 text.
     */
    public static final class Encoder {

        private Encoder() {
        }

        /**
         * @param data bytes whose length is a multiple of 4
         * @return the Z85 text, 5 characters for every 4 bytes
         */
        public String encodeBytes(byte[] data) {
            // Empty input passes this check and yields empty text.
            if (data.length % 4 != 0) {
                throw new IllegalArgumentException("Z85 encodes whole groups of 4 bytes only");
            }
            StringBuilder text = new StringBuilder(data.length / 4 * 5);
            char[] group = new char[5];
            for (int i = 0; i < data.length; i += 4) {
                // The first byte is masked as a long so that a set high bit cannot turn negative
                // as an int and sign-extend. For example, bytes 80 00 00 00 must give 2147483648.
                long value = ((data[i] & 0xFFL) << 24) | ((data[i + 1] & 0xFF) << 16)
                        | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                // The group is filled from the last digit back. Bytes 00 00 00 01 give value 1,
                // written "00001"; value 85 is written "00010".
                for (int j = 4; j >= 0; j--) {
                    group[j] = ALPHABET[(int) (value % 85)];
                    value /= 85;
                }
                text.append(group);
            }
            return text.toString();
        }
    }

    /**
     * Turns Z85 text back into bytes.
     */
    public static final class Decoder {

        private Decoder() {
        }

        /**
         * @param text Z85 text whose length is a multiple of 5
         * @return the decoded bytes, 4 for every 5 characters
         */
        public byte[] decodeBytes(String text) {
            if (text.length() % 5 != 0) {
                throw new IllegalArgumentException("Z85 decodes whole groups of 5 characters only");
            }
            byte[] data = new byte[text.length() / 5 * 4];
            for (int i = 0, out = 0; i < text.length(); i += 5) {
                long value = 0;
                for (int j = i; j < i + 5; j++) {
                    char c = text.charAt(j);
                    // Characters past the end of the table, such as non-ASCII ones, are rejected
                    // the same way as unknown characters.
                    int digit = c < VALUES.length ? VALUES[c] : -1;
                    if (digit < 0) {
                        throw new IllegalArgumentException("Not a Z85 character: " + c);
                    }
                    value = value * 85 + digit;
                }
                // Five digits can reach 85^5 − 1 = 4,437,053,124, which is above the 4,294,967,295
                // that 4 bytes can hold. Such groups are refused rather than truncated.
                if (value > 0xFFFFFFFFL) {
                    throw new IllegalArgumentException("Z85 group out of range: " + text.substring(i, i + 5));
                }
                for (int shift = 24; shift >= 0; shift -= 8) {
                    // Writes the 32-bit value back in big-endian order, high byte first.
                    data[out++] = (byte) (value >>> shift);
                }
            }
            return data;
        }
    }
}
