package org.dmfs.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * Stand-in for the iCloud sign-in service: a small HTTP server on 127.0.0.1 at a free port. <code>GET /setup/authenticate/USER</code> with Basic
 * credentials of its one user answers with a property list that holds the dsid (dsPrsID) and an auth token (mmeAuthToken), other credentials get 401.
 * {@link #start()} points the code at it through the system property org.dmfs.icloud.setup, which ICloudAuthenticator reads.
 */
public final class ICloudStandIn
{
	public final static String USER = "test@example.com";
	public final static String PASSWORD = "secret";
	public final static String DSID = "1234567890";

	private final HttpServer mServer;
	private int mCount;


	private ICloudStandIn(HttpServer server)
	{
		mServer = server;
		server.createContext("/setup/authenticate/", this::authenticate);
		server.start();
		System.setProperty("org.dmfs.icloud.setup", "http://127.0.0.1:" + server.getAddress().getPort() + "/setup/authenticate/");
	}


	public static ICloudStandIn start() throws IOException
	{
		return new ICloudStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}


	/**
	 * The auth token it issued last, <code>null</code> before the first sign-in.
	 */
	public synchronized String lastToken()
	{
		return mCount == 0 ? null : "token-" + mCount;
	}


	public void stop()
	{
		mServer.stop(0);
		System.clearProperty("org.dmfs.icloud.setup");
	}


	private void authenticate(HttpExchange exchange) throws IOException
	{
		String user = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/setup/authenticate/".length()), StandardCharsets.UTF_8);
		String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		byte[] body;
		int status;
		if (USER.equals(user) && expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			String token;
			synchronized (this)
			{
				token = "token-" + (++mCount);
			}
			status = 200;
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
				+ "<key>appleAccountInfo</key><dict><key>appleId</key><string>" + USER + "</string><key>dsPrsID</key><integer>" + DSID + "</integer></dict>"
				+ "<key>tokens</key><dict><key>mmeAuthToken</key><string>" + token + "</string></dict></dict></plist>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
		}
		else
		{
			status = 401;
			body = "unauthorized".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
