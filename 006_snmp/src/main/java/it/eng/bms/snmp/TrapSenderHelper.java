package it.eng.bms.snmp;

import org.apache.commons.lang.StringUtils;

public class TrapSenderHelper {
	
	/**
	 * Filtro caratteri non ascii: le vocali accentate diventano vocale e apostrofo,
	 * gli altri caratteri non stampabili vengono rimossi
	 */
	public static String filterNotAsciiChars(String string) {
		// Accented vowels are rewritten before the printable check so they are not dropped, e.g.
		// "perché" becomes "perche'".
		string = StringUtils.replace(string, "\u00e8", "e'");
		string = StringUtils.replace(string, "\u00e9", "e'");
		string = StringUtils.replace(string, "\u00f2", "o'");
		string = StringUtils.replace(string, "\u00ec", "i'");
		string = StringUtils.replace(string, "\u00e0", "a'");
		string = StringUtils.replace(string, "\u00f9", "u'");
		// Tabs and newlines also count as non-printable and are removed; a null string throws
		// here.
		if (!StringUtils.isAsciiPrintable(string)) {
			char[] stringChars = string.toCharArray();
			for (char character : stringChars) {
				if (!StringUtils.isAsciiPrintable(Character.toString(character))) {
					string = StringUtils.replace(string, Character.toString(character), "");
				}
			}
		}
		return string;
	}	
}
