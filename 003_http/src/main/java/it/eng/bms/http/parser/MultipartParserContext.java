/*
 * Holds the state that the static multipart parser shares across its steps: the input stream, a
 * fixed-size sliding byte window, the boundary delimiters encoded in the request charset, the part
 * being filled, and whether another part follows. The parser fills the window once. It then shifts
 * the window one byte left and reads one new byte into the last slot, comparing the window with a
 * delimiter after each step. Header lines are read straight from the stream instead.
 */
package it.eng.bms.http.parser;

import it.eng.bms.http.client.HttpPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class MultipartParserContext
{
	private static final Logger logger = Logger.getLogger(MultipartParserContext.class);
	public static final byte CR = 0x0d;
	public static final byte LF = 0x0a;
	
	private HttpPart currentPart;
	
	/**
	 * With boundary "xyz" the first delimiter is "--xyz\r\n" (7 bytes), while the opener
	 * "\r\n--xyz\r\n" and the closer "\r\n--xyz--" are both 9 bytes, so one window size serves
	 * both end tests.
	 */
	private byte[] firstBoundaryBytes;
	private byte[] boundaryOpenedBytes;
	private byte[] boundaryClosedBytes;
	
	/**
	 * Its length, set by setBuffer, is how many bytes readAllBufferBytes expects.
	 */
	private byte[] buffer;
	private String charset;

	private boolean hasNextPart;
	private InputStream inputStream;
	private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(128);
	
	public MultipartParserContext(InputStream inputStream, String boundary, String charset)
		throws Exception
	{
		// getBytes(charset) throws on an unknown charset name, and the constructor passes that
		// out.
		this.firstBoundaryBytes  = new StringBuilder("--").append(boundary).append("\r\n").toString().getBytes(charset);
		this.boundaryOpenedBytes = new StringBuilder("\r\n--").append(boundary).append("\r\n").toString().getBytes(charset);
		this.boundaryClosedBytes = new StringBuilder("\r\n--").append(boundary).append("--").toString().getBytes(charset);
		this.charset = charset;
		this.inputStream = inputStream;
	} // ctor
	
	/**
	 * Fills the window from index 0, looping because one read may return fewer bytes than asked;
	 * true only when every slot is filled, false if the stream ended first.
	 */
	public boolean readAllBufferBytes()
		throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("readAllBufferBytes()");
		}
		int len = 0;
		int offset = 0;
		while (true)
		{
			len = inputStream.read(buffer, offset, buffer.length - offset);
			if (len < 0)
			{
				break;
			}
			offset += len;
			if (offset == buffer.length)
			{
				break;
			}
			if (logger.isDebugEnabled() && offset < buffer.length)
			{
				logger.debug(new StringBuilder("parziale: letti ").append(offset).append(" su ").append(buffer.length).append(" attesi").toString());
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("completo: letti ").append(offset).append(" su ").append(buffer.length).append(" attesi").toString());
		}
		if (offset == buffer.length)
		{
			return true;
		}
		return false;
	} // readAllBufferBytes
	
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	} // setBuffer
	
	public void setCurrentPart(HttpPart currentPart)
	{
		this.currentPart = currentPart;
	} // setCurrentPart
	
	public void setHasNextPart(boolean hasNextPart)
	{
		this.hasNextPart = hasNextPart;
	} // setHasNextPart
	
	/**
	 * With the window sized to source this is a full match; a source longer than the window never
	 * matches.
	 */
	public boolean bufferStartWith(byte[] source)
	{
		if (source.length > buffer.length)
		{
			return false;
		}
		int i = 0;
		while (i < source.length)
		{
			if (source[i] != buffer[i])
			{
				return false;
			}
			i++;
		}
		return true;
	} // bufferStartWith
	
	/**
	 * Returns the front byte as 0 to 255; the last slot keeps its old value until
	 * readLastBufferByte overwrites it, so the two are called in that order.
	 */
	public int scrollBufferOneByte()
	{
		int firstByte = (buffer[0] & 0xFF);
		System.arraycopy(buffer, 1, buffer, 0, buffer.length - 1);
		return firstByte;
	} // scrollBufferOneByte
	
	public boolean readLastBufferByte()
		throws IOException
	{
		// Reads at most one byte into the last slot; false at end of stream.
		return (inputStream.read(buffer, buffer.length - 1, 1) >= 1);
	} // readLastBufferByte
	
	/**
	 * Ends a line at LF after CR and decodes it with the charset; CR bytes are never stored. At
	 * end of stream it returns null and drops any partial line.
	 */
	public String readLineFromStream()
		throws IOException
	{
		lineBuffer.reset();
		int readByte = 0;
		boolean crFound = false;
		while ((readByte = inputStream.read()) > -1)
		{
			if (readByte == CR)
			{
				crFound = true;
			}
			else if (readByte == LF && crFound)
			{
				return lineBuffer.toString(this.charset);
			}
			else
			{
				lineBuffer.write(readByte);
				crFound = false;
			}
		}
		return null;
	} // readLineFromStream
	
	public byte[] getBoundaryClosedBytes()
	{
		return boundaryClosedBytes;
	} // getBoundaryClosedBytes
	
	public byte[] getBoundaryOpenedBytes()
	{
		return boundaryOpenedBytes;
	} // getBoundaryOpenedBytes

	public HttpPart getCurrentPart()
	{
		return currentPart;
	} // getCurrentPart

	public byte[] getFirstBoundaryBytes()
	{
		return firstBoundaryBytes;
	} // getFirstBoundaryBytes

	public byte[] getBuffer()
	{
		return buffer;
	} // getBuffer

	public String getCharset()
	{
		return charset;
	} // getCharset

	public boolean hasNextPart()
	{
		return hasNextPart;
	} // hasNextPart
	
} // class MultipartParserContext
