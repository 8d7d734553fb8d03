package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;

import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.Endpoints;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.OAuth2Provider;
import org.dmfs.oauth.bearer.BearerCredentials;
import org.dmfs.oauth.bearer.BearerRequestInterceptor;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

/**
 * OAuth2 authenticator that uses {@link OAuth2Client} to retrieve an access token for a principal.
 * 
 */
public class OAuth2 extends AuthSchemeHandler
{
	private OAuth2Provider provider;
	private final String scheme;

	/**
	 * Encode the token with an expiry time in such a way that we don't have to deal with token expiration internally. If a token has expired it'll just be ignored
	 * and we start over with a new one.
	 * 
	 * @param token
	 *            The token.
	 * @param expiresIn
	 *            The expiry time as reported by the token itself.
	 * @return A {@link String} representing an encoded token and expiry time.
	 */
	public static String encodeToken(String token, long expiresIn)
	{
		// substract 2 minutes
		return token + "@" + (System.currentTimeMillis() + ((expiresIn - 120) * 1000));
	}


	/**
	 * Parse the token timestamp without actually parsing the token. Returns a time in the past if parsing failed.
	 * 
	 * @param encodedToken
	 *            The encoded token.
	 * @return A long value as returned by {@link System#currentTimeMillis()} that denotes the token expiry time if it could be parsed or a number in the past
	 *         if parsing failed.
	 */
	private static long parseTokenExpiry(String encodedToken)
	{
		// The default is one millisecond in the past, so null, a missing '@' or a non-numeric
		// suffix all read as expired.
		long expiry = System.currentTimeMillis() - 1;
		if (encodedToken != null)
		{
			// lastIndexOf, so an access token that itself contains '@' still splits at the
			// appended expiry. For example, "tok@5000" gives 5000, and encodeToken("abc", 3600)
			// gives "abc@" followed by now plus 3,480,000 ms, two minutes early.
			int index = encodedToken.lastIndexOf('@');
			if (index >= 0)
			{
				try
				{
					expiry = Long.parseLong(encodedToken.substring(index + 1));
				}
				catch (NumberFormatException e)
				{
					// just ignore, return the expired date
				}
			}
		}
		return expiry;
	}


	public OAuth2(Context context, String uri) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		super(context, uri);
		// The provider class name comes from resources and is loaded by reflection. It needs a
		// public no-argument constructor, and a missing or unloadable class surfaces as one of the
		// declared exceptions.
		provider = (OAuth2Provider) Class.forName(context.getString(StringIds.oauth2_provider_class)).newInstance();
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


	/**
	 * True means expired or unparseable. authorize relies on this to discard stale tokens.
	 */
	@Override
	public final boolean canHandle(String storedSecret)
	{
		// return true if the token expired
		return parseTokenExpiry(storedSecret) < System.currentTimeMillis();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.android.authenticator.AuthSchemeHandler#getAuthToken(android.content.Context, android.accounts.Account, java.lang.String)
	 */
	@Override
	public final String getAuthToken(Context context, Account account, String storedSecret) throws AuthHandlerException
	{
		OAuth2Client auth = createAuthRequest();
		// The account's proxy is set before any network call.
		auth.setProxy(ProxySettings.getProxy(context, account));
		try
		{
			// The decoded stored secret is either an OAuth2Secret or, when that does not parse, a
			// bare refresh token. The new access token is returned with its expiry appended, in the
			// form parseTokenExpiry reads.
			String refreshToken = Obfuscators.INSTANCE.deobfuscate(context, storedSecret);
			try
			{
				OAuth2Secret secret = new OAuth2Secret(refreshToken);
				secret.decode(context);
				refreshToken = secret.getRefreshToken();
			}
			catch (IllegalArgumentException e)
			{
				// a bare refresh token
			}
			auth.refreshAccessToken(refreshToken);

			return encodeToken(auth.getAccessToken(), auth.getExpiresIn());
		}
		catch (OAuthException e)
		{
			// OAuthException reports its message, while OAuthErrorException reports its error
			// value.
			throw new AuthHandlerException(e.getMessage());
		}
		catch (OAuthErrorException e)
		{
			throw new AuthHandlerException(e.getError());
		}
		catch (IOException e)
		{
			throw new AuthHandlerException("can't refresh the access token", e);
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
		// Up to five fetches, and the fifth failure is rethrown. The fetched token is then
		// invalidated so the next request yields a fresh one.
		for (int i = 5; ; )
		{
			String storedSecret;
			try
			{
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
	public final void authorize(Context context, Account account, DavClient davAccessor, String storedSecret, boolean isOauth) throws AuthenticatorException,
		OperationCanceledException, IOException, DavException
	{
		AccountManager accountManager = AccountManager.get(context);
		String token = null;
		// Five attempts. An expired token is invalidated and fetched again. Null secrets and
		// exceptions also cost an attempt, and AuthenticatorException adds a 2 s pause.
		for (int i = 5; ; )
		{
			try
			{
				storedSecret = accountManager.blockingGetAuthToken(account, uri, true);

				if (storedSecret == null && --i <= 0)
				{
					// NOT OK
					throw new DavException("didn't receive new auth-token");
				}
				else if (storedSecret != null)
				{
					// The decoded value is still "token@expiry". The suffix is only removed after
					// the loop.
					token = Obfuscators.INSTANCE.deobfuscate(context, storedSecret);
					// don't use a token that has expired
					if (canHandle(token))
					{
						if (--i < 0)
						{
							throw new DavException("to many attempts to get auth token");
						}
						// access token has expired, delete and continue
						accountManager.invalidateAuthToken(account.type, storedSecret);
						continue;
					}
					break;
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
			SystemClock.sleep(100);
		}

		String bearerToken = token == null ? null : stripExpiry(token);

		davAccessor.addRequestInterceptor(new BearerRequestInterceptor(new BearerCredentials(bearerToken)));
	}


	/**
	 * OAuth tokens may have an expiration time. This method just strips the time so that the token can be used.
	 * 
	 * @param str
	 *            The string to be trimmed.
	 * @return The token without expiry time.
	 */
	private String stripExpiry(String str)
	{
		// Matches parseTokenExpiry in using lastIndexOf, so only the appended suffix is removed. A
		// value without '@' is returned unchanged.
		int index = str.lastIndexOf('@');
		return index < 0 ? str : str.substring(0, index);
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

	/**
	 * Creates an {@link OAuth2Client} for this {@link OAuth2} instance.
	 * 
	 * @return The new {@link OAuth2Client} instance.
	 */
	public final OAuth2Client createAuthRequest()
	{
		URI authUri = URI.create(uri);

		FragmentParameters credentialParameters = new FragmentParameters(authUri);
		credentialParameters.getParameter("scope");
		// The scheme-specific part of the URI selects both the client credentials and the
		// endpoints from the provider.
		ClientCredentials credentials = provider.getCredentials(authUri.getSchemeSpecificPart());

		FragmentParameters endpointParameters = new FragmentParameters(authUri);
		endpointParameters.getParameter("scope");
		Endpoints endpoints = provider.getEndpoints(authUri.getSchemeSpecificPart());

		return new OAuth2Client(authUri, credentials, endpoints);
	}
}
