/*
 * Runs CalDAV calendar discovery for the OAuth login on a background thread and reports back only
 * by posting runnables to activity.handler. run builds a CalDavClient from the activity's options
 * and any trusted certificate, attaches the OAuth access token, and stores the token and refresh
 * secret on the activity. It then fills the activity's parallel calendar lists with the calendars
 * this device can sync. Each path through the try block ends by posting one runnable, chosen by
 * the outcome or by the type of exception caught. The activity fields are written before that
 * post, so code run by the posted runnable sees them.
 */
package org.dmfs.caldav.authenticator;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.lib.StringResources;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.oauth.bearer.BearerCredentials;
import org.dmfs.oauth.bearer.BearerRequestInterceptor;
import org.dmfs.log.Logger;

/**
 * Discovery with oauth as a thread.
 * 
 */
final class OAuthDiscoveryThread extends Thread
{
	/**
	 * Shared with the posted runnables, which call back into this activity on the handler's
	 * thread.
	 */
	final OAuthAuthenticatorActivity activity;
	private final String url;


	OAuthDiscoveryThread(OAuthAuthenticatorActivity oAuthAuthenticatorActivity, String serverUrl)
	{
		activity = oAuthAuthenticatorActivity;
		url = serverUrl;
	}


	@Override
	public final void run()
	{
		// Both flags are read once per run and decide which calendar component types are kept
		// below.
		boolean tasks = OAuthAuthenticatorActivity.isTasksAppInstalled(activity);
		boolean events = OAuthAuthenticatorActivity.isCalendarSyncEnabled(activity);

		CalDavClient client = new CalDavClient(url);

		// The options values are strings, so only a value that parses as "true" (case ignored)
		// enables each of these settings.
		if (Boolean.parseBoolean(activity.options.getString("fake_ios_user_agent")))
		{
			client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0");
		}
		else
		{
			client.setUserAgent(activity.getString(StringResources.userAgent));
		}

		if (activity.trustedCertificate != null)
		{
			client.addCertificate(activity.trustedCertificate);
		}

		if (Boolean.parseBoolean(activity.options.getString("preemptive_auth")))
		{
			client.enablePreemptiveAuth();
		}

		try
		{
			// Every request from this client carries the access token as bearer credentials.
			client.addRequestInterceptor(new BearerRequestInterceptor(new BearerCredentials(activity.authFlow.getAccessToken())));
			// The expiry is an absolute time formed by adding getExpiresIn to currentTimeMillis;
			// for example, 3600000 added at time 1000 gives 3601000.
			activity.authToken = new OAuth2AuthToken(activity, activity.authFlow.getAccessToken(), activity.authFlow.getExpiresIn()
				+ System.currentTimeMillis());
			// Only the part of authType after the scheme is kept; for example, "x:y" yields "y".
			activity.oauthSecret = new OAuth2Secret(activity, activity.authFlow.getRefreshToken(), Uri.parse(activity.authType).getSchemeSpecificPart());

			// A server that fails the activity's filter ends the run early through
			// OAuthDiscoveryRestartRunnable, which calls finishLoginIncompatible.
			if (!activity.matchesFilter(client))
			{
				activity.handler.post(new OAuthDiscoveryRestartRunnable(this));
				return;
			}

			// Discovery starts at the path of the server URL, without host or query.
			activity.calendarMap = client.getCalendars(URI.create(url).getRawPath());
			activity.calendarData = client.getCalendarInfo();
			List<String> principals = client.getPrincipals();

			if (principals != null && principals.size() > 0)
			{
				// The first principal found is stored in the activity's errorMessage field.
				activity.errorMessage = principals.get(0);
			}

			if (activity.calendarMap != null)
			{
				for (String entry : activity.calendarMap.keySet())
				{
					Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "found calendar at " + entry + " name: "
						+ activity.calendarMap.get(entry));
				}
			}
			else
			{
				Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "no calendars found!");
			}

			Set<String> allCalendarUrls = client.getCalendarUrls();

			// use the address matched by the pattern as account name
			if (allCalendarUrls != null)
			{
				// This loop variable shadows the url field, which is not read after this point.
				for (String url : allCalendarUrls)
				{
					Matcher mailtoMatcher = OAuthAuthenticatorActivity.mailtoPattern.matcher(url);
					if (mailtoMatcher.matches())
					{
						// Each matching address overwrites the previous one, so the last match
						// wins; the value is URL-decoded, so "a%40b" becomes "a@b".
						activity.accountName = URLDecoder.decode(mailtoMatcher.group(1));
						Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "using accountname " + activity.accountName);
					}
				}
			}

			if (activity.calendarMap != null && activity.calendarMap.size() > 0)
			{
				// The lists are cleared before being refilled so that a repeated discovery on the
				// same activity does not append duplicates; the four filled below stay
				// index-aligned because each accepted calendar adds one entry to all of them.
				activity.calendarNames.clear();
				activity.calendarSummaries.clear();
				activity.calendarUrls.clear();
				activity.selectedKeys.clear();
				activity.calendarColors.clear();

				// generate an initial offset (between 0 and the maximum index
				// in the palette)
				int colorOffset = (int) (Math.random() * OAuthAuthenticatorActivity.colorPalette.length);

				for (String entry : activity.calendarMap.keySet())
				{
					List<String> components = activity.calendarData.getBundle(entry).getStringArrayList("components");

					// A calendar is kept if it lists no components, offers VTODO while the tasks
					// app is installed, offers VEVENT while calendar sync is enabled, or has
					// VTIMEZONE as its only component. For example, ["VTODO"] is dropped when
					// tasks is false.
					if ((components == null || components.size() == 0)
							|| (components.contains("VTODO") && tasks)
							|| (components.contains("VEVENT") && events)
							|| ((components.size() == 1) && components.contains("VTIMEZONE")))
					{
						try
						{
							// The summary shows only the URI path, and falls back to the raw entry
							// when the entry does not parse as a URI.
							activity.calendarSummaries.add(new URI(entry).getPath());
						}
						catch (URISyntaxException e1)
						{
							activity.calendarSummaries.add(entry);
						}

						activity.calendarUrls.add(entry);
						activity.calendarNames.add(activity.calendarMap.get(entry));

						// A color from the server takes precedence; only calendars without one use
						// the palette.
						Integer color = client.getCalendarColor(entry);

						if (color != null)
						{
							activity.calendarColors.add(color);
						}
						else
						{
							activity.calendarColors.add(OAuthAuthenticatorActivity.colorPalette[colorOffset]);

							// increase the color offset
							colorOffset++;

							// The offset wraps so palette colors repeat in a cycle; with four
							// colors and offset 3, the next calendar gets index 3 and the one
							// after gets index 0.
							if (colorOffset >= OAuthAuthenticatorActivity.colorPalette.length)
							{
								colorOffset = 0;
							}
						}
					}
				}

				// Calendars existed but none passed the component filter, in which case the retry
				// runnable is posted.
				if (activity.calendarSummaries.size() > 0)
				{
					activity.handler.post(new OAuthDiscoveryFinishRunnable(this));
				}
				else
				{
					activity.handler.post(new OAuthRetryRunnable(this));
				}
			}
			else
			{
				// Reached when the server returned no calendars at all.
				activity.handler.post(new OAuthResumeRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthCancelRunnable(this));
		}
		catch (DavException d)
		{
			activity.handler.post(new OAuthFinishRunnable(this));
		}
		catch (SSLException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			// The server's certificate is kept so that OAuthRetryDialogListener can trust it and
			// run discovery again.
			activity.sslCertificate = client.getServerCertificate("");
			activity.handler.post(new OAuthShowErrorRunnable(this));
		}
		catch (Exception e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new OAuthDismissRunnable(this));
		}
	}
}
