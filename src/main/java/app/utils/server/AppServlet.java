/*
 * Base servlet that carries a Camel context fixed at construction; the no-argument constructor
 * leaves it null for subclasses that need none.
 */
package app.utils.server;

import javax.servlet.http.HttpServlet;

import org.apache.camel.CamelContext;

@SuppressWarnings("serial")
public abstract class AppServlet extends HttpServlet {

	private final CamelContext camelContext;

	public AppServlet() {
		this(null);
	}

	public AppServlet(CamelContext camelContext) {
		this.camelContext = camelContext;
	}

	public CamelContext getCamelContext() {
		return camelContext;
	}

}
