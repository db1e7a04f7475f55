/*
 * Test helper that starts the host once, lazily, on port 0 so the system picks a free port, and
 * caches the bound port. It sends HTTP requests to localhost, adding Basic auth whose password
 * equals the user name.
 */
package com.pelviza.ws;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import net.embr.dp.Host;

import org.eclipse.jetty.server.ServerConnector;

/**
 * The host, started once for all tests on a free port, and requests to it; each user's password
 * in stubs/host.properties is his name.
 */
public class HostFixture
{
	private static int port;

	public static synchronized int port() throws Exception
	{
		// The first caller starts the host; because the method is synchronized, later and
		// concurrent callers reuse the cached port.
		if(port == 0)
			port = ((ServerConnector) Host.start(0).getConnectors()[0]).getLocalPort();
		return port;
	}

	public static HttpResponse<String> send(String user, String method, String path, String contentType, String body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// A null user sends no Authorization header, which lets tests check the unauthenticated
		// reply.
		if(user != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		if(contentType != null)
			request.header("Content-Type", contentType);
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
