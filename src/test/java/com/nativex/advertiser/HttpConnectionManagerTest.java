/*
 * Checks HttpConnectionManager.executeServerRequest against a JDK HttpServer on a loopback port;
 * the handler gzips its reply only when the request's Accept-Encoding mentions gzip, and the
 * method must return the plain JSON text.
 */
package com.nativex.advertiser;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionManagerTest {

	@Test
	public void aReplyGzippedAsTheRequestAllowsIsReadAsText() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			OutputStream out = body;
			// Like a server that honours the request's Accept-Encoding.
			if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				out = new GZIPOutputStream(body);
			}
			out.write("{\"IsNewDevice\":true}".getBytes(StandardCharsets.UTF_8));
			// Closing the gzip stream writes its trailer into the buffer; it must happen before
			// body.size() is read as the content length.
			out.close();
			exchange.sendResponseHeaders(200, body.size());
			exchange.getResponseBody().write(body.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/AppWasRunV2/Put";
			assertEquals("{\"IsNewDevice\":true}", new HttpConnectionManager().executeServerRequest(url, "{}"));
		} finally {
			// Stops at once without a grace period, also when the assert fails.
			server.stop(0);
		}
	}
}
