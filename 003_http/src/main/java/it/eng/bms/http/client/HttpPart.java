/*
 * Models one part of a multipart HTTP body: a map of headers plus a DataCollector that gathers the
 * body bytes. A part is filled through the appendDataBytes/appendDataByte calls, may be notified
 * by dataCollectionCompleted, and is rendered as header lines, an empty line and the raw body.
 * cleanup then releases the collector. createNearestHttpPart picks the concrete subclass from
 * parsed Content-Disposition and Content-Type headers. The body accessors and append methods
 * assume a collector is set, while rendering, toString and cleanup also accept a null one.
 */
package it.eng.bms.http.client;

import it.eng.bms.collection.InsensitiveHashtable;
import it.eng.bms.http.client.dataCollector.DataCollector;
import it.eng.bms.http.client.dataCollector.DiskDataCollector;
import it.eng.bms.http.client.dataCollector.MemoryDataCollector;
import it.eng.bms.http.client.header.ContentDispositionHeader;
import it.eng.bms.http.client.header.ContentTypeHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class HttpPart {

    public static final String DEFAULT_TRANSFER_ENCODING = "binary";
    /**
     * CRLF terminator written after every header line and once more to close the header block.
     */
    public static final byte[] NEWLINE_BYTES = "\r\n".getBytes();
	
	/**
	 * Keyed by header name, so adding a header whose name is already present replaces the earlier
	 * entry.
	 */
	private Map<String,HttpHeader> headersMap;
	protected DataCollector dataCollector;

	public String toString() {
		return new StringBuilder(this.getClass().getSimpleName() )
			.append("[")
			.append("headers=").append(dumpHeaders())
			.append(" body=").append(dataCollector==null?"":dataCollector.toString())
			.append("]")
			.toString();
	}
	
	public HttpPart(DataCollector dataCollector) {
		this(dataCollector, new InsensitiveHashtable<String,HttpHeader>());
	}
	
	public HttpPart(DataCollector dataCollector, Map<String,HttpHeader> headersMap) {
		this.dataCollector = dataCollector;
		this.headersMap = headersMap;
	}
	
	/**
	 * The charset is only passed on to the header lines, and the body bytes are copied exactly as
	 * they were collected.
	 */
	public void renderPart(OutputStream out, String charset) throws IOException {
		renderHeaders(out, charset);
		out.write( NEWLINE_BYTES );
		renderBody(out, charset);
	}
	
	public void renderBody(OutputStream out, String charset) throws IOException {
		if (dataCollector != null) {
			dataCollector.writeBytes(out);
		}
	}
	
	/**
	 * Headers come out in the map's iteration order, and each one gets its own CRLF.
	 */
	public void renderHeaders(OutputStream out, String charset) throws IOException {
		Map<String,HttpHeader> headersMap = getHeadersMap();
		if (!headersMap.isEmpty() ) {
			HttpHeader httpHeader = null;
			for(Iterator iter = headersMap.values().iterator(); iter.hasNext(); ) {
				httpHeader = (HttpHeader)iter.next();
				httpHeader.renderHeaderLine(out, charset);
				out.write( NEWLINE_BYTES );
			}
		}
	}
	
	public byte[] getDataBytes() throws IOException {
		return dataCollector.getBytes();
	}
	
	public HttpHeader getContentTypeHeader() {
		return getHeader("Content-Type");
	}
	
	public long getDataSize() {
		return dataCollector.getSize();
	}
	
	public void appendDataByte(int b) throws IOException {
		dataCollector.appendByte(b);
	}
	
	public void appendDataBytes(InputStream dataStream) throws IOException {
		dataCollector.appendBytes(dataStream);
	}
	
	public void appendDataBytes(byte[] bytes) throws IOException {
		dataCollector.appendBytes(bytes);
	}
	
	/**
	 * Hook for when body collection ends; the base version does nothing, and subclasses override
	 * it to process the collected bytes.
	 */
	public void dataCollectionCompleted(String charset) throws Exception {		// callback
		// OVERRIDE
	}
	
	/**
	 * A blank charset encodes with the platform default, otherwise the named charset is used, and
	 * an unknown name throws UnsupportedEncodingException, which is an IOException.
	 */
	public void appendDataBytes(String fromString, String charset) throws IOException {
		if (StringUtils.isBlank(charset)) {
			dataCollector.appendBytes(fromString.getBytes());
		} else {
			dataCollector.appendBytes(fromString.getBytes(charset));
		}
	}
	
	public HttpHeader addHeader(String headerName, String headerValue) {
		HttpHeader header = HttpHeader.createNearestHttpHeader(headerName, headerValue);
		addHeader(header);
		return header;
	}
	
	public void addHeader(HttpHeader header) {
		headersMap.put(header.getHeaderName(), header);
	}
	
	public void addHeadersMap(Map<String,HttpHeader> headersMap) {
		this.headersMap.putAll(headersMap);
	}
	
	public void cleanup() {
		if (dataCollector != null) {
			dataCollector.cleanup();
		}
	}
	
	public HttpHeader getHeader(String name) {
		return headersMap.get(name);
	}
	
	/*
	 * GESTIONE DELLE ISTANZE DI HttpPart
	 */
	public static HttpPart createNearestHttpPart(Map<String,HttpHeader> partHeadersMap, DataCollector basePartPreferredDataCollector) {
		// The casts require the parsed map to hold typed header objects under these names; a plain
		// HttpHeader there throws ClassCastException.
		ContentDispositionHeader contentDisposition = (ContentDispositionHeader)partHeadersMap.get("Content-Disposition");
		ContentTypeHeader contentTypeHeader = (ContentTypeHeader)partHeadersMap.get("Content-Type");
		// Whichever branch runs, the parsed headers are then all copied into the part, so its
		// rendered headers repeat the incoming ones.
		HttpPart httpPart = null;
		// Only the exact, case-sensitive value "form-data" selects this branch; a value such as
		// "attachment" becomes a custom part.
		if (contentDisposition != null && contentDisposition.getHeaderValue().equals("form-data") ) { // trattasi di una parte che rappresenta un parametro relativo ad un form
			String partName = contentDisposition.getParamValue("name");
			if (StringUtils.isBlank(partName)) {
				throw new IllegalStateException("parte malformata: tipo 'form-data' senza 'name'");
			}
			String fileName = contentDisposition.getParamValue("filename");
			// A missing or blank filename means a text field: name="title" gives
			// HttpFormTextPart("title"), while name="doc" with filename="a.pdf" and a Content-Type
			// gives a file part.
			if ( StringUtils.isBlank(fileName) ) {		// trattasi di un parametro di testo
				httpPart = new HttpFormTextPart(partName);
			} else { 								// trattasi di un file
				if (contentTypeHeader == null) {
					throw new IllegalStateException("parte malformata: tipo 'form-data' di file senza 'Content-Type'");
				} else {
					// File parts always get a fresh disk collector in the system's temporary
					// directory; the preferred collector is used only for non form-data parts.
					httpPart = new HttpFormFilePart(new DiskDataCollector(System.getProperty("java.io.tmpdir")), partName, fileName, contentTypeHeader);
				}
			}
		} else {
			// Parts that are not form-data use the caller's collector if one is given, otherwise a
			// new in-memory one.
			if ( basePartPreferredDataCollector != null ) {
				httpPart = new HttpCustomPart(basePartPreferredDataCollector, partHeadersMap);
			} else {
				httpPart = new HttpCustomPart(new MemoryDataCollector(), partHeadersMap);
			}
		}
		// si elencano tutti gli headers
		httpPart.addHeadersMap(partHeadersMap);
		return httpPart;
	}

	public Map<String, HttpHeader> getHeadersMap() {
		return headersMap;
	}
	
	public String dumpHeaders() {
		StringBuffer sb = new StringBuffer(256);
		for(HttpHeader header : headersMap.values()) {
			sb.append("[");
			sb.append( header.toLineString() );
			sb.append("], ");
		}
		if (sb.length() > 0) {
			// Drops the trailing ", " left after the last header, so two headers give "[h1],
			// [h2]".
			sb.setLength(sb.length()-2);	// trimming della virgola
		}
		return sb.toString();
	}

	public DataCollector getDataCollector() {
		return dataCollector;
	}

}
