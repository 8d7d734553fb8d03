package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import java.net.URI;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.log.Logger;

/**
* Discovers the addressbooks at the given location
* 
*/
final class AddressbookDiscoveryThread extends Thread
{

	final AuthenticatorActivity activity;
	private final String serverUrl;
	private final String userName;
	private final String password;


	AddressbookDiscoveryThread(AuthenticatorActivity activity, String serverUrl, String userName, String password)
	{
		this.activity = activity;
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.password = password;
	}


	/**
	 * Unlike the principal check, detectDav is not called here; isServerAcceptable alone gates
	 * discovery. The client setup matches PrincipalCheckThread, so changes belong in both.
	 */
	@Override
	public final void run()
	{
		CardDavClient davClient = new CardDavClient(serverUrl);

		davClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));

		if (activity.customCertificate != null)
		{
			// set the custom certificate if we have one (meaning the user has accepted this certificate)
			davClient.addCertificate(activity.customCertificate);
		}

		String userAgent = activity.getString(StringIds.user_agent);
		// set a custom user-agent if there should be one
		if (!TextUtils.isEmpty(userAgent))
		{
			davClient.setUserAgent(userAgent);
		}

		// set the credentials
		davClient.setCredentials(userName, password);

		// enable preemptive authentication if required
		if ("true".equals(activity.getString(StringIds.preemptive_auth)))
		{
			davClient.enablePreemptiveAuth();
		}

		try
		{
			// check if the server is acceptable at all
			if (activity.isServerAcceptable(davClient))
			{
				// detect available addressbooks
				activity.addressBooks = AuthenticatorActivity.mapToBundle(davClient.findAddressBooks(URI.create(serverUrl).getRawPath()));

				// log the addressbooks found
				if (activity.addressBooks != null)
				{
					for (String e : activity.addressBooks.keySet())
					{
						Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "found ab at " + e + " name: " + activity.addressBooks.get(e));
					}
				}
				else
				{
					Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "no addressbooks found!");
				}

				// A null map and an empty map both count as no address books. addressBooks is
				// written before the post, so chooseAddressBook sees the result.
				if (activity.addressBooks == null || activity.addressBooks.size() <= 0)
				{
					// server doesn't have any addressbooks
					activity.handler.post(new NoAddressbooksRunnable(this));
				}
				else
				{
					// some addressbooks found
					activity.handler.post(new ShowAddressbooksRunnable(this));
				}
			}
			else
			{
				// A server that is not acceptable gets the same handling as finding no address
				// books.
				activity.handler.post(new DiscoveryFailedRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			// Protocol errors are shown as a failed check, like unknown errors.
			activity.handler.post(new DiscoveryNetworkErrorRunnable(this));
		}
		catch (DavException e)
		{
			activity.handler.post(new DiscoveryDavErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			// Stored before the post, so it is set when onUntrustedCertificate runs and can later become
			// customCertificate.
			activity.certificate = davClient.getServerCertificate("");
			activity.handler.post(new DiscoverySslErrorRunnable(this));
		}
		catch (Exception e)
		{
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new DiscoveryUnknownErrorRunnable(this));
		}
	}
}
