/*
 * Feeds hand-built bodies through the multipart parser using a mock servlet request. Form-data
 * yields text parts and disk-backed file parts, other parts yield in-memory custom parts, and each
 * malformed request must fail with a message containing a given fragment.
 */
package it.eng.bms.http.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eng.bms.http.client.HttpCustomPart;
import it.eng.bms.http.client.HttpFormFilePart;
import it.eng.bms.http.client.HttpFormTextPart;
import it.eng.bms.http.client.HttpPart;
import it.eng.bms.http.client.dataCollector.DiskDataCollector;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SimpleMultipartParserTest
{
	/**
	 * The preamble before the first boundary must be skipped, and the lower-case
	 * content-disposition header is still recognised; the file content "riga1\r\nriga2" is 12
	 * bytes.
	 */
	private static final String FORM = "preambolo\r\n"
			+ "--XYZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nciao \u00e8\r\n"
			+ "--XYZ\r\ncontent-disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
			+ "riga1\r\nriga2\r\n--XYZ--\r\n";

	private static MockHttpServletRequest request(String method, String contentType, String body) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest( method, "/upload" );
		request.setContentType( contentType );
		if ( body != null )
		{
			request.setContent( body.getBytes( "UTF-8" ) );
		}
		return request;
	}

	/**
	 * Any exception is accepted as long as its message contains the fragment, which ties each case
	 * to its own check.
	 */
	private static void assertRefused(MockHttpServletRequest request, String message)
	{
		try
		{
			SimpleMultipartParser.parse( request );
			fail( "accepted: " + message );
		}
		catch ( Exception e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( message ) );
		}
	}

	@Test
	public void formDataGivesTextAndFileParts() throws Exception
	{
		MockHttpServletRequest request = request( "POST", "multipart/form-data; boundary=XYZ", FORM );
		List<HttpPart> parts = SimpleMultipartParser.parse( request ).getParts();
		assertEquals( 2, parts.size() );
		HttpFormTextPart text = (HttpFormTextPart) parts.get( 0 );
		assertEquals( "note", text.getPartName() );
		assertEquals( "ciao \u00e8", text.getPartValue() );
		HttpFormFilePart file = (HttpFormFilePart) parts.get( 1 );
		assertEquals( "a.txt", file.getFileName() );
		File onDisk = ( (DiskDataCollector) file.getDataCollector() ).getFile();
		// The file part is written to a file directly in java.io.tmpdir, and cleanup deletes it.
		assertEquals( new File( System.getProperty( "java.io.tmpdir" ) ), onDisk.getParentFile() );
		assertEquals( 12, onDisk.length() );
		assertEquals( "riga1\r\nriga2", new String( file.getDataBytes(), "UTF-8" ) );
		file.cleanup();
		assertFalse( onDisk.exists() );

		// The overload that takes the body as bytes gives the same text value.
		parts = SimpleMultipartParser.parse( request, FORM.getBytes( "UTF-8" ) ).getParts();
		assertEquals( "ciao \u00e8", ( (HttpFormTextPart) parts.get( 0 ) ).getPartValue() );
		parts.get( 1 ).cleanup();
	}

	@Test
	public void otherPartsAreCustomPartsInMemory() throws Exception
	{
		// Parts without Content-Disposition become custom parts: the first keeps its type without
		// the charset, the second has no headers at all, and the closing boundary needs no
		// trailing CR LF.
		String body = "--B\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"a\":1}\r\n--B\r\n\r\nnudo\r\n--B--";
		MockHttpServletRequest request = request( "POST", "multipart/mixed; boundary=B", body );
		List<HttpPart> parts = SimpleMultipartParser.parse( request ).getParts();
		assertEquals( 2, parts.size() );
		HttpCustomPart json = (HttpCustomPart) parts.get( 0 );
		assertEquals( "application/json", json.getContentTypeHeader().getHeaderValue() );
		assertEquals( "{\"a\":1}", new String( json.getDataBytes(), "UTF-8" ) );
		assertEquals( "nudo", new String( parts.get( 1 ).getDataBytes(), "UTF-8" ) );
	}

	@Test
	public void malformedRequestsAreRefused() throws Exception
	{
		assertRefused( request( "POST", "text/plain", "x" ), "non di tipo multipart" );
		// A multipart type on a GET is refused in the same way as a non-multipart type.
		assertRefused( request( "GET", "multipart/form-data; boundary=XYZ", FORM ), "non di tipo multipart" );
		assertRefused( request( "POST", "multipart/form-data", FORM ), "boundary" );
		// With no body, the content-length check fails.
		assertRefused( request( "POST", "multipart/form-data; boundary=XYZ", null ), "content-length" );
		// The first 70 characters end inside the first part's value, right after "ciao ", so the
		// data ends before any further boundary.
		assertRefused( request( "POST", "multipart/form-data; boundary=XYZ", FORM.substring( 0, 70 ) ),
				"inaspettata fine" );
		// Boundary QQQ never occurs in the body, so the first boundary is not found.
		assertRefused( request( "POST", "multipart/form-data; boundary=QQQ", FORM ), "firstBoundary" );
	}
}
