/*
 * Checks that a servlet request is a POST with a multipart content type, and takes the boundary
 * and charset from its Content-Type header. It then splits the body into HttpPart objects
 * collected in an HttpMultipartContext. Bytes before the first "--boundary\r\n" are skipped. For
 * each part, the headers are read line by line, then data is gathered byte by byte until the
 * window matches the next opener or the closer. The body comes either from the request's own
 * stream or from a byte array given by the caller.
 */
package it.eng.bms.http.parser;

import it.eng.bms.collection.InsensitiveHashtable;
import it.eng.bms.http.client.HttpHeader;
import it.eng.bms.http.client.HttpMultipartContext;
import it.eng.bms.http.client.HttpPart;
import it.eng.bms.http.client.header.ContentTypeHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parser semplice e leggero per il content type "multipart"
 * 
 * questa classe non fa parsing del body
 *   controlla solo  che ci siano i boundary first, opener e closer
 *   e assegna al part data tutti i bytes compresi tra il boundary opener/closer
 */
public class SimpleMultipartParser
{
	private static final Logger logger = Logger.getLogger(SimpleMultipartParser.class);

	public static final String DEFAULT_CHARSET = "UTF-8";
	public static final String MULTIPART_FORM_DATA_VALUE = "multipart/form-data";
	public static final String MULTIPART_MIXED_VALUE = "multipart/mixed";
	public static final String MULTIPART_RELATED_VALUE = "multipart/related";
	public static final String MULTIPART_MIXED_FORWARD_LOCK_VALUE = "application/vnd.wap.multipart.mixed";
	public static final String MULTIPART_RELATED_FORWARD_LOCK_VALUE = "application/vnd.wap.multipart.related";
	
	private static final String[] multipartValues = new String[] {
		MULTIPART_FORM_DATA_VALUE,
		MULTIPART_MIXED_VALUE,
		MULTIPART_RELATED_VALUE,
		MULTIPART_MIXED_FORWARD_LOCK_VALUE,
		MULTIPART_RELATED_FORWARD_LOCK_VALUE
	};
	
	/**
	 * POST is matched in any case; the lowercased content type matches when it starts with any
	 * listed value, so trailing parameters such as a boundary are allowed.
	 */
	public static final boolean isMultipartContent(HttpServletRequest request)
	{
		if (!"post".equals(request.getMethod().toLowerCase()))
		{
			return false;
		}
		String contentType = request.getContentType();
		if (contentType == null)
		{
			return false;
		}
		
		contentType = contentType.toLowerCase();
		
		for (String value : multipartValues)
		{
			if (contentType.startsWith(value))
			{
				return true;
			}
		}
		
		return false;
	} // isMultipartContent
	
	/**
	 * Only the content type is lowercased, so a multipartValue containing upper-case letters never
	 * matches.
	 */
	public static final boolean isMultipartContent(HttpServletRequest request, String multipartValue)
	{
		if (!"post".equals(request.getMethod().toLowerCase()))
		{
			return false;
		}
		String contentType = request.getContentType();
		if (contentType == null)
		{
			return false;
		}
		
		if (contentType.toLowerCase().startsWith(multipartValue))
		{
			return true;
		}
		
		return false;
	} // isMultipartContent
	
	public static HttpMultipartContext parse(HttpServletRequest request)
		throws Exception
	{
		return parse(request, getCharsetName(request));
	} // parse
	
	public static HttpMultipartContext parse(HttpServletRequest request, byte[] requestBody)
		throws Exception
	{
		return parse(request, requestBody, getCharsetName(request));
	} // parse
	
	/**
	 * Same steps as the stream-based parse but over the given bytes; the request still supplies
	 * the method, Content-Type and a Content-Length of at least 1.
	 */
	public static HttpMultipartContext parse(HttpServletRequest request, byte[] requestBody, String charset)
			throws Exception
	{
		if (!isMultipartContent(request))
		{
			throw new Exception("request non di tipo multipart");
		}
		ContentTypeHeader contentTypeHeader = new ContentTypeHeader(null);
		contentTypeHeader.populate(request.getContentType());
		String boundaryName = contentTypeHeader.getBoundaryName();
		if (StringUtils.isBlank(boundaryName))
		{
			throw new Exception("richiesta multipart malformata: manca parametro 'boundary'");
		}
		int contentLength = request.getContentLength();
		if (contentLength < 1)
		{
			throw new Exception("richiesta multipart malformata: manca content-length");
		}
		HttpMultipartContext hmc = new HttpMultipartContext();
		ByteArrayInputStream bais = new ByteArrayInputStream(requestBody);
		MultipartParserContext pc = new MultipartParserContext(bais, boundaryName, charset);
		 //alloco il buffer per firstBoundary.length
		pc.setBuffer(new byte[pc.getFirstBoundaryBytes().length]);
		if (!pc.readAllBufferBytes())
		{
			throw new Exception("inaspettata fine del corpo della richiesta: read buffer per firstBoundary.length");
		}
		// When the window is not the first delimiter, its front byte is dropped and one more is
		// read, so preamble bytes are discarded one at a time; reaching the end of the body first
		// throws.
		while (true)
		{
			if (pc.bufferStartWith(pc.getFirstBoundaryBytes()))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("ho trovato apertura boundary");
				}
				// Each pass reads headers, then data; readPartData sets hasNextPart from whichever
				// delimiter ended the part.
				while (true)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("creo la parte");
					}
					createHttpPart(pc);
					if (logger.isDebugEnabled())
					{
						logger.debug(new StringBuilder("leggo i bytes per la parte: ").append(pc.getCurrentPart()).toString());
					}
					readPartData(pc);
					if (logger.isDebugEnabled())
					{
						logger.debug("parte completata");
					}
					hmc.addPart(pc.getCurrentPart());
					if (logger.isDebugEnabled())
					{
						logger.debug(pc.hasNextPart() ? "trovata altra parte da processare" : "non ci sono altre parti da processare");
					}
					if (!pc.hasNextPart())
					{
						break;
					}
				}
				// Leaves the search once the closer is reached; any bytes after the closer are not
				// read.
				break;
			}
			else
			{
				pc.scrollBufferOneByte();
			}
			if (!pc.readLastBufferByte())
			{
				throw new Exception("inaspettata fine del corpo della richiesta: non trovo il firstBoundary");
			}
		}
		bais.close();
		return hmc;
	} // parse
	
	public static HttpMultipartContext parse(HttpServletRequest request, String charset)
		throws Exception
	{
		if (!isMultipartContent(request))
		{
			throw new Exception("request non di tipo multipart");
		}
		ContentTypeHeader contentTypeHeader = new ContentTypeHeader(null);
		contentTypeHeader.populate(request.getContentType());
		String boundaryName = contentTypeHeader.getBoundaryName();
		if (StringUtils.isBlank(boundaryName))
		{
			throw new Exception("richiesta multipart malformata: manca parametro 'boundary'");
		}
		int contentLength = request.getContentLength();
		if (contentLength < 1)
		{
			throw new Exception("richiesta multipart malformata: manca content-length");
		}
		
		HttpMultipartContext hmc = new HttpMultipartContext();
		
		InputStream requestInputStream = null;
		BufferedInputStream bis = null;
		MultipartParserContext pc = null;
		
		try
		{
			requestInputStream = request.getInputStream();
			// Buffered because the parser reads the stream one byte per call.
			bis = new BufferedInputStream(requestInputStream, 8192);
			pc = new MultipartParserContext(bis, boundaryName, charset);
			
			//alloco il buffer per firstBoundary.length
			pc.setBuffer(new byte[pc.getFirstBoundaryBytes().length]);
			
			if (!pc.readAllBufferBytes())
			{
				throw new Exception("inaspettata fine del corpo della richiesta: read buffer per firstBoundary.length");
			}
			
			while (true)
			{
				if (pc.bufferStartWith(pc.getFirstBoundaryBytes()))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("ho trovato apertura boundary");
					}
					
					while (true)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("creo la parte");
						}
		
						createHttpPart(pc);
						if (logger.isDebugEnabled())
						{
							logger.debug(new StringBuilder("leggo i bytes per la parte: ").append(pc.getCurrentPart()).toString());
						}
						
						readPartData(pc);
						if (logger.isDebugEnabled())
						{
							logger.debug("parte completata");
						}
						
						hmc.addPart(pc.getCurrentPart());
						if (logger.isDebugEnabled())
						{
							logger.debug(pc.hasNextPart() ? "trovata altra parte da processare" : "non ci sono altre parti da processare");
						}
						if (!pc.hasNextPart())
						{
							break;
						}
					}
					
					break;
				}
				else
				{
					pc.scrollBufferOneByte();
				}
				
				if (!pc.readLastBufferByte())
				{
					throw new Exception("inaspettata fine del corpo della richiesta: non trovo il firstBoundary");
				}
			}
			
		}
		finally
		{
			// Both streams are closed even on failure, and any error while closing, including a
			// stream that was never opened, is ignored.
			try { bis.close(); } catch (Throwable t) {};
			try { requestInputStream.close(); } catch (Throwable t) {};
		}
		
		return hmc;
	} // parse
	
	/**
	 * Charset parameter from Content-Type, or UTF-8 when the header or the parameter is missing or
	 * blank.
	 */
	private static String getCharsetName(HttpServletRequest request)
	{
		String contentTypeValue = request.getContentType();
		if (StringUtils.isBlank(contentTypeValue))
		{
			return DEFAULT_CHARSET;
		}
		ContentTypeHeader contentTypeHeader = new ContentTypeHeader(null);
		contentTypeHeader.populate(request.getContentType());
		String charsetName = contentTypeHeader.getCharsetName();
		if (StringUtils.isBlank(charsetName))
		{
			return DEFAULT_CHARSET;
		}
		return charsetName;	
	} // getCharsetName
	
	/**
	 * Consumes the stream up to the blank line after the headers and builds the part from those
	 * headers, leaving the stream at the first data byte.
	 */
	private static void createHttpPart(MultipartParserContext pc)
		throws Exception
	{
		Map<String,HttpHeader> headers = readPartHeaders(pc);
		
		pc.setCurrentPart(HttpPart.createNearestHttpPart(headers, null));
	} // createHttpPart
	
	private static void readPartData(MultipartParserContext pc)
		throws Exception
	{
		// Opener and closer have the same length, so one window of that length is compared with
		// both.
		int boundaryOpenedBytesLength = pc.getBoundaryOpenedBytes().length;
		if (pc.getBuffer().length != boundaryOpenedBytesLength)
		{
			pc.setBuffer(new byte[boundaryOpenedBytesLength]);
		}
		// Refills the window from scratch. For boundary "xyz" and data "ab", the stream is
		// "ab\r\n--xyz\r\n". The window first holds "ab\r\n--xyz"; after 'a' and 'b' are shifted
		// out it equals the 9-byte opener, so exactly "ab" is stored.
		if (!pc.readAllBufferBytes())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(new StringBuilder("inaspettata fine del corpo della richiesta: part.readPartData() parte: ").append(pc.getCurrentPart()).append(" body: ").append(new String(pc.getCurrentPart().getDataBytes())).toString());
			}
			throw new Exception(new StringBuilder("inaspettata fine del corpo della richiesta: readPartData() parte: ").append(pc.getCurrentPart()).toString());
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("inizio lettura corpo della parte ").append(pc.getCurrentPart()).toString());
		}
		byte[] ctxBuffer = null;
		while (true)
		{
			ctxBuffer = pc.getBuffer();
			if (Arrays.equals(ctxBuffer, pc.getBoundaryOpenedBytes()))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("raggiunta fine della parte: trovata nuova apertura boundary");
				}
				// The opener's trailing CRLF is already consumed, so the stream sits on the next
				// part's header lines.
				pc.setHasNextPart(true);
				
				break;
			}
			else if (Arrays.equals(ctxBuffer, pc.getBoundaryClosedBytes()))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("raggiunta fine della parte: trovata chiusura boundary");
				}
				pc.setHasNextPart(false);
				
				break;
			}
			
			// A byte enters the part only once the window starting at it matches neither
			// delimiter; a part with no data ends at the first comparison.
			pc.getCurrentPart().appendDataByte(pc.scrollBufferOneByte());

			if (!pc.readLastBufferByte())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(new StringBuilder("inaspettata fine del corpo della richiesta: part.appendDataByte() parte: ").append(pc.getCurrentPart()).append(" body: ").append(new String(pc.getCurrentPart().getDataBytes())).toString());
				}
				throw new Exception(new StringBuilder("inaspettata fine del corpo della richiesta: part.appendDataByte() parte: ").append(pc.getCurrentPart()).toString());
			}
		}
		
		// Called only after a delimiter ended the data, with the charset of the request.
		pc.getCurrentPart().dataCollectionCompleted(pc.getCharset());
	} // readPartData
	
	/**
	 * A line starting with a space continues the pending header and is appended with its space.
	 * Any other non-empty line first turns the pending text into a header. The empty line flushes
	 * the last header and ends the headers. A later header with the same name replaces the earlier
	 * entry. End of stream before the empty line throws.
	 */
	private static Map<String,HttpHeader> readPartHeaders(MultipartParserContext pc)
		throws Exception
	{
		Map<String,HttpHeader> headers = new InsensitiveHashtable();
		
		String line = null;
		
		StringBuffer headerLine = new StringBuffer();
		
		while (true)
		{
			line = pc.readLineFromStream();

			if (line == null)
			{
				throw new Exception("inaspettata fine del corpo della part: readPartHeaders()");
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug(new StringBuilder("letta linea header: ").append(line).toString());
			}

			if (line.length() == 0)
			{
				if (headerLine.length() > 0)
				{
					HttpHeader header = HttpHeader.createNearestHttpHeader(headerLine.toString());
					
					headers.put(header.getHeaderName(), header);
					
					if (logger.isDebugEnabled())
					{
						logger.debug(new StringBuilder("aggiunto header: ").append(header).toString());
					}
				}
				
				return headers;
			}
			else if (line.startsWith(" "))
			{
				headerLine.append(line);
			}
			else
			{
				if (headerLine.length() > 0)
				{
					HttpHeader header = HttpHeader.createNearestHttpHeader(headerLine.toString());
					
					headers.put(header.getHeaderName(), header);
					
					if (logger.isDebugEnabled())
					{
						logger.debug(new StringBuilder("aggiunto header: ").append(header).toString());
					}
				}
				headerLine.setLength(0);
				headerLine.append(line);
			}
		}
	} // readPartHeaders
	
} // class SimpleMultipartParser
