package org.dmfs.oauth.flow;

import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.dmfs.oauth.request.TokenRequest;

/**
 * An abstract representation of an authorization flow.
 * 
 */
public abstract class AuthorizationFlow
{
	/**
	 * Package-private so subclasses in this package read them directly; scope may be null to
	 * request the server's default scope.
	 */
	final ClientCredentials client;
	final String scope;


	public AuthorizationFlow(ClientCredentials client, String scope)
	{
		this.client = client;
		this.scope = scope;
	}


	/**
	 * Resolves the given URL to the next target URL the application should attempt to load next.
	 * 
	 * @param url
	 *            The URL the application attempted to load recently to resolve it. This can be <code>null</code> in case this is the beginning of the authorization flow. In that case the
	 *            first URL is returned.
	 * 
	 * @return The next URL the application should attempt to load.
	 * 
	 * @throws OAuthErrorException
	 *             if the server returned an error.
	 * @throws OAuthException
	 *             if the response could not be handled.
	 */
	public abstract String resolve(String url) throws OAuthException, OAuthErrorException;

	/**
	 * @return A {@link TokenRequest} to obtain the token at the end of the flow.
	 */
	public abstract TokenRequest createTokenRequest();
}
