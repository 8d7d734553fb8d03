/*
 * Checks on a background thread, using the OAuth bearer token, that the server URL speaks DAV and
 * is acceptable, and posts the result to the activity's handler. For a new account it also fills
 * in the account name and the read-only flag before reporting success. Success goes to
 * onLoginSucceeded and a failed check to onMalformedUrl; protocol, DAV, SSL and other errors each
 * post their own runnable.
 */
package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.oauth.bearer.BearerCredentials;
import org.dmfs.oauth.bearer.BearerRequestInterceptor;
import org.dmfs.log.Logger;

final class OAuthDiscoveryThread extends Thread
{
	final OAuthAuthenticatorActivity activity;
	private final String url;


	OAuthDiscoveryThread(OAuthAuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		CardDavClient davClient = new CardDavClient(url);
		davClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));
		if (activity.trustedCertificate != null)
		{
			davClient.addCertificate(activity.trustedCertificate);
		}
		String userAgent = activity.getString(StringIds.userAgent);
		if (!TextUtils.isEmpty(userAgent))
		{
			davClient.setUserAgent(userAgent);
		}

		try
		{
			davClient.addRequestInterceptor(new BearerRequestInterceptor(new BearerCredentials(activity.oauth.getAccessToken())));

			// detectDav runs first, so isAcceptable is only consulted for a server that answered
			// as DAV; a false from either is reported as a failed check.
			if (davClient.detectDav() && activity.isAcceptable(davClient))
			{
				if (activity.newAccount)
				{
					// A name that is already set is kept. OAuthRetryListener clears it before a
					// retry, so the name is derived again: the server's trimmed display name, or
					// the default name string if there is none.
					if (activity.accountName == null)
					{
						activity.accountName = davClient.getDisplayName();
						if (activity.accountName != null)
						{
							activity.accountName = activity.accountName.trim();
						}
						else
						{
							activity.accountName = activity.getString(StringIds.defaultAccountName);
						}
					}

					// The account is read-only only when the server supports access control and
					// grants read but none of write-content, write, write-acl or all. For example,
					// read plus write gives false, and a server without access control support
					// counts as writable.
					activity.readOnly = davClient.supportsAccessControl() && davClient.supports("read")
							&& !davClient.supports("write-content") && !davClient.supports("write")
							&& !davClient.supports("write-acl") && !davClient.supports("all");
				}

				// The name and the read-only flag are written before the post, so the success
				// handler sees them.
				activity.handler.post(new OAuthCheckSuccessRunnable(this));
				return;
			}

			activity.handler.post(new OAuthCheckFailureRunnable(this));
			return;
		}
		catch (ClientProtocolException e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthCheckErrorRunnable(this));
			return;
		}
		catch (DavException e)
		{
			// Reported through onUnauthorized.
			activity.handler.post(new OAuthCheckCertErrorRunnable(this));
			return;
		}
		catch (SSLException e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			// The server certificate is kept as unverified so that OAuthRetryListener can trust it
			// on a retry.
			activity.unverifiedCertificate = davClient.getServerCertificate("");
			activity.handler.post(new OAuthCheckSslErrorRunnable(this));
			return;
		}
		catch (Exception e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new OAuthCheckGenericErrorRunnable(this));
			return;
		}
	}
}
