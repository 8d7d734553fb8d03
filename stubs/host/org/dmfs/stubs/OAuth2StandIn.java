package org.dmfs.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.Endpoints;
import org.dmfs.oauth2.OAuth2Provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * Stand-in for the sign-in service of an OAuth2 provider: a small HTTP server on 127.0.0.1 at a free port. Its authorization endpoint
 * (<code>/authorize</code>) checks the request and redirects to the redirect URI with a code and the state; its token endpoint (<code>/token</code>)
 * checks the client credentials and exchanges a code or a refresh token for a JSON token response. {@link Provider} is the OAuth2Provider that the
 * string resource carddav_oauth2_provider_class names; it hands the code the endpoints of the running stand-in.
 */
public final class OAuth2StandIn
{
	private final static String CLIENT_ID = "dav-sync";
	private final static String CLIENT_SECRET = "stand-in-secret";

	/**
	 * The lifetime of the access tokens it issues, in seconds.
	 */
	private final static int EXPIRES_IN = 3600;

	private static volatile OAuth2StandIn running;

	private final HttpServer mServer;
	/** The codes issued and not yet exchanged, with their redirect URIs. */
	private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
	private final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();


	private OAuth2StandIn(HttpServer server)
	{
		mServer = server;
		server.createContext("/authorize", this::authorize);
		server.createContext("/token", this::token);
		server.start();
	}


	/**
	 * Starts the stand-in and makes it the one {@link Provider} points at.
	 */
	public static synchronized OAuth2StandIn start() throws IOException
	{
		running = new OAuth2StandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		return running;
	}


	/**
	 * The running stand-in, started on first use when nothing started it before, as in a run of the start driver.
	 */
	static synchronized OAuth2StandIn current()
	{
		if (running == null)
		{
			try
			{
				start();
			}
			catch (IOException e)
			{
				throw new IllegalStateException("can't start the OAuth2 stand-in", e);
			}
		}
		return running;
	}


	private String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}


	/**
	 * Whether the given access or refresh token has been issued by this stand-in.
	 */
	public boolean isIssued(String token)
	{
		return mAccessTokens.contains(token) || mRefreshTokens.contains(token);
	}


	public void stop()
	{
		mServer.stop(0);
		synchronized (OAuth2StandIn.class)
		{
			if (running == this)
			{
				running = null;
			}
		}
	}


	private void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String redirectUri = params.get("redirect_uri");
		if (!"code".equals(params.get("response_type")) || !CLIENT_ID.equals(params.get("client_id")) || redirectUri == null)
		{
			answer(exchange, 400, "text/plain", "bad authorization request");
			return;
		}
		String code = UUID.randomUUID().toString();
		mCodes.put(code, redirectUri);
		String state = params.get("state");
		exchange.getResponseHeaders().add("Location", redirectUri + "?code=" + code + (state == null ? "" : "&state=" + state));
		answer(exchange, 302, "text/plain", "");
	}


	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grantType = params.get("grant_type");
		if (!"POST".equals(exchange.getRequestMethod()) || !CLIENT_ID.equals(params.get("client_id")) || !CLIENT_SECRET.equals(params.get("client_secret")))
		{
			answer(exchange, 400, "application/json", "{\"error\":\"invalid_client\"}");
		}
		else if ("authorization_code".equals(grantType) && params.get("code") != null
			&& params.get("redirect_uri") != null && params.get("redirect_uri").equals(mCodes.remove(params.get("code"))))
		{
			String refreshToken = UUID.randomUUID().toString();
			mRefreshTokens.add(refreshToken);
			answer(exchange, 200, "application/json", "{\"access_token\":\"" + issueAccessToken() + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN
				+ ",\"refresh_token\":\"" + refreshToken + "\"}");
		}
		else if ("refresh_token".equals(grantType) && mRefreshTokens.contains(params.get("refresh_token")))
		{
			answer(exchange, 200, "application/json", "{\"access_token\":\"" + issueAccessToken() + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN + "}");
		}
		else
		{
			answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
		}
	}


	private String issueAccessToken()
	{
		String accessToken = UUID.randomUUID().toString();
		mAccessTokens.add(accessToken);
		return accessToken;
	}


	private static Map<String, String> parse(String form)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty())
		{
			for (String pair : form.split("&"))
			{
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}


	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}


	/**
	 * The OAuth2Provider of the stand-in: the endpoints of the running stand-in and its client credentials, for any type.
	 */
	public final static class Provider extends OAuth2Provider
	{
		@Override
		public Endpoints getEndpoints(String type)
		{
			final String url = current().url();
			return new Endpoints()
			{
				@Override
				public URI getAuthorizationUri()
				{
					return URI.create(url + "authorize");
				}


				@Override
				public URI getTokenUri()
				{
					return URI.create(url + "token");
				}
			};
		}


		@Override
		public ClientCredentials getCredentials(String type)
		{
			return new ClientCredentials()
			{
				@Override
				public String getClientId()
				{
					return CLIENT_ID;
				}


				@Override
				public String getClientSecret()
				{
					return CLIENT_SECRET;
				}
			};
		}
	}
}
