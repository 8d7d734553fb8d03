package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;

import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.errors.DavException;

/**
 * Simple password based {@link AuthSchemeHandler} that deobfuscates the password and uses it with the user name as credentials.
 * 
 */
public class Password extends AuthSchemeHandler
{
	private final String scheme;


	public Password(Context context, String uri)
	{
		super(context, uri);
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
		try
		{
			// Throws IllegalArgumentException for anything that is not a user credentials secret;
			// the catch then treats the whole secret as an encoded bare password.
			UserCredentialsSecret ucSecret = new UserCredentialsSecret(storedSecret);
			ucSecret.decode(context);
			return ucSecret.getPassword();
		}
		catch (IllegalArgumentException e)
		{
			return Obfuscators.INSTANCE.deobfuscate(context, storedSecret);
		}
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
	public final void authorize(Context context, Account account, DavClient davAccessor, String username, boolean preemptive) throws AuthenticatorException,
		OperationCanceledException, IOException,
		DavException
	{
		AccountManager accountManager = AccountManager.get(context);
		// Five attempts in all: null tokens and caught exceptions each decrement i, and the fifth
		// failure throws; for example, five null tokens in a row give i = 4, 3, 2, 1, 0 and then a
		// DavException.
		for (int i = 5; ; )
		{
			try
			{
				String storedSecret = accountManager.blockingGetAuthToken(account, uri, true);
				// Because of the short-circuit, i is decremented only for a null token; a non-null
				// token skips the decrement.
				if (storedSecret == null && --i == 0)
				{
					throw new DavException("get token was null");
				}
				else if (storedSecret != null)
				{
					try
					{
						UserCredentialsSecret ucSecret = new UserCredentialsSecret(storedSecret);
						ucSecret.decode(context);
						storedSecret = ucSecret.getPassword();
					}
					catch (IllegalArgumentException e)
					{
						storedSecret = Obfuscators.INSTANCE.deobfuscate(context, storedSecret);
					}
					// Preemptive mode is switched on only when the caller asks for it.
					if (preemptive)
					{
						davAccessor.enablePreemptiveAuth();
					}
					davAccessor.setCredentials(username, storedSecret);
					// all good
					break;
				}
			}
			catch (OperationCanceledException e)
			{
				if (--i == 0)
				{
					throw e;
				}
			}
			catch (AuthenticatorException e)
			{
				if (--i == 0)
				{
					throw e;
				}
				else
				{
					// AuthenticatorException adds a 2 second wait before the shared 100 ms pause.
					SystemClock.sleep(2000);
				}
			}
			catch (IOException e)
			{
				if (--i == 0)
				{
					throw e;
				}
			}
			// Reached only after a failed attempt that did not exhaust the counter; a success
			// leaves the loop by break first.
			SystemClock.sleep(100);
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#requiresAuth()
	 */
	@Override
	public final boolean requiresAuth()
	{
		return false;
	}

}
