/*
 * Checks the header classes. createNearestHttpHeader chooses ContentTypeHeader,
 * ContentDispositionHeader or GenericHeader by header name, either from a separate name and value
 * or from a whole "Name: value" line. Parameters are split on semicolons outside double quotes and
 * unquoted, and parameter names are looked up without regard to case. Rendering quotes values
 * where needed. Line breaks in values turn into a single space, both when parsing and when
 * writing.
 */
package it.eng.bms.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eng.bms.http.client.header.ContentDispositionHeader;
import it.eng.bms.http.client.header.ContentTypeHeader;
import it.eng.bms.http.client.header.GenericHeader;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class HttpHeaderTest
{
	@Test
	public void createNearestHttpHeaderPicksTheClassByName()
	{
		// The lowercase name still selects ContentTypeHeader. The charset parameter is unquoted
		// and taken out of the main value.
		HttpHeader type = HttpHeader.createNearestHttpHeader( "content-type", "text/html; charset=\"utf-8\"" );
		assertTrue( type instanceof ContentTypeHeader );
		assertEquals( "text/html", type.getHeaderValue() );
		assertEquals( "utf-8", ( (ContentTypeHeader) type ).getCharsetName() );

		HttpHeader disposition = HttpHeader.createNearestHttpHeader(
				"Content-Disposition: form-data; name=\"f\"; filename=\"my file; v2.txt\"" );
		assertTrue( disposition instanceof ContentDispositionHeader );
		assertEquals( "f", ( (ContentDispositionHeader) disposition ).getName() );
		assertEquals( "my file; v2.txt", ( (ContentDispositionHeader) disposition ).getFilename() );

		// GenericHeader keeps the whole value, semicolons included, and parses no parameters.
		HttpHeader generic = HttpHeader.createNearestHttpHeader( "X-Any", "a; b=c" );
		assertTrue( generic instanceof GenericHeader );
		assertEquals( "a; b=c", generic.getHeaderValue() );
		assertTrue( generic.getHeaderParamsMap().isEmpty() );

		try
		{
			// The single-argument form needs ": " with a space, so "Name:value" is refused.
			HttpHeader.createNearestHttpHeader( "Name:value" );
			fail( "header line without ': ' accepted" );
		}
		catch ( IllegalArgumentException expected )
		{
		}
	}

	@Test
	public void parametersParseAndRenderWithQuotes()
	{
		ContentTypeHeader header = new ContentTypeHeader( null );
		header.populate( "multipart/mixed; boundary=\"a b;c\"; flag; charset=UTF-8" );
		assertEquals( "multipart/mixed", header.getHeaderValue() );
		assertEquals( "a b;c", header.getBoundaryName() );
		assertEquals( "UTF-8", header.getCharsetName() );
		// A bare parameter without "=" yields null, and parsing carries on past it to charset.
		// Lookups ignore the case of the parameter name.
		assertNull( header.getParamValue( "flag" ) );
		assertEquals( "UTF-8", header.getParamValue( "CHARSET" ) );

		ContentDispositionHeader disposition = new ContentDispositionHeader( "doc", "a=b.txt" );
		// The filename comes out quoted while the name "doc" stays bare; only the presence of each
		// parameter is asserted, not their order.
		String line = disposition.toLineString();
		assertTrue( line, line.startsWith( "Content-Disposition: form-data; " ) );
		assertTrue( line, line.contains( "filename=\"a=b.txt\"" ) );
		assertTrue( line, line.contains( "name=doc" ) );
	}

	@Test
	public void crAndLfInValuesBecomeSpaces() throws Exception
	{
		assertEquals( "a b c", new GenericHeader( "X-A", "a\r\nb\nc" ).getHeaderValue() );
		ContentTypeHeader header = new ContentTypeHeader( null );
		header.populate( "text/plain;\r\n charset=UTF-8" );
		assertEquals( "UTF-8", header.getCharsetName() );

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GenericHeader( "X-A", "x\ry" ).renderHeaderLine( out, "UTF-8" );
		// renderHeaderLine writes "Name: value" with no trailing line break, and the CR becomes a
		// space.
		assertEquals( "X-A: x y", out.toString( "UTF-8" ) );
		try
		{
			// A blank charset name is refused with IllegalStateException.
			new GenericHeader( "X-A", "v" ).renderHeaderLine( out, " " );
			fail( "blank charset accepted" );
		}
		catch ( IllegalStateException expected )
		{
		}
	}
}
