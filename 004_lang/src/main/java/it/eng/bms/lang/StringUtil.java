/*
 * Renders byte or int arrays as hexadecimal text; each shorter overload fills in offset 0, the
 * full length or a null format and delegates to the four-argument form for its array type, which
 * walks the range and formats each value. A null array yields the text "null" rather than an
 * exception.
 */
package it.eng.bms.lang;

public class StringUtil {

    public static String toHexString (byte[] bytes) {
        return toHexString(bytes, null);
    }

    public static String toHexString (byte[] bytes, String format) {
        if (bytes == null)
            return "null";
        return toHexString(bytes, 0, bytes.length, format);
    }

    public static String toHexString (byte[] bytes, int offset, int length) {
        return toHexString(bytes, offset, length, null);
    }

    /** Without a format, bytes are written as two hex digits separated by a space */
    public static String toHexString (byte[] bytes, int offset, int length, String format) {
        if (bytes == null)
            return "null";

        // The default "%02X " leaves a space after every value, so exactly one is cut at the end;
        // a caller's format is kept as given. {0x0A, 0x1F} gives "0A 1F".
        boolean removeLastSpace = false;
        if (format == null) {
            format = "%02X ";
            removeLastSpace = true;
        }
        StringBuffer sb = new StringBuffer(length * 3);
        int pos = 0;
        for (int n = 0; n < length; n++) {
            pos = offset + n;
            // A range reaching past the array end is cut short instead of failing.
            if (pos >= bytes.length)
                break;
            // Formatter widens a negative byte by 256, so (byte) -1 prints as FF.
            sb.append(String.format(format, bytes[pos]));
        }
        if (removeLastSpace) {
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    public static String toHexString (int[] bytes) {
        return toHexString(bytes, null);
    }

    public static String toHexString (int[] bytes, String format) {
        if (bytes == null)
            return "null";
        return toHexString(bytes, 0, bytes.length, format);
    }

    public static String toHexString (int[] bytes, int offset, int length) {
        return toHexString(bytes, offset, length, null);
    }

    /** Without a format, values are written as at least two hex digits separated by a space */
    public static String toHexString (int[] bytes, int offset, int length, String format) {
        if (bytes == null)
            return "null";

        boolean removeLastSpace = false;
        if (format == null) {
            format = "%02X ";
            removeLastSpace = true;
        }
        StringBuffer sb = new StringBuffer(length * 3);
        int pos = 0;
        for (int n = 0; n < length; n++) {
            pos = offset + n;
            if (pos >= bytes.length)
                break;
            // Ints are not masked: 255 prints FF, 4096 prints 1000 and -1 prints FFFFFFFF.
            sb.append(String.format(format, bytes[pos]));
        }
        if (removeLastSpace) {
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
        }
        return sb.toString();
    }


    /** Removes the last nChars characters, if the buffer is long enough */
    public static void removeFormTail (StringBuffer sb, int nChars) {
        // A buffer shorter than nChars is left untouched.
        if (sb.length() >= nChars) {
            sb.setLength(sb.length() - nChars);
        }
    }

}
