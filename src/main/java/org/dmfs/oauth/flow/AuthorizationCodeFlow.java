package org.dmfs.oauth.flow;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.Endpoints;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.dmfs.oauth.request.AuthorizationCodeTokenRequest;
import org.dmfs.oauth.request.TokenRequest;

/**
 * A Flow implementation for the OAuth2 "Authorization Code Flow".
 * 
 */
public final class AuthorizationCodeFlow extends AuthorizationFlow
{
	private final Endpoints endpoint;
	/**
	 * Stays null until setRedirectUri is called; while null, the first URL carries no redirect_uri
	 * parameter.
	 */
	private String redirectUri = null;
	private String code;
	private String state;


	/**
	 * Creates a new authorization code flow. Call {@link #resolve(String)} with <code>null</code> to get the first URL.
	 * 
	 * @param client
	 *            A {@link ClientCredentials} that identifies the client to the authorization server.
	 * @param scope
	 *            The scope description string (can be <code>null</code> is the default scope is sufficient).
	 * @param endpoint
	 *            The {@link Endpoints} of the authorization server.
	 */
	public AuthorizationCodeFlow(ClientCredentials client, String scope, Endpoints endpoint)
	{
		super(client, scope);
		this.endpoint = endpoint;
		// 130 random bits written in base 32 give at most 26 digits (5 bits each); the value stays
		// fixed for this flow and every callback must echo it.
		this.state = new BigInteger(130, new SecureRandom()).toString(32);
	}


	@Override
	public final String resolve(String url) throws OAuthException, OAuthErrorException
	{
		if (url == null)
		{
			String clientId = client.getClientId();
			String authUri = endpoint.getAuthorizationUri().toString();
			// Only a starting capacity; the builder grows if scope, state and redirect URI need
			// more than the extra 128 characters.
			StringBuilder builder = new StringBuilder(authUri.length() + clientId.length() + 128);
			builder.append(authUri);
			builder.append("?response_type=code");
			builder.append("&client_id=").append(encode(clientId));
			if (redirectUri != null)
			{
				builder.append("&redirect_uri=").append(encode(redirectUri));
			}
			if (scope != null)
			{
				builder.append("&scope=").append(encode(scope));
			}
			if (state != null)
			{
				builder.append("&state=").append(encode(state));
			}
			return builder.toString();
		}
		// Only URLs under the redirect URI are treated as the callback; any other URL is returned
		// unchanged for the application to load.
		if (url.startsWith(redirectUri))
		{
			List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), (String) null);
			// Cleared so a code from an earlier callback is not reused when this callback carries
			// only an error.
			code = null;
			String error = null;
			String errorDescription = null;
			String errorUri = null;
			String state = null;
			for (NameValuePair param : params)
			{
				String name = param.getName();
				if ("code".equals(name))
				{
					code = param.getValue();
				}
				else if ("error".equals(name))
				{
					error = param.getValue();
				}
				else if ("error_description".equals(name))
				{
					errorDescription = param.getValue();
				}
				else if ("error_uri".equals(name))
				{
					errorUri = param.getValue();
				}
				else if ("state".equals(name))
				{
					state = param.getValue();
					// A mismatching state aborts at once, before any error or code in the callback
					// is considered.
					if (state != null && !state.equals(this.state))
					{
						throw new OAuthException("wrong state: " + state + " should be " + this.state);
					}
				}
			}

			// The first URL always sent a state, so a callback without one is rejected.
			if (this.state != null && state == null)
			{
				throw new OAuthException("missing state, should be " + this.state);
			}
			// Checked after the state, so a server error is only reported for a callback that
			// belongs to this flow.
			if (error != null)
			{
				throw new OAuthErrorException(error, errorDescription, errorUri, state);
			}
			if (code == null)
			{
				throw new OAuthException("neither code nor error found in url " + url);
			}
			// the code has been received, there is no further URL to load
			return null;
		}
		return url;
	}


	@Override
	public final TokenRequest createTokenRequest()
	{
		// Uses the code taken from the last accepted callback; before one is received, code is
		// null.
		return new AuthorizationCodeTokenRequest(endpoint.getTokenUri(), code, client, redirectUri);
	}


	/**
	 * Set the redirect Uri. The redirect Uri is the URL the authorizing service opens in the browser to talk back to the application.
	 * 
	 * @param redirectUri
	 *            The redirect Uri. Set this to <code>null</code> if the server already knows the redirect URI.
	 */
	public final void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
	}


	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
