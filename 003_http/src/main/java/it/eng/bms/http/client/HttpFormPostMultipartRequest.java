package it.eng.bms.http.client;

import it.eng.bms.http.client.header.ContentTypeHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Questa classe implementa una request HTTP del tipo POST che segue la logica del content-type
 * multipart/form-data. Richiede una url (che non deve contenere query string).
 * </p>
 */
public class HttpFormPostMultipartRequest extends HttpPostMultipartRequest
{
	/**
	 * <p>
	 * Costante che rappresenta la stringa del content type del messaggio che ne segue la logica.
	 * </p>
	 */
	public final static String CONTENT_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";

	// ##############################################################################
	// ################################ Costruttori #################################
	// ##############################################################################

	/**
	 * <p>
	 * Costruttore. Richiede la url di connessione.
	 * </p>
	 * 
	 * @param url
	 */
	public HttpFormPostMultipartRequest(String url)
	{
		// No charset is given here. The charset used to encode boundaries and values is whatever
		// getCharset() returns.
		super( url, CONTENT_TYPE_MULTIPART_FORM_DATA, null, DEFAULT_REQUEST_TIMEOUT_MILLISEC );
	}

	/**
	 * <p>
	 * Costruttore. Richiede la url di connessione e la codifica.
	 * </p>
	 * 
	 * @param url
	 * @param charsetName
	 */
	public HttpFormPostMultipartRequest(String url, String charsetName)
	{
		super( url, CONTENT_TYPE_MULTIPART_FORM_DATA, charsetName, DEFAULT_REQUEST_TIMEOUT_MILLISEC );
	}

	/**
	 * <p>
	 * Costruttore. Richiede la url di connessione e il tempo di timeout per la request in
	 * millisecondi.
	 * </p>
	 * 
	 * @param url
	 * @param milliSecTimeout
	 */
	public HttpFormPostMultipartRequest(String url, int milliSecTimeout)
	{
		super( url, CONTENT_TYPE_MULTIPART_FORM_DATA, null, milliSecTimeout );
	}

	/**
	 * <p>
	 * Costruttore. Richiede la url di connessione, la codifica e il tempo di timeout per la request in
	 * millisecondi.
	 * </p>
	 * 
	 * @param url
	 * @param charsetName
	 * @param milliSecTimeout
	 */
	public HttpFormPostMultipartRequest(String url, String charsetName, int milliSecTimeout)
	{
		super( url, CONTENT_TYPE_MULTIPART_FORM_DATA, charsetName, milliSecTimeout );
	}

	// ##############################################################################
	// ########################## Metodi relativi alla request ###########################
	// ##############################################################################

	/**
	 * <p>
	 * Implementa il metodo astratto per il render del body della HttpRequest relativo al message
	 * body codificato con form-data.
	 * </p>
	 */
	@Override
	public void renderBody(OutputStream out) throws IOException
	{
		// The boundary name comes from the Content-Type header. Without it no separator can be
		// written, so the body is refused before any byte goes out.
		ContentTypeHeader contentTypeHeader = getContentTypeHeader();
		if ( contentTypeHeader == null )
		{
			throw new IllegalStateException(
					"nessun ContentTypeHeader definito per la richiesta: rendering del body fallito" );
		}

		// Definizione del boundary per parti successive (--myboundary)
		byte[] boundaryOpenedBytes = ( "--" + contentTypeHeader.getBoundaryName() ).getBytes( getCharset() );
		// Definizione del boundary finale (--myboundary--)
		byte[] boundaryClosedBytes = ( "--" + contentTypeHeader.getBoundaryName() + "--" ).getBytes( getCharset() );

		// Scrittura dei campi testuali
		if ( hasParameters() )
		{
			// A newline is written only between text fields, so the first boundary opens the body
			// with no newline in front of it.
			boolean isFirst = true;
			String name = null;
			for ( Map.Entry<String, List<HttpParam>> entry : getParameters().entrySet() )
			{
				name = entry.getKey();
				for ( HttpParam param : entry.getValue() )
				{
					if ( isFirst == true )
					{
						isFirst = false;
					}
					else
					{
						out.write( NEWLINE_BYTES );
					}
					// Scrittura separatore, content disposition e valore
					out.write( boundaryOpenedBytes );
					out.write( NEWLINE_BYTES );
					// The blank line made by "\r\n\r\n" separates the part headers from the value.
					out.write( ( "Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n\r\n" ).getBytes( getCharset() ) );
					// A null value gives a part with empty content.
					if ( param.getValue() != null )
					{
						out.write( param.getValue().getBytes( getCharset() ) );
					}
				}
			}
		}

		// Scrittura dei campi complessi
		if ( getParts().isEmpty() == false )
		{
			// This newline closes the last text value. When there are no text fields, the body
			// starts with this newline before the first boundary.
			out.write( NEWLINE_BYTES ); // Scrittura newline prima delle parti
			HttpPart httpPart = null;
			Iterator iter = getParts().iterator();
			while ( iter.hasNext() == true )
			{
				httpPart = (HttpPart) iter.next();
				out.write( boundaryOpenedBytes ); // Scrittura separatore di apertura parte
				out.write( NEWLINE_BYTES );
				httpPart.renderPart( out, getCharset() );
				// A newline is written only between parts. The one before the closing boundary is
				// written below.
				if ( iter.hasNext() == true )
				{
					out.write( NEWLINE_BYTES );
				}
			}
		}

		// Scrittura boundary finale
		out.write( NEWLINE_BYTES );
		out.write( boundaryClosedBytes );
		out.write( NEWLINE_BYTES );
	}

	/**
	 * Parameters travel in the body, so the URL carries none.
	 */
	@Override
	public String getUrl() throws UnsupportedEncodingException
	{
		// La url della request di un form MULTIPART non deve contenere parametri
		return getBaseUrl();
	}

}
