/*
 * Turns comma-separated text into a List of its items, in order, for Spring property binding;
 * whitespace around items is kept as written.
 */
package it.eng.bms.property.spring;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListEditor extends PropertyEditorSupport {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		
		// List: redis,memory,jdbc
		// List with one element: memory
		Pattern p = Pattern.compile("([^,]+)|([^,]+(,[^,]+)+)");
		Matcher m = p.matcher(text);
		// The whole-string match rejects empty text and empty items such as "a,,b" or a trailing
		// comma.
		if (!p.matcher(text).matches()) {
			throw new IllegalArgumentException("property not valid");
		}
		List<String> storeTypes = new ArrayList<String>();
		// find() tries the single-item alternative first, so each call returns one item:
		// "redis,memory,jdbc" gives [redis, memory, jdbc].
		while (m.find()) {
			String type = m.group();
			storeTypes.add(type);
		}
		setValue(storeTypes);
	}
}
