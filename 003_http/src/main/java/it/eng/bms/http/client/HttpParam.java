/*
 * A request parameter as a name and value pair, where the name must be non-blank and cannot
 * change, while the value may be null and can be replaced later.
 */
package it.eng.bms.http.client;

import org.apache.commons.lang.StringUtils;

public class HttpParam{				// Coppia nome e valore di parametro
	private String name;
	private String value;
	public HttpParam(String name, String value) {
		// Blank covers null, empty and whitespace-only names, so a name such as " " is rejected
		// too.
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("attributo name non valido: nullo o vuoto");
		}
		this.name = name;
		this.value = value;
	}
	public String toString() {
		return new StringBuilder()
			.append("HttpParam[")
			.append("name=").append(name)
			.append(" value='").append(value).append("'")
			.append("]")
			.toString();
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
