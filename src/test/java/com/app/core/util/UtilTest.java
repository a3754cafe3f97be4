/*
 * Checks Base64 and StreamReader with fixed inputs. "Many" is four bytes, so its encoding ends in
 * two padding characters, and the two-argument encode takes only the first two bytes. Decoding
 * rejects a length that isn't a multiple of four and any character outside the alphabet.
 * StreamReader turns CRLF into LF and adds a final newline.
 */
package com.app.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilTest {
    @Test
    public void base64EncodesAndDecodes() {
        byte[] bytes = "Many".getBytes(StandardCharsets.UTF_8);
        assertEquals("TWFueQ==", new String(Base64.encode(bytes)));
        assertEquals("TWE=", new String(Base64.encode(bytes, 2)));
        assertEquals("Many", Base64.decodeToString("TWFueQ=="));
        assertArrayEquals(new byte[] {'M', 'a'}, Base64.decodeToBytes("TWE="));
        assertArrayEquals(bytes, Base64.decode("TWFueQ==".toCharArray()));
    }

    @Test
    public void base64RejectsABadLengthOrCharacter() {
        assertThrows(IllegalArgumentException.class, () -> Base64.decodeToBytes("TWF"));
        assertThrows(IllegalArgumentException.class, () -> Base64.decodeToBytes("TW*u"));
        assertThrows(IllegalArgumentException.class, () -> Base64.decodeToBytes("TWé="));
    }

    @Test
    public void streamReaderEndsEveryLineWithANewline() throws IOException {
        String text = StreamReader.read(new ByteArrayInputStream("first\r\nsecond".getBytes(StandardCharsets.UTF_8)));
        assertEquals("first\nsecond\n", text);
    }
}
