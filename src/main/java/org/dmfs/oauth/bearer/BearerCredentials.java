package org.dmfs.oauth.bearer;

import java.security.Principal;

import org.apache.http.auth.Credentials;

/**
 * An OAuth 2.0 Bearer used to authorize requests.
 * 
 */
public final class BearerCredentials implements Credentials
{
	private final String token;


	/**
	 * Create a new {@link BearerCredentials} for the given OAuth2 Bearer token.
	 * 
	 * @param token
	 *            The Bearer token.
	 */
	public BearerCredentials(String token)
	{
		super();
		// The token is kept verbatim and sent after "Bearer " in the Authorization header.
		this.token = token;
	}


	/**
	 * @return The Bearer token.
	 */
	public final String getToken()
	{
		return token;
	}


	@Override
	public final String getPassword()
	{
		// OAuth2 doesn't use passwords
		return null;
	}


	@Override
	public final Principal getUserPrincipal()
	{
		// OAuth2 doesn't use Principals
		return null;

	}
}
