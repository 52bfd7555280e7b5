/*
 * Runs HttpRedirectResolver against a local HTTP server to see where a redirect chain ends. Before
 * each test the server starts on a free port; it answers /final with 200 and every other path with
 * 302. resolve gives the resolver a callback that collects results, waits until the first one
 * arrives and returns it.
 */
package com.nativex.monetization.communication;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.dalbelio.Await;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRedirectResolverTest {
	HttpServer server;
	String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, so base has to be read back from the bound
		// address afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// /hop sends to /final by a relative location; /loop sends back to itself.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/hop")) {
				exchange.getResponseHeaders().set("Location", "/final");
			} else if (path.equals("/loop")) {
				exchange.getResponseHeaders().set("Location", base + "/loop");
			}
			// Length -1 sends no body. Any path but /final gets 302, but only /hop and /loop carry
			// a Location.
			exchange.sendResponseHeaders(path.equals("/final") ? 200 : 302, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	String resolve(String url) throws Exception {
		// The callback may run on another thread, so the list is synchronized; only the first
		// result counts.
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		new HttpRedirectResolver(results::add).execute(Uri.parse(url));
		Await.until(() -> !results.isEmpty());
		return results.get(0);
	}

	@Test
	public void aRelativeLocationIsFollowedFromTheAddressThatGaveIt() throws Exception {
		// /hop's Location is the relative /final, so the expected result joins it to the host and
		// port of the address that sent it.
		assertEquals(base + "/final", resolve(base + "/hop"));
	}

	@Test
	public void aRedirectBackToAnAddressAlreadyReachedEnds() throws Exception {
		// /loop redirects to its own address, so the resolver must stop there and report that
		// address.
		assertEquals(base + "/loop", resolve(base + "/loop"));
	}
}
