package org.dmfs.oauth2;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.dmfs.oauth.flow.AuthorizationCodeFlow;
import org.dmfs.oauth.flow.AuthorizationFlow;
import org.dmfs.oauth.request.RefreshTokenRequest;
import org.dmfs.oauth.request.TokenRequest;

/**
 * A simple OAuth 2.0 client.
 */
public final class OAuth2Client
{
	private final Endpoints endpoints;
	private final ClientCredentials clientCredentials;
	/**
	 * Set only by authenticate. The token getters need it while no response is cached.
	 */
	private AuthorizationFlow flow;
	private JsonReader tokenResponse;
	private String scope;
	private HttpHost proxy;


	/**
	 * Create a new OAuth 2 client.
	 * 
	 * @param uri
	 *            The URI that identifies the client.
	 * @param clientCredentials
	 *            The client cedentials.
	 * @param endpoints
	 *            The endpoints to use for the authorization flow.
	 */
	public OAuth2Client(URI uri, ClientCredentials clientCredentials, Endpoints endpoints)
	{
		// Only the oauth2 scheme is accepted. The scope comes from the fragment:
		// oauth2:x#scope=email gives "email", and a missing scope gives null.
		if (!"oauth2".equals(uri.getScheme()))
		{
			throw new IllegalArgumentException("illegal scheme " + uri.getScheme() + " in " + uri.toASCIIString());
		}

		FragmentParameters parameters = new FragmentParameters(uri);

		this.scope = parameters.getParameter("scope");
		this.clientCredentials = clientCredentials;
		this.endpoints = endpoints;
	}


	private JsonReader execute(TokenRequest oauthRequest) throws IOException, OAuthException, OAuthErrorException
	{
		// A new client is created for each request. Both timeouts are in milliseconds, so the
		// request waits 30 s to connect and 30 s for data.
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();

		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);

		if (proxy != null)
		{
			ConnRouteParams.setDefaultProxy(params, proxy);
		}

		try
		{
			return TokenRequest.parseTokenResponse(client.execute(oauthRequest));
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}


	public final String getAccessToken() throws OAuthException, OAuthErrorException, IOException
	{
		// The response is fetched on first use and cached, and all getters share it. authenticate
		// must have been called before this point.
		if (tokenResponse == null)
		{
			tokenResponse = execute(flow.createTokenRequest());
		}

		return tokenResponse.getString("access_token");
	}


	public final long getExpiresIn() throws OAuthException, OAuthErrorException, IOException
	{
		if (tokenResponse == null)
		{
			tokenResponse = execute(flow.createTokenRequest());
		}

		// The value is read as an int and widened to long.
		return tokenResponse.getInt("expires_in");
	}


	public final String getRefreshToken() throws OAuthException, OAuthErrorException, IOException
	{
		if (tokenResponse == null)
		{
			tokenResponse = execute(flow.createTokenRequest());
		}

		return tokenResponse.getString("refresh_token");
	}


	public final String resolve(String key) throws OAuthException, OAuthErrorException
	{
		return flow.resolve(key);
	}


	public final void refreshAccessToken(String refreshToken) throws IOException, OAuthException, OAuthErrorException
	{
		// Replaces the cached response, so later getters read from the refresh response. If that
		// response has no refresh_token, getRefreshToken throws an OAuthException.
		tokenResponse = execute(new RefreshTokenRequest(this.endpoints.getTokenUri(), refreshToken, this.clientCredentials, this.scope));
	}


	/**
	 * Set up the authorization code flow. Once the flow is set up the access token can be obtained by calling method {@link #getAccessToken()}.
	 * 
	 * @param redirectUri
	 *            The redirect URL provided to the authorization redirect.
	 */
	public final void authenticate(String redirectUri)
	{
		// The flow only takes effect for token requests made after this call.
		AuthorizationCodeFlow af = new AuthorizationCodeFlow(this.clientCredentials, this.scope, this.endpoints);
		af.setRedirectUri(redirectUri);
		flow = af;
	}


	/**
	 * Set a proxy server.
	 * 
	 * @param proxy
	 *            The address of the proxy server or <code>null</code> to not use a proxy.
	 */
	public final void setProxy(HttpHost proxy)
	{
		this.proxy = proxy;
	}
}
