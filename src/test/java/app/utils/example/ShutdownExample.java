package app.utils.example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import app.utils.config.ServerConfig;
import app.utils.server.ShutdownServlet;

/**
 * A service using the library: serves the management endpoints until a POST to the shutdown
 * endpoint stops it.
 */
public class ShutdownExample {

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress(ServerConfig.getHost(), ServerConfig.getPort()));
		ServletContextHandler mgmt = new ServletContextHandler(server, ServerConfig.getMgmtContextPath());
		if (ServerConfig.getMgmtEndpointsToAdd().contains(ServerConfig.MGMT_SHUTDOWN_ENDPOINT)) {
			mgmt.addServlet(new ServletHolder(new ShutdownServlet(server)), "/" + ServerConfig.MGMT_SHUTDOWN_ENDPOINT);
		}
		server.start();
		server.join();
	}

}
