/*
 * Pins down the conversion and text helpers: how blank, unparsable or overflowing text falls back
 * to a default, which values map to null, and how length arguments are checked.
 */
package it.eng.bms.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LangUtilTest {

    @Test
    public void changeEmptyGivesTheValueOrTheDefault() {
        // null becomes "", blank text takes the default, and non-blank text is returned untrimmed.
        assertEquals("", LangUtil.changeEmpty(null));
        assertEquals("def", LangUtil.changeEmpty("  ", "def"));
        assertEquals(" a ", LangUtil.changeEmpty(" a ", "def"));

        assertEquals(12, LangUtil.changeEmpty("12", 7));
        assertEquals(7, LangUtil.changeEmpty(" ", 7));
        assertEquals(7, LangUtil.changeEmpty("x1", 7));
        // 2147483648 is one past Integer.MAX_VALUE, so overflow also gives the default; the long
        // case below uses Long.MAX_VALUE + 1.
        assertEquals(7, LangUtil.changeEmpty("2147483648", 7));

        assertEquals(9000000000L, LangUtil.changeEmpty("9000000000", 1L));
        assertEquals(1L, LangUtil.changeEmpty("9223372036854775808", 1L));

        assertEquals(1.5f, LangUtil.changeEmpty("1.5", 0f), 0f);
        assertEquals(2.5f, LangUtil.changeEmpty("abc", 2.5f), 0f);
        assertEquals(0.25d, LangUtil.changeEmpty("0.25", 0d), 0d);
        assertEquals(3d, LangUtil.changeEmpty("", 3d), 0d);

        assertTrue(LangUtil.changeEmpty("TRUE", false));
        // Any non-blank text other than a case-insensitive "true" yields false rather than the
        // default.
        assertFalse(LangUtil.changeEmpty("yes", true));
        assertTrue(LangUtil.changeEmpty(null, true));
    }

    @Test
    public void emptyAndZeroBecomeNull() {
        assertNull(LangUtil.changeEmptyToNull("  "));
        assertEquals("a", LangUtil.changeEmptyToNull("a"));
        assertNull(LangUtil.changeZeroToNull(Integer.valueOf(0)));
        assertNull(LangUtil.changeZeroToNull(Long.valueOf(0)));
        // Negative zero counts as zero.
        assertNull(LangUtil.changeZeroToNull(Float.valueOf(-0f)));
        assertNull(LangUtil.changeZeroToNull(Double.valueOf(0d)));
        assertEquals(Integer.valueOf(3), LangUtil.changeZeroToNull(Integer.valueOf(3)));
    }

    @Test
    public void parseFromNullableMapsOnlyTheTextNullToNull() {
        assertNull(LangUtil.parseIntegerFromNullable("null"));
        assertNull(LangUtil.parseLongFromNullable(null));
        assertNull(LangUtil.parseStringFromNullable("null"));
        assertEquals(Integer.valueOf(5), LangUtil.parseIntegerFromNullable("5"));
        assertEquals(Long.valueOf(6), LangUtil.parseLongFromNullable("6"));
        assertEquals(Float.valueOf(1.5f), LangUtil.parseFloatFromNullable("1.5"));
        assertEquals(Double.valueOf(2.5d), LangUtil.parseDoubleFromNullable("2.5"));
        try {
            // Only the exact lower-case text "null" maps to null; "NULL" is parsed as a number and
            // fails.
            LangUtil.parseIntegerFromNullable("NULL");
            throw new AssertionError("NULL accepted");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void textHelpers() {
        assertEquals("ab", LangUtil.trim("--ab-", '-'));
        assertEquals("", LangUtil.trim("--", '-'));
        assertEquals("abc", LangUtil.truncate("abcdef", 3));
        assertEquals("ab", LangUtil.truncate("ab", 3));
        // A separator goes after every full group of 3, giving abc-def-g; a null separator leaves
        // the text as it is.
        assertEquals("abc-def-g", LangUtil.separate("abcdefg", 3, "-"));
        assertEquals("abcdef", LangUtil.separate("abcdef", 3, null));
        // Blank input gives "" even with length 0, which the last test shows is refused for real
        // text.
        assertEquals("", LangUtil.separate(" ", 0, "-"));
        assertEquals("Hello", LangUtil.capitalize("hELLO"));
        assertEquals(TimeUnit.SECONDS, LangUtil.getEnum(TimeUnit.class, "SECONDS"));
        // The enum lookup is case-sensitive and returns null instead of throwing.
        assertNull(LangUtil.getEnum(TimeUnit.class, "seconds"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncateRefusesANegativeLength() {
        // The negative length is refused before the null input is looked at.
        LangUtil.truncate(null, -1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void separateRefusesALengthBelowOne() {
        LangUtil.separate("abc", 0, "-");
    }
}
