/*
 * Discovers CalDAV calendars on a background thread: opens a setup log, configures a CalDavClient
 * from the activity's options and accepted certificate, authenticates, then fetches calendars,
 * their info and principals. Results go straight into fields of the shared AuthenticatorActivity
 * before a runnable is posted to activity.handler, which then shows the calendar list or an error
 * dialog. Each failure type maps to its own runnable, and the finally of the main try closes the
 * log.
 */
package org.dmfs.caldav.authenticator;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.token.AuthResult;
import org.dmfs.android.authenticator.token.ICloudAuthenticator;
import org.dmfs.android.authenticator.token.mobileme.MobileMeCredentials;
import org.dmfs.android.authenticator.token.mobileme.MobileMeInterceptor;
import org.dmfs.caldav.lib.R;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.log.Logger;

final class CalendarDiscoveryThread extends Thread
{
	/**
	 * Package-visible so the posted runnables can reach the activity's dialogs and calendar list.
	 */
	final AuthenticatorActivity	activity;
	private final String		url;
	private final String		username;
	private final String		password;


	CalendarDiscoveryThread(AuthenticatorActivity activity, String url, String username, String password)
	{
		super();
		this.activity = activity;
		this.url = url;
		this.username = username;
		this.password = password;
	}


	@Override
	public final void run()
	{
		try
		{
			Logger.openLog(activity, "1-setup", false);
			Logger.flushEveryMessage();
			Logger.setLogLevel(Log.VERBOSE);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "calendar discovery log:");

		}
		catch (IOException e)
		{
			Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't open log file", e);
		}

		boolean taskSyncEnabled = AuthenticatorActivity.isTaskSyncEnabled(activity);
		boolean longTermSyncEnabled = AuthenticatorActivity.isLongTermSyncEnabled(activity);
		CalDavClient caldav = new CalDavClient(url);
		// Boolean.parseBoolean treats null or any text other than "true" (ignoring case) as false,
		// so the user agent from resources is the default.
		if (Boolean.parseBoolean(activity.options.getString("fake_ios_user_agent")))
		{
			caldav.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0");
		}
		else
		{
			caldav.setUserAgent(activity.getString(R.string.user_agent));
		}
		// RetryDiscoveryListener sets this after the user accepts a certificate, so the retried
		// discovery trusts it.
		if (activity.serverCertificate != null)
		{
			caldav.addCertificate(activity.serverCertificate);
		}
		if (Boolean.parseBoolean(activity.options.getString("preemptive_auth")))
		{
			caldav.enablePreemptiveAuth();
		}
		try
		{
			// Any URL containing this host is treated as iCloud: a token fetched with the username
			// and password is sent through an interceptor instead of plain credentials.
			if (url.contains("caldav.icloud.com"))
			{
				// iCloud
				Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "using mmeauthtoken");
				AuthResult authResult = ICloudAuthenticator.authenticate(username, password);
				caldav.addRequestInterceptor(new MobileMeInterceptor(new MobileMeCredentials(authResult)));
			}
			else
			{
				caldav.setCredentials(username, password);
			}

			// Returning here still runs the finally, so the log is closed.
			if (!activity.isAcceptable(caldav))
			{
				activity.handler.post(new DiscoveryRetryRunnable(this));
				return;
			}

			activity.calendarMap = caldav.getCalendars(URI.create(url).getRawPath());
			activity.calendarData = caldav.getCalendarInfo();
			List<String> principals = caldav.getPrincipals();
			if (principals != null && principals.size() > 0)
			{
				activity.principalUrl = principals.get(0);
			}

			if (activity.calendarMap != null)
			{
				for (String key : activity.calendarMap.keySet())
				{
					Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "found calendar at " + key + " name: "
						+ activity.calendarMap.get(key));
				}
			}
			else
			{
				Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "no calendars found!");
			}

			// Scanned only when the entered username has no @; each mailto match overwrites
			// accountName, so the last matching URL wins.
			Set<String> principalUrl = caldav.getCalendarUrls();
			if (principalUrl != null && !(activity.username.contains("@")))
			{
				for (String urlElem : principalUrl)
				{
					Matcher matcher = AuthenticatorActivity.MAILTO_PATTERN.matcher(urlElem);
					if (matcher.matches())
					{
						// Group 1 is URL-decoded, so %40 in the address becomes @.
						activity.accountName = URLDecoder.decode(matcher.group(1));
						Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "using accountname " + activity.accountName);
					}
				}
			}

			if (activity.calendarMap != null && activity.calendarMap.size() > 0)
			{
				// prepare the list for user selection
				activity.calendarNames.clear();
				// Each kept calendar then appends to the summary, URL, name and color lists in
				// step, so index i names the same calendar in each.
				activity.calendarSummaries.clear();
				activity.calendarUrls.clear();
				activity.calendarKeys.clear();
				activity.calendarColors.clear();

				// start at a random position in the color palette
				int nextColor = (int) (Math.random() * AuthenticatorActivity.COLOR_PALETTE.length);

				// iterate over calendars...
				for (Iterator<String> it = activity.calendarMap.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();

					// skip calendars that list components, unless one of them is synced or VTIMEZONE is the only one
					List<String> supportedTypes = activity.calendarData.getBundle(key).getStringArrayList("components");
					// A calendar is skipped only if it lists components and none of these holds:
					// VTODO with task sync on, VEVENT with long-term sync on, or VTIMEZONE as the
					// only component. So [VEVENT] with long-term sync off is skipped, while a null
					// or empty list is kept.
					if (supportedTypes != null && supportedTypes.size() != 0
						&& (!supportedTypes.contains("VTODO") || !taskSyncEnabled)
						&& (!supportedTypes.contains("VEVENT") || !longTermSyncEnabled)
						&& (supportedTypes.size() != 1 || !supportedTypes.contains("VTIMEZONE")))
					{
						continue;
					}

					try
					{
						activity.calendarSummaries.add(new URI(key).getPath());
					}
					catch (URISyntaxException e)
					{
						activity.calendarSummaries.add(key);
					}
					activity.calendarUrls.add(key);
					activity.calendarNames.add(activity.calendarMap.get(key));

					// get calendar color
					Integer color = caldav.getCalendarColor(key);
					// Server colors win; otherwise palette entries are used round-robin from a
					// random start, so with four entries starting at 3, calendars without a color
					// get 3, 0, 1.
					if (color != null)
					{
						activity.calendarColors.add(color);
					}
					else
					{
						// default color, create next color in palette
						activity.calendarColors.add(AuthenticatorActivity.COLOR_PALETTE[nextColor]);
						nextColor = (nextColor + 1) % AuthenticatorActivity.COLOR_PALETTE.length;
					}
				}

				if (activity.calendarSummaries.size() > 0)
				{
					// show dialog to pick the calendar
					activity.handler.post(new CalendarListRunnable(this));
				}
				else
				{
					activity.handler.post(new DiscoveryFailureRunnable(this));
				}
			}
			else
			{
				activity.handler.post(new NoCalendarsRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			// Every specific catch must stay above the Exception catch, because Java rejects a
			// subclass caught after its superclass.
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new AuthErrorRunnable(this));
		}
		catch (DavException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new CertificateErrorRunnable(this));
		}
		catch (AuthenticationException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new ActivityUpdateRunnable(this));
		}
		catch (SSLException e)
		{
			// probably certificate problem
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			// Kept so that RetryDiscoveryListener can copy it into serverCertificate if the user
			// accepts it.
			activity.certificate = caldav.getServerCertificate("");
			activity.handler.post(new ActivityRetryRunnable(this));
		}
		catch (Exception e)
		{
			// some other problem
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new ActivityLoadRunnable(this));
		}
		finally
		{
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e1)
			{
				Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't close log file", e1);
			}
		}
	}
}
