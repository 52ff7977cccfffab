package it.eng.bms.http.client;

import it.eng.bms.collection.InsensitiveHashtable;
import it.eng.bms.http.client.header.ContentTypeHeader;
import it.eng.bms.lang.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * risposta di tipo http client
 */
public class HttpResponse 
{
	private static Logger logger = Logger.getLogger(HttpResponse.class);
	
	/**
	 * il charset utilizzato per la decodifica della risposta quando non presente un header content-type
	 */
	public static final String DEFAULT_BODY_DECODING_CHARSET = "US-ASCII";
	
	public static final int DEFAULT_INITIAL_BUFFER_SIZE = 4096;
	
	public static final int DEFAULT_READ_BUFFER_SIZE = 4096;
	
	private int code;
	
	private String message;
	
	private ContentTypeHeader contentTypeHeader;
	
	private int contentLength;
	
	/**
	 * il charset utilizzato per la decodifica del body della risposta ovvero
	 * derivato da {@link ContentTypeHeader} oppure {@link #DEFAULT_BODY_DECODING_CHARSET} in sua assenza
	 */
	private String bodyCharset;
	
	/**
	 * stringa di response
	 */
	private String responseString;
	
	/**
	 * connessione http
	 */
	private HttpURLConnection httpConn;
	
	/**
	 * inputStream collegato all'inputStream di httpConn
	 */
	private InputStream inputStream;
	
	/**
	 * indica se la risposta e' connessa oppure no
	 */
	private boolean connected;
	
	private byte[] responseBuffer;
	
	/**
	 * le liste di headers da questo response
	 */
	private Map<String, List<HttpHeader>> headersMap = new InsensitiveHashtable();
	
	/**
	 * location se lo status code prevede un redirect
	 */
	private String redirectLocation;
	
	/**
	 * costruttore a partire dalla {@link HttpURLConnection} passata in ingresso non connessa
	 * @throws IOException
	 */
	public HttpResponse(HttpURLConnection httpConn) throws IOException
	{
		// This defaults to non-connected mode, so the whole body is buffered in memory during
		// construction.
		this(httpConn, false);
	}
	
	/**
	 * costruttore a partire dalla {@link HttpURLConnection} passata in ingresso
	 * @param connected se true imposta la risposta in modalita' connessa ovvero senza bufferizzazione dei risultati,
	 *   e mediante l'utilizzo dell'inputStream di httpConn
	 */
	public HttpResponse(HttpURLConnection httpConn, boolean connected) throws IOException
	{
		this.connected = connected;
		
		// getResponseCode sends the request and reads the status if that has not happened yet, so
		// I/O errors surface here in the constructor.
		this.code = httpConn.getResponseCode();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("code: ").append(code).toString());
		
		this.message = httpConn.getResponseMessage();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("message: '").append(message).append("'").toString());
		
		// Must run before the body is read or the stream is kept, because the charset and the
		// redirect location both come from the headers it parses.
		initialize(httpConn);
		
		// Connected mode keeps httpConn and its stream open for the caller, who must call
		// closeConnected. Otherwise the whole body is read into responseBuffer and httpConn is not
		// kept.
		if (connected)
		{
			this.httpConn = httpConn;
			this.inputStream = getInputStream(httpConn);
		}
		else
			loadResponseBytes(httpConn);
	}
	
	protected InputStream getInputStream(HttpURLConnection httpConn) throws IOException
	{
		// Any code other than 200 reads the error stream, which HttpURLConnection returns as null
		// when there is no error body. In connected mode inputStream then stays null, so
		// getInputStream() throws and proxy skips the body.
		if (isOK())
			return httpConn.getInputStream();
		else
			return httpConn.getErrorStream();
	}
	
	/**
	 * costruttore a partire dalla {@link HttpURLConnection} passata in ingresso effettuando
	 * un pipe immediato di ciò che arriva dal canale di input verso il canale di output
	 * @param outputStream lo stream in output dove sarà inviato il body della response
	 * @throws IOException
	 */
	public HttpResponse(HttpURLConnection httpConn, OutputStream outputStream) throws IOException
	{
		this.code 			= httpConn.getResponseCode();
		this.message 		= httpConn.getResponseMessage();
		// The body goes straight to outputStream, so getBody() returns an empty array and
		// getBodyAsString() returns "". A code other than 200 throws before any header is parsed.
		this.responseBuffer = new byte[0];
		
		if (isOK(code))
		{
			initialize(httpConn);
			writeResponseBytes(httpConn, outputStream);
		}
		else
			throw new IOException(new StringBuilder("risposta inattesa: ").append(code).append(" ").append(httpConn.getResponseMessage()).toString());
	}
	
	/**
	 * @return l'inputStream collegato all'inputStream di {@link #httpConn}
	 * @throws IOException
	 * @throws IllegalStateException se non è stata impostata la risposta in modalita' connessa {@link #connected}==true
	 */
	public InputStream getInputStream() throws IOException
	{
		if (inputStream == null)
			throw new IllegalStateException("modalita' di risposta non connessa: impossibile ottenere nuovamente l'inputStream");
		
		return inputStream;
	}
	
	/**
	 * chiude l'inputStream derivante dalla connessione dell'httpConn e disconnette l'httpConn
	 */
	public void closeConnected()
	{
		// Each close is guarded on its own, so a failure closing the stream still lets disconnect
		// run. When both fields are null, as in non-connected mode, this does nothing.
		try
		{
			if (inputStream != null) inputStream.close();
		}
		catch (Throwable ignored){}
		
		try
		{
			if (httpConn != null) httpConn.disconnect();
		}
		catch (Throwable ignored){}
	}
	
	public boolean isOK()
	{
		return isOK(code);
	}
	
	public static boolean isOK(int code)
	{
		// Only 200 counts as OK. Other 2xx codes such as 204 or 206 take the error-stream and
		// error-body paths.
		if (code == HttpServletResponse.SC_OK)
			return true;
		else
			return false;
	}
	
	public boolean isRedirect()
	{
		if (code == HttpServletResponse.SC_MOVED_PERMANENTLY || code == HttpServletResponse.SC_FOUND
				|| code == HttpServletResponse.SC_SEE_OTHER || code == HttpServletResponse.SC_TEMPORARY_REDIRECT)
			return true;
		else
			return false;
	}
	
	/**
	 * popola gli headers e inizializza il charset utilizzato per la decodifica della response
	 * @param httpConn
	 */
	private void initialize(HttpURLConnection httpConn)
	{
		this.contentLength = httpConn.getContentLength();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("contentLength: ").append(contentLength).toString());
		
		if (logger.isDebugEnabled())
			logger.debug("parsing degli headers");
		populateHeadersMap(httpConn);
		// The cast requires the first Content-Type entry to be a ContentTypeHeader; any other
		// HttpHeader subtype would throw ClassCastException here.
		this.contentTypeHeader = (ContentTypeHeader) this.getFirstHeader("Content-Type");
		
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("contentTypeHeader: ").append(contentTypeHeader).toString());
		
		if (this.contentTypeHeader != null)
			this.bodyCharset = contentTypeHeader.getCharsetName();
		
		// A Content-Type without a charset, or with a blank one, also falls back to US-ASCII, not
		// only a missing header.
		if (StringUtils.isBlank(this.bodyCharset))
			this.bodyCharset = DEFAULT_BODY_DECODING_CHARSET;
		
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("bodyCharset: ").append(bodyCharset).toString());
			
		// Only 301, 302, 303 and 307 set redirectLocation; for every other code it stays null even
		// if a Location header is present.
		if (this.isRedirect())
			this.redirectLocation = this.getFirstHeaderValue("Location");
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder(this.getClass().getSimpleName())
			.append("[")
			.append("code=").append(code)
			.append(" message='").append(message).append("'")
			.append(" contentTypeHeader='").append(contentTypeHeader).append("'")
			.append(" contentLength=").append(contentLength).append("]")
			.toString();
	}
	
	/**
	 * popola la hashMap headersMap con la lista di headers presenti nella httpConn
	 * @param httpConn
	 */
	private void populateHeadersMap(HttpURLConnection httpConn)
	{
		Map<String, List<String>> headerFields = httpConn.getHeaderFields();
		List<HttpHeader> headerList = null;
		
		String keyName = null;
		List<String> valueList = null;
		HttpHeader header = null;
		
		for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
		{
			keyName = entry.getKey();
			valueList = entry.getValue();
			
			// HttpURLConnection puts the status line under a null key, so it is skipped here and
			// never becomes a header. Empty value lists are skipped too, so every stored list has
			// at least one element.
			if (keyName == null || valueList.isEmpty())
				continue;
			
			headerList = new ArrayList<HttpHeader>(valueList.size());
			headersMap.put(entry.getKey(), headerList);
			
			for (String value : valueList)
			{
				header = HttpHeader.createNearestHttpHeader(entry.getKey(), value);
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("header: ").append(header).toString());
				
				headerList.add(header);
			}
		}
	}

	/**
	 * effettua il pipe immediato di ciò che arriva dal canale di input verso il canale di output
	 * @param httpConn
	 * @param servletResponse
	 * @throws IOException
	 */
	public static void proxy(HttpURLConnection httpConn, HttpServletResponse servletResponse) throws IOException
	{
		if (logger.isDebugEnabled())
			logger.debug("proxy(HttpURLConnection, HttpServletResponse)");
		
		int code = httpConn.getResponseCode();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("response code ").append(code).toString());
		
		String message = httpConn.getResponseMessage();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("response message '").append(message).append("'").toString());
		
		Map<String, List<String>> headersMap = httpConn.getHeaderFields();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("response headers: ").append(headersMap).toString());
		
		/*
		 * imposta il codice di risposta originale
		 */
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("proxy dello status code ").append(code).toString());
		// The status and headers must be set before the output stream or writer is used, because
		// writing the body can commit the servlet response.
		servletResponse.setStatus(code);
		
		boolean isOK = isOK(code);
		
		/*
		 * imposta gli headers della risposta
		 */
		if (logger.isDebugEnabled())
			logger.debug("proxy degli headers");
		String headerName;
		for (Iterator<String> it = headersMap.keySet().iterator(); it.hasNext(); )
		{
			headerName = it.next();
			
			if (headerName == null)
				continue;
			
			/*
			 * l'header transfer-encoding non viene copiato
			 */
			if (headerName.equalsIgnoreCase("transfer-encoding"))
			{
				if (logger.isDebugEnabled())
					logger.debug("rilevato tranfert-encoding: lo ignoro rimuovendo l'header");
				continue;
			}
			
			// in caso di errore il body viene sostituito, quindi il content-length originale non viene copiato
			if (!isOK && headerName.equalsIgnoreCase("content-length"))
				continue;
			
			for (String headerValue : headersMap.get(headerName))
			{
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder(headerName).append(": ").append(headerValue).toString());
				servletResponse.addHeader(headerName, headerValue);
			}
		}
		
		/*
		 * imposta il response body della risposta
		 */
		if (isOK)
		{
			if (logger.isDebugEnabled())
				logger.debug("proxy del body");
			
			OutputStream outputStream = null;
			try
			{
				outputStream = servletResponse.getOutputStream();
				writeResponseBytes(httpConn, outputStream);
			}
			finally
			{
				try
				{
					outputStream.close();
				}
				catch (Throwable ignored){}
			}
		}
		else
		{
			PrintWriter pw = null;
			
			try
			{
				pw = servletResponse.getWriter();
				// For a code other than 200 the upstream body is replaced by a line such as "404 -
				// Not Found".
				pw.print(new StringBuilder().append(code).append(" - ").append(message).toString());
			}
			finally
			{
				try
				{
					pw.close();
				}
				catch (Throwable ignored){}
			}
		}
	}
	
	/**
	 * effettua il pipe immediato di ciò che arriva dal canale di input verso il canale di output
	 * @param servletResponse
	 * @throws IOException 
	 * @throws IllegalStateException se non è stata impostata la risposta in modalita' connessa {@link #connected}==true
	 */
	public void proxy(HttpServletResponse servletResponse) throws IOException
	{
		if (!connected)
			throw new IllegalStateException("modalita' di risposta non connessa: impossibile eseguire il proxy verso la HttpServletResponse");
		
		/*
		 * imposta il codice di risposta originale e gli headers
		 */
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("proxy dello status code ").append(code).toString());
		servletResponse.setStatus(code);
		
		if (logger.isDebugEnabled())
			logger.debug("proxy degli headers");
		// Like the static proxy, this leaves out transfer-encoding, because the body is written
		// de-chunked; every other stored header is copied, content-length included.
		copyHeaders(servletResponse);
		
		/*
		 * imposta il response body della risposta: se l'inputStream e' null
		 * la risposta non ha un body da copiare
		 */
		if (inputStream != null)
		{
			if (logger.isDebugEnabled())
				logger.debug("proxy del body");
			
			OutputStream outputStream = null;
			try
			{
				outputStream = servletResponse.getOutputStream();
				writeResponseBytes(inputStream, outputStream);
			}
			finally
			{
				try
				{
					outputStream.close();
				}
				catch (Throwable ignored){}
			}
		}
		else
		{
			if (logger.isDebugEnabled())
				logger.debug(new StringBuilder("proxy del body non possibile per stato risposta codice: ").append(code).toString());
		}
	}
	
	/**
	 * copia la lista di headers passati in ingresso da headersMap nella servletResponse in uscita
	 * @param headersMap
	 * @param servletResponse
	 */
	public static void copyHeaders(Map<String, List<HttpHeader>> headersMap, HttpServletResponse servletResponse)
	{
		// addHeader appends, so copying into the same servletResponse twice duplicates every
		// header. Transfer-encoding is not copied: the servlet container frames the body itself.
		for (String headerName : headersMap.keySet())
		{
			if (headerName == null || headerName.equalsIgnoreCase("transfer-encoding"))
				continue;
			
			for (HttpHeader header : headersMap.get(headerName))
			{
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder(headerName).append(": ").append(header.renderValueLine()).toString());
				servletResponse.addHeader(headerName, header.renderValueLine());
			}
		}
	}
	
	/**
	 * copia la lista di headers presenti in questa response nella servletResponse in uscita
	 * @param servletResponse
	 */
	public void copyHeaders(HttpServletResponse servletResponse)
	{
		copyHeaders(this.headersMap, servletResponse);
	}
	
	/**
	 * @return true se almeno un header e' stato impostato
	 */
	public boolean hasHttpHeaders()
	{
		return !this.headersMap.isEmpty();
	}
	
	/**
	 * scrive il body http ricevuto in uscita
	 * @param httpConn
	 * @param outputStream	
	 * @throws IOException 
	 */
	private static void writeResponseBytes(HttpURLConnection httpConn, OutputStream outputStream) throws IOException
	{
		InputStream is = null;
		
		try
		{
			is = httpConn.getInputStream();
			if (is != null)
				writeResponseBytes(is, outputStream);
		}
		finally 
		{
			try
			{ 
				is.close();
			}
			catch (Throwable ignored){}
		}
	}
	
	/**
	 * scrive il body dell'inputStream ricevuto in uscita
	 * @param inputStream
	 * @param outputStream
	 * @throws IOException
	 */
	private static void writeResponseBytes(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		byte[] buffer = new byte[DEFAULT_READ_BUFFER_SIZE];
		int readed = 0;
		
		while ((readed = inputStream.read(buffer)) > -1)
		{
			if (readed <= 0)
				continue;
			
			// The hex dump of each chunk is built only when debug is enabled, because it costs
			// time in proportion to the body size.
			if (logger.isDebugEnabled())	logger.debug(new StringBuilder("HttpResponse.writeResponseBytes [").append(readed).append("]: ").append(StringUtil.toHexString(buffer, 0, readed)).toString());
			outputStream.write(buffer, 0, readed);
		}
	}
	
	/**
	 * carica il body http ricevuto in {@link #responseBuffer}
	 * @throws IOException 
	 */
	private void loadResponseBytes(HttpURLConnection httpConn) throws IOException
	{
		InputStream is = null;
		
		try
		{
			is = getInputStream(httpConn);
			if (is != null)
			{
				if (contentLength > Integer.MAX_VALUE)
					throw new IOException(new StringBuilder("contenuto della risposta troppo grande per essere bufferizzato (").append(contentLength).append(" bytes)").toString());
				
				// getContentLength() gives -1 when the length is unknown, so only a positive
				// length sizes the buffer up front. For example, 10000 gives a 10000-byte start,
				// while -1 or 0 gives 4096, which grows as data arrives.
				ByteArrayOutputStream responseBufferStream = new ByteArrayOutputStream(contentLength > 0 ? contentLength : DEFAULT_INITIAL_BUFFER_SIZE);
				
				byte[] buffer = new byte[DEFAULT_READ_BUFFER_SIZE];
				int readed = 0;
				
				// Only -1 ends the loop. A read of 0 bytes is skipped and reading continues.
				while ((readed = is.read(buffer)) > -1)
				{
					if (readed <= 0)
						continue;
					
					if (logger.isDebugEnabled())	logger.debug(new StringBuilder("HttpResponse.loadResponseBytes [").append(readed).append("]: ").append(StringUtil.toHexString(buffer, 0, readed)).toString());
					responseBufferStream.write(buffer, 0, readed);
				}
				
				responseBufferStream.close();
				this.responseBuffer = responseBufferStream.toByteArray();
			}
		}
		finally
		{
			try
			{ 
				is.close();
			}
			catch (Throwable ignored){}
		}
	}
	
	/**
	 * @return String la response decodificata mediante {@link #bodyCharset}
	 * @throws UnsupportedEncodingException se il charset indicato dal content-type e' sconosciuto
	 */
	public String getBodyAsString() throws UnsupportedEncodingException
	{
		// The decoded string is cached after the first call. A null buffer, as in connected mode
		// or when there is no stream, yields "".
		if (responseString == null)
		{
			if (responseBuffer == null)
				responseString = "";
			else
				responseString = new String(responseBuffer, bodyCharset);
		}
		
		return responseString;
	}
	
	/**
	 * @return byte[] il contenuto del body raw
	 */
	public byte[] getBody()
	{
		return responseBuffer;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public Map<String, List<HttpHeader>> getHeadersMap()
	{
		return headersMap;
	}
	
	public ContentTypeHeader getContentTypeHeader()
	{
		return contentTypeHeader;
	}
	
	/**
	 * @return il valore dell'header content-type
	 */
	public String getContentTypeValue()
	{
		// Returns "" instead of null when there is no Content-Type, so callers can compare it
		// without a null check.
		if (this.contentTypeHeader != null)
			return this.contentTypeHeader.getHeaderValue().trim();	// per eliminare eventuali spazi rimasti oltre al content type
		else
			return "";

	}
	
	/**
	 * @return String lo status line della response ovvero la stringa <code>code</code> <code>message</code>
	 */
	public String getStatusLine()
	{
		// For example, code 404 with message "Not Found" gives "404 Not Found". A null message
		// prints as "null".
		return new StringBuilder()
			.append(code).append(" ").append(message)
			.toString();
	}
	
	/**
	 * @param headerName
	 * @return la lista di headers relativi ad 'headerName'
	 */
	public List<HttpHeader> getMultipleHeaders(String headerName)
	{
		// Returns null, not an empty list, when the name is absent.
		if (headersMap != null)
			return headersMap.get(headerName);
		else
			return null;
	}
	
	/**
	 * @param headerName
	 * @return il primo header relativo ad 'headerName'
	 */
	public HttpHeader getFirstHeader(String headerName)
	{
		if (headersMap != null)
		{
			List<HttpHeader> list = headersMap.get(headerName);
			
			if (list != null && !list.isEmpty())
				return list.get(0);
			else
				return null;
		}
		else
			return null;
	}
	
	/**
	 * @param headerName
	 * @return il valore del primo header relativo ad 'headerName'
	 */
	public String getFirstHeaderValue(String headerName)
	{
		if (headersMap != null)
		{
			List<HttpHeader> list = headersMap.get(headerName);
			
			if (list != null && !list.isEmpty())
				return list.get(0).getHeaderValue();
			else
				return null;
		}
		else
			return null;
	}
	
	public String getRedirectLocation()
	{
		return redirectLocation;
	}
}
