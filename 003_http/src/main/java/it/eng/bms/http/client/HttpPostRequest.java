/*
 * Adds a Content-Type header and an optional body to the base request for the POST method. The
 * public constructors require a non-blank content type and register a ContentTypeHeader built from
 * it, while the protected one leaves the header unset. The body is a DataCollector that renderBody
 * writes unchanged and cleanup releases.
 */
package it.eng.bms.http.client;

import it.eng.bms.http.client.dataCollector.DataCollector;
import it.eng.bms.http.client.header.ContentTypeHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HttpPostRequest extends HttpRequest {

	private DataCollector bodyDataCollector;
	
	public HttpPostRequest(String url, String contentType) {
		this(url, contentType, null, HttpRequest.DEFAULT_REQUEST_TIMEOUT_MILLISEC);
	}
	
	public HttpPostRequest(String url, String contentType, String charset) {
		this(url, contentType, charset, HttpRequest.DEFAULT_REQUEST_TIMEOUT_MILLISEC);
	}
	
	public HttpPostRequest(String url, String contentType, int milliSecTimeout) {
		this(url, contentType, null, milliSecTimeout);
	}
	
	public HttpPostRequest(String url, String contentType, String charset, int milliSecTimeout) {
		super("POST", url, charset, milliSecTimeout);
		if (StringUtils.isBlank(contentType)) {
			throw new IllegalArgumentException("contentType nullo o vuoto non ammesso");
		}
		// This is an overridable call, so a subclass version, such as the multipart one that adds
		// a boundary, runs during construction.
		setContentTypeHeader(contentType, charset);
	}

	protected HttpPostRequest(String url, int milliSecTimeout) {
		super("POST", url, milliSecTimeout);
	}

	public void setBody(DataCollector bodyDataCollector) {
		this.bodyDataCollector = bodyDataCollector;
	}
	
	/**
	 * Without a body, nothing is written.
	 */
	public void renderBody(OutputStream out) throws IOException {
		if (bodyDataCollector != null) {
			bodyDataCollector.writeBytes(out);
		}
	}
	public ContentTypeHeader setContentTypeHeader(String contentType, String charsetName) {
		if ( contentType==null || contentType.length() == 0 ) {
			throw new IllegalArgumentException("content-type non valido: nullo o vuoto");
		}
		ContentTypeHeader header = new ContentTypeHeader(contentType, charsetName);
		addHeader(header);
		return header;
	}
	
	public void setContentTypeHeader(ContentTypeHeader header) {
		addHeader(header);
	}
	public ContentTypeHeader getContentTypeHeader() {
		// The inherited headersMap maps a name to a list of headers, and only the first
		// Content-Type entry is used.
		List<HttpHeader> headerList = headersMap.get("Content-Type");
		if ( headerList == null || headerList.isEmpty() ) {
			return null;
		}
		// A Content-Type entry of another class is rejected rather than returned, because callers
		// rely on its typed methods, such as getBoundaryName.
		if (! (headerList.get(0) instanceof ContentTypeHeader) ) {
			throw new IllegalStateException("trovato header con nome 'Content-Type' la cui istanza non e' di tipo ContentTypeHeader");
		}
		return (ContentTypeHeader)headerList.get(0);
	}
	
	public void cleanup() {
		if (bodyDataCollector != null) {
			bodyDataCollector.cleanup();
		}
	}
	
}
