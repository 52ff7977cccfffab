/*
 * Tests TimeUtil: calendar construction, field arithmetic, day and week boundaries, time-of-day
 * comparison and the DateDiff breakdown of an interval. Results are formatted to the millisecond
 * by the text helper, so each assertion fixes every field.
 */
package it.eng.bms.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class TimeUtilTest {

	private static String text(Calendar c) {
		return DateFormat.format(c.getTime(), "yyyy-MM-dd HH:mm:ss.SSS");
	}

	@Test
	public void createAndArithmetic() {
		Calendar c = TimeUtil.create(2021, Calendar.JANUARY, 31, 8, 15, 30, 250);
		assertEquals("2021-01-31 08:15:30.250", text(c));
		// Adding a month to the 31st of a 31-day month gives the last day of a 28-day February.
		assertEquals("2021-02-28 08:15:30.250", text(TimeUtil.addMonths(c.getTime(), 1)));
		assertEquals("2021-02-02 08:15:30.250", text(TimeUtil.addDays(c.getTime(), 2)));
		assertEquals("2021-01-31 10:15:30.250", text(TimeUtil.addHours(c.getTime(), 2)));
		assertEquals("2021-01-31 08:14:30.250", text(TimeUtil.addMinutes(c.getTime(), -1)));
		// One second plus 750 ms added to 30.250 s gives 32.000.
		assertEquals("2021-01-31 08:15:32.000", text(TimeUtil.addMilliseconds(TimeUtil.addSeconds(c.getTime(), 1), 750)));
		assertEquals("2022-01-31 08:15:30.250", text(TimeUtil.addYears(c.getTime(), 1)));
		// the Calendar overloads change the argument itself
		TimeUtil.addDays(c, -1);
		assertEquals("2021-01-30 08:15:30.250", text(c));
		// setMidnight zeroes the whole time of day and setEndOfDay sets it to the last
		// millisecond.
		assertEquals("2021-01-30 00:00:00.000", text(TimeUtil.setMidnight(c)));
		assertEquals("2021-01-30 23:59:59.999", text(TimeUtil.setEndOfDay(c)));
	}

	@Test
	public void endOfMonthAndWeek() {
		Calendar leap = TimeUtil.create(2024, Calendar.FEBRUARY, 10, 12, 0, 0, 0);
		// The end of month follows leap years (29 here, 28 below) and keeps the time of day.
		assertEquals("2024-02-29 12:00:00.000", text(TimeUtil.setEndOfMonth(leap)));
		Calendar plain = TimeUtil.create(2023, Calendar.FEBRUARY, 10, 12, 0, 0, 0);
		assertEquals("2023-02-28 12:00:00.000", text(TimeUtil.setEndOfMonth(plain)));

		Calendar wednesday = TimeUtil.create(2024, Calendar.MAY, 15, 9, 0, 0, 0);
		wednesday.setFirstDayOfWeek(Calendar.MONDAY);
		// With Monday as the first day, a Wednesday's week ends on the Sunday four days later.
		assertEquals("2024-05-19 09:00:00.000", text(TimeUtil.setEndOfWeek(wednesday)));
		// a date only set() by create ends its own week, not the week of today
		Calendar italian = TimeUtil.create(4, Calendar.DECEMBER, 2024, 10, 30, 0, 0, Locale.ITALY);
		assertEquals("2024-12-08 10:30:00.000", text(TimeUtil.setEndOfWeek(italian)));
	}

	@Test
	public void dayTests() {
		Date morning = TimeUtil.create(2022, Calendar.JUNE, 1, 1, 0, 0, 0).getTime();
		Date evening = TimeUtil.create(2022, Calendar.JUNE, 1, 23, 0, 0, 0).getTime();
		Date nextDay = TimeUtil.create(2022, Calendar.JUNE, 2, 0, 0, 0, 0).getTime();
		// Days are compared by calendar day, not by distance: hours 1 and 23 match, while 23:00
		// and the next midnight, one hour apart, do not.
		assertTrue(TimeUtil.isSameDay(morning, evening));
		assertFalse(TimeUtil.isSameDay(evening, nextDay));

		// These checks read the system clock, so they hold for whatever day the test runs.
		assertTrue(TimeUtil.isToday(new Date()));
		assertTrue(TimeUtil.isToday(TimeUtil.getTodayAtMidnight()));
		assertFalse(TimeUtil.isToday(TimeUtil.getYesterdayAtMidnight()));
		assertFalse(TimeUtil.isToday(TimeUtil.getTomorrowAtMidnight()));
		// Yesterday's midnight plus one day equals today's midnight to the millisecond.
		assertEquals(TimeUtil.getTodayAtMidnight().getTimeInMillis(),
				TimeUtil.addDays(TimeUtil.getYesterdayAtMidnight(), 1).getTimeInMillis());
	}

	@Test
	public void compareTimeLooksAtTheTimeOfDayOnly() {
		Date tenOClock = TimeUtil.create(2022, Calendar.JUNE, 1, 10, 0, 0, 500).getTime();
		// Only hours, minutes and seconds are compared, so the extra 500 ms still gives 0; the
		// result is -1, 0 or 1.
		assertEquals(0, TimeUtil.compareTime(tenOClock, 10, 0, 0));
		assertEquals(1, TimeUtil.compareTime(tenOClock, 9, 59, 59));
		assertEquals(-1, TimeUtil.compareTime(tenOClock, 10, 0, 1));
		assertTrue(TimeUtil.isBeforeTime(tenOClock, 11, 0, 0));
		assertTrue(TimeUtil.isAfterTime(tenOClock, 9, 0, 0));
	}

	@Test
	public void dateDiffSplitsAndFormats() {
		Date start = new Date(1000000000000L);
		// 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, that is one each of day, hour,
		// minute, second and millisecond.
		TimeUtil.DateDiff diff = TimeUtil.sub(new Date(start.getTime() + 90061001L), start);
		assertTrue(diff.isPositive());
		assertEquals("d:1 h:1 m:1 s:1 ms:1", diff.toString());
		// Lowercase letters give the part of each unit, and %0 pads it to two digits, or three for
		// milliseconds as %0x shows.
		assertEquals("1 01:01", diff.format("%d %0h:%0m"));
		assertEquals("25", diff.format("%H"));
		// Uppercase letters give totals: 25 × 60 + 1 = 1501 minutes, 90061 seconds and 90061001
		// ms; %% prints a single percent sign.
		assertEquals("1501 90061 90061001 001 100%", diff.format("%M %S %X %0x 100%%"));
		assertEquals("25 90061001", diff.format("%0H %0X"));
		// Five hours pad to "05", but five days give 120 hours, which keep all three digits, so
		// the padding is a minimum width.
		assertEquals("05 120", TimeUtil.sub(new Date(start.getTime() + 18000000L), start).format("%0H ")
				+ TimeUtil.sub(new Date(start.getTime() + 432000000L), start).format("%0H"));

		// sub subtracts its second argument from the first, so swapping them makes the diff
		// negative, while the derived hours stay 25.
		TimeUtil.DateDiff negative = TimeUtil.sub(start, new Date(start.getTime() + 90061001L));
		assertTrue(negative.isNegative());
		assertEquals(25, negative.getDerivatedHours());
	}

	@Test(expected = IllegalArgumentException.class)
	public void dateDiffRefusesANullPattern() {
		TimeUtil.sub(new Date(1), new Date(0)).format(null);
	}
}
