/*
 * Checks that text paged with size 10 splits at separators into five pages, and that page numbers
 * outside 1..5 clamp to the nearest end.
 */
package it.eng.bms.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PagerUtilTest {

    @Test
    public void splitsAtSeparatorsAndClampsThePageNumber() {
        PagerUtil pager = new PagerUtil(10, "uno due tre. quattro cinque sei sette otto ");
        assertEquals(5, pager.getTotalPages());
        assertEquals("uno due ", pager.getPages(1));
        assertEquals("tre. ", pager.getPages(2));
        assertEquals("cinque sei ", pager.getPages(4));
        assertEquals("sette otto ", pager.getPages(5));
        // 0 clamps to page 1, and 99 clamps to page 5.
        assertEquals("uno due ", pager.getPages(0));
        assertEquals("sette otto ", pager.getPages(99));
    }
}
