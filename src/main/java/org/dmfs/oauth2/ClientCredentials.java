package org.dmfs.oauth2;

/**
 * A simple interface to provide the client credentials issued by an authorization server.
 */
public interface ClientCredentials
{
	/**
	 * The client id as issued by the authorization server.
	 * 
	 * @return A client id as {@link String}.
	 */
	public String getClientId();


	/**
	 * The client secret as issued by the authorization server.
	 * 
	 * @return A client secret as {@link String}.
	 */
	public String getClientSecret();

}
