package com.lanvebex.generic_suggest_servlet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs a GenericSuggestServlet in Jetty, beside a servlet that plays the CV suggest service.
 */
public class GenericSuggestServletTest
{
	/** The JSON the CV answers with status 200. */
	private static final String				cvJson	= "{\"suggestions\":[\"été à\"]}";

	/** What the servlet logged. */
	private static final List<String>		logged	= new CopyOnWriteArrayList<>();

	/** Jetty, hosting both servlets. */
	private static Server					server;

	/** The port of Jetty, and its base URL. */
	private static int						port;

	private static String					base;

	/** The tenant the servlet gives. */
	private static volatile String			tenant;

	/** The status the CV answers, and its reason phrase. */
	private static volatile int				cvStatus;

	private static volatile String			cvReason;

	/** The request URI and form body the CV received. */
	private static volatile String			cvURI, cvBody;

	/**
	 * Starts Jetty with the servlet at /suggest and the CV at /suggest/service/*.
	 */
	@BeforeClass
	public static void start () throws Exception
	{
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new GenericSuggestServlet()
		{
			@Override
			protected String getCVAdress (HttpServletRequest request)
			{
				return "localhost";
			}

			@Override
			protected int getCVPort (HttpServletRequest request)
			{
				return port;
			}

			@Override
			protected String getSecurityTokens (HttpServletRequest request)
			{
				return "security=alice";
			}

			@Override
			protected String getTenant (HttpServletRequest request)
			{
				return tenant;
			}

			@Override
			protected void log (String generatedURL, String postParams, String jsonResult)
			{
				logged.addAll(List.of(generatedURL, postParams, jsonResult));
			}
		}), "/suggest");
		context.addServlet(new ServletHolder(new HttpServlet()
		{
			@Override
			protected void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException
			{
				cvURI = request.getRequestURI();
				cvBody = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (cvStatus != 200) ((Response) response).setStatusWithReason(cvStatus, cvReason);
				else response.getOutputStream().write(cvJson.getBytes(StandardCharsets.UTF_8));
			}
		}), "/suggest/service/*");
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		base = "http://localhost:" + port;
	}

	/**
	 * Stops Jetty.
	 */
	@AfterClass
	public static void stop () throws Exception
	{
		server.stop();
	}

	/**
	 * Sets the servlet on premise and the CV to answer its JSON.
	 */
	@Before
	public void reset ()
	{
		tenant = "";
		cvStatus = 200;
		logged.clear();
	}

	/**
	 * Sends a JSON body to the servlet with a method.
	 */
	private static HttpResponse<String> send (String method, String body) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/suggest")).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A POST is forwarded to the on-premise dictionary of its field, and the CV's JSON comes back and is logged.
	 */
	@Test
	public void postSuggest () throws Exception
	{
		HttpResponse<String> response = send("POST", "{\"query\":\"été a\",\"field\":\"doc:title x\"}");
		String path = "/suggest/service/OnPremise_securedSuggest_doc_58_title%20x";
		String parameters = "output=json&exhaustive=true&q=%C3%A9t%C3%A9+a";
		assertEquals(path, cvURI);
		assertEquals(parameters + "&security=alice", cvBody);
		assertEquals(cvJson, response.body());
		assertEquals("application/json;charset=utf-8", response.headers().firstValue("Content-Type").get());
		assertEquals(List.of(base + path + "?" + parameters, base + path + "?" + cvBody, cvJson), logged);
	}

	/**
	 * A GET whose body holds field and query on separate lines is forwarded to the tenant's dictionary.
	 */
	@Test
	public void getSuggest () throws Exception
	{
		tenant = "t1";
		HttpResponse<String> response = send("GET", "{\n\"field\":\"city\",\n\"query\":\"pa\"\n}");
		assertEquals("/suggest/service/t1_securedSuggest_city", cvURI);
		assertEquals("output=json&exhaustive=true&q=pa&security=alice", cvBody);
		assertEquals(cvJson, response.body());
	}

	/**
	 * A CV status other than 200 comes back as an error object, its reason made safe for JSON; a failing getter gives status 500.
	 */
	@Test
	public void cvError () throws Exception
	{
		cvStatus = 500;
		cvReason = "No \"doc_58_title\"";
		assertEquals("{\"ErrorCode\":\"500\",\"ErrorMessage\":\"No 'doc:title'\"}", send("POST", "{\"query\":\"a\",\"field\":\"doc:title\"}").body());
		tenant = null;
		assertEquals(500, send("POST", "{\"query\":\"a\",\"field\":\"city\"}").statusCode());
	}
}
