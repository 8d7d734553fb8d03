package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import org.dmfs.dav.DavClient;

/**
 * Anonymous {@link AuthSchemeHandler} that doesn't use any credentials.
 * 
 */
public class Anonymous extends AuthSchemeHandler
{
	private final String scheme;


	public Anonymous(Context context, String uri)
	{
		super(context, uri);
		// The scheme reported is the one of the URI this handler was created for, like the other
		// handlers do.
		scheme = Uri.parse(uri).getScheme();

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#getScheme()
	 */
	@Override
	public final String getScheme()
	{
		return scheme;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#canHandle(java.lang.String)
	 */
	@Override
	public final boolean canHandle(String storedSecret)
	{
		// Never claims any stored secret, since there is no credential to check or renew.
		return false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#getAuthToken(android.content.Context, android.accounts.Account, java.lang.String)
	 */
	@Override
	public final String getAuthToken(Context context, Account account, String storedSecret)
	{
		// An empty token rather than null, because there is no credential to fetch.
		return "";
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#setup(android.content.Context, android.accounts.Account)
	 */
	@Override
	public final void setup(Context context, Account account)
	{
		// nothing to do here
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dmfs.android.authenticator.AuthSchemeHandler#authorize(android.content.Context, android.accounts.Account, org.dmfs.dav.DavClient, java.lang.String,
	 * boolean)
	 */
	@Override
	public final void authorize(Context context, Account account, DavClient davAccessor, String storedSecret, boolean isOauth)
	{
		// no credentials needed
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#requiresAuth()
	 */
	@Override
	public final boolean requiresAuth()
	{
		// With requiresAuth false and an empty authorize, requests go out without any credentials.
		return false;
	}

}
