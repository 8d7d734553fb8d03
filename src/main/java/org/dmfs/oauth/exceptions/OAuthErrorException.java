package org.dmfs.oauth.exceptions;

/**
 * An {@link Exception} that holds the error code, description, error URI and state returned by the authorization server.
 */
public final class OAuthErrorException extends Exception
{
	private final String error;
	private final String errorDescription;
	private final String errorUri;
	private final String state;


	/**
	 * All four values are stored as given and may be null; only the error code is required in an
	 * OAuth error response.
	 */
	public OAuthErrorException(String error, String errorDescription, String errorUri, String state)
	{
		super();
		this.error = error;
		this.errorDescription = errorDescription;
		this.errorUri = errorUri;
		this.state = state;
	}


	/**
	 * Return the error type, as returned by the server.
	 */
	public final String getError()
	{
		return error;
	}

}
