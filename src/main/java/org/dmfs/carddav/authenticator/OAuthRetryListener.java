/*
 * The retry button of the invalid certificate dialog. It replaces that dialog with the login
 * progress dialog, trusts the certificate saved from the failed handshake, and starts again:
 * authorization when requestCode is 2, discovery otherwise.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class OAuthRetryListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;


	OAuthRetryListener(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(OAuthAuthenticatorActivity.DIALOG_CERTIFICATE_INVALID);
		activity.showDialog(OAuthAuthenticatorActivity.DIALOG_LOGIN_PROGRESS);
		// This must run before either start call, because the threads read trustedCertificate when
		// they build their clients.
		activity.trustedCertificate = activity.unverifiedCertificate;
		if (activity.requestCode == 2)
		{
			activity.startAuthorization(activity.serverUrl);
		}
		else
		{
			// Clearing the name makes the discovery thread derive it from the server again.
			activity.accountName = null;
			activity.startDiscovery(activity.serverUrl);
		}
	}
}
