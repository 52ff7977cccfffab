/*
 * Parses "key:value,key:value" text into a HashMap for Spring property binding, allowing a key
 * whose value after the colon is empty.
 */
package it.eng.bms.property.spring;

import java.beans.PropertyEditorSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MapEditor extends PropertyEditorSupport {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		
	// Map mono elemento: if42eth2:100
	// Map senza campi: if52eth1:,if52eth2:	
		// last field may be without :"n" as 'if52eth1:,if52eth2:'
		Pattern p = Pattern.compile("([^:,]+:[^:,]*)(,([^:,]+:[^:,]*))*([^:,]+:[^:,]*)?");
		// A pair without a colon, with a second colon or with an empty key fails here.
		if (!p.matcher(text).matches()) {
			throw new IllegalArgumentException("property not valid");
		}
		
		Map<String, String> speedFilters = new HashMap<String, String>();
		for (String field : text.split(",")) {
			// split drops trailing empty strings, so "if52eth1:" yields one element and maps to
			// ""; a repeated key keeps its last value.
			String[] tf = field.split(":");
			if (tf.length<2)
				speedFilters.put(tf[0], "");
			else
				speedFilters.put(tf[0], tf[1]);
		}
		setValue(speedFilters);
	}
}
