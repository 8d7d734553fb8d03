package org.dmfs.oauth.exceptions;

/**
 * An {@link Exception} that is thrown when anything fails during the authorization process.
 */
public final class OAuthException extends Exception
{

	public OAuthException(String string)
	{
		super(string);
	}


	/**
	 * Keeps the underlying cause, such as the IOException or JSONException raised while reading a
	 * token response.
	 */
	public OAuthException(String string, Throwable e)
	{
		super(string, e);
	}

}
