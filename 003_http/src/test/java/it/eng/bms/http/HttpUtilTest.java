/*
 * Checks HttpUtil's static helpers against Spring's mock servlet objects: no-cache response
 * headers, typed reading of parameters and headers with fallbacks, header dumps and forwarding.
 * The typed getters return the supplied default when a value is missing or cannot be parsed, and
 * header names match without regard to case. The string dump keeps the case the request used. The
 * map form lowercases names and keeps only the first value of each.
 */
package it.eng.bms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class HttpUtilTest
{
	@Test
	public void disableClientCacheSetsItsThreeHeaders()
	{
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpUtil.disableClientCache( response );
		assertEquals( "Mon, 26 Jul 1997 05:00:00 GMT", response.getHeader( "Expires" ) );
		assertEquals( "no-cache, must-revalidate", response.getHeader( "Cache-Control" ) );
		assertEquals( "no-cache", response.getHeader( "Pragma" ) );
	}

	@Test
	public void typedParametersAndHeadersWithDefaults()
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter( "s", "text" );
		request.addParameter( "blank", " " );
		request.addParameter( "i", "12" );
		request.addParameter( "l", "x" );
		request.addParameter( "b", "true" );
		request.addParameter( "d", "2.5" );
		assertEquals( "text", HttpUtil.getParameter( request, "s" ) );
		// A missing parameter with no default gives the empty string, not null.
		assertEquals( "", HttpUtil.getParameter( request, "none" ) );
		// A value of only whitespace counts as missing, so the default is used.
		assertEquals( "def", HttpUtil.getParameter( request, "blank", "def" ) );
		assertEquals( 12, HttpUtil.getParameter( request, "i", 0 ) );
		// The unparsable "x" falls back to the default 7.
		assertEquals( 7L, HttpUtil.getParameter( request, "l", 7L ) );
		assertEquals( 1.5f, HttpUtil.getParameter( request, "none", 1.5f ), 0f );
		assertEquals( 2.5d, HttpUtil.getParameter( request, "d", 0d ), 0d );
		assertTrue( HttpUtil.getParameter( request, "b", false ) );

		request.addHeader( "X-Count", "3" );
		request.addHeader( "X-Flag", "false" );
		// The lookup ignores case: "x-count" finds X-Count.
		assertEquals( "3", HttpUtil.getFirstHeader( request, "x-count" ) );
		assertEquals( "def", HttpUtil.getFirstHeader( request, "X-None", "def" ) );
		assertEquals( 3, HttpUtil.getFirstHeader( request, "X-Count", 0 ) );
		// "false" is not a number, so the long default 4 is returned.
		assertEquals( 4L, HttpUtil.getFirstHeader( request, "X-Flag", 4L ) );
		assertEquals( 0.5f, HttpUtil.getFirstHeader( request, "X-None", 0.5f ), 0f );
		assertEquals( 3d, HttpUtil.getFirstHeader( request, "X-Count", 0d ), 0d );
		// The header parses as false and overrides the true default.
		assertFalse( HttpUtil.getFirstHeader( request, "X-Flag", true ) );
	}

	@Test
	public void headersToMapAndToString()
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader( "Accept", "text/html" );
		request.addHeader( "Accept", "text/plain" );
		request.addHeader( "X-Id", "7" );
		request.addHeader( "Content-Length", "10" );
		Map<String, String> expected = new HashMap<String, String>();
		expected.put( "accept", "text/html" );
		expected.put( "x-id", "7" );
		expected.put( "content-length", "10" );
		// Names are lowercased and only the first Accept value is kept, while Content-Length stays
		// in the map.
		assertEquals( expected, HttpUtil.firstHeadersToMap( request ) );
		// The second argument lists header names to leave out, matched without regard to case.
		// Each value of a repeated header appears as its own Name:{value} entry, in request order.
		assertEquals( "Accept:{text/html} Accept:{text/plain} X-Id:{7}",
				HttpUtil.getHeadersAsString( request, "content-type,content-length" ) );

		request = new MockHttpServletRequest();
		request.addHeader( "Host", "h" );
		request.addHeader( "TE", "trailers" );
		request.addHeader( "X-Forwarded-Host", "f" );
		// X-Forwarded-Host is left out because it is in the exclusion list, while Host and TE are
		// not listed and so are printed.
		assertEquals( "Host:{h} TE:{trailers}",
				HttpUtil.getHeadersAsString( request, "content-type,content-length,x-forwarded-host" ) );
	}

	@Test
	public void forwardGoesThroughTheContextDispatcher() throws Exception
	{
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpUtil.forward( new MockServletContext(), new MockHttpServletRequest(), response, "/page.jsp" );
		// The mock context's dispatcher records the target path as the forwarded URL.
		assertEquals( "/page.jsp", response.getForwardedUrl() );
	}
}
