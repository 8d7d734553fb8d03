/*
 * Authenticates DAV requests with iCloud auth tokens. getAuthToken turns the stored user
 * credentials into an auth token via ICloudAuthenticator and returns it as an encoded MMeAuthToken
 * secret string. authorize fetches that string from AccountManager with uri as the token type and
 * installs a MobileMeInterceptor on the DavClient, falling back to plain user name and password
 * when the string is not an MMeAuthToken secret. setup fetches and then invalidates a token so
 * that the next request asks the authenticator again.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.token.AuthResult;
import org.dmfs.android.authenticator.token.ICloudAuthenticator;
import org.dmfs.android.authenticator.token.mobileme.MobileMeCredentials;
import org.dmfs.android.authenticator.token.mobileme.MobileMeInterceptor;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.log.Logger;

/**
 * {@link AuthSchemeHandler} that handles iCloud auth-tokens by exchanging the user credentials.
 * 
 */
public class MMeAuthToken extends AuthSchemeHandler
{
	private final String scheme;


	public MMeAuthToken(Context context, String uri)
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
	public final String getAuthToken(Context context, Account account, String storedSecret) throws AuthHandlerException
	{
		try
		{
			// Throws IllegalArgumentException when storedSecret is not a user credentials secret,
			// which sends control to the account user data fallback below.
			UserCredentialsSecret ucSecret = new UserCredentialsSecret(storedSecret);
			ucSecret.decode(context);

			// user credentials,

			AuthResult authToken = ICloudAuthenticator.authenticate(ucSecret.getUsername(), ucSecret.getPassword());

			// encode user credentials and auth-token
			return new org.dmfs.android.authenticator.secrets.MMeAuthToken(context, authToken, ucSecret.getUsername(), ucSecret.getPassword()).toString();
		}
		catch (AuthenticationException e1)
		{
			throw new AuthHandlerException("unable to get auth token", e1);
		}
		catch (IOException e1)
		{
			throw new AuthHandlerException("unable to get auth token", e1);
		}
		// if we end here the stored secret was not a user credentials secret
		catch (IllegalArgumentException e2)
		{
			try
			{
				// try to get the name
				AccountManager accountManager = AccountManager.get(context);
				String username = null;
				String password = null;

				// Null if the account has no USER entry; it is passed to ICloudAuthenticator
				// without a check.
				username = accountManager.getUserData(account, "USER");
				password = Obfuscators.INSTANCE.deobfuscate(context, storedSecret);

				// the user name is stored in the account's user data, the password is the stored secret
				AuthResult authToken = ICloudAuthenticator.authenticate(username, password);

				// store encoded user credentials as secret
				return new org.dmfs.android.authenticator.secrets.MMeAuthToken(context, authToken, username, password).toString();
			}
			catch (AuthenticationException e1)
			{
				throw new AuthHandlerException("unable to get auth token", e1);
			}
			catch (IOException e1)
			{
				throw new AuthHandlerException("unable to get auth token", e1);
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#setup(android.content.Context, android.accounts.Account)
	 */
	@Override
	public final void setup(Context context, Account account) throws AuthenticatorException, OperationCanceledException, IOException
	{
		AccountManager accountManager = AccountManager.get(context);
		// Up to five attempts: each failed blockingGetAuthToken call decrements i and retries at
		// once, and the fifth failure (i reaching 0) rethrows that exception.
		for (int i = 5; ; )
		{
			String storedSecret;
			try
			{
				// Passing true lets AccountManager notify the user if the authenticator needs
				// interaction; the call blocks, so setup must not run on the main thread.
				storedSecret = accountManager.blockingGetAuthToken(account, uri, true);
			}
			catch (OperationCanceledException e)
			{
				if (--i == 0)
				{
					throw e;
				}
				continue;
			}
			catch (AuthenticatorException e)
			{
				if (--i == 0)
				{
					throw e;
				}
				continue;
			}
			catch (IOException e)
			{
				if (--i == 0)
				{
					throw e;
				}
				continue;
			}
			// Invalidating the freshly fetched token removes it from AccountManager's cache, so
			// the next blockingGetAuthToken, as in authorize, makes the authenticator produce a
			// new one.
			accountManager.invalidateAuthToken(account.type, storedSecret);
			break;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dmfs.android.authenticator.AuthSchemeHandler#authorize(android.content.Context, android.accounts.Account, org.dmfs.dav.DavClient, java.lang.String,
	 * boolean)
	 */
	@Override
	public final void authorize(Context context, Account account, DavClient davAccessor, String username, boolean preemptiveAuth) throws AuthenticatorException,
		OperationCanceledException, IOException,
		DavException
	{
		Logger.info("o.d.a.a.AuthSchemeHandler", "authentication using mmeauthtoken");
		AccountManager accountManager = AccountManager.get(context);
		String storedSecret = null;
		// One counter of five is shared across null tokens and exceptions; for example, two
		// IOExceptions followed by three null results end with a DavException on the fifth
		// failure. Because of the short-circuit in the condition below, a null token is the only
		// non-exception case that decrements i.
		for (int i = 5; ; )
		{
			org.dmfs.android.authenticator.secrets.MMeAuthToken authToken = null;
			try
			{
				storedSecret = accountManager.blockingGetAuthToken(account, uri, true);

				if (storedSecret == null && --i <= 0)
				{
					throw new DavException("didn't receive new auth-token");
				}
				else if (storedSecret != null)
				{
					// The constructor or decode throws IllegalArgumentException when the decoded
					// string is not an MMeAuthToken secret, which triggers the credentials
					// fallback below.
					authToken = new org.dmfs.android.authenticator.secrets.MMeAuthToken(Obfuscators.INSTANCE.deobfuscate(context, storedSecret));

					authToken.decode(context);
				}
			}
			catch (OperationCanceledException e)
			{
				if (--i <= 0)
				{
					throw e;
				}
			}
			catch (AuthenticatorException e)
			{
				if (--i <= 0)
				{
					throw e;
				}
				else
				{
					// AuthenticatorException waits 2 seconds before the common 100 ms pause at the
					// end of the loop.
					SystemClock.sleep(2000);
				}
			}
			catch (IOException e)
			{
				if (--i <= 0)
				{
					throw e;
				}
			}
			catch (IllegalArgumentException e)
			{
				// the stored secret is not an auth token, fall back to the user credentials
				accountManager.invalidateAuthToken(account.type, storedSecret);
				String password;
				try
				{
					UserCredentialsSecret ucSecret = new UserCredentialsSecret(storedSecret);
					ucSecret.decode(context);
					password = ucSecret.getPassword();
				}
				catch (IllegalArgumentException e2)
				{
					// not a user credentials secret, the secret is an obfuscated password
					password = Obfuscators.INSTANCE.deobfuscate(context, storedSecret);
				}
				// The fallback always sends credentials preemptively, with the username parameter
				// as the user name.
				davAccessor.enablePreemptiveAuth();
				davAccessor.setCredentials(username, password);
				return;
			}
			if (authToken != null)
			{
				davAccessor.addRequestInterceptor(new MobileMeInterceptor(new MobileMeCredentials(authToken.getAccount())));
				return;
			}
			// Reached only after a null token that did not exhaust the counter, or after a caught
			// exception; pauses 100 ms before the next attempt.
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
		return true;
	}
}
