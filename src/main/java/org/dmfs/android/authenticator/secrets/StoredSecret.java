package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * Subtype of {@link ProtectedSecret} for secrets that are meant to be stored.
 * 
 */
public abstract class StoredSecret extends ProtectedSecret
{
	/**
	 * Package-private no-argument constructor for subclasses that get their fields from parse.
	 */
	StoredSecret()
	{
	}


	/**
	 * Constructs a new {@link StoredSecret} instance with the given parts.
	 */
	public StoredSecret(Context context, Object... parts)
	{
		super(context, parts);
	}


	public StoredSecret(String serialized)
	{
		super(serialized);
	}
}
