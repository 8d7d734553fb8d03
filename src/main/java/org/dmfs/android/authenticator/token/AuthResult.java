package org.dmfs.android.authenticator.token;

/**
 * The result of an iCloud sign-in: the user's directory services id and the auth token that is valid for it.
 */
public final class AuthResult
{
	public final String dsId;

	public final String authToken;


	public AuthResult(String dsId, String authToken)
	{
		this.dsId = dsId;
		this.authToken = authToken;
	}
}
