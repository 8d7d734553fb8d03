package org.dmfs.oauth2;

/**
 * An OAuth 2.0 provider that supplies {@link ClientCredentials} and {@link Endpoints} for a given type.
 */
public abstract class OAuth2Provider
{
	/**
	 * Returns the {@link Endpoints} for the given type.
	 * 
	 * @param type
	 *            The type of the provider.
	 * @return The {@link Endpoints} of the provider.
	 */
	public abstract Endpoints getEndpoints(String type);


	/**
	 * Returns the {@link ClientCredentials} for the given type.
	 * 
	 * @param type
	 *            The type of the client.
	 * @return The {@link ClientCredentials} of the provider.
	 */
	public abstract ClientCredentials getCredentials(String type);

}
