/*
 * Checked exception signalling that an auth scheme handler could not produce a token.
 */
package org.dmfs.android.authenticator;

public final class AuthHandlerException extends Exception
{
	public AuthHandlerException(String message)
	{
		super(message);
	}


	public AuthHandlerException(String message, Throwable caused)
	{
		super(message, caused);
	}

}
