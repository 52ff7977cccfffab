package it.eng.bms.lang;

import org.apache.commons.lang.StringUtils;

/**
 * Classe di utilita per elaborazioni sulle variabili del linguaggio. <br>
 * La classe oltre a eseguire elaborazioni sulle stringhe, consente di convertire stringhe in numeri in modo
 * sicuro
 * 
 */

public class LangUtil {

    /**
     * All members are static; the constructor is protected, so instances exist only through
     * subclasses.
     */
    protected LangUtil() {
    }

    /**
     * Verifica se la stringa è null o vuota (striscia eventuali spazi a destra e a sinistra)
     * 
     * @param value
     *            volore da verificare
     * @return true se la stringa è null o vuota o complessivamente vuota (solo spazi)
     * 
     * @deprecated Se si deve verificare che una stringa sia vuota o blank usa direttamente
     *             {@link org.apache.commons.lang.StringUtils#isBlank(String)}
     */
    @Deprecated
    public static boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }

        if (value.trim().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Verifica se il valore è null, in tal caso restituisce una stringa vuota
     * 
     * @param value
     *            valore da controllare
     * @return "" se value == null, value altrimenti
     */
    public static String changeEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Verifica se il valore è null o vuoto (solo spazi), in tal caso restituisce la stringa di default
     * 
     * @param value
     *            valore da controllare
     * @param def
     *            stringa di default
     * @return def se value è null o vuoto, value altrimenti
     */
    public static String changeEmpty(String value, String def) {
        // Only the test trims: a non-blank value comes back as given, so " a " stays " a ".
        if (value == null || value.trim().length() == 0) {
            return def;
        }
        return value;
    }

    /**
     * Conversione di dati numerici
     * 
     * @param value
     *            valore da verificare
     * @param def
     *            valore di default
     * @return il valore numerico convertito
     */
    public static long changeEmpty(String value, long def) {
        try {
            if (value == null || value.trim().length() == 0) {
                return def;
            }
            // The value is parsed untrimmed, so " 12" is not blank yet fails and yields def;
            // overflow such as "9223372036854775808" also yields def.
            return Long.parseLong(value);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Conversione di dati booleani
     * 
     * @param value
     *            valore da verificare
     * @param def
     *            valore di default
     * @return il valore booleano convertito
     */
    public static boolean changeEmpty(String value, boolean def) {
        try {
            if (value == null || value.trim().length() == 0) {
                return def;
            }
            // Boolean.parseBoolean never throws and gives false for any text other than "true" in
            // any case, so "yes" yields false, not def.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Conversione di dati numerici
     * 
     * @param value
     *            valore da verificare
     * @param def
     *            valore di default
     * @return il valore numerico convertito
     */
    public static double changeEmpty(String value, double def) {
        try {
            if (value == null || value.trim().length() == 0) {
                return def;
            }
            // parseDouble skips surrounding whitespace itself and accepts "NaN" and "Infinity",
            // which are returned instead of def.
            return Double.parseDouble(value);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Conversione di dati numerici
     * 
     * @param value
     *            valore da verificare
     * @param def
     *            valore di default
     * @return il valore numerico convertito
     */
    public static float changeEmpty(String value, float def) {
        try {
            if (value == null || value.trim().length() == 0) {
                return def;
            }
            // Out-of-range text such as "1e50" becomes Infinity, not def.
            return Float.parseFloat(value);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Conversione di dati numerici
     * 
     * @param value
     *            valore da verificare
     * @param def
     *            valore di default
     * @return il valore numerico convertito
     */
    public static int changeEmpty(String value, int def) {
        try {
            if (value == null || value.trim().length() == 0) {
                return def;
            }
            // As in the long version there is no trim before parsing, and "2147483648" overflows
            // to def.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return def;
        }
    }

    public static String changeEmptyToNull(String value) {
        if (value != null && value.trim().length() == 0) {
            return null;
        }
        return value;
    }

    public static Integer changeZeroToNull(Integer value) {
        if (value != null && value.intValue() == 0) {
            return null;
        }
        return value;
    }

    public static Long changeZeroToNull(Long value) {
        if (value != null && value.longValue() == 0) {
            return null;
        }
        return value;
    }

    public static Float changeZeroToNull(Float value) {
        // -0.0f also equals 0 and becomes null; NaN is kept.
        if (value != null && value.floatValue() == 0) {
            return null;
        }
        return value;
    }

    public static Double changeZeroToNull(Double value) {
        if (value != null && value.doubleValue() == 0) {
            return null;
        }
        return value;
    }

    /**
     * Only the exact lowercase text "null" maps to null; "", "NULL" or other non-numeric text
     * throws NumberFormatException, unlike changeEmpty.
     */
    public static Integer parseIntegerFromNullable(String value) {
        if (value != null && !value.equals("null")) {
            return new Integer(value);
        }
        return null;
    }

    public static Long parseLongFromNullable(String value) {
        if (value != null && !value.equals("null")) {
            return new Long(value);
        }
        return null;
    }

    public static Float parseFloatFromNullable(String value) {
        if (value != null && !value.equals("null")) {
            return new Float(value);
        }
        return null;
    }

    public static Double parseDoubleFromNullable(String value) {
        if (value != null && !value.equals("null")) {
            return new Double(value);
        }
        return null;
    }

    public static String parseStringFromNullable(String value) {
        if (value != null && !value.equals("null")) {
            return value;
        }
        return null;
    }

    /**
     * Rimuove il carattere indicato all'inizio e alla fine della stringa
     * 
     * @param source
     *            sorgente da elaborare
     * @param charToTrim
     *            carattere da ritagliare
     * @return Stringa passata senza il carattere indicato in testa e in coda
     */
    public static String trim(String source, char charToTrim) {
        // A null source throws. The second loop is bounded by start, so a string made only of
        // charToTrim gives "": trim("--ab-", '-') is "ab" and trim("--", '-') is "".
        int start = 0;
        int length = source.length();
        while (start < length && source.charAt(start) == charToTrim) {
            start++;
        }
        while (start < length && source.charAt(length - 1) == charToTrim) {
            length--;
        }

        if (start > 0 || length < source.length()) {
            return source.substring(start, length);
        }
        return source;
    }

    /**
     * Tronca la stringa
     */
    public static String truncate(String source, int length) {
        // A negative length is rejected even when source is null; length 0 turns any non-null
        // source into "".
        if (length < 0) {
            throw new IllegalArgumentException("length " + length + " non valida");
        }
        String ret = source;
        if (source != null && source.length() > length) {
            ret = source.substring(0, length);
        }
        return ret;
    }

    /**
     * Suddivide la stringa sorgente in gruppi di caratteri
     */
    public static String separate(String source, int length, String sep) {
        // Blank source returns "" before length is checked. separate("abcdefg", 3, "-") gives
        // "abc-def-g"; no separator follows the last group.
        if (StringUtils.isBlank(source)) {
            return "";
        } else if (length < 1) {
            throw new IllegalArgumentException("length " + length + " non valida");
        } else {
            // A null separator becomes "", so the groups are joined with nothing between them.
            sep = LangUtil.changeEmpty(sep);
            StringBuffer sb = new StringBuffer(source.length());
            int from = 0;
            int to = length;
            while (to < source.length()) {
                sb.append(source.substring(from, to)).append(sep);
                from += length;
                to += length;
            }
            if (from < source.length()) {
                sb.append(source.substring(from));
            }
            return sb.toString();
        }
    }

    /**
     * Capitalize (first letter) the input string test -> Test
     */
    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        // The rest is lowercased with the default locale: "hELLO" becomes "Hello".
        return String.valueOf(Character.toUpperCase(str.charAt(0))) + str.substring(1).toLowerCase();
    }

    /**
     * Restituisce l'Enum del tipo indicato di valore pari a value
     */
    public static <T extends Enum<T>> T getEnum(Class<T> enumType, String value) {
        try {
            // An unknown or null name, or a null type, yields null instead of an exception; the
            // match is case-sensitive.
            return Enum.valueOf(enumType, value);
        } catch (Exception ex) {
            return null;
        }
    }

}
