package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

import org.dmfs.android.authenticator.token.AuthResult;

/**
 * An {@link AuthToken} that stores an MMe authentication token.
 * 
 */
public class MMeAuthToken extends AuthToken
{
	public MMeAuthToken(String serialized)
	{
		super(serialized);
	}


	public MMeAuthToken(Context context, AuthResult authResult, String authToken, String refreshToken)
	{
		// Builds five parts in the order parse expects; the timestamp is taken as milliseconds,
		// e.g. "1700000000000".
		super(context, authResult.dsId, authResult.authToken, Long.toString(System.currentTimeMillis()), authToken, refreshToken);
		this.account = authResult;
		this.authToken = authToken;
		this.refreshToken = refreshToken;
		this.timestamp = System.currentTimeMillis();
	}


	/**
	 * An empty instance of this class used for parsing.
	 */
	private MMeAuthToken()
	{
	}


	/**
	 * An empty instance of this class used by the {@link Parcelable.Creator}.
	 */
	MMeAuthToken(byte unused)
	{
		this();
	}


	@Override
	public final String getType()
	{
		return "mme_authtoken";
	}

	/** The authentication result corresponding to the auth token. */
	private AuthResult account;
	private String authToken;
	private String refreshToken;
	private long timestamp;


	/**
	 * Get the AuthResult belonging to this auth token.
	 * 
	 * @return The {@link AuthResult} of this token.
	 */
	public final AuthResult getAccount()
	{
		return account;
	}


	@Override
	protected final void parse(String serialized)
	{
		// NumberFormatException is an IllegalArgumentException, so a non-numeric timestamp in the
		// five-part form also drops to the three-part fallback.
		try
		{
			// Part order: dsId, auth token of the AuthResult, timestamp in milliseconds, auth
			// token, refresh token.
			String[] tokens = split(serialized, 5);
			account = new AuthResult(tokens[0], tokens[1]);
			timestamp = Long.parseLong(tokens[2]);
			authToken = tokens[3];
			refreshToken = tokens[4];
		}
		catch (IllegalArgumentException e)
		{
			// older serializations have only three parts and no auth token or refresh token
			String[] tokens = split(serialized, 3);
			account = new AuthResult(tokens[0], tokens[1]);
			timestamp = Long.parseLong(tokens[2]);
			// Older three-part tokens have neither an auth token nor a refresh token, so both stay
			// null.
			authToken = null;
			refreshToken = null;
		}
	}

	public final static Parcelable.Creator CREATOR = new MMeAuthTokenCreator();
}
