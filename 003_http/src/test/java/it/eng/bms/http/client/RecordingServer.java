/*
 * Serves every path from one handler that stores the latest exchange's method, URI, headers and
 * body in volatile fields, then replies from the public response settings. A test sets those
 * settings before sending its request and reads the recorded fields once the client call returns.
 * The second constructor starts a server that was prepared elsewhere, such as an HTTPS one.
 */
package it.eng.bms.http.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test target: the JDK's HttpServer on 127.0.0.1 with an ephemeral port. It records the last
 * request and answers with the configured status, headers and body.
 */
public class RecordingServer implements HttpHandler {

	public final HttpServer server;
	public volatile String method;
	public volatile String uri;
	public volatile Headers headers;
	public volatile byte[] body;

	public int status = 200;
	public Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
	public byte[] responseBody = "ok".getBytes();
	public long delayMillis;
	public boolean chunked;

	public RecordingServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads the real one back.
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	public RecordingServer(HttpServer server) {
		this.server = server;
		server.createContext("/", this);
		// A cached pool runs each exchange on its own thread, so one delayed exchange does not
		// stall the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		String scheme = server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	public void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		uri = exchange.getRequestURI().toString();
		headers = exchange.getRequestHeaders();
		// The request body is read to its end before replying, so body holds every byte the client
		// sent.
		body = readAll(exchange.getRequestBody());
		if (delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		// A length of 0 makes the server send chunked encoding, -1 sends no body at all, and any
		// other value is a fixed Content-Length; the default "ok" goes out as length 2.
		exchange.sendResponseHeaders(status, chunked ? 0 : responseBody.length == 0 ? -1 : responseBody.length);
		OutputStream out = exchange.getResponseBody();
		out.write(responseBody);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
