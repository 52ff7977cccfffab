package it.eng.bms.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every formatter here is shared across threads, so each call applies its pattern and then formats
 * or parses inside one lock on that instance.
 */
public class DateFormat {

	/**
	 * utilizzo java.text.SimpleDateFormat ma gestisco il multithreading applicando il pattern ad impedire l'utilizzo di più thread contemporaneamente su una stessa istanza
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat();
	
	/**
	 * Holds one formatter per locale. Formatters are created on demand and never removed. It is a
	 * HashMap, so every access goes through the lock on the map itself.
	 */
	private static final Map<Locale, SimpleDateFormat> cache = new HashMap<Locale, SimpleDateFormat>();
	
	static {
		// Non-lenient parsing rejects out-of-range fields, such as a 32nd day, instead of rolling
		// them into the next field.
		sdf.setLenient(false);
		// The default-locale formatter is the same object as this cache entry. The two-argument
		// methods and the locale methods called with the startup default locale therefore lock the
		// same monitor.
		cache.put(Locale.getDefault(), sdf);
	}
	
	/** 
	 * Metodo di formattazione. Inserisce nella classe madre SimpleDateFormat un marker, in modo da evitare che un accesso multithread ne causi 
	 * l'accesso contemporaneo. Appena il dato è stato formattato, rimuove il marker dalla classe originale. In questo modo, l'accesso
	 * a quest'ultima sarà gestito dalla JVM (thread 1 accede, thread 2 va in sleep, thread1 finisce e rimuove il marker, thread 2 riprende e accede)  
	 */
	public static String format(Date date, String pattern) {
        synchronized(sdf) {
            // This must stay inside the lock, because another thread may have applied its own
            // pattern since the last use.
            sdf.applyPattern(pattern);
            return sdf.format(date);
        }
    }
	
	/** 
	 * Metodo di formattazione. Inserisce nella classe madre SimpleDateFormat un marker, in modo da evitare che un accesso multithread ne causi 
	 * l'accesso contemporaneo. Appena il dato è stato formattato, rimuove il marker dalla classe originale. In questo modo, l'accesso
	 * a quest'ultima sarà gestito dalla JVM (thread 1 accede, thread 2 va in sleep, thread1 finisce e rimuove il marker, thread 2 riprende e accede)  
	 */
	public static String format(Date date, String pattern, Locale locale) {
		SimpleDateFormat sdf = getByLocale(locale);
        synchronized(sdf) {
            sdf.applyPattern(pattern);
            return sdf.format(date);
        }
    }
	
	/** 
	 * Metodo di de-formattazione. Inserisce nella classe madre SimpleDateFormat un marker, in modo da evitare che un accesso multithread ne causi 
	 * l'accesso contemporaneo. Appena il dato è stato deformattato, rimuove il marker dalla classe originale. In questo modo, l'accesso
	 * a quest'ultima sarà gestito dalla JVM (thread 1 accede, thread 2 va in sleep, thread1 finisce e rimuove il marker, thread 2 riprende e accede)  
	 */
	public static Date parse(String date, String pattern) throws ParseException {
        synchronized(sdf) {
            sdf.applyPattern(pattern);
            return sdf.parse(date);
        }
    }
	
	/** 
	 * Metodo di de-formattazione. Inserisce nella classe madre SimpleDateFormat un marker, in modo da evitare che un accesso multithread ne causi 
	 * l'accesso contemporaneo. Appena il dato è stato deformattato, rimuove il marker dalla classe originale. In questo modo, l'accesso
	 * a quest'ultima sarà gestito dalla JVM (thread 1 accede, thread 2 va in sleep, thread1 finisce e rimuove il marker, thread 2 riprende e accede)  
	 */
	public static Date parse(String date, String pattern, Locale locale) throws ParseException {
		SimpleDateFormat sdf = getByLocale(locale);
        synchronized(sdf) {
            sdf.applyPattern(pattern);
            return sdf.parse(date);
        }
    }
	
	/** 
	 * Factory di oggetti SimpleDateFormat. Se non esistono, vengono costruiti per la determinata Locale, memorizzati e ritornati. Altrimenti, se esiste già una 
	 * istanza ritorna questa!  
	 */
	private static SimpleDateFormat getByLocale(Locale locale) {
		synchronized (cache) {
			SimpleDateFormat sdf = cache.get(locale);
			if (sdf == null) {
		        // The empty pattern is only a placeholder; every caller applies its own pattern
		        // before use.
		        sdf = new SimpleDateFormat("", locale);
		        sdf.setLenient(false);
			    cache.put(locale, sdf);
			}
			return sdf;
		}
	}
	
	protected DateFormat() {}
	
}
