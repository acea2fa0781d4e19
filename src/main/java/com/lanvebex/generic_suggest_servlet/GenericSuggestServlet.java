package com.lanvebex.generic_suggest_servlet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The GenericSuggestServlet enables the forwarding of a suggest request to
 * the CV system.
 */

public abstract class GenericSuggestServlet extends HttpServlet 
{
	private static final long		serialVersionUID			= 8811989867285669457L;

	/**
	 * Captures up to the next unescaped double quote, so an escaped quote stays inside the value.
	 */
	private static final Pattern	queryRegex                  = Pattern.compile( "query\":\"((?:[^\"\\\\]|\\\\.)+)\"" );

	private static final Pattern	fieldRegex					= Pattern.compile( "field\":\"([^\"]+)\"" );

	private static final String		contentTypeSuggestResponse  = "application/json";

	private static final String		encodingSuggestResponse     = StandardCharsets.UTF_8.name();

	private static final String		suggestServicePath			= "/suggest/service/";

	private static final String		suggestProtocol				= "http://"; //$NON-NLS-1$

	private static final String		suggestFieldPrefix			= "securedSuggest_"; //$NON-NLS-1$

	private volatile String 		CVAdress					= "";
	
	private volatile int 			CVPort						= 0;

	/**
	 * The method responsible to get the address of the target CV system.
	 * 
	 * @param request
	 *                    The received request
	 * @return the host of the CV system
	 * @throws Exception
	 */
	protected abstract String getCVAdress (HttpServletRequest request) throws Exception;

	/**
	 * The method responsible to get the port number of the target CV system.
	 * 
	 * @param request
	 *                    The received request
	 * @return the port of the CV system
	 * @throws Exception
	 */
	protected abstract int getCVPort (HttpServletRequest request) throws Exception;

	/**
	 * The method responsible to get the security tokens to be added to the target CV
	 * system.
	 * 
	 * @param request
	 *                    The received request
	 * @return the security tokens, appended to the request parameters
	 * @throws Exception
	 */
	protected abstract String getSecurityTokens (HttpServletRequest request) throws Exception;

	/**
	 * The method responsible of defining the tenant id according the source of the
	 * call
	 * 
	 * @param request
	 *                    The received request
	 * @return the tenant id, or an empty string when on premise
	 * @throws Exception
	 */
	protected abstract String getTenant (HttpServletRequest request) throws Exception;

	/**
	 * The method responsible to eventually log the sent and received data
	 * 
	 * @param generatedURL
	 *                    The URL with the parameters, without security tokens
	 * @param postParams
	 *                    The URL with the full posted parameters
	 * @param jsonResult
	 *                    The result sent back to the caller
	 */
	protected abstract void log (String generatedURL, String postParams, String jsonResult);

	/**
	 * HttpServlet method to implement POST requests
	 */
	@Override
	protected void doPost (final HttpServletRequest request, final HttpServletResponse response) throws IOException 
	{
		// POST and GET share one path and both read the query from the request body.
		doGet(request, response);
	}

	/**
	 * HttpServlet method to implement GET requests
	 */
	@Override
	protected void doGet (final HttpServletRequest request, final HttpServletResponse response) throws IOException 
	{
		// Extracting the string and field
		String query = "";
		String field = "";
		try (BufferedReader reader = request.getReader()) 
		{
			String line;
			while ((line = reader.readLine()) != null) 
			{
				// Each line is matched separately, so a key split across lines is not found. A
				// later matching line replaces an earlier value, and an empty body leaves both
				// values empty.
				Matcher queryMatcher = queryRegex.matcher(line);
				Matcher fieldMatcher = fieldRegex.matcher(line);
				if (queryMatcher.find()) 
				{
					query = queryMatcher.group(1).replaceAll("\\\\([\"\\\\/])", "$1");
				}
				if (fieldMatcher.find()) 
				{
					field = fieldMatcher.group(1);
				}
			}
		} 

		// Now sending suggestions requests
		HttpURLConnection conn = null;
		try 
		{
			// Step 1 : Building the URL
			// ----
			// Get the CV Host adress
			if ("".equals(this.CVAdress)) this.CVAdress = getCVAdress(request);

			// Get the CV port if not already known
			if (this.CVPort == 0) this.CVPort = getCVPort(request);

			// Getting security Tokens if any
			String securityTokens = getSecurityTokens(request);

			// Extract tenantId
			String tenantId = getTenant(request);
			String tenantPrefix;
			// An empty tenant id gives "OnPremise_". Tenant "t1" gives "t1_".
			if (tenantId.isEmpty()) 
			{
				tenantPrefix = "OnPremise_";
			} else 
			{
				tenantPrefix = tenantId + "_";
			}

			// Building URLs
			StringBuilder urlBuilder = new StringBuilder(64);
			urlBuilder
					.append(suggestProtocol).append(this.CVAdress).append(':').append(this.CVPort)
					.append(suggestServicePath).append(tenantPrefix).append(suggestFieldPrefix)
					.append(URLEncoder.encode(field.replace(":", "_58_"), StandardCharsets.UTF_8.name()).replace("+", "%20"));
			String targetURL = urlBuilder.toString();

			// Preparing URL parameters
			String urlParameters = "output=json&exhaustive=true&q="+ URLEncoder.encode(query, StandardCharsets.UTF_8.name());
			// The tokens follow a literal "&" even when empty.
			String requestBody = urlParameters + "&" + securityTokens;

			// Create connection
			URL url = new URL(targetURL);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");

			// Waits 2 s to connect and 30 s for each read.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(30000);

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes().length));
			conn.setRequestProperty("Content-Language", "en-US");


			conn.setUseCaches(false);
			conn.setDoOutput(true);

			// Sending request
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8.name()))) 
			{
				writer.write(requestBody);
				writer.flush();
			}

			String jsonResult;
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) 
			{
				// A non-200 reply becomes a JSON error object. Double quotes are turned into
				// single quotes so the message cannot end the JSON string, and "_58_" is turned
				// back into ":".
				jsonResult = "{\"ErrorCode\":\"" + conn.getResponseCode() + "\",\"ErrorMessage\":\"" + Objects.toString(conn.getResponseMessage(), "").replace("\"", "'").replace("_58_", ":") + "\"}";
			} else 
			{
				// reading response
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[1024];
				while ((nRead = conn.getInputStream().read(data)) != -1) 
				{
					buffer.write(data, 0, nRead);
				}
				jsonResult = buffer.toString(StandardCharsets.UTF_8.name());
			}

			// The first URL omits the security tokens; the second carries the full body.
			log(targetURL + "?" + urlParameters, targetURL + "?" + requestBody, jsonResult);

			// sending back result
			response.setContentType(contentTypeSuggestResponse);
			response.setCharacterEncoding(encodingSuggestResponse);
			response.getWriter().write(jsonResult);

		} catch (Exception e) 
		{
			// Any failure, including from the abstract getters, is printed and answered with status 500.
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally 
		{	
			if (conn != null) 
			{
				conn.disconnect();
			}
		}
	}
}
