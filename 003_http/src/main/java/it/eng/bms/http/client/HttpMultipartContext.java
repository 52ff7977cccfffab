/*
 * Holds the ordered list of parts of a multipart body and, on cleanup, asks each part to release
 * its collected data.
 */
package it.eng.bms.http.client;

import java.util.ArrayList;
import java.util.List;

public class HttpMultipartContext {

	private List<HttpPart> parts = new ArrayList<HttpPart>();
	
	public void addPart(HttpPart part) {
		parts.add(part);
	}
	
	public List<HttpPart> getParts() {
		return parts;
	}
	
	public void cleanup() {
		for (HttpPart part : parts) {
			part.cleanup();
		}
	}
	
}
