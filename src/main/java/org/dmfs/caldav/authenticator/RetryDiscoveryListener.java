/*
 * On click, replaces dialog 5 with dialog 1, copies the certificate saved after the SSL failure
 * into serverCertificate, and restarts login with the stored URL and credentials;
 * CalendarDiscoveryThread adds that certificate to its client.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class RetryDiscoveryListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity	activity;


	RetryDiscoveryListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(5);

		activity.showDialog(1);

		// accept the server certificate for the discovery
		activity.serverCertificate = activity.certificate;

		// retry the login operation
		activity.startLogin(activity.serverUrl, activity.username, activity.password);
	}

}
