/*
 * Builds a multipart POST request whose body is a list of HttpPart objects kept in an
 * HttpMultipartContext. Setting the content type attaches a generated boundary to the Content-Type
 * header. renderBody reads that boundary back to frame each part. cleanup releases both the
 * inherited body collector and the collectors of all parts.
 */
package it.eng.bms.http.client;

import it.eng.bms.http.client.header.ContentTypeHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HttpPostMultipartRequest extends HttpPostRequest {

	public static final String MULTIPART_BOUNDARY_PREFIX = "-------LukeSkywalker_";
	
	private HttpMultipartContext multipartCtx = new HttpMultipartContext();
	
	public HttpPostMultipartRequest(String url,  String contentType) {
		super(url, contentType, null, HttpRequest.DEFAULT_REQUEST_TIMEOUT_MILLISEC);
	}
	
	public HttpPostMultipartRequest(String url,  String contentType, String charset) {
		super(url, contentType, charset, HttpRequest.DEFAULT_REQUEST_TIMEOUT_MILLISEC);
	}
	
	public HttpPostMultipartRequest(String url,  String contentType, int milliSecTimeout) {
		super(url, contentType, null, milliSecTimeout);
	}
	
	public HttpPostMultipartRequest(String url,  String contentType, String charset, int milliSecTimeout) {
		super(url, contentType, charset, milliSecTimeout);
	}
	
	public void addPart(HttpPart httpPart) {
		multipartCtx.addPart(httpPart);
	}
	
	protected HttpMultipartContext getMultipartCtx() {
		return multipartCtx;
	}
	
	protected List<HttpPart> getParts() {
		return multipartCtx.getParts();
	}
	/**
	 * The fixed prefix is followed by the current time and this object's hash code in hex. Two
	 * requests built in the same millisecond therefore still differ unless their hash codes match.
	 */
	protected String getRandomBoundaryName() {
		return new StringBuilder()
			.append(MULTIPART_BOUNDARY_PREFIX)
			.append(Long.toHexString(System.currentTimeMillis() ) )
			.append(Integer.toHexString(hashCode() ) )
			.toString();
	}
	
	/**
	 * Output is CRLF, then for each part "--boundary" CRLF, headers, an empty line and the body,
	 * with a CRLF between parts, and finally CRLF "--boundary--" CRLF. With no parts, only the
	 * closing lines are written.
	 */
	public void renderBody(OutputStream out) throws IOException {
		ContentTypeHeader contentTypeHeader = getContentTypeHeader();
		if (contentTypeHeader == null) {
			throw new IllegalStateException("nessun ContentTypeHeader definito per la richiesta: rendering del body fallito");
		}

		byte[] boundaryOpenedBytes = new StringBuilder()
			.append("--")
			.append(contentTypeHeader.getBoundaryName())
			.toString()
			.getBytes(getCharset());
		
		byte[] boundaryClosedBytes = new StringBuilder()
			.append("--")
			.append(contentTypeHeader.getBoundaryName())
			.append("--")					// aggiunge due trattini finali
			.toString()
			.getBytes(getCharset());	

		if (!multipartCtx.getParts().isEmpty() ) {
			out.write(NEWLINE_BYTES);		// aggiunge un immediato newline
			
			HttpPart httpPart = null;
			for(Iterator iter = multipartCtx.getParts().iterator(); iter.hasNext(); ) {
				httpPart = (HttpPart)iter.next();
				out.write(boundaryOpenedBytes);
				out.write(NEWLINE_BYTES);
				httpPart.renderPart(out, getCharset());
				// The separator goes only between parts, because the CRLF before the closing
				// delimiter already follows the last part.
				if (iter.hasNext()) {
					out.write(NEWLINE_BYTES);	// aggiunge una riga vuota tra istanze di HttpPart
				}
			}
		}
		out.write(NEWLINE_BYTES);		// newline prima del boundary di chiusura
		out.write(boundaryClosedBytes);
		out.write(NEWLINE_BYTES);

	}	

	/**
	 * Each call stores a fresh random boundary on the new header. The parent constructor calls
	 * this override before multipartCtx is initialised, so the method must not use that field.
	 */
	public ContentTypeHeader setContentTypeHeader(String contentType, String charsetName) {
		if (StringUtils.isBlank(contentType)) {
			throw new IllegalArgumentException("contentType nullo o vuoto");
		}
		ContentTypeHeader header = super.setContentTypeHeader(contentType, charsetName);
		header.setBoundaryName(getRandomBoundaryName());
		return header;
	}
	
	public void cleanup() {
		super.cleanup();
		multipartCtx.cleanup();
	}
	
}
