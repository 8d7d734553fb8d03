package org.dmfs.android.anydav;

import java.net.URI;

import javax.net.ssl.SSLException;

import android.os.Bundle;

import org.dmfs.dav.CardDavClient;


/**
 * Discovers the address books at the given location through the {@link CardDavClient}, after the calendars were found. Its outcome is posted to
 * activity.handler: the calendar selection, or an error.
 */
final class AddressBookDiscoveryThread extends Thread
{
	final AuthenticatorActivity activity;
	private final String url;
	private final String username;
	private final String password;


	AddressBookDiscoveryThread(AuthenticatorActivity activity, String url, String username, String password)
	{
		this.activity = activity;
		this.url = url;
		this.username = username;
		this.password = password;
	}


	@Override
	public final void run()
	{
		CardDavClient client = new CardDavClient(url);
		try
		{
			CalendarDiscoveryThread.setUp(activity, client, url, username, password);

			if (activity.matchesRequiredResource(client))
			{
				// no address books is fine, the account syncs the calendars only then
				Bundle addressBooks = AuthenticatorActivity.mapToBundle(client.findAddressBooks(URI.create(url).getRawPath()));
				activity.addressBooks = addressBooks != null ? addressBooks : new Bundle();
				activity.handler.post(new SelectCalendarsRunnable(activity));
			}
			else
			{
				activity.handler.post(new DiscoveryErrorRunnable(activity, null));
			}
		}
		catch (Exception e)
		{
			if (e instanceof SSLException)
			{
				activity.serverCertificate = client.getServerCertificate("");
			}
			activity.handler.post(new DiscoveryErrorRunnable(activity, e));
		}
	}
}
