package it.eng.bms.time;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class TimeUtil {
	
	private static final Random rnd = new Random();
	
	/**
	 * Splits a span into whole days plus the remainder in hours, minutes, seconds and
	 * milliseconds. All fields hold the magnitude, and the sign is kept in positive.
	 */
	public static class DateDiff {
		
		private long millis;
		private int days;
		private int hours;
		private int minutes;
		private int seconds;
		private int milliseconds;
		private boolean positive = true;
		
		protected DateDiff(long millis) { 
			if(millis<0) { millis=-millis; positive=false; }
			// d'ora in poi millis è sempre positivo
			this.millis = millis;
			// For example, 90061001 ms gives 1 d, 1 h, 1 m, 1 s, 1 ms. -90061001 gives the same
			// fields with positive false.
			days = (int)(millis/86400000);	// ovvero 1000*60*60*24
			millis %= 86400000;
			hours = (int)(millis/3600000);	// ovvero 1000*60*60
			millis %= 3600000;
			minutes = (int)(millis/60000);	// ovvero 1000*60
			millis %= 60000;
			seconds = (int)(millis/1000);
			milliseconds = (int)(millis%1000);
		}
		
		public String toString() { return "d:"+days+" h:"+hours+" m:"+minutes+" s:"+seconds+" ms:"+milliseconds; }
		
		/**
		 * Pattern codes: %d is days, %h %m %s %x are the remainder fields, and %H %M %S %X are the
		 * totals from getDerivated*. A 0 after % zero-pads to at least two digits, or three for x and X;
		 * days are never padded. Any other character after % is written as is, so "%%" gives "%".
		 * A trailing % or %0 is dropped. With 90061001 ms, "%d %0h:%0m" gives "1 01:01" and "%H"
		 * gives "25".
		 */
		public String format(String pattern) {
			if(pattern==null) throw new IllegalArgumentException("pattern nullo non ammesso");
			if(pattern.length()==0) return pattern;
			StringBuffer sb = new StringBuffer(64);
			char c='\0';
			boolean padding = false;
			for(int n=0; n<pattern.length(); n++) {
				c = pattern.charAt(n);
				if(c=='%') {
					padding = false;
					if(++n>=pattern.length()) break;
					c = pattern.charAt(n);
					if(c=='0') {
						padding = true;
						if(++n>=pattern.length()) break;
						c = pattern.charAt(n);
					}
					if		(c=='d') { sb.append(days); }
					else if	(c=='h') { sb.append(padding?zeroPadding2(hours):hours); }
					else if	(c=='m') { sb.append(padding?zeroPadding2(minutes):minutes); }
					else if	(c=='s') { sb.append(padding?zeroPadding2(seconds):seconds); }
					else if	(c=='x') { sb.append(padding?zeroPadding3(milliseconds):milliseconds); }
					else if	(c=='H') { sb.append(padding?zeroPadding2(getDerivatedHours()):getDerivatedHours()); }
					else if	(c=='M') { sb.append(padding?zeroPadding2(getDerivatedMinutes()):getDerivatedMinutes()); }
					else if	(c=='S') { sb.append(padding?zeroPadding2(getDerivatedSeconds()):getDerivatedSeconds()); }
					else if	(c=='X') { sb.append(padding?zeroPadding3(getDerivatedMilliseconds()):getDerivatedMilliseconds()); }
					else { sb.append(c); }
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}		
		
		/**
		 * Pads to at least two digits, so 7 gives "07" and 125 stays "125".
		 */
		private static String zeroPadding2(long v) { 
			String str="00"+v; 
			return str.substring(Math.min(2, str.length()-2));
		}
		
		private static String zeroPadding3(long v) { 
			String str="000"+v; 
			return str.substring(Math.min(3, str.length()-3));
		}
		
		public boolean isPositive() { return positive; }		
		public boolean isNegative() { return !positive; }
		public int getDays() { return days; }
		public int getHours() { return hours; }
		public int getMinutes() { return minutes; }
		public int getSeconds() { return seconds; }
		public int getMilliseconds() { return milliseconds; }
		/**
		 * Totals include the whole days, so 1 d 1 h gives 25 hours.
		 */
		public int getDerivatedHours() { return days*24+hours; }
		public int getDerivatedMinutes() { return getDerivatedHours()*60+minutes; }
		public int getDerivatedSeconds() { return getDerivatedMinutes()*60+seconds; }
		public long getDerivatedMilliseconds() { return millis; }
		
	}
	
	protected TimeUtil() {}
	
	public static DateDiff sub(Calendar c1, Calendar c2) { 
		return sub(c1.getTime(), c2.getTime());
	}
	
	/**
	 * The result is positive when d1 is later than d2.
	 */
	public static DateDiff sub(Date d1, Date d2) { 
		return new DateDiff(d1.getTime()-d2.getTime());
	}
	
	public static Calendar setRandomDate(Calendar c, int minYear, int maxYear) {
		// Both bounds are included. maxYear must be at least minYear, otherwise nextInt throws
		// IllegalArgumentException.
		int y = minYear+rnd.nextInt(maxYear-minYear+1);
		int m = rnd.nextInt(12);			//0~11 => 1~12
		// A day past the month's end relies on the default lenient Calendar rolling it into the
		// following month.
		int d = 1+rnd.nextInt(31);	//1~31 => cmq avrò una data valida o mi posizionerà al mese successivo
		TimeUtil.setDate(c, d, m, y);
		return c;
	}

	public static int compareTime(Date date, int hours, int minutes, int seconds) {
		return compareTime(getByDate(date), hours, minutes, seconds);
	}
	
	/**
	 * Ritorna 0 in caso di uguaglianza, 1 in caso che {@code date} sia successiva rispetto alla data attuale 
	 * scambiando l'ora con {@code hours} {@code minutes} {@code seconds}, -1 in caso contrario
     */
	public static int compareTime(Calendar date, int hours, int minutes, int seconds) {
		// Works on a copy in the default time zone, so the argument is not changed. Milliseconds
		// are zeroed on both sides, so 10:00:00.500 compares equal to 10, 0, 0.
		Calendar dateCopy = Calendar.getInstance();
		dateCopy.setTime(date.getTime());
		dateCopy.set(Calendar.MILLISECOND, 0);
		Calendar cDate = cloneAndSetTime(dateCopy, hours, minutes, seconds, 0);
		// Calendar.compareTo yields -1, 0 or 1: whether the time of day of date is before, equal
		// to or after the given time on that same day.
		return dateCopy.compareTo(cDate);
	}

	public static boolean isBeforeTime(Date date, int hours, int minutes, int seconds) {
		if(compareTime(getByDate(date), hours, minutes, seconds) < 0) return true;
		else return false;
	}
	
	public static boolean isAfterTime(Date date, int hours, int minutes, int seconds) {
		if(compareTime(getByDate(date), hours, minutes, seconds) > 0) return true;
		else return false;
	}
	
	public static Calendar setTime(Calendar c, int hours, int minutes, int seconds, int milliseconds) {
		c.set(Calendar.HOUR_OF_DAY, hours);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, seconds);
		c.set(Calendar.MILLISECOND, milliseconds);
		return c;
	}
	
	/** @param month deve andare da 0 a 11, non da 1 a 12 (per maggiori info classe {@link Calendar} */  
	public static Calendar setDate(Calendar c, int date, int month, int year) {
		c.set(Calendar.DATE, date);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.YEAR, year);
		return c;
	}
	
	public static Calendar setMidnight(Calendar c) {
		return setTime(c, 0, 0, 0, 0);
	}
	
	public static Calendar setEndOfDay(Calendar c) {
		return setTime(c, 23, 59, 59, 999);
	}

	public static Calendar setEndOfWeek(Calendar calendar) {
		// Moves to the first day of the week that holds the date, by the calendar's own first-day
		// setting, then six days on. The time of day is kept. The fields are computed from the
		// date first, so a calendar whose date was only set() still ends its own week.
		calendar.getTime();
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		calendar.add(Calendar.DAY_OF_MONTH, 6);	
		return calendar;
	}

	public static Calendar setEndOfMonth(Calendar calendar) {
		// Keeps the time of day. For a February in a leap year this gives the 29th.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); 
		return calendar;
	}

	public static Calendar cloneAndSetTime(Calendar calendar, int hours, int minutes, int seconds, int milliseconds) {
		Calendar result = clone(calendar);
		result.set(Calendar.HOUR_OF_DAY, hours);
		result.set(Calendar.MINUTE, minutes);
		result.set(Calendar.SECOND, seconds);
		result.set(Calendar.MILLISECOND, milliseconds);
		return result;
	}

	/**
	 * Only the instant is copied. The result uses the default time zone and locale rather than
	 * those of the argument, so fields set on it later are read in the default zone.
	 */
	public static Calendar clone(Calendar calendar) {
		Calendar result = Calendar.getInstance();
		result.setTime(calendar.getTime());
		return result;
	}

	/**
	 * @param month deve andare da 0 a 11, non da 1 a 12 (per maggiori info classe {@link Calendar}
	 * 
	 * @return la data richiesta alla locale di default del sistema nella giusta timezone 
	 */
	public static Calendar create(int year, int month, int day, int hours, int minutes, int seconds, int milliseconds) {
    	// This overload takes the year first, while the one it calls takes the day first; the
    	// values are reordered here.
    	return create(day, month, year, hours, minutes, seconds, milliseconds, Locale.getDefault());
    }
	
	/**
	 * @param month deve andare da 0 a 11, non da 1 a 12 (per maggiori info classe {@link Calendar}
	 * 
	 * @return la data richiesta con la locale passata come parametro nella giusta timezone 
	 */
	public static Calendar create(int date, int month, int year, int hours, int minutes, int seconds, int milliseconds, Locale locale) {
		Calendar c = Calendar.getInstance(locale);
		setDate(c, date, month, year);
		setTime(c, hours, minutes, seconds, milliseconds);
		return c;
	}

	/**
	 * @return la data richiesta nella locale di default del sistema
	 */
	public static Calendar getByDate(Date date) {
		return getByDate(date, Locale.getDefault());
	}
	
	/**
	 * @return la data richiesta nella locale passata come parametro
	 */
	public static Calendar getByDate(Date date, Locale locale) {
		Calendar c = Calendar.getInstance(locale);
		c.setTime(date);
		return c;
	}
	
	/**
	 * @return la data richiesta nella locale di default del sistema, con l'orario passato come parametro
	 */
	public static Calendar getByDate(Date date,int hours, int minutes, int seconds, int milliseconds) {
		Calendar c = getByDate(date);
		setTime(c, hours, minutes, seconds, milliseconds);
		return c;
	}
	
	/**
	 * @return la data richiesta nella locale di default del sistema alla mezzanotte
	 */
	public static Calendar getByDateAtMidnight(Date date) {
		Calendar c = getByDate(date);
		setTime(c, 0, 0, 0, 0);
		return c;
	}
	
	/**
	 * @return la data di oggi nella locale di default del sistema alla mezzanotte
	 */
	public static Calendar getTodayAtMidnight() {
		return getToday(0, 0, 0, 0);
	}
	
	/**
	 * @return la data di ieri nella locale di default del sistema alla mezzanotte
	 */
	public static Calendar getYesterdayAtMidnight() {
		return getYesterday(0, 0, 0, 0);
	}
	
	/**
	 * @return la data di domani nella locale di default del sistema alla mezzanotte
	 */	
	public static Calendar getTomorrowAtMidnight() {
		return getTomorrow(0, 0, 0, 0);
	}
	
	/**
	 * @return la data di oggi nella locale di default del sistema
	 */
	public static Calendar getToday() {
		return getToday(Locale.getDefault());
	}
	
	/**
	 * @return la data di oggi nella locale passata da parametro
	 */
	public static Calendar getToday(Locale locale) {
		return Calendar.getInstance(locale);
	}

	/**
	 * @return la data di oggi nella locale di default del sistema
	 */
	public static Calendar getToday(int hours, int minutes, int seconds, int milliseconds) {
		return getToday(hours, minutes, seconds, milliseconds, Locale.getDefault());
	}
	
	/**
	 * @return la data di oggi nella locale passata come parametro
	 */
	public static Calendar getToday(int hours, int minutes, int seconds, int milliseconds, Locale locale) {
		Calendar today = Calendar.getInstance(locale);
		setTime(today, hours, minutes, seconds, milliseconds);
		return today;
	}
	
	/**
	 * @return la data di ieri nella locale di default del sistema
	 */
	public static Calendar getYesterday(int hours, int minutes, int seconds, int milliseconds) {
		return getYesterday(hours, minutes, seconds, milliseconds, Locale.getDefault());
	}
	
	/**
	 * @return la data di ieri nella locale passata come parametro
	 */
	public static Calendar getYesterday(int hours, int minutes, int seconds, int milliseconds, Locale locale) {
		Calendar yesterday = getToday(hours, minutes, seconds, milliseconds, locale);
		// Adding to DATE keeps the hour fields, so the time set by getToday stays the same even
		// across a daylight-saving change.
		yesterday.add(Calendar.DATE, -1);
		return yesterday;
	}
	
	/**
	 * @return la data di domani nella locale di default del sistema
	 */
	public static Calendar getTomorrow(int hours, int minutes, int seconds, int milliseconds) {
		return getTomorrow(hours, minutes, seconds, milliseconds, Locale.getDefault());
	}
	
	/**
	 * @return la data di domani nella locale passata come parametro
	 */	
	public static Calendar getTomorrow(int hours, int minutes, int seconds, int milliseconds, Locale locale) {
		Calendar tomorrow = getToday(hours, minutes, seconds, milliseconds, locale); 
		tomorrow.add(Calendar.DATE, 1);
		return tomorrow;
	}

	/**
		@return true se data calendar è < 0 
   		@return false altrimenti
	*/
	public static boolean isBeforeZeroDatetime(Calendar calendar) {
		return isBeforeZeroDatetime(calendar.getTime());
	}

	/**
		@return true se data date è < 0 
   		@return false altrimenti
	*/
	public static boolean isBeforeZeroDatetime(Date date) {	
		// Negative milliseconds mean an instant before the epoch.
		if (date.getTime() < 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * @return true se la data passata è di oggi
     * @return false altrimenti
	 */
	public static boolean isToday(Date date) {
		// Both sides are midnight in the default time zone, so any time on the current day
		// matches.
		Calendar todayAtMidnight = getTodayAtMidnight();
		Calendar dateTimeAtMidnight = getByDateAtMidnight(date);
				
		if(dateTimeAtMidnight.getTimeInMillis() == todayAtMidnight.getTimeInMillis()) {
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * @return true se la data passata è di oggi
     * @return false altrimenti
	 */
	public static boolean isToday(Calendar calendar) {
		return isToday(calendar.getTime());
	}
		
	/**
	 * @return true se le due date passate cadono nello stesso giorno
	 * IMPORTANTE: usa questo metodo se vuoi sapere se due date cadono nello stesso giorno.
	 * Ricorda che questa funzione ritornerà true anche se le date passate sono una alle ore 01 e l'altra alle ore 23, dello stesso giorno: il metoto
		non tiene conto dell'orario !!
	 */
	public static boolean isSameDay(Date day1, Date day2) {
		Calendar cDay1 = Calendar.getInstance();
		cDay1.setTime(day1);
		Calendar cDay2 = Calendar.getInstance();
		cDay2.setTime(day2);
		return isSameDay(cDay1, cDay2);
	}

	public static boolean isSameDay(Calendar cDay1, Calendar cDay2) {
		// ERA is compared because YEAR counts again from 1 before the common era.
		if (cDay1.get(Calendar.ERA) == cDay2.get(Calendar.ERA) && cDay1.get(Calendar.YEAR) == cDay2.get(Calendar.YEAR)
				&& cDay1.get(Calendar.DAY_OF_YEAR) == cDay2.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}
		return false;
	}

	/**
	 * Overloads taking a Calendar change and return the argument itself. Those taking a Date
	 * return a new default-zone Calendar and leave the Date untouched.
	 */
	public static Calendar addMilliseconds(Date date, int delta) {		
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		addMilliseconds(addedDatetime, delta);
		return addedDatetime;	
	}

	public static Calendar addMilliseconds(Calendar datetime, int delta) {		
		datetime.add(Calendar.MILLISECOND, delta);
		return datetime;	
	}

	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addMilliseconds(int delta) {		
		return addMilliseconds(new Date(), delta);
	}


	public static Calendar addSeconds(Date date, int delta) {		
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		addSeconds(addedDatetime, delta);
		return addedDatetime;	
	}

	public static Calendar addSeconds(Calendar datetime, int delta) {	
		datetime.add(Calendar.SECOND, delta);
		return datetime;	
	}

	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addSeconds(int delta) {		
		return addSeconds(new Date(), delta);
	}


	public static Calendar addMinutes(Date date, int delta) {		
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		addedDatetime.add(Calendar.MINUTE, delta);
		return addedDatetime;	
	}

	public static Calendar addMinutes(Calendar datetime, int delta) {		
		datetime.add(Calendar.MINUTE, delta);
		return datetime;	
	}	

	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addMinutes(int delta) {		
		return addMinutes(new Date(), delta);
	}


	public static Calendar addHours(Date date, int delta) {		
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		// Adding to HOUR moves by whole hours of elapsed time, as HOUR_OF_DAY would.
		addedDatetime.add(Calendar.HOUR, delta);
		return addedDatetime;	
	}

	public static Calendar addHours(Calendar datetime, int delta) {		
		datetime.add(Calendar.HOUR, delta);
		return datetime;	
	}	

	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addHours(int delta) {		
		return addHours(new Date(), delta);
	}


	public static Calendar addDays(Date date, int delta) {
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		addedDatetime.add(Calendar.DAY_OF_MONTH, delta);
		return addedDatetime;
	}
	
	public static Calendar addDays(Calendar datetime, int delta) {
		datetime.add(Calendar.DAY_OF_MONTH, delta);
		return datetime;
	}
	
	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addDays(int delta) {		
		return addDays(new Date(), delta);
	}

	
	public static Calendar addMonths(Date date, int delta) {
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		// Calendar.add clamps the day, so the 31st plus one month lands on the last day of a
		// shorter month.
		addedDatetime.add(Calendar.MONTH, delta);
		return addedDatetime;
	}

	public static Calendar addMonths(Calendar datetime, int delta) {
		datetime.add(Calendar.MONTH, delta);
		return datetime;
	}

	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addMonths(int delta) {
		return addMonths(new Date(), delta);
	}


	public static Calendar addYears(Date date, int delta) {
		Calendar addedDatetime = Calendar.getInstance();
		addedDatetime.setTime(date);
		addedDatetime.add(Calendar.YEAR, delta);
		return addedDatetime;
	}

	public static Calendar addYears(Calendar datetime, int delta) {
		datetime.add(Calendar.YEAR, delta);
		return datetime;
	}

	/**
	 * Ritorna la datetime di adesso + delta
	 */
	public static Calendar addYears(int delta) {
		return addYears(new Date(), delta);
	}

}
