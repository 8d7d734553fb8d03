package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * A Secret that carries the users credentials.
 * 
 */
public class UserCredentialsSecret extends StoredSecret
{
	/**
	 * Constructs a secret from it's user name and password.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param username
	 *            The user name.
	 * @param password
	 *            The password.
	 */
	public UserCredentialsSecret(Context context, String username, String password)
	{
		// Parts are user name, password and a null server, in the order parse reads them back.
		super(context, username, password, null);
		this.username = username;
		this.password = password;
		this.server = null;
	}


	public UserCredentialsSecret(String serialized)
	{
		super(serialized);
	}


	private UserCredentialsSecret()
	{
	}


	/**
	 * An empty instance of this class used by the {@link Parcelable.Creator}.
	 */
	UserCredentialsSecret(byte unused)
	{
		this();
	}


	@Override
	public final String getType()
	{
		return "user_creds_secret";
	}

	private String username;
	private String password;
	private String server;


	public final String getUsername()
	{
		return username;
	}


	public final String getPassword()
	{
		return password;
	}


	@Override
	protected final void parse(String serialized)
	{
		// Order must match the constructor: user name, password, server.
		String[] tokens = split(serialized, 3);
		this.username = tokens[0];
		this.password = tokens[1];
		this.server = tokens[2];
	}

	public final static Parcelable.Creator CREATOR = new UserCredentialsSecretCreator();
}
