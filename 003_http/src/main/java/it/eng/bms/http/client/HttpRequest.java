/*
 * Describes an outgoing HTTP or HTTPS request and builds its parts: method, base URL, charset,
 * timeout, proxy, redirect and TLS settings, plus per-name lists of headers and parameters. Add
 * methods append a value under a name, and set methods replace every value for that name.
 * Parameters are URL-encoded on demand into a cached query string that getUrl appends to the base
 * URL, and each parameter mutator clears that cache. A static factory mirrors an incoming servlet
 * request by choosing a subclass from its method and content type, then copying headers,
 * parameters and, when asked, the body. Static helpers build SSLContext objects for setSslContext,
 * and renderHeaders copies the headers onto an HttpURLConnection.
 */
package it.eng.bms.http.client;

import it.eng.bms.collection.InsensitiveHashtable;
import it.eng.bms.http.client.dataCollector.DataCollector;
import it.eng.bms.http.client.header.ContentTypeHeader;
import it.eng.bms.security.ssl.dummy.DummyTrustManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses are chosen by getHttpRequest from the request method and content type, and each must
 * implement cleanup.
 */
public abstract class HttpRequest {
  private static final Logger logger = Logger.getLogger(HttpRequest.class);

  /**
   * CRLF is pure ASCII, so the platform-default encoding used by getBytes yields the same two
   * bytes in any ASCII-compatible charset.
   */
  public static final byte[] NEWLINE_BYTES = "\r\n".getBytes();
  public static final String  HTTP_REQUEST_METHOD_POST = "POST";
  public static final String  HTTP_REQUEST_METHOD_GET = "GET";
  /**
   * Not final, so changing it affects every request built afterwards through a constructor that
   * relies on the default.
   */
  public static String DEFAULT_CHARSET = "UTF-8";
  /**
   * 15000 ms is a 15 second default.
   */
  public static int DEFAULT_REQUEST_TIMEOUT_MILLISEC = 15000;


  /**
   * Header names go through InsensitiveHashtable, while parameters use a plain Hashtable, so
   * parameter lookups match names exactly as given.
   */
  protected Map<String, List<HttpHeader>> headersMap = new InsensitiveHashtable();
  protected Map<String, List<HttpParam>> parametersMap = new Hashtable<>();

  /**
   * Cached result of getQueryString; null means it must be rebuilt from parametersMap on the next
   * call.
   */
  private String queryString;
  private String charsetName;
  private String method;
  private String protocol;
  private String url;
  private String proxyUrl;
  /**
   * -1 marks the proxy port as not set.
   */
  private int proxyPort = -1;
  private boolean followRedirect = true;
  private int milliSecTimeout;
  /**
   * Joins the base URL to the generated query string; the constructor switches it to '&' when the
   * URL already has a query.
   */
  private char querySeparator = '?';
  private SSLContext sslContext;
  private HostnameVerifier hostnameVerifier;


  protected HttpRequest(String method, String url) {
    this(method, url, DEFAULT_CHARSET, DEFAULT_REQUEST_TIMEOUT_MILLISEC);
  }


  protected HttpRequest(String method, String url, String charsetName) {
    this(method, url, charsetName, DEFAULT_REQUEST_TIMEOUT_MILLISEC);
  }
  

  protected HttpRequest(String method, String url, int milliSecTimeout) {
    this(method, url, DEFAULT_CHARSET, milliSecTimeout);
  }

  @Override
  public String toString() {
    return new StringBuilder("HttpRequest[method=").append(method).append(" protocol=").append(protocol)
            .append(" url='").append(url).append("'")
            .append(" proxyUrl='").append(proxyUrl).append("'")
            .append(" proxyPort=").append(proxyPort)
            .append(" followRedirect=").append(followRedirect)
            .append(" headers=").append(headersMap).append(" params=").append(parametersMap)
            .append("]").toString();
  }


  /**
   * Fills every field the other constructors delegate here, falls back to DEFAULT_CHARSET for a
   * null or empty charset, and rejects any URL whose scheme is not http or https. A null url fails
   * with NullPointerException at indexOf.
   */
  protected HttpRequest(String method, String url, String charsetName, int milliSecTimeout) {
    this.method = method;
    this.url = url;
    this.milliSecTimeout = milliSecTimeout;

    this.charsetName = charsetName;
    if (charsetName == null || charsetName.length() == 0) this.charsetName = DEFAULT_CHARSET;

    if (url.indexOf("?") > 0) querySeparator = '&';

    String urlToLowerCase = url.toLowerCase();
    if (urlToLowerCase.startsWith("http:")) {
      this.protocol = "http";
    } else if (urlToLowerCase.startsWith("https:")) {
      this.protocol = "https";
    } else {
      throw new IllegalArgumentException("parametro url non specifica un protocollo http valido");
    }
  }





  /**
   * Key managers are built only when a keystore path is given; otherwise the context presents no
   * client certificate. The keyStoreProvider value is passed to KeyStore.getInstance as the
   * keystore type, with JKS when it is empty. The same password opens the store and its keys, so
   * it must be non-null whenever a path is given.
   */
  public static SSLContext createNewSSLContext(String keyStoreFilePath, String keyStorePassword,  
          String keyStoreProvider) throws GeneralSecurityException, IOException {
    KeyManager[] keyManagers = null;
    if (keyStoreFilePath != null && keyStoreFilePath.length() > 0) {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); 

      KeyStore ks = null;
      if (keyStoreProvider != null && keyStoreProvider.length() != 0) {
        ks = KeyStore.getInstance(keyStoreProvider);
      } else {
        ks = KeyStore.getInstance("JKS");
      }

      FileInputStream fis = null;
      try {
        fis = new FileInputStream(keyStoreFilePath);
        ks.load(fis, keyStorePassword.toCharArray());
        kmf.init(ks, keyStorePassword.toCharArray());
        keyManagers = kmf.getKeyManagers();
      } finally {
        // Errors from close are swallowed so they cannot replace an exception thrown while loading
        // the keystore.
        try { 
          fis.close(); 
        } catch (Throwable exc) { 
          // ignore
        }
      }
    }
    // Use the platform default trust managers
    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContext.init(keyManagers, null, new SecureRandom());
    
    return sslContext;
  }
  
  /**
   * No key managers are installed, so this context offers no client certificate; callers attach it
   * to a request with setSslContext.
   */
  public static SSLContext createNewDummySSLContext() throws GeneralSecurityException, IOException {
    // create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[] { new DummyTrustManager() };
    
    // Install the all-trusting trust manager
    SSLContext sslContext = SSLContext.getInstance("SSL");
    KeyManager[] keyManager = null;
    sslContext.init(keyManager, trustAllCerts, new SecureRandom());
    
    return sslContext;
  }
  


  public String getMethod() {
    return method;
  }

  /**
   * Walks every name and every value of that name and emits encoded name=value pairs joined by
   * '&'. Example: a=["1","2"] and b=["x y"] give "a=1&a=2&b=x+y", although the order of names
   * follows Hashtable iteration, not insertion order. The result is reused until a parameter
   * mutator resets queryString to null.
   */
  protected String getQueryString() throws UnsupportedEncodingException {
    if (this.queryString == null) {
      StringBuffer sb = new StringBuffer(256);
      for (Map.Entry<String, List<HttpParam>> entry : getParameters().entrySet()) {
        for (HttpParam httpParam : entry.getValue()) {
          sb.append(URLEncoder.encode(entry.getKey(), getCharset()) + "=");
          if (httpParam.getValue() != null) {
            sb.append(URLEncoder.encode(httpParam.getValue(), getCharset()));
          }
          sb.append("&");
        }
      }
      // Drops the trailing '&' left by the loop; when there are no parameters the query string is
      // "".
      if (sb.length() > 0) sb.setLength(sb.length() - 1);
      queryString = sb.toString();
    }
    return queryString;
  }

  public String getUrl() throws UnsupportedEncodingException {
    // Without parameters the base URL is returned as given, so no dangling separator is appended.
    if (hasParameters()) return this.url + this.querySeparator + getQueryString();
    return this.url;
  }

  /**
   * Always the URL as passed to the constructor, without the generated query string.
   */
  public final String getBaseUrl() {
    return this.url;
  }

  public String getCharset() {
    return this.charsetName;
  }

  public int getMilliSecTimeout() {
    return this.milliSecTimeout;
  }

  public String getProtocol() {
    return this.protocol;
  }

  public int getProxyPort() {
    return this.proxyPort;
  }

  public String getProxyUrl() {
    return this.proxyUrl;
  }

  public boolean isFollowRedirect() {
    return this.followRedirect;
  }
  

  public SSLContext getSslContext() {
    return this.sslContext;
  }

  public HostnameVerifier getHostnameVerifier() {
    return hostnameVerifier;
  }

  public char getQuerySeparator() {
    return querySeparator;
  }

  public void setMilliSecTimeout(int milliSecTimeout) {
    this.milliSecTimeout = milliSecTimeout;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setProxyUrl(String proxyUrl) {
    this.proxyUrl = proxyUrl;
  }

  public void setFollowRedirect(boolean followRedirect) {
    this.followRedirect = followRedirect;
  }


  public void setSslContext(SSLContext sslContext) {
    this.sslContext = sslContext;
  }



  public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
    this.hostnameVerifier = hostnameVerifier;
  }

  /**
   * Port is set before host, but both are plain field writes, so the order has no effect.
   */
  public void setProxy(String proxyUrl, int proxyPort) {
    setProxyPort(proxyPort);
    setProxyUrl(proxyUrl);
  }


  /**
   * addRequestProperty appends rather than replaces, so each value in a name's list is sent as a
   * separate request property under that name. Each value is produced by the header's own
   * renderValueLine.
   */
  public void renderHeaders(HttpURLConnection httpConn) {
    String valueLine = null;
    for (List<HttpHeader> headerList : this.headersMap.values()) {
      for (HttpHeader header : headerList) {
        valueLine = header.renderValueLine();
        if (logger.isDebugEnabled()) {
          logger.debug(
                  new StringBuilder("httpConn.addRequestProperty '")
                  .append(header.getHeaderName())
                  .append("': '").append(valueLine).append("'").toString());
        }
        httpConn.addRequestProperty(header.getHeaderName(), valueLine);
      }
    }
  }

  public abstract void cleanup();

  /**
   * Builds a request that mirrors servletRequest for forwarding to url. The charset comes from the
   * servlet request, or DEFAULT_CHARSET when it is blank. A GET becomes HttpGetRequest, and any
   * other method is classified by content type. Headers and parameters are then copied, and the
   * body goes into bodyDataCollector when one is given.
   */
  public static HttpRequest getHttpRequest(HttpServletRequest servletRequest, String url, int milliSecTimeout, DataCollector bodyDataCollector)
        throws IOException {
      HttpRequest request = null;
      String charsetName = servletRequest.getCharacterEncoding();
      if (StringUtils.isBlank(charsetName)) charsetName = DEFAULT_CHARSET;
      if (servletRequest.getMethod().equalsIgnoreCase("get")) {
          if (logger.isDebugEnabled()) logger.debug(
    		          new StringBuilder("creo una request di tipo HttpGetRequest per la url '")
    		          .append(url).append("'").toString());
          
          request = new HttpGetRequest(url, charsetName, milliSecTimeout);
      } else {
          ContentTypeHeader contentTypeHeader = new ContentTypeHeader(null);
          contentTypeHeader.populate(servletRequest.getContentType());
          
          // Lowercased once so that the startsWith("multipart/") test below is as case-insensitive
          // as the equalsIgnoreCase tests.
          String contentType = contentTypeHeader.getHeaderValue().toLowerCase();
          if (logger.isDebugEnabled()) logger.debug(
      		          new StringBuilder("content-type dalla HttpServletRequest '")
                      .append(contentType).append("'").toString());
          
          if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
              if (logger.isDebugEnabled()) logger.debug(
      		          new StringBuilder("creo una request di tipo HttpFormPostRequest per la url '")
                      .append(url).append("'").toString());
                  
              request = new HttpFormPostRequest(url, charsetName, milliSecTimeout);
          } else if (contentType.equalsIgnoreCase("multipart/form-data")) {
              if (logger.isDebugEnabled()) logger.debug(
        		       new StringBuilder("creo una request di tipo HttpFormPostMultipartRequest per la url '")
                       .append(url).append("'").toString());
              
              request = new HttpFormPostMultipartRequest(url, charsetName, milliSecTimeout);
          } else if (contentType.startsWith("multipart/")) {
              if (logger.isDebugEnabled()) logger.debug(
                   new StringBuilder("creo una request di tipo HttpPostMultipartRequest per la url '")
                   .append(url).append("'").toString());
              
              // Example: "multipart/mixed" reaches this branch, and the lowercased content type is
              // handed to the request.
              request = new HttpPostMultipartRequest(url, contentType, charsetName, milliSecTimeout);
          } else {
              if (logger.isDebugEnabled()) logger.debug(
                  new StringBuilder("creo una request di tipo HttpPostRequest per la url '")
                  .append(url).append("'").toString());

              request = new HttpPostRequest(url, milliSecTimeout);
          }
      }

      if (logger.isDebugEnabled()) logger.debug("copia degli headers dalla HttpServletRequest");
      Enumeration<String> namesEnumer = servletRequest.getHeaderNames();
      String name = null, value = null;
      Enumeration<String> valuesEnumer = null;
      // The flag spans all header names, so a second content-length entry is skipped even if the
      // servlet reports it under a different letter case.
      boolean contentLengthAdded = false;
      while (namesEnumer.hasMoreElements()) {
          name = namesEnumer.nextElement();

          valuesEnumer = servletRequest.getHeaders(name);
          while (valuesEnumer.hasMoreElements())         {
              value = valuesEnumer.nextElement(); 
              
              if (logger.isDebugEnabled()) logger.debug(
                      new StringBuilder("copio header '").append(name)
                      .append("': '").append(value).append("'").toString());
              
              // only the first content-length header is copied
              if (name.equalsIgnoreCase("content-length")) {
                  if (contentLengthAdded) continue; 
                  contentLengthAdded = true;
              }
              // the incoming content-type (with its boundary) replaces the one set by the constructor
              if (name.equalsIgnoreCase("content-type")) request.setHeader(name, value);
              else request.addHeader(HttpHeader.createNearestHttpHeader(name, value));
          }
      }

      if (logger.isDebugEnabled()) logger.debug("copia dei parametri dalla HttpServletRequest");
      namesEnumer = servletRequest.getParameterNames();
      while (namesEnumer.hasMoreElements()) {
       name = namesEnumer.nextElement();
       // Every value of a repeated parameter is copied, so "a=1&a=2" yields two entries under a.
       String[] parameterValues = servletRequest.getParameterValues(name);
       for (String pvalue : parameterValues) {
         if (logger.isDebugEnabled()) logger.debug(
                 new StringBuilder("copio param '").append(name)
                 .append("'='").append(pvalue).append("'").toString());
         
         request.addParameter(name, pvalue);
       }      
      }

      // Url-encoded form bodies are skipped because the servlet has already turned that body into
      // the parameters copied above.
      if (bodyDataCollector != null && !(request instanceof HttpFormPostRequest)) {
       InputStream is = null;
       try {
         is = servletRequest.getInputStream();
         bodyDataCollector.appendBytes(is);
       } finally {
         // Errors from close are swallowed so they cannot hide an exception raised while
         // collecting the body.
         try { is.close(); } catch (Throwable exc) { }
       }
      }
      return request;
    }
  

 
  /**
   * A blank name throws, while a null value is ignored and null is returned.
   * createNearestHttpHeader picks the HttpHeader type for the name.
   */
  public HttpHeader addHeader(String name, String value) {
    if (StringUtils.isBlank(name)) 
      throw new IllegalArgumentException("nome header nullo o vuoto non ammesso");
      
    if (value == null) return null;
    
    HttpHeader header = HttpHeader.createNearestHttpHeader(name, value);
    
    addHeader(header);
    
    return header;
  }
  
  public void addHeader(HttpHeader header) {
    if (header == null) 
        throw new IllegalArgumentException("HttpHeader nullo non ammesso");
    
    // Headers with a null value are dropped silently instead of being stored.
    if (header.getHeaderValue() == null) return;

    String name = header.getHeaderName();
    
    // The first header for a name creates its list, and later ones are appended, so duplicates are
    // kept in arrival order.
    List<HttpHeader> headerEnum = headersMap.get(name);
    if (headerEnum == null) {
      headerEnum = new ArrayList<HttpHeader>();
      headersMap.put(name, headerEnum);
    }
    headerEnum.add(header);
  }

  /**
   * Remove header values by name, if found
   *
   * @param name header name
   * @param value header value
   * @return added HttpHeader
   */
  public HttpHeader setHeader(String name, String value) {
    // Whitespace-only names are rejected here, as they are in addHeader.
    if (StringUtils.isBlank(name)) 
      throw new IllegalArgumentException("nome header nullo o vuoto non ammesso");

    if (value == null) return null;

    // An existing list is cleared in place rather than replaced, so a list obtained earlier from
    // getHeader sees the new single value.
    List<HttpHeader> headerEnum = headersMap.get(name);
    if (headerEnum == null) {
      headerEnum = new ArrayList<HttpHeader>();
      headersMap.put(name, headerEnum);
    }
    else headerEnum.clear();

    HttpHeader header = HttpHeader.createNearestHttpHeader(name, value);
    headerEnum.add(header);
    return header;
  }

  public boolean hasHeaders() {
    return !headersMap.isEmpty();
  }

  /**
   * Returns the live map, so edits made through it skip the name and value checks of the add and
   * set methods.
   */
  public Map<String, List<HttpHeader>> getHeaders() {
    return headersMap;
  }
  
  public List<HttpHeader> getHeader(String name) {
    return headersMap.get(name);
  }
  
  /**
   * Returns the removed list, or null when the name had no headers.
   */
  public List<HttpHeader> removeHeader(String name) {
    List<HttpHeader> headerEnum = headersMap.remove(name);
    if (headerEnum != null) queryString = null;
    return headerEnum;
  }
  
  public void removeAllHeaders() {
    headersMap.clear();
  }
 
  /**
   * Same rules as the header variant: a blank name throws, and a null value adds nothing and
   * returns null.
   */
  public HttpParam addParameter(String name, String value) {
    if (StringUtils.isBlank(name)) 
      throw new IllegalArgumentException("nome parametro nullo o vuoto non ammesso");
      
    if (value == null) return null;
    
    HttpParam param = new HttpParam(name, value);
    
    addParameter(param);
    
    return param;
  }
  
  public void addParameter(HttpParam param) {
    if (param == null) 
        throw new IllegalArgumentException("HttpParam nullo non ammesso");
    
    // Parameters with a null value are dropped, so getQueryString normally encodes only non-null
    // values.
    if (param.getValue() == null) return;

    String name = param.getName();
    
    List<HttpParam> paramEnum = parametersMap.get(name);
    if (paramEnum == null) {
      paramEnum = new ArrayList<HttpParam>();
      parametersMap.put(name, paramEnum);
    }
    paramEnum.add(param);
    // Any new value changes the encoded query, so the cache is cleared.
    queryString = null;
  }

  /**
   * Remove param values by name, if found
   *
   * @param name param name
   * @param value param value
   * @return added HttpParam
   */
  public HttpParam setParameter(String name, String value) {
    // Only null or empty names are rejected here, so a whitespace-only name passes, unlike in
    // addParameter.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("param name is null or empty");
      
    if (value == null) return null;

    // Clears an existing list in place, as setHeader does, then stores the single new value and
    // clears the query cache.
    List<HttpParam> paramEnum = parametersMap.get(name);
    if (paramEnum == null) {
      paramEnum = new ArrayList<HttpParam>();
      parametersMap.put(name, paramEnum);
    }
    else paramEnum.clear();

    HttpParam param = new HttpParam(name, value);
    paramEnum.add(param);
    queryString = null;
    return param;
  }

  public boolean hasParameters() {
    return !parametersMap.isEmpty();
  }

  /**
   * Returns the live map; edits made directly through it do not clear the cached query string, so
   * getQueryString may still return the old encoding.
   */
  public Map<String, List<HttpParam>> getParameters() {
    return parametersMap;
  }
  
  public List<HttpParam> getParameter(String name) {
    return parametersMap.get(name);
  }
  
  /**
   * Returns the removed values, or null when the name was absent, and clears the cache only when
   * something was removed.
   */
  public List<HttpParam> removeParameter(String name) {
    List<HttpParam> paramEnum = parametersMap.remove(name);
    if (paramEnum != null) queryString = null;
    return paramEnum;
  }
  
  /**
   * After this, hasParameters is false, so getUrl returns the base URL, and the cleared cache
   * rebuilds as "".
   */
  public void removeAllParameters() {
    parametersMap.clear();
    queryString = null;
  }
 }
