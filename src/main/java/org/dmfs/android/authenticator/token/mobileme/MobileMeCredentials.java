package org.dmfs.android.authenticator.token.mobileme;

import org.dmfs.android.authenticator.token.AuthResult;

/**
 * The credentials of an iCloud (formerly MobileMe) user: the dsid and the auth token of an {@link AuthResult}.
 */
public final class MobileMeCredentials
{
	final AuthResult authResult;


	public MobileMeCredentials(AuthResult authResult)
	{
		this.authResult = authResult;
	}
}
