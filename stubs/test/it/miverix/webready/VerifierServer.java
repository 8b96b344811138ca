// Stand-in for the verifier server that UrlVerifierThread asks whether the web is reachable.
// It listens on 127.0.0.1 and points the JVM's HTTP proxy settings at itself, so that the URL
// in the code stays: it answers "Service: elawarekeep" with "Status: OK" for the packages that
// it was started to accept, and "Status: REFUSED" for the rest.
package it.miverix.webready;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class VerifierServer implements Closeable {
	private final HttpServer server;

	public VerifierServer(String... acceptedPackages) throws IOException {
		final List<String> accepted = Arrays.asList(acceptedPackages);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean ok = accepted.contains(exchange.getRequestHeaders().getFirst("Package"));
			exchange.getResponseHeaders().add("Service", "elawarekeep");
			exchange.getResponseHeaders().add("Status", ok ? "OK" : "REFUSED");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** Stops answering: the proxy settings keep pointing at the closed port. */
	@Override
	public void close() {
		server.stop(0);
	}
}
