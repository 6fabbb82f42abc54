/*
 * Tests that a POST to /mgmt/shutdown stops whatever the servlet was given: a plain Jetty server
 * in one test, and a Camel context with a CXF Jetty engine in the other. Each test starts the
 * server, sends the request through post, expects status 200 and then waits up to ten seconds for
 * the shutdown. The servlet must therefore answer the request before the server stops.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.service.ServiceSupport;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class ShutdownServletTest {

	@Test
	void postStopsJettyServer() throws Exception {
		// Port 0 lets Jetty bind a free port; the real port is read from the first connector after
		// start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		new ServletContextHandler(server, "/mgmt").addServlet(new ServletHolder(new ShutdownServlet(server)), "/shutdown");
		server.start();

		assertEquals(200, post(((ServerConnector) server.getConnectors()[0]).getLocalPort()));
		// join returns only once the server has stopped, and the preemptive timeout fails the test
		// instead of letting it hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), server::join);
	}

	@Test
	void postStopsCamelContextAndCxfEngine() throws Exception {
		int port;
		// The engine is created with a fixed port, so a free one is found by binding a socket to
		// port 0 and closing it before the engine uses the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		CamelContext camelContext = new DefaultCamelContext();
		JettyHTTPServerEngine engine = new JettyHTTPServerEngineFactory().createJettyHTTPServerEngine("127.0.0.1", port, "http");
		// No server is given here, because the handler is attached to the engine through
		// setHandlers.
		ServletContextHandler mgmt = new ServletContextHandler(null, "/mgmt");
		mgmt.addServlet(new ServletHolder(new ShutdownServlet(camelContext, engine)), "/shutdown");
		engine.setHandlers(List.of(mgmt));
		// a CXF endpoint held by a Camel route: it goes when Camel stops the route
		URL endpoint = new URL("http://127.0.0.1:" + port + "/services/hello");
		engine.addServant(endpoint, new JettyHTTPHandler(BusFactory.getDefaultBus()));
		// This service is registered with the context so that its doStop runs, and the servant is
		// removed, when Camel stops.
		camelContext.addService(new ServiceSupport() {
			@Override
			protected void doStop() {
				engine.removeServant(endpoint);
			}
		});
		camelContext.start();

		assertEquals(200, post(port));
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// Polls every 100 ms until Camel reports stopped and nothing accepts connections on
			// the port any more.
			while (!camelContext.isStopped() || answers(port)) {
				Thread.sleep(100);
			}
		});
	}

	private static int post(int port) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mgmt/shutdown"))
				.POST(HttpRequest.BodyPublishers.noBody()).build();
		// The response body is discarded, and only the status code is returned.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	/**
	 * Returns true if a TCP connection to the port succeeds; the socket is closed at once.
	 */
	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
