package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * Subtype of {@link ProtectedSecret} for auth tokens that are handed to the account manager.
 * 
 */
public abstract class AuthToken extends ProtectedSecret
{
	/**
	 * Package-private no-argument constructor for subclasses that get their fields from parse.
	 */
	AuthToken()
	{
	}


	/**
	 * Constructs a new {@link AuthToken} instance with the given parts.
	 */
	public AuthToken(Context context, Object... parts)
	{
		super(context, parts);
	}


	public AuthToken(String serialized)
	{
		super(serialized);
	}
}
