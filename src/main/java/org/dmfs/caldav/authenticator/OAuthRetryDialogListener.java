/*
 * Retry button for the unknown-certificate dialog: it replaces that dialog with a progress dialog,
 * trusts the certificate captured when discovery failed with an SSL error, and reruns discovery.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class OAuthRetryDialogListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;


	OAuthRetryDialogListener(OAuthAuthenticatorActivity oAuthAuthenticatorActivity)
	{
		activity = oAuthAuthenticatorActivity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(OAuthAuthenticatorActivity.UNKNOWN_CERT_DIALOG);
		activity.showDialog(OAuthAuthenticatorActivity.PROGRESS_DIALOG);

		// This is assigned before discoverCalendars is called because OAuthDiscoveryThread.run
		// adds trustedCertificate to its client.
		activity.trustedCertificate = activity.sslCertificate;
		activity.discoverCalendars(activity.serverUrl);
	}
}
