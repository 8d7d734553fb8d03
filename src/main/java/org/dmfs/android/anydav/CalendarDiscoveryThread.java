package org.dmfs.android.anydav;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.token.ICloudAuthenticator;
import org.dmfs.android.authenticator.token.mobileme.MobileMeCredentials;
import org.dmfs.android.authenticator.token.mobileme.MobileMeInterceptor;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.DavClient;


/**
 * Discovers the calendars at the given location through the {@link CalDavClient} and fills the calendar lists of the activity. When calendars were
 * found it goes on with the address books ({@link AuthenticatorActivity#startLoginTask(String, String, String)}), otherwise the outcome is posted to
 * activity.handler.
 */
final class CalendarDiscoveryThread extends Thread
{
	final AuthenticatorActivity activity;
	private final String url;
	private final String username;
	private final String password;


	CalendarDiscoveryThread(AuthenticatorActivity activity, String url, String username, String password)
	{
		this.activity = activity;
		this.url = url;
		this.username = username;
		this.password = password;
	}


	/**
	 * Sets up a DAV client of the setup like the CalDAV setup does: the options, the accepted certificate and the credentials (an iCloud token for the
	 * iCloud host).
	 */
	static void setUp(AuthenticatorActivity activity, DavClient client, String url, String username, String password) throws IOException,
		AuthenticationException
	{
		if (Boolean.parseBoolean(activity.options.getString("fake_ios_user_agent")))
		{
			client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0");
		}
		if (activity.certificate != null)
		{
			client.addCertificate(activity.certificate);
		}
		if (Boolean.parseBoolean(activity.options.getString("preemptive_auth")))
		{
			client.enablePreemptiveAuth();
		}
		if (url.contains("caldav.icloud.com"))
		{
			client.addRequestInterceptor(new MobileMeInterceptor(new MobileMeCredentials(ICloudAuthenticator.authenticate(username, password))));
		}
		else
		{
			client.setCredentials(username, password);
		}
	}


	@Override
	public final void run()
	{
		CalDavClient client = new CalDavClient(url);
		try
		{
			setUp(activity, client, url, username, password);

			Map calendars = activity.matchesRequiredFilter(client) ? client.getCalendars(URI.create(url).getRawPath()) : null;
			if (calendars == null || calendars.size() == 0)
			{
				// no calendars found
				activity.handler.post(new DiscoveryErrorRunnable(activity, null));
				return;
			}
			activity.serverResources = calendars;
			activity.calendarData = client.getCalendarInfo();

			// use the mail address of the principal as the account name, unless the user name is one
			Set<String> principalUrls = client.getCalendarUrls();
			if (principalUrls != null && !username.contains("@"))
			{
				for (String principalUrl : principalUrls)
				{
					Matcher matcher = AuthenticatorActivity.mailtoPattern.matcher(principalUrl);
					if (matcher.matches())
					{
						activity.accountName = URLDecoder.decode(matcher.group(1));
					}
				}
			}
			if (activity.accountName == null)
			{
				// like the CalDAV setup: the user name, with the host unless it is a mail address already
				activity.accountName = username.contains("@") ? username : username + "@" + URI.create(url).getHost();
			}

			// names, summaries, urls and colors get one entry per calendar, so equal indices refer to the same calendar
			activity.names.clear();
			activity.summaries.clear();
			activity.urls.clear();
			activity.colors.clear();
			activity.selectedKeys.clear();
			// start at a random position in the color palette
			int nextColor = (int) (Math.random() * AuthenticatorActivity.colorPalette.length);
			for (String key : (Set<String>) calendars.keySet())
			{
				try
				{
					activity.summaries.add(new URI(key).getPath());
				}
				catch (URISyntaxException e)
				{
					activity.summaries.add(key);
				}
				activity.urls.add(key);
				activity.names.add(calendars.get(key));
				Integer color = client.getCalendarColor(key);
				if (color == null)
				{
					color = AuthenticatorActivity.colorPalette[nextColor];
					nextColor = (nextColor + 1) % AuthenticatorActivity.colorPalette.length;
				}
				activity.colors.add(color);
			}

			// go on with the address books
			activity.startLoginTask(url, username, password);
		}
		catch (Exception e)
		{
			if (e instanceof SSLException)
			{
				// probably a certificate problem, the dialog shows the certificate
				activity.serverCertificate = client.getServerCertificate("");
			}
			activity.handler.post(new DiscoveryErrorRunnable(activity, e));
		}
	}
}
