package com.lanvebex.generic_suggest_servlet.example;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.lanvebex.generic_suggest_servlet.GenericSuggestServlet;

/**
 * An example web app's suggest servlet, forwarding to the CV system named by system properties.
 */
public class ExampleSuggestServlet extends GenericSuggestServlet
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * The host of the CV system: system property cv.host, default localhost.
	 */
	@Override
	protected String getCVAdress (HttpServletRequest request)
	{
		return System.getProperty("cv.host", "localhost");
	}

	/**
	 * The port of the CV system: system property cv.port, default 9090.
	 */
	@Override
	protected int getCVPort (HttpServletRequest request)
	{
		return Integer.getInteger("cv.port", 9090);
	}

	/**
	 * The security tokens: system property cv.tokens, default none.
	 */
	@Override
	protected String getSecurityTokens (HttpServletRequest request)
	{
		return System.getProperty("cv.tokens", "");
	}

	/**
	 * The tenant: the request parameter tenant, empty when absent.
	 */
	@Override
	protected String getTenant (HttpServletRequest request)
	{
		String tenant = request.getParameter("tenant");
		return tenant == null ? "" : tenant;
	}

	/**
	 * Prints the URL with its parameters and the JSON result.
	 */
	@Override
	protected void log (String generatedURL, String postParams, String jsonResult)
	{
		System.out.println(generatedURL + " -> " + jsonResult);
	}

	/**
	 * Starts Jetty on port 8080 (system property port) with this servlet at /suggest.
	 */
	public static void main (String[] args) throws Exception
	{
		Server server = new Server(Integer.getInteger("port", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ExampleSuggestServlet.class, "/suggest");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
