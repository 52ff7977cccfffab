/*
 * Drives the HTTP client against a fresh recording server in each test and checks both sides: what
 * reached the server (method, URI, headers, body) and what the client returned. The tests cover
 * GET parameters and charset decoding, form, raw and multipart posts, redirects, proxies,
 * timeouts, HTTPS with a generated key, streamed responses and forwarding of servlet requests.
 * Multipart bodies are checked by parsing the recorded bytes back with the project's own multipart
 * parser.
 */
package it.eng.bms.http.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eng.bms.http.client.dataCollector.MemoryDataCollector;
import it.eng.bms.http.parser.SimpleMultipartParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SimpleHttpClientTest {

	/**
	 * Multipart body with boundary XYZ holding a text field and a file whose content itself
	 * contains CR LF, so forwarding must keep the bytes exactly.
	 */
	private static final String FORM_BODY = "--XYZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nprova\r\n"
			+ "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
			+ "riga1\r\nriga2\r\n--XYZ--\r\n";

	/**
	 * Holds the key store made by keytool; the folder is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RecordingServer server;

	@Before
	public void start() throws IOException {
		// A new server for each test keeps recorded requests and response settings from leaking
		// between tests; @After stops it.
		server = new RecordingServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	private String received() throws IOException {
		return new String(server.body, "UTF-8");
	}

	/**
	 * Rebuilds a servlet request from the recorded Content-Type (boundary included) and body, so
	 * what the client sent is checked by parsing it back.
	 */
	private List<HttpPart> parseReceived() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setContentType(server.headers.getFirst("Content-Type"));
		request.setContent(server.body);
		return SimpleMultipartParser.parse(request).getParts();
	}

	@Test
	public void getSendsParametersAndHeadersAndDecodesTheBodyByCharset() throws Exception {
		HttpGetRequest get = new HttpGetRequest(server.url("/items"));
		get.addParameter("q", "a b");
		get.addParameter("n", "1");
		get.addHeader("X-Test", "uno");
		server.responseHeaders.put("Content-Type", "text/plain; charset=ISO-8859-1");
		server.responseBody = "perch\u00e9".getBytes("ISO-8859-1");

		HttpResponse response = SimpleHttpClient.execute(get);
		assertEquals("GET", server.method);
		// Parameters may arrive in any order, so the path and the query pairs are compared
		// separately, with the pairs compared as a set.
		assertEquals("/items", server.uri.substring(0, server.uri.indexOf('?')));
		// The space in "a b" is form-encoded as +.
		assertEquals(set("q=a+b", "n=1"), set(server.uri.substring(server.uri.indexOf('?') + 1).split("&")));
		assertEquals("uno", server.headers.getFirst("X-Test"));
		assertEquals(200, response.getCode());
		assertEquals("200 OK", response.getStatusLine());
		// The charset parameter is stripped from the type value but still used for decoding: é is
		// the single byte 0xE9 in ISO-8859-1.
		assertEquals("text/plain", response.getContentTypeValue());
		assertEquals("perch\u00e9", response.getBodyAsString());

		// The body still holds the ISO-8859-1 bytes set above; with no charset, the lone é byte is
		// not read as ISO-8859-1 and comes back as U+FFFD.
		server.responseHeaders.put("Content-Type", "text/plain");
		assertEquals("perch\ufffd", SimpleHttpClient.execute(new HttpGetRequest(server.url("/"))).getBodyAsString());
	}

	@Test
	public void formPostSendsAnUrlEncodedBody() throws Exception {
		HttpFormPostRequest post = new HttpFormPostRequest(server.url("/form"));
		post.addParameter("a", "1");
		post.addParameter("b", "x y");
		// A repeated name is sent twice, and è goes out as its two UTF-8 bytes, %C3%A8.
		post.addParameter("b", "\u00e8");
		SimpleHttpClient.execute(post);
		assertEquals("POST", server.method);
		assertEquals("/form", server.uri);
		assertEquals("application/x-www-form-urlencoded", server.headers.getFirst("Content-Type"));
		assertEquals(set("a=1", "b=x+y", "b=%C3%A8"), set(received().split("&")));
	}

	@Test
	public void rawBodyPost() throws Exception {
		HttpPostRequest post = new HttpPostRequest(server.url("/raw"), "application/json", "UTF-8");
		post.setBody(new MemoryDataCollector("{\"a\":\"\u00e8\"}".getBytes("UTF-8")));
		SimpleHttpClient.execute(post);
		assertEquals("{\"a\":\"\u00e8\"}", received());
		// The request's charset is appended to the declared content type as a parameter.
		assertEquals("application/json; charset=UTF-8", server.headers.getFirst("Content-Type"));
	}

	@Test
	public void multipartFormGoesOutAndParsesBack() throws Exception {
		HttpFormPostMultipartRequest post = new HttpFormPostMultipartRequest(server.url("/upload"));
		post.addParameter("title", "prova \u00e8");
		// The file part holds binary data; assertArrayEquals below checks that every byte survives
		// encoding and parsing.
		byte[] data = {0, 1, (byte) 0xFF, 13, 10, 45, 45, 88};
		post.addPart(new HttpFormFilePart(new MemoryDataCollector(data), "file", "da ta.bin", "application/octet-stream", null));
		SimpleHttpClient.execute(post);
		assertEquals("/upload", server.uri);
		// The client sends a single Content-Type, the one parseReceived uses to find the boundary.
		assertEquals(1, server.headers.get("Content-Type").size());

		List<HttpPart> parts = parseReceived();
		// Parts come back in the order they were added: the text field first, then the file with
		// its spaced name intact.
		assertEquals(2, parts.size());
		HttpFormTextPart text = (HttpFormTextPart) parts.get(0);
		assertEquals("title", text.getPartName());
		assertEquals("prova \u00e8", text.getPartValue());
		HttpFormFilePart file = (HttpFormFilePart) parts.get(1);
		assertEquals("file", file.getPartName());
		assertEquals("da ta.bin", file.getFileName());
		assertEquals("application/octet-stream", file.getContentTypeHeader().getHeaderValue());
		assertArrayEquals(data, file.getDataBytes());
		// Releases the data the parser kept for the file part.
		file.cleanup();
	}

	@Test
	public void redirectLocationIsGivenWhenNotFollowed() throws Exception {
		server.status = 302;
		server.responseHeaders.put("Location", "http://127.0.0.1/elsewhere");
		// An empty body makes RecordingServer send length -1, so the 302 carries no body.
		server.responseBody = new byte[0];
		HttpGetRequest get = new HttpGetRequest(server.url("/old"));
		get.setFollowRedirect(false);
		// With following turned off, the client returns the 302 itself and hands back the Location
		// header unchanged.
		HttpResponse response = SimpleHttpClient.execute(get);
		assertEquals(302, response.getCode());
		assertEquals("http://127.0.0.1/elsewhere", response.getRedirectLocation());
	}

	@Test
	public void proxyHostAndPortReceiveTheFullUrl() throws Exception {
		// The .invalid domain never resolves, so the request can only succeed through the proxy.
		HttpGetRequest get = new HttpGetRequest("http://target.invalid:8080/page");
		get.addParameter("x", "1");
		get.setProxy("127.0.0.1", server.server.getAddress().getPort());
		assertEquals("ok", SimpleHttpClient.execute(get).getBodyAsString());
		// Through a proxy, the request line carries the absolute URL with its query, and the
		// recording server stores that as uri.
		assertEquals("http://target.invalid:8080/page?x=1", server.uri);
	}

	@Test(expected = SocketTimeoutException.class)
	public void aSlowServerTimesOut() throws Exception {
		// The server waits 2000 ms before answering, far past the 300 given to the request, so the
		// read ends in SocketTimeoutException.
		server.delayMillis = 2000;
		SimpleHttpClient.execute(new HttpGetRequest(server.url("/slow"), 300));
	}

	@Test
	public void httpsThroughTheTrustAllContext() throws Exception {
		File keyStore = new File(folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// The output is drained before waitFor so keytool cannot stall on a full pipe; exit code 0
		// means the store was written.
		RecordingServer.readAll(keytool.getInputStream());
		assertEquals(0, keytool.waitFor());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyStore);
		ks.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		// This constructor starts the HTTPS server, and url() builds https URLs for it.
		RecordingServer secure = new RecordingServer(https);
		try {
			HttpGetRequest get = new HttpGetRequest(secure.url("/secure"));
			// The dummy context accepts the self-signed certificate, so the request completes.
			get.setSslContext(HttpRequest.createNewDummySSLContext());
			assertEquals("ok", SimpleHttpClient.execute(get).getBodyAsString());
			assertEquals("/secure", secure.uri);

			// a context with only a key store keeps the platform trust: the self-signed server is refused
			get = new HttpGetRequest(secure.url("/secure"));
			get.setSslContext(HttpRequest.createNewSSLContext(keyStore.getPath(), "changeit", "PKCS12"));
			try {
				SimpleHttpClient.execute(get);
				fail("self-signed certificate trusted");
			} catch (SSLException expected) {
			}
		} finally {
			// @After stops only the default server, so this one is stopped here even when an
			// assertion fails.
			secure.stop();
		}
	}

	@Test
	public void connectedResponseStreamsAndProxiesToAServletResponse() throws Exception {
		server.responseHeaders.put("X-Custom", "1");
		server.responseBody = "streamed".getBytes("UTF-8");
		// A connected response keeps the connection open and exposes the body as a stream;
		// closeConnected releases it.
		HttpResponse response = SimpleHttpClient.getConnectedResponse(new HttpGetRequest(server.url("/stream")));
		assertEquals("streamed", new String(RecordingServer.readAll(response.getInputStream()), "UTF-8"));
		response.closeConnected();

		server.responseHeaders.put("Content-Type", "text/plain; charset=ISO-8859-1");
		// For a chunked reply, proxying copies the status and headers but not Transfer-Encoding,
		// and it keeps the charset in Content-Type.
		server.chunked = true;
		response = SimpleHttpClient.getConnectedResponse(new HttpGetRequest(server.url("/stream")));
		MockHttpServletResponse servletResponse = new MockHttpServletResponse();
		response.proxy(servletResponse);
		response.closeConnected();
		assertEquals(200, servletResponse.getStatus());
		assertEquals("1", servletResponse.getHeader("X-Custom"));
		assertNull(servletResponse.getHeader("Transfer-Encoding"));
		assertEquals("text/plain; charset=ISO-8859-1", servletResponse.getHeader("Content-Type"));
		assertEquals("streamed", servletResponse.getContentAsString());

		try {
			// A buffered response from execute cannot be proxied and raises IllegalStateException.
			SimpleHttpClient.execute(new HttpGetRequest(server.url("/"))).proxy(servletResponse);
			fail("buffered response proxied");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void proxyOfAnHttpRequestToAStreamOrAServletResponse() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is copied to the stream, and the returned response still gives the status.
		HttpResponse response = SimpleHttpClient.proxy(new HttpGetRequest(server.url("/")), out);
		assertEquals(200, response.getCode());
		assertEquals("ok", out.toString("UTF-8"));

		HttpFormPostRequest post = new HttpFormPostRequest(server.url("/"));
		post.addParameter("k", "v");
		MockHttpServletResponse servletResponse = new MockHttpServletResponse();
		SimpleHttpClient.proxy(post, servletResponse);
		assertEquals("k=v", received());
		assertEquals("ok", servletResponse.getContentAsString());

		server.status = 404;
		server.responseBody = "missing".getBytes("UTF-8");
		servletResponse = new MockHttpServletResponse();
		SimpleHttpClient.proxy(new HttpGetRequest(server.url("/none")), servletResponse);
		assertEquals(404, servletResponse.getStatus());
		// For a 404, the servlet response gets the status and a "404 - Not Found" text rather than
		// the server's "missing" body.
		assertEquals("404 - Not Found", servletResponse.getContentAsString());
		try {
			// When writing to a plain stream, the same 404 raises IOException instead.
			SimpleHttpClient.proxy(new HttpGetRequest(server.url("/none")), new ByteArrayOutputStream());
			fail("404 written to the stream");
		} catch (IOException expected) {
		}
	}

	@Test
	public void servletGetIsForwardedAndTheAnswerRelayed() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/items");
		request.addParameter("q", "a b");
		request.addHeader("Host", "front.example");
		request.addHeader("X-Test", "uno");
		server.responseHeaders.put("Content-Type", "text/plain");
		MockHttpServletResponse response = new MockHttpServletResponse();
		SimpleHttpClient.proxy(request, response, server.url("/items"), 5000);
		assertEquals("GET", server.method);
		// The path is that of the target URL, not /app/items, and the query is rebuilt from the
		// request's parameters.
		assertEquals("/items?q=a+b", server.uri);
		assertEquals("uno", server.headers.getFirst("X-Test"));
		// Host is set to the target's host and port; the incoming front.example value is not
		// copied.
		assertEquals("127.0.0.1:" + server.server.getAddress().getPort(), server.headers.getFirst("Host"));
		assertEquals(200, response.getStatus());
		assertEquals("text/plain", response.getHeader("Content-Type"));
		assertEquals("ok", response.getContentAsString());
	}

	@Test
	public void servletFormPostIsForwarded() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/form");
		request.setContentType("application/x-www-form-urlencoded");
		request.addParameter("a", "1");
		request.addParameter("b", "x y");
		MockHttpServletResponse response = new MockHttpServletResponse();
		SimpleHttpClient.proxy(request, response, server.url("/form"), 5000);
		assertEquals("/form", server.uri);
		// The list comparison proves that exactly one Content-Type header was sent.
		assertEquals(Arrays.asList("application/x-www-form-urlencoded"), server.headers.get("Content-Type"));
		assertEquals(set("a=1", "b=x+y"), set(received().split("&")));
		assertEquals("ok", response.getContentAsString());
	}

	@Test
	public void servletMultipartPostKeepsItsContentType() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/upload");
		request.setContentType("multipart/form-data; boundary=XYZ");
		request.setContent(FORM_BODY.getBytes("UTF-8"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		SimpleHttpClient.proxy(request, response, server.url("/upload"), 5000);
		assertEquals(Arrays.asList("multipart/form-data; boundary=XYZ"), server.headers.get("Content-Type"));
		// The multipart body is forwarded byte for byte with its original boundary, so both parts
		// parse back.
		assertEquals(FORM_BODY, received());
		List<HttpPart> parts = parseReceived();
		assertEquals("prova", ((HttpFormTextPart) parts.get(0)).getPartValue());
		assertEquals("riga1\r\nriga2", new String(parts.get(1).getDataBytes(), "UTF-8"));
		parts.get(1).cleanup();
		assertEquals("ok", response.getContentAsString());

		request = new MockHttpServletRequest("POST", "/app/mixed");
		request.setContentType("multipart/mixed; boundary=XYZ");
		request.setContent("--XYZ\r\n\r\nuno\r\n--XYZ--\r\n".getBytes("UTF-8"));
		SimpleHttpClient.proxy(request, new MockHttpServletResponse(), server.url("/mixed"), 5000);
		// A multipart/mixed type is also kept as given.
		assertEquals(Arrays.asList("multipart/mixed; boundary=XYZ"), server.headers.get("Content-Type"));
		assertTrue(received().startsWith("--XYZ\r\n"));
	}
}
