/*
 * Validates the server URL from the activity and starts a DNS lookup of its host. A null URL, or
 * one without a host, shows the invalid URL message and sets finished; an empty URL only hides the
 * message.
 */
package org.dmfs.caldav.authenticator;

import android.net.Uri;

import org.dmfs.android.authenticator.DnsLookupTask;
import org.dmfs.caldav.lib.R;
import org.dmfs.log.Logger;

final class HostLookupRunnable implements Runnable
{
	final AuthenticatorActivity	activity;


	HostLookupRunnable(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		String url = activity.getServerUrl();
		if (url != null)
		{
			if (url.length() > 0)
			{
				Uri uri = Uri.parse(url);
				String host = uri.getHost();

				if (host != null)
				{
					// Cleared before the lookup starts; UrlTextWatcher reposts its task after 100
					// ms when finished is set, and after 1.5 s otherwise.
					activity.finished = false;
					activity.hideMessage();
					Logger.debug("org.dmfs.caldav.autheticator.AuthenticatorActivity", "looking up host: " + host);
					new DnsLookupTask(activity).execute(new String[] { host });
				}
				else
				{
					// invalid url, error message
					activity.showMessage(activity.getString(R.string.invalid_url));
					activity.finished = true;
				}
			}
			else
			{
				// empty url, clear error message
				activity.hideMessage();
			}
		}
		else
		{
			// invalid url, error message
			activity.showMessage(activity.getString(R.string.invalid_url));
			activity.finished = true;
		}
	}
}
