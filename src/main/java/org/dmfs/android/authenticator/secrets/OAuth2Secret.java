package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * A subtype of {@link StoredSecret} with enough information to execute an OAuth2 authentication flow. It stores the clientId plus the refresh token.
 * 
 */
public class OAuth2Secret extends StoredSecret
{
	/**
	 * Constructor that takes a refresh token and a client identifier.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param refreshToken
	 *            The refresh token for the user.
	 * @param clientId
	 *            The clientId of your OAuth2 flow.
	 */
	public OAuth2Secret(Context context, String refreshToken, String clientId)
	{
		// Parts are refresh token, client id and a null third part, which parse reads back into
		// unprotectedSecret.
		super(context, refreshToken, clientId, null);
		this.refreshToken = refreshToken;
		this.clientId = clientId;
		this.unprotectedSecret = null;
	}


	public OAuth2Secret(String serialized)
	{
		super(serialized);
	}


	/**
	 * An empty instance of this class used for parsing.
	 */
	private OAuth2Secret()
	{
	}


	/**
	 * An empty instance of this class used by the {@link Parcelable.Creator}.
	 */
	OAuth2Secret(byte unused)
	{
		this();
	}


	@Override
	public final String getType()
	{
		return "oauth2_secret";
	}

	private String refreshToken;

	private String clientId;

	private String unprotectedSecret;


	/**
	 * A null refresh token means the secret has not been unprotected, so this throws
	 * IllegalStateException instead of returning null.
	 */
	public final String getRefreshToken()
	{
		if (refreshToken == null)
		{
			throw (new IllegalStateException("refresh token has not been unprotected yet. Forgot to call unprotect(Context)?"));
		}
		return refreshToken;
	}


	@Override
	protected final void parse(String serialized)
	{
		// Order must match the constructor: refresh token, client id, third part.
		String[] tokens = split(serialized, 3);
		refreshToken = tokens[0];
		clientId = tokens[1];
		unprotectedSecret = tokens[2];
	}

	public final static Parcelable.Creator CREATOR = new OAuth2SecretCreator();
}
