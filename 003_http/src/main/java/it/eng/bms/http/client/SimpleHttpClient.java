/*
 * Sends an HttpRequest over a java.net HttpURLConnection and then either wraps the reply in an
 * HttpResponse or pipes it to a caller's stream or servlet response. Every public method follows
 * the same order. getNewHttpConn builds and configures the connection, then the method is set,
 * headers are rendered and connect() is called. Only requests that are HttpPostRequest (or
 * HttpFormPostRequest) write a body to the connection's output stream. The execute and proxy
 * methods close the body stream and disconnect in finally blocks that ignore errors, while
 * getConnectedResponse leaves the connection open; apart from the static logger, all state is
 * local to each call.
 */
package it.eng.bms.http.client;

import it.eng.bms.lang.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SimpleHttpClient
{
	private static Logger logger = Logger.getLogger(SimpleHttpClient.class);
	/**
	 * Private so the class is used only through its static methods.
	 */
	private SimpleHttpClient()
	{
		
	}
	
	/**
	 * Runs a request and returns an HttpResponse built from the live connection; the response
	 * object is constructed before the finally block disconnects httpConn.
	 */
	public static HttpResponse execute(HttpRequest httpRequest)
      throws IOException 
    {
		if( logger.isDebugEnabled() ) logger.debug("execute(): "+httpRequest);
		
    	HttpURLConnection httpConn = null;
    	OutputStream bodyOutputStream = null;
    	
    	try
		{
    		if( logger.isDebugEnabled() ) logger.debug("creazione nuova httpConn");
    		httpConn = getNewHttpConn(httpRequest);
    		
    		if( logger.isDebugEnabled() ) logger.debug("setto request method '"+httpRequest.getMethod()+"'");
    		httpConn.setRequestMethod(httpRequest.getMethod());
    		
    		if( logger.isDebugEnabled() ) logger.debug("rendering degli headers su httpConn");
    		httpRequest.renderHeaders(httpConn);
		
    		if( logger.isDebugEnabled() ) logger.debug("connessione su httpConn");
    		// connect() comes after renderHeaders because HttpURLConnection rejects new request
    		// properties once connected, and before getOutputStream so the body follows the
    		// headers.
    		httpConn.connect();
    		
    		// Only HttpPostRequest instances carry a body; any other request never opens the
    		// output stream.
    		if( httpRequest instanceof HttpPostRequest )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("ottengo il bodyOutputStream");
        		bodyOutputStream = httpConn.getOutputStream();
        		
        		if( logger.isDebugEnabled() ) logger.debug("rendering del corpo della request su bodyOutputStream");
        		((HttpPostRequest) httpRequest).renderBody(bodyOutputStream);
        		
        		// Flushed but not closed here; the close happens in finally, after the
        		// HttpResponse has been built.
        		bodyOutputStream.flush();
    		}
    		
    		if( logger.isDebugEnabled() ) logger.debug("creazione della HttpResponse");
    		return new HttpResponse(httpConn);
		}
    	finally
    	{
    		// chiudiamo lo stream in uscita
    		if( bodyOutputStream != null )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream in uscita");
    			try { bodyOutputStream.close(); }
    			catch( Throwable t ) {;}
    		}
    		
    		if( logger.isDebugEnabled() ) logger.debug("disconnessione della httpConn");
			// If getNewHttpConn threw, httpConn is still null and the resulting exception is
			// caught here, so the original exception is the one that propagates.
			try { httpConn.disconnect(); }
			catch( Exception e ) {;}
    	}
    }
	
    /**
     * Same flow as execute, but the caller's outputStream is handed to HttpResponse with the
     * connection. Only GET and POST are accepted, compared ignoring case, and any other method
     * fails with IllegalStateException before a connection is opened.
     */
    public static HttpResponse proxy(HttpRequest httpRequest, OutputStream outputStream)
      throws IOException 
	{
		if( logger.isDebugEnabled() ) logger.debug("proxy(HttpRequest, OutputStream): "+httpRequest);
		
    	HttpURLConnection httpConn = null;
    	String method = httpRequest.getMethod();
    	
    	if( ! method.equalsIgnoreCase("POST") && ! method.equalsIgnoreCase("GET") ) throw new IllegalStateException("tipo "+httpRequest+" non ammesso");
    	
    	OutputStream bodyOutputStream = null;
        
        try
		{
        	if( logger.isDebugEnabled() ) logger.debug("creazione nuova httpConn");
    		httpConn = getNewHttpConn(httpRequest);
    		
    		if( logger.isDebugEnabled() ) logger.debug("setto request method '"+method+"'");
    		httpConn.setRequestMethod(method);
    		
    		if( logger.isDebugEnabled() ) logger.debug("rendering degli headers su httpConn");
    		httpRequest.renderHeaders(httpConn);
		
    		if( logger.isDebugEnabled() ) logger.debug("connessione su httpConn");
    		httpConn.connect();
    		
    		if( httpRequest instanceof HttpPostRequest )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("ottengo il bodyOutputStream");
        		bodyOutputStream = httpConn.getOutputStream();
        		
        		if( logger.isDebugEnabled() ) logger.debug("rendering del corpo richiesta su bodyOutputStream");
        		((HttpPostRequest) httpRequest).renderBody(bodyOutputStream);
        		
        		if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream");
        		// The body stream is closed as soon as the body is rendered, before HttpResponse
        		// reads the reply.
        		bodyOutputStream.close();
        		bodyOutputStream = null; // per evitare la seconda chiusura in finally
    		}
    		
    		if( logger.isDebugEnabled() ) logger.debug("proxy della risposta su outputStream");
    		return new HttpResponse(httpConn,outputStream);
		}
    	finally
    	{
    		// chiudiamo lo stream in uscita
    		if( bodyOutputStream != null )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream in uscita");
    			try { bodyOutputStream.close(); }
    			catch( Throwable t ) {;}
    		}
    		
			if( logger.isDebugEnabled() ) logger.debug("disconnessione della httpConn");
			try { httpConn.disconnect(); }
			catch( Throwable t ) {;}
    	}
    }
	
    /**
     * Same flow as the OutputStream overload, except that HttpResponse.proxy writes the reply to
     * the servlet response and nothing is returned. A disallowed method is logged at error level
     * and rejected with IllegalArgumentException rather than IllegalStateException.
     */
    public static void proxy(HttpRequest httpRequest, HttpServletResponse response)
      throws IOException 
	{
		if( logger.isDebugEnabled() ) logger.debug("proxy(HttpRequest, HttpServletResponse): "+httpRequest);
		
    	HttpURLConnection httpConn = null;
    	String method = httpRequest.getMethod();
    	if( logger.isDebugEnabled() ) logger.debug("metodo richiesta "+method);
    	if( ! method.equalsIgnoreCase("POST") && ! method.equalsIgnoreCase("GET") ) 
    	{
    		IllegalArgumentException ex = new IllegalArgumentException("tipo "+httpRequest+" non ammesso");
    		logger.error("errore: "+ex);
    		throw ex;
    	}
    	
    	OutputStream bodyOutputStream = null;
        
        try
		{
        	if( logger.isDebugEnabled() ) logger.debug("creazione nuova httpConn");
    		httpConn = getNewHttpConn(httpRequest);
    		
    		if( logger.isDebugEnabled() ) logger.debug("setto request method '"+method+"'");
    		httpConn.setRequestMethod(method);
    		
    		if( logger.isDebugEnabled() ) logger.debug("rendering degli headers su httpConn");
    		httpRequest.renderHeaders(httpConn);
		
    		if( logger.isDebugEnabled() ) logger.debug("connessione su httpConn");
    		httpConn.connect();
    		
    		if( httpRequest instanceof HttpPostRequest )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("ottengo il bodyOutputStream");
        		bodyOutputStream = httpConn.getOutputStream();
        		
        		if( logger.isDebugEnabled() ) logger.debug("rendering del corpo della richiesta su bodyOutputStream");
        		((HttpPostRequest) httpRequest).renderBody(bodyOutputStream);
        		
        		if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream");
        		bodyOutputStream.close();
        		bodyOutputStream = null; // per evitare la seconda chiusura in finally
    		}
    		
    		if( logger.isDebugEnabled() ) logger.debug("proxy della risposta");
    		HttpResponse.proxy(httpConn, response);
		}
    	finally
    	{
    		// chiudiamo lo stream in uscita
    		if( bodyOutputStream != null )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream in uscita");
    			try { bodyOutputStream.close(); }
    			catch( Throwable t ) {;}
    		}
    		
			if( logger.isDebugEnabled() ) logger.debug("disconnessione della httpConn");
			try { httpConn.disconnect(); }
			catch( Throwable t ) {;}
    	}
    }
    
    /**
     * Forwards an incoming servlet request to url. HttpRequest.getHttpRequest builds the outgoing
     * request from it, using the given timeout and a null last argument, and HttpResponse.proxy
     * copies the reply back to servletResponse.
     */
    public static void proxy(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String url, int milliSecTimeout)
      throws IOException 
    {
    	if( logger.isDebugEnabled() ) logger.debug("proxy(HttpServletRequest, HttpServletResponse)");
    	
    	HttpRequest proxyRequest = HttpRequest.getHttpRequest(servletRequest, url, milliSecTimeout, null);
    	// The incoming host header is dropped, so HttpURLConnection supplies the Host for the
    	// target url instead of forwarding the original one.
    	proxyRequest.removeHeader("host");
    	
    	HttpURLConnection httpConn = null;
        OutputStream bodyOutputStream = null;
        InputStream bodyInputStream = null;
        try
		{
        	if( logger.isDebugEnabled() ) logger.debug("creazione nuova httpConn");
    		httpConn = getNewHttpConn(proxyRequest);
    		
    		String method = proxyRequest.getMethod();
    		if( logger.isDebugEnabled() ) logger.debug("setto request method '"+method+"'");
    		httpConn.setRequestMethod(method);
    		
    		if( logger.isDebugEnabled() ) logger.debug("rendering degli headers su httpConn");
    		proxyRequest.renderHeaders(httpConn);
    		
    		if( logger.isDebugEnabled() ) logger.debug("connessione su httpConn");
    		httpConn.connect();
    		
    		// Checked before HttpPostRequest, so a request matching both types renders its form
    		// body instead of copying the raw servlet input stream.
    		if( proxyRequest instanceof HttpFormPostRequest )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("ottengo il bodyOutputStream");
        		bodyOutputStream = httpConn.getOutputStream();
        		
        		if( logger.isDebugEnabled() ) logger.debug("rendering del corpo della proxyRequest su bodyOutputStream");
        		((HttpFormPostRequest) proxyRequest).renderBody(bodyOutputStream);
        		
        		if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream");
        		bodyOutputStream.close();
        		bodyOutputStream = null; // per evitare la seconda chiusura in finally
    		}
    		else if( proxyRequest instanceof HttpPostRequest )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("ottengo il bodyOutputStream");
        		bodyOutputStream = httpConn.getOutputStream();
        		
        		if( logger.isDebugEnabled() ) logger.debug("streaming diretto del bodyInputStream verso il bodyOutputStream");
        		bodyInputStream = servletRequest.getInputStream();
        		byte[] buffer = new byte[8192];
        		int readed = 0;
        		int counter = 0;
        		// Copies in chunks of up to 8192 bytes until read returns -1, and a read of 0
        		// bytes writes nothing. counter totals what was sent; for example, reads of 8192
        		// then 1000 bytes log 9192.
        		while ( ( readed = bodyInputStream.read(buffer) ) > -1 )
        		{
        			if( readed > 0 )
        			{
        				counter+=readed;
        				// Each chunk is hex-dumped only when debug logging is on, so a large body
        				// produces a log line for every chunk.
        				if( logger.isDebugEnabled() ) logger.debug("strimmo ["+readed+"]: "+StringUtil.toHexString(buffer,0,readed));
        				bodyOutputStream.write(buffer,0,readed);
        			}
        		}
        		if( logger.isDebugEnabled() ) logger.debug("streaming terminato, inviati "+counter+" bytes");
        		
        		if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream");
        		bodyOutputStream.close();
        		bodyOutputStream = null; // per evitare la seconda chiusura in finally
        		
        		if( logger.isDebugEnabled() ) logger.debug("chiusura bodyInputStream");
        		// The servlet input stream is closed and nulled as well, so the finally block
        		// skips it.
        		bodyInputStream.close();
        		bodyInputStream = null; // per evitare la seconda chiusura in finally
    		}
    		
    		if( logger.isDebugEnabled() ) logger.debug("proxy della risposta proveniente da '"+url+"' verso la HttpServletResponse");
    		HttpResponse.proxy(httpConn, servletResponse);
		}
		finally
		{
			// chiudiamo lo stream in uscita
    		if( bodyOutputStream != null )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("chiusura bodyOutputStream in uscita");
    			try { bodyOutputStream.close(); }
    			catch( Throwable t ) {;}
    		}
    		
    		if( bodyInputStream != null )
    		{
    			if( logger.isDebugEnabled() ) logger.debug("chiusura bodyInputStream in uscita");
    			try { bodyInputStream.close(); }
    			catch( Throwable t ) {;}
    		}
    		
			if( logger.isDebugEnabled() ) logger.debug("disconnessione della httpConn");
			try { httpConn.disconnect(); }
			catch( Throwable t ) {;}
		}
    }
    
    /**
     * No finally block disconnects httpConn here, so the connection stays open inside the returned
     * HttpResponse, which is created with true as its second argument. Only the request body
     * stream is closed.
     */
    public static HttpResponse getConnectedResponse(HttpRequest httpRequest)
      throws IOException 
	{
    	if( logger.isDebugEnabled() ) logger.debug("getConnectedResponse(): "+httpRequest);
    	
    	HttpURLConnection httpConn = getNewHttpConn(httpRequest);
		
		httpConn.setRequestMethod(httpRequest.getMethod());
		
		httpRequest.renderHeaders(httpConn);
		
		httpConn.connect();
		
		if( httpRequest instanceof HttpPostRequest )
		{
			OutputStream bodyOutputStream = null;
    		try
    		{
        		bodyOutputStream = httpConn.getOutputStream();
        		((HttpPostRequest) httpRequest).renderBody(bodyOutputStream);
    		}
    		finally
    		{
    			// If getOutputStream threw, bodyOutputStream is null; the resulting exception is
    			// caught here, so the original IOException still propagates.
    			try { bodyOutputStream.close(); }
    			catch( Throwable t ) {;}
    		}
		}
		
		return new HttpResponse(httpConn,true);
	}
    
    /**
     * Builds the URL, then opens and configures a connection without connecting it; every public
     * method calls this first.
     */
    private static HttpURLConnection getNewHttpConn(HttpRequest httpRequest)
      throws IOException
    {
    	if( logger.isDebugEnabled() ) logger.debug("getNewHttpConn() dalla HttpRequest "+httpRequest);
		URL url = null;
    	String proxyUrl = httpRequest.getProxyUrl();
    	if( proxyUrl!= null && proxyUrl.length() > 0 )
		{ // con proxy: host e porta del proxy, la url completa come file
    		url = new URL(httpRequest.getProtocol(), httpRequest.getProxyUrl(), httpRequest.getProxyPort(), httpRequest.getUrl());
		}
		else
		{
			url = new URL(httpRequest.getUrl());
		}
		if( logger.isDebugEnabled() ) logger.debug("ottengo una httpURLConnection dalla url '"+url+"'");
		// The cast assumes an http or https url; any other protocol returns a different
		// URLConnection type and fails with ClassCastException.
		HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
		if( logger.isDebugEnabled() ) logger.debug("ottenuta una "+httpURLConnection);
        if( httpURLConnection instanceof HttpsURLConnection )
        {
        	HttpsURLConnection httpsURLConnection = (HttpsURLConnection)httpURLConnection;
        	// The SSL socket factory and hostname verifier are replaced only when the request
        	// supplies them; otherwise the connection keeps the platform defaults.
        	if( httpRequest.getSslContext() != null)
        	{
        		if( logger.isDebugEnabled() ) logger.debug("setto il SSLSocketFactory "+httpRequest.getSslContext().getSocketFactory());
        		httpsURLConnection.setSSLSocketFactory(httpRequest.getSslContext().getSocketFactory());
        	}
        	if( httpRequest.getHostnameVerifier() != null )
        	{
        		if( logger.isDebugEnabled() ) logger.debug("setto l'HostnameVerifier "+httpRequest.getHostnameVerifier());
        		httpsURLConnection.setHostnameVerifier(httpRequest.getHostnameVerifier());
        	}
        }
        // Whether redirects are followed is set per connection from the request, not through the
        // global HttpURLConnection default.
        httpURLConnection.setInstanceFollowRedirects(httpRequest.isFollowRedirect());
        httpURLConnection.setDoInput(true);
        // Output is enabled for every method, but only the callers that write a body ever open the
        // output stream.
        httpURLConnection.setDoOutput(true);
        
        // One value serves both the connect and the read timeout; HttpURLConnection treats 0 as
        // waiting indefinitely and rejects a negative value with IllegalArgumentException.
        httpURLConnection.setConnectTimeout(httpRequest.getMilliSecTimeout());
        httpURLConnection.setReadTimeout(httpRequest.getMilliSecTimeout());
        
        return httpURLConnection;
    }
}
