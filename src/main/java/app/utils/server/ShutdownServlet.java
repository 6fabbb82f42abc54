/*
 * Answers a POST with status 200 at once and stops the running services on a background thread.
 * Each constructor sets either the CXF Jetty engine or the Jetty server and leaves the other null.
 * One single-thread executor runs the queued tasks in turn, so Camel and CXF stop before the Jetty
 * server does.
 */
package app.utils.server;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class ShutdownServlet extends AppServlet {

	
	private final Server server;
	private final JettyHTTPServerEngine serverEngine;
	
	private static Logger LOG = LoggerFactory.getLogger(ShutdownServlet.class);

	public ShutdownServlet(CamelContext context, final JettyHTTPServerEngine serverEngine) {
		super(context);
		this.serverEngine = serverEngine;
		// With a null server, the second task below does nothing.
		this.server = null;
	}

	public ShutdownServlet(Server server) {
		this.server = server;
		this.serverEngine = null;
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A single worker thread runs the two submitted tasks strictly in submission order.
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.submit(() -> {
			// The half-second pause lets doPost set the status and return before anything starts
			// stopping.
			try {
				// wait 0.5s
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LOG.error("Interrupted");
				Thread.interrupted();
			}
			if (null != getCamelContext()) {
				LOG.info("Shutting down Camel routes, bye...");
				getCamelContext().shutdown();
			}
			// in case we are using cxf, stop it
			if (serverEngine != null) {
				serverEngine.shutdown();
			}
		});
		
		// shut down the Jetty server, in case we have one
		service.submit(() -> {
			try {
				if(server!=null) {
					LOG.info("Shutting down Jetty server, bye...");
					server.stop();
				}
			} catch (Exception e) {
				LOG.error("Exception during shutdown", e);
			} 
		});
		// don't wait for the services to terminate
		service.shutdown();
		// The executor shutdown above only refuses new tasks while the queued ones still run, so
		// this status is set without waiting for them.
		response.setStatus(HttpServletResponse.SC_OK);
	}

}
