/*
 * Checks that Z85.ENCODER and Z85.DECODER turn one fixed 8-byte vector into a 10-character string
 * and back.
 */
package org.braledex.openam.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Z85Test {

    private static final byte[] HELLO_WORLD =
            {(byte) 0x86, 0x4F, (byte) 0xD2, 0x6F, (byte) 0xB5, 0x59, (byte) 0xF7, 0x5B};

    @Test
    void encodesAndDecodesTheRfcTestVector() {
        // Z85 writes each 4-byte group as 5 characters, so the 8 bytes become 10 characters.
        assertEquals("HelloWorld", Z85.ENCODER.encodeBytes(HELLO_WORLD));
        assertArrayEquals(HELLO_WORLD, Z85.DECODER.decodeBytes("HelloWorld"));
    }
}
