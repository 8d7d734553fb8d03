/*
 * Discovers the calendars of an account on a background thread and hands them to the listener on
 * the main thread. The background step reads the server URL, user, auth type, user agent and
 * certificate from the account's user data, then configures a CalDavClient and asks it for
 * calendars under the URL's path. The client is kept in a field, and onPostExecute builds one
 * CalendarItem per entry of the client's getCalendarInfo bundle rather than using the returned
 * map. Any exception is kept in the error field, and the listener then gets onLoadFailed instead
 * of the list.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.util.CodecUtils;
import org.dmfs.dav.CalDavClient;

/**
 * Task to load/discover calendars
 */
final class CalendarListLoadTask extends AsyncTask
{
	final EditCalendarsActivity activity;

	private final Context context;
	private final AccountManager accountManager;

	private EditCalendarsActivity listener = null;
	private Exception error = null;
	private CalDavClient davClient;

	public CalendarListLoadTask(EditCalendarsActivity editCalendarsActivity, Context context)
	{
		this.activity = editCalendarsActivity;
		this.context = context;
		this.accountManager = AccountManager.get(context);
	}

	private Map fetchCalendars(Account... params)
	{
		Account account = params[0];

		try
		{
			String url = accountManager.getUserData(account, "HOST");
			String user = accountManager.getUserData(account, "USER");
			String customUserAgent = accountManager.getUserData(account, "fake_user_agent");
			boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
			String authType = accountManager.getUserData(account, "authtoken_type");
			// Accounts without a stored auth type fall back to the password scheme.
			if (authType == null)
			{
				authType = "password:";
			}

			// handle authentication
			AuthSchemeHandler authHandler = AuthSchemeHandler.create(context, authType);
			// setup runs before authorize, and the client must exist before authorize can put its
			// credentials on it.
			authHandler.setup(context, account);
			// and install authentication data or cookies or whatever is needed for authentication

			davClient = new CalDavClient(url);
			authHandler.authorize(context, account, davClient, user, preemptiveAuth);

			// set user agent
			if (!TextUtils.isEmpty(customUserAgent))
			{
				davClient.setUserAgent(customUserAgent);
			}

			// add server certificate if necessary
			String encodedServerCert = accountManager.getUserData(account, "CERT");
			// The certificate is stored encoded. If decoding yields null, it is silently skipped.
			if (encodedServerCert != null)
			{
				X509Certificate serverCert = CodecUtils.decodeCertificate(encodedServerCert);
				if (serverCert != null)
				{
					davClient.addCertificate(serverCert);
				}
			}

			URI uri = URI.create(url);
			String remotePath = uri.getRawPath();

			return davClient.getCalendars(remotePath);
		}
		catch (Exception e)
		{
			// Any failure is stored, and null is returned. onPostExecute checks this field, not
			// the result.
			this.error = e;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets the listener to be notified.
	 * 
	 * @param aListener
	 *            The {@link EditCalendarsActivity} to be notified.
	 */
	public void setListener(EditCalendarsActivity aListener)
	{
		listener = aListener;
	}

	/**
	 * Clears the list listener.
	 */
	public void clearListener()
	{
		listener = null;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return fetchCalendars((Account) params[0]);
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onPostExecute(Object data)
	{
		if (error == null)
		{
			ArrayList calendarItems = new ArrayList();

			Bundle calendars = davClient.getCalendarInfo();
			for (String url : calendars.keySet())
			{
				Bundle calendarInfo = calendars.getBundle(url);

				String path;
				try
				{
					// If the URL key does not parse, the whole URL is shown as the path.
					path = new URI(url).getPath();
				}
				catch (URISyntaxException e1)
				{
					path = url;
				}

				Integer color = null;
				if (calendarInfo.containsKey("color"))
				{
					color = calendarInfo.getInt("color");
				}
				// Without a server colour the item gets 1, while setAssignedColor below receives
				// null.
				CalendarItem item = new CalendarItem(activity, calendarInfo.getString("displayname"), url, path, color == null ? 1 : color, true);
				item.setAssignedColor(color);
				item.setServerTag(calendarInfo.getString("displayname"));
				ArrayList<String> componentSet = calendarInfo.getStringArrayList("components");
				// The && binds tighter than ||. A calendar with no component list, an empty list,
				// or only VTIMEZONE gets both types, e.g. ["VTIMEZONE"] gives VTODO and VEVENT.
				// ["VEVENT"] gives only VEVENT.
				if (componentSet == null || componentSet.size() == 0 || componentSet.contains("VTODO") || componentSet.size() == 1 && componentSet.contains("VTIMEZONE"))
				{
					item.addComponentType(ComponentType.VTODO);
				}
				if (componentSet == null || componentSet.size() == 0 || componentSet.contains("VEVENT") || componentSet.size() == 1 && componentSet.contains("VTIMEZONE"))
				{
					item.addComponentType(ComponentType.VEVENT);
				}
				calendarItems.add(item);
			}
			if (listener != null)
			{
				// Set before the callback so onCalendarListLoaded can already read the details.
				listener.calendarDetails = davClient.getCalendarInfo();
				listener.onCalendarListLoaded(calendarItems);
			}
		}
		else if (listener != null)
		{
			listener.onLoadFailed();
		}
	}
}
