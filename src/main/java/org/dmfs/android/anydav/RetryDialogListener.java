package org.dmfs.android.anydav;

import android.content.DialogInterface;


/**
 * Accepts the server certificate and runs the discovery again.
 */
final class RetryDialogListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	RetryDialogListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	/**
	 * Replaces dialog 5 with dialog 1. The certificate must be set before the discovery starts, because the discovery threads add it to their clients, and
	 * finishLogin stores it with the account.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(5);
		activity.showDialog(1);

		// accept the server certificate
		activity.certificate = activity.serverCertificate;

		// retry the discovery
		activity.startDiscoveryTask(activity.url, activity.username, activity.password);
	}
}
