/*
 * A stand-in for the CV system's suggest service, which can't be had here. Start it from the
 * project root with "java stubs/CvSuggestService.java [port]" (default 9090). It answers
 * POST /suggest/service/<dictionary> with the lines of stubs/dictionaries/<dictionary>.txt that
 * start with the form parameter q, ignoring case, and 404 where no such dictionary exists.
 */

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves the dictionaries under stubs/dictionaries as the CV suggest service.
 */
public class CvSuggestService
{
	/**
	 * Listens on 127.0.0.1 at the port given, default 9090.
	 */
	public static void main (String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 9090), 0);
		server.createContext("/suggest/service/", exchange ->
		{
			String query = "";
			for (String parameter : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				if (parameter.startsWith("q=")) query = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
			}
			Path dictionary = Path.of("stubs/dictionaries", exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()) + ".txt");
			if (!Files.isRegularFile(dictionary))
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String prefix = query;
			byte[] json = Files.readAllLines(dictionary).stream()
					.filter(line -> line.regionMatches(true, 0, prefix, 0, prefix.length()))
					.map(line -> "\"" + line.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
					.collect(Collectors.joining(",", "{\"suggestions\":[", "]}")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		server.start();
	}
}
