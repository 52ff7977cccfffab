package it.eng.bms.http.client;

/**
 * <p>
 * Questa classe implementa una request HTTP del tipo GET.
 * </p>
 */
public class HttpGetRequest extends HttpRequest
{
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
	public HttpGetRequest(String url)
	{
		// A null charset is passed on to HttpRequest unchanged.
		super( "GET", url, null, DEFAULT_REQUEST_TIMEOUT_MILLISEC );
	}

	/**
	 * <p>
	 * Costruttore. Permette di definire la url e la codifica richiesta. Eseguendo una richiesta
	 * HTTP attraverso il metodo GET non vi può essere nel body ma è possibile rappresentarli come
	 * query string attraverso i valori appendByteDatasati alla url.
	 * </p>
	 * 
	 * @param url
	 * @param charset
	 */
	public HttpGetRequest(String url, String charset)
	{
		// The charset is passed on to HttpRequest together with the default timeout.
		super( "GET", url, charset, DEFAULT_REQUEST_TIMEOUT_MILLISEC );
	}

	/**
	 * <p>
	 * Costruttore. Permette di definire la url e la codifica richiesta. Eseguendo una richiesta
	 * HTTP attraverso il metodo GET non vi può essere nel body ma è possibile rappresentarli come
	 * query string attraverso i valori appendByteDatasati alla url; definisce il tempo di
	 * timeout per la request richiesto.
	 * </p>
	 * 
	 * @param url
	 * @param charset
	 * @param milliSecTimeout
	 */
	public HttpGetRequest(String url, String charset, int milliSecTimeout)
	{
		super( "GET", url, charset, milliSecTimeout );
	}

	/**
	 * <p>
	 * Costruttore. Permette di definire la url e il tempo di timeout. Eseguendo una richiesta HTTP
	 * attraverso il metodo GET non vi può essere nel body ma è possibile rappresentarli come
	 * query string attraverso i valori appendByteDatasati alla url; in questo caso il charset è
	 * null.
	 * </p>
	 * 
	 * @param url
	 * @param milliSecTimeout
	 */
	public HttpGetRequest(String url, int milliSecTimeout)
	{
		// Same as the url-and-charset constructor but with a null charset and a custom timeout.
		super( "GET", url, null, milliSecTimeout );
	}

	/**
	 * Left empty: this class holds nothing of its own to release.
	 */
	@Override
	public void cleanup()
	{
	}
}
