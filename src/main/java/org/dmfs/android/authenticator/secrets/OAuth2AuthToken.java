package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * A token that contains the authentication status for an OAuth2 authentication flow. It is a subtype of {@link AuthToken} and used to store the secret access
 * code and some meta information about it.
 * 
 */
public class OAuth2AuthToken extends AuthToken
{
	public OAuth2AuthToken(Context context, String authToken, Long expiry)
	{
		// Parts are access code, expiry, ID token and refresh token; this constructor always
		// leaves the last two null.
		super(context, authToken, expiry, null, null);
		this.accessCode = authToken;
		this.expiry = expiry;
		this.idToken = null;
		this.refreshToken = null;
	}


	/**
	 * An empty instance of this class used for parsing.
	 */
	private OAuth2AuthToken()
	{
	}


	/**
	 * An empty instance of this class used by the {@link Parcelable.Creator}.
	 */
	OAuth2AuthToken(byte unused)
	{
		this();
	}


	@Override
	public final String getType()
	{
		return "oauth2_access_code";
	}

	/** The access code returned by the server once the client is authorized. */
	private String accessCode;

	/** The Unix Timestamp with that this secret expires. */
	private long expiry;

	/** An ID token (optional). */
	private String idToken;

	/** A refresh token granted by the server (optional). */
	private String refreshToken;


	@Override
	protected final void parse(String serialized)
	{
		// Order must match the constructor's parts. A non-numeric expiry makes Long.parseLong
		// throw NumberFormatException.
		String[] tokens = split(serialized, 4);
		accessCode = tokens[0];
		expiry = Long.parseLong(tokens[1]);
		idToken = tokens[2];
		refreshToken = tokens[3];
	}

	public final static Parcelable.Creator CREATOR = new OAuth2AuthTokenCreator();
}
