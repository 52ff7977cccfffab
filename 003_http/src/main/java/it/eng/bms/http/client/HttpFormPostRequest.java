package it.eng.bms.http.client;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Questa classe implementa una request HTTP del tipo POST che segue la logica del content-type
 * application/x-www-form-urlencoded. Richiede una url (che non deve contenere query string).
 * </p>
 */
public class HttpFormPostRequest extends HttpPostRequest
{
	/**
	 * <p>
	 * Costante che rappresenta la stringa del content type del messaggio che ne segue la logica.
	 * </p>
	 */
	public final static String CONTENT_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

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
	public HttpFormPostRequest(String url)
	{
		super( url, CONTENT_TYPE_X_WWW_FORM_URLENCODED, DEFAULT_REQUEST_TIMEOUT_MILLISEC );
	}

	/**
	 * <p>
	 * Costruttore. Richiede la url di connessione.
	 * </p>
	 * 
	 * @param url
	 * @param charset
	 */
	public HttpFormPostRequest(String url, String charset)
	{
		super( url, CONTENT_TYPE_X_WWW_FORM_URLENCODED, charset, DEFAULT_REQUEST_TIMEOUT_MILLISEC );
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
	public HttpFormPostRequest(String url, int milliSecTimeout)
	{
		// This constructor passes no charset, unlike the other three.
		super( url, CONTENT_TYPE_X_WWW_FORM_URLENCODED, milliSecTimeout );
	}

	/**
	 * <p>
	 * Costruttore. Richiede la url di connessione e il tempo di timeout per la request in
	 * millisecondi.
	 * </p>
	 * 
	 * @param url
	 * @param charset
	 * @param milliSecTimeout
	 */
	public HttpFormPostRequest(String url, String charset, int milliSecTimeout)
	{
		super( url, CONTENT_TYPE_X_WWW_FORM_URLENCODED, charset, milliSecTimeout );
	}

	// ##############################################################################
	// ########################## Metodi relativi alla request ###########################
	// ##############################################################################

	/**
	 * <p>
	 * Implementa il metodo astratto per il render del body della HttpRequest relativo al message
	 * body codificato con x-www-form-urlencoded.
	 * </p>
	 */
	@Override
	public void renderBody(OutputStream out) throws IOException
	{
		// With no parameters the body is left empty.
		if ( hasParameters() == false )
		{
			return;
		}

		// The separator is encoded in the same charset as the pairs it joins.
		byte[] paramsSeparatorBytes = "&".getBytes( getCharset() );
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
					out.write( paramsSeparatorBytes );
				}
				// Scrittura parametri se esistono con codifica opportuna
				out.write( ( URLEncoder.encode( name, getCharset() ) + "=" ).getBytes( getCharset() ) );
				// Example: a=1, b with null and c="x y" give "a=1&b=&c=x+y". The order follows
				// getParameters().
				if ( param.getValue() != null ) // altrimenti scrissa solo il nome
				{
					out.write( URLEncoder.encode( param.getValue(), getCharset() ).getBytes( getCharset() ) );
				}
			}
		}
	}

	/**
	 * Parameters are written to the body by renderBody, so the URL carries none.
	 */
	@Override
	public String getUrl() throws UnsupportedEncodingException
	{
		// La url della request di un form x-www-form-urlencoded non deve contenere parametri
		return getBaseUrl();
	}

}
