/*
 * Tests the static format and parse calls of the package's own DateFormat class, with and without
 * a Locale, checks that impossible dates are refused, and checks that concurrent calls with
 * different patterns do not affect each other. Dates come from TimeUtil.create at a fixed time of
 * day, so a parse of formatted text compares equal to the original Date.
 */
package it.eng.bms.time;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DateFormatTest {

	/**
	 * The time is fixed at 10:30 with zero seconds and milliseconds, so minute-precision text
	 * parses back to an equal Date.
	 */
	private static Date date(int year, int month, int day) {
		return TimeUtil.create(year, month, day, 10, 30, 0, 0).getTime();
	}

	@Test
	public void formatsAndParsesWithPatternAndLocale() throws Exception {
		Date d = date(2020, Calendar.MARCH, 5);
		assertEquals("05/03/2020 10:30", DateFormat.format(d, "dd/MM/yyyy HH:mm"));
		// The Italian locale gives a lowercase month name and no leading zero for the d pattern.
		assertEquals("5 marzo 2020", DateFormat.format(d, "d MMMM yyyy", Locale.ITALIAN));
		assertEquals("March 2020", DateFormat.format(d, "MMMM yyyy", Locale.ENGLISH));
		assertEquals(d, DateFormat.parse("05/03/2020 10:30", "dd/MM/yyyy HH:mm"));
		assertEquals(d, DateFormat.parse("5 March 2020 10:30", "d MMMM yyyy HH:mm", Locale.ENGLISH));
	}

	@Test(expected = ParseException.class)
	public void refusesAnImpossibleDate() throws Exception {
		// A day of 32 is refused rather than rolled into the next month, so parsing is strict.
		DateFormat.parse("32/01/2020", "dd/MM/yyyy");
	}

	@Test(expected = ParseException.class)
	public void refusesAnImpossibleDateInALocale() throws Exception {
		DateFormat.parse("30/02/2020", "dd/MM/yyyy", Locale.GERMAN);
	}

	@Test
	public void patternsDoNotMixAcrossThreads() throws Exception {
		final Date d = date(2021, Calendar.DECEMBER, 31);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 4; t++) {
			final boolean even = t % 2 == 0;
			results.add(pool.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					for (int i = 0; i < 500; i++) {
						String text = even ? DateFormat.format(d, "yyyyMMdd") : DateFormat.format(d, "dd-MM-yy HH");
						if (!text.equals(even ? "20211231" : "31-12-21 10")) {
							return false;
						}
						if (!d.equals(DateFormat.parse("20211231 1030", "yyyyMMdd HHmm"))) {
							return false;
						}
					}
					return true;
				}
			}));
		}
		for (Future<Boolean> result : results) {
			// get rethrows a task's exception wrapped in ExecutionException, so a ParseException
			// inside a thread also fails the test.
			assertEquals(Boolean.TRUE, result.get());
		}
		pool.shutdown();
	}
}
