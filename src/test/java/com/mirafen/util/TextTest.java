package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TextTest {
    @Test
    void charBufferEditing() {
        CharBuffer text = new CharBuffer("a-b-c");
        assertEquals(2, text.replaceAll(new CharBuffer("-"), new CharBuffer("--"), 0));
        assertEquals("a--b--c", text.toString());
        text.replaceRange(1, 2, new CharBuffer("XYZ"));
        assertEquals("aXYZb--c", text.toString());
        text.delete(4, 3);
        text.insertChar('!', 0);
        text.append('?');
        assertEquals("!aXYZc?", text.toString());

        CharBuffer other = new CharBuffer();
        other.load(text);
        assertTrue(other.matches(text));
        other.dropLast();
        assertFalse(other.matches(text));
        assertTrue(other.compareText(text) < 0);
    }

    @Test
    void aNegativeTenDigitIntFitsAnEmptyBuffer() {
        CharBuffer text = new CharBuffer();
        text.appendInt(-1234567890);
        assertEquals("-1234567890", text.toString());
    }

    @Test
    void scannerReadsNumbers() {
        CharScanner scanner = new CharScanner();
        scanner.setText("1.5E2+0x1aF");
        assertTrue(scanner.matchDecimal(0));
        assertEquals(150.0, scanner.number);
        assertTrue(scanner.matchChar('+'));
        assertTrue(scanner.matchInt());
        assertEquals(0, scanner.intValue);
        assertTrue(scanner.matchChar('x'));
        assertTrue(scanner.matchHex());
        assertEquals(0x1af, scanner.intValue);
        assertTrue(scanner.atEnd());

        // A number directly followed by a letter, or one past the double range, is no number and
        // leaves the scanner where it was.
        scanner.setText("12abc");
        assertFalse(scanner.matchDecimal(0));
        assertEquals(0, scanner.pos);
        scanner.setText("1E400");
        assertFalse(scanner.matchDecimal(0));
        assertEquals(0, scanner.pos);
    }

    @Test
    void codePageRoundTrip() {
        CharsetDecoder codec = CharsetDecoder.forCodePage((short) 1252);
        byte[] bytes = { 'A', (byte) 0x80, (byte) 0xE9, 0 };
        CharBuffer text = codec.encodeChars(null, bytes, 0, 4);
        assertEquals("A\u20ac\u00e9\u0000", text.toString());
        byte[] back = new byte[4];
        codec.decodeBytes(back, text, 0, 4);
        assertArrayEquals(bytes, back);

        // A byte the code page leaves undefined reads as U+FFFD; a character it lacks writes as '?'.
        assertEquals('\ufffd', codec.encodeChars(null, new byte[] { (byte) 0x81 }, 0, 1).charAt2(0));
        codec.decodeBytes(back, new CharBuffer("\u0416"), 0, 1);
        assertEquals('?', back[0]);
    }
}
