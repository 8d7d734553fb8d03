package org.dmfs.oauth2;

import java.net.URI;

/**
 * An interface to wrap the endpoints used for client authentication.
 */
public interface Endpoints
{
	/**
	 * The URL of the authorization endpoint.
	 * 
	 * @return Authorization endpoint.
	 */
	public URI getAuthorizationUri();


	/**
	 * The URL of the token endpoint.
	 * 
	 * @return Token endpoint.
	 */
	public URI getTokenUri();

}
