package org.dmfs.android.authenticator.secrets;

import android.os.Parcelable;

/**
 * An AuthToken that also stores username and password.
 * 
 */
public class UserCredentialsAuthToken extends AuthToken
{
	/**
	 * Private, so instances come only from the byte constructor used by the creator.
	 */
	private UserCredentialsAuthToken()
	{
	}


	/**
	 * An empty instance of this class used by the {@link Parcelable.Creator}.
	 */
	UserCredentialsAuthToken(byte unused)
	{
		this();
	}


	@Override
	public final String getType()
	{
		return "user_creds_auth_token";
	}

	private String authToken;
	private String username;
	private String password;


	@Override
	protected final void parse(String serialized)
	{
		// Expects exactly three parts, in the order user name, password, auth token.
		String[] tokens = split(serialized, 3);
		this.username = tokens[0];
		this.password = tokens[1];
		this.authToken = tokens[2];
	}

	public final static Parcelable.Creator CREATOR = new UserCredentialsAuthTokenCreator();
}
