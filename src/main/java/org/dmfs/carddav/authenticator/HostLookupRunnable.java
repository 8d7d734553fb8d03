package org.dmfs.carddav.authenticator;

import android.net.Uri;

import org.dmfs.android.authenticator.DnsLookupTask;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.log.Logger;

/**
* Validates the URL and starts a host lookup
* 
*/
final class HostLookupRunnable implements Runnable {

	final AuthenticatorActivity activity;

	HostLookupRunnable(AuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {

		// A null URL failed validation and is reported as invalid. An empty one only clears the
		// status, with no lookup.
		String url = activity.getValidatedUrl();
		if (url != null) {
			// only perform a lookup if an URL is available at this point
			if (url.length() > 0) {
				// certificateAccepted is reset only when a lookup starts. Invalid input sets it to
				// true, which shortens UrlTextWatcher's next delay.
				String host = Uri.parse(url).getHost();
				// A URL without a host, such as "mailto:x", cannot be looked up.
				if (host != null) {

					// we haven't yet accepted this certificate
					activity.certificateAccepted = false;

					// hide stray status messages
					activity.hideStatus();

					// start host lookup
					Logger.debug("org.dmfs.carddav.authenticator.AuthenticatorActivity", "looking up host: " + host);
					(new DnsLookupTask(activity)).execute(new String[] { host });
				} else {
					activity.showStatus(activity.getString(StringIds.invalid_url));
					// no host, we don't need to accept the certificate
					activity.certificateAccepted = true;
				}
			} else {
				// hide stray status messages
				activity.hideStatus();
			}
		} else {
			activity.showStatus(activity.getString(StringIds.invalid_url));
			// no host, we don't need to accept the certificate
			activity.certificateAccepted = true;
		}
	}
}
