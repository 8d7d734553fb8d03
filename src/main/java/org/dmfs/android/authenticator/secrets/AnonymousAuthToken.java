package org.dmfs.android.authenticator.secrets;

import android.os.Parcelable;

/**
 * A token that carries no authentication information at all.
 * 
 */
public class AnonymousAuthToken extends AuthToken
{
	/**
	 * Private, so instances are made only through the byte constructor that the creator uses.
	 */
	private AnonymousAuthToken()
	{
	}


	/**
	 * An empty instance of this class used by the {@link Parcelable.Creator}.
	 */
	AnonymousAuthToken(byte unused)
	{
		this();
	}


	@Override
	public final String getType()
	{
		// Type identifier; this token has no serialized content to parse.
		return "anonymous_auth_token";
	}


	@Override
	protected final void parse(String serialized)
	{
		// no auth information to parse
	}

	public final static Parcelable.Creator CREATOR = new AnonymousAuthTokenCreator();
}
