package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener
{

	final AuthenticatorActivity activity;


	RetryClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Dialog 5 is removed rather than dismissed, so a later showDialog(5) builds it afresh.
		activity.removeDialog(5);
		activity.showDialog(1);

		// remember the current certificate for further checks
		activity.customCertificate = activity.certificate;
		if (activity.pendingStep == 2)
		{
			// start a check run if a check was pending
			activity.startCheck(activity.url, activity.username, activity.password);
		}
		else
		{
			// Clearing the name lets the principal check default it again from the server's
			// display name.
			activity.accountName = null;
			// otherwise start the discovery
			activity.startDiscovery(activity.url, activity.username, activity.password);
		}
	}

}
