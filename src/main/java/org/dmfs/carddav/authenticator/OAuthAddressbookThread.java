/*
 * Looks up the address books on a background thread and reports the outcome by posting a runnable
 * to the activity's handler, so the UI reactions run on the handler's thread. It builds a
 * CardDavClient for the URL with the activity's proxy, trusted certificate and user agent, and
 * authenticates with the OAuth bearer access token. The books found are written into
 * activity.addressBooks. Each exit from the try block posts exactly one runnable: found, none
 * found, rejected server, protocol error, DAV error, SSL error, or any other exception.
 */
package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import java.net.URI;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.oauth.bearer.BearerCredentials;
import org.dmfs.oauth.bearer.BearerRequestInterceptor;
import org.dmfs.log.Logger;

/**
 * Thread to retrieve the list of address books.
 */
final class OAuthAddressbookThread extends Thread
{
	/**
	 * Package-visible so that the posted runnables can reach the activity through this thread.
	 */
	final OAuthAuthenticatorActivity activity;
	private final String url;


	OAuthAddressbookThread(OAuthAuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		CardDavClient davClient = new CardDavClient(url);
		// The proxy is applied both to the OAuth client, which fetches the access token inside the
		// try block, and to the DAV client.
		activity.oauth.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));
		davClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));
		// A certificate accepted through OAuthRetryListener after an earlier SSL failure is added
		// so that the handshake can succeed this time.
		if (activity.trustedCertificate != null)
		{
			davClient.addCertificate(activity.trustedCertificate);
		}
		String userAgent = activity.getString(StringIds.userAgent);
		// An empty user agent string leaves the client's default in place.
		if (!TextUtils.isEmpty(userAgent))
		{
			davClient.setUserAgent(userAgent);
		}

		try
		{
			// The access token is fetched inside the try block, so a failure there is reported
			// through the same runnables as the lookup itself.
			davClient.addRequestInterceptor(new BearerRequestInterceptor(new BearerCredentials(activity.oauth.getAccessToken())));

			// A server the activity does not accept is reported through onMalformedUrl, and no
			// lookup is made.
			if (!activity.isAcceptable(davClient))
			{
				activity.handler.post(new OAuthAddressbookFailRunnable(this));
				return;
			}

			// find address books
			activity.addressBooks = OAuthAuthenticatorActivity.toBundle(davClient.findAddressBooks(URI.create(url).getRawPath()));

			// This block only logs; the null check avoids iterating over a missing result.
			if (activity.addressBooks != null)
			{
				for (String addressBookUrl : activity.addressBooks.keySet())
				{
					Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "found ab at " + addressBookUrl + " name: "
							+ activity.addressBooks.get(addressBookUrl));
				}
			}
			else
			{
				Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "no addressbooks found!");
			}

			// A null result and an empty one are treated alike; both end in onMalformedUrl through
			// OAuthNoAddressbooksRunnable.
			if (activity.addressBooks == null || activity.addressBooks.size() <= 0)
			{
				activity.handler.post(new OAuthNoAddressbooksRunnable(this));
				return;
			}
			else
			{
				activity.handler.post(new OAuthAddressbookFoundRunnable(this));
				return;
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthAddressbookClientErrorRunnable(this));
			return;
		}
		catch (DavException e)
		{
			// Reported through onUnauthorized, with nothing logged.
			activity.handler.post(new OAuthAddressbookDavErrorRunnable(this));
			return;
		}
		catch (SSLException e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			// The server certificate is saved as unverified before posting, so that
			// OAuthRetryListener can copy it into trustedCertificate for a retry.
			activity.unverifiedCertificate = davClient.getServerCertificate("");
			activity.handler.post(new OAuthAddressbookSslErrorRunnable(this));
			return;
		}
		catch (Exception e)
		{
			// RuntimeExceptions also land here, so the user still sees an error instead of waiting
			// on a silent thread.
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new OAuthAddressbookGenericErrorRunnable(this));
			return;
		}
	}
}
