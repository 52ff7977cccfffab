/*
 * Checks hex formatting of byte and int arrays, with ranges and custom formats, and the
 * conditional trim of a buffer's tail.
 */
package it.eng.bms.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void bytesAsHex() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0A FF 00", StringUtil.toHexString(bytes));
        assertEquals("0a:ff:00:", StringUtil.toHexString(bytes, "%02x:"));
        // The end index 10, past the array's end, is clipped; a start of 5 gives "".
        assertEquals("FF 00", StringUtil.toHexString(bytes, 1, 10));
        assertEquals("", StringUtil.toHexString(bytes, 5, 2));
        assertEquals("null", StringUtil.toHexString((byte[]) null));
    }

    @Test
    public void intsAsHex() {
        int[] ints = {256, -1, 7};
        // Ints print at least two hex digits, and -1 shows all of its 32 bits.
        assertEquals("100 FFFFFFFF 07", StringUtil.toHexString(ints));
        assertEquals("[7]", StringUtil.toHexString(ints, 2, 3, "[%d]"));
    }

    @Test
    public void removeFormTailCutsOnlyALongEnoughBuffer() {
        StringBuffer sb = new StringBuffer("a, b, ");
        StringUtil.removeFormTail(sb, 2);
        assertEquals("a, b", sb.toString());
        // 9 exceeds the buffer's 4 characters, so nothing is removed.
        StringUtil.removeFormTail(sb, 9);
        assertEquals("a, b", sb.toString());
    }
}
