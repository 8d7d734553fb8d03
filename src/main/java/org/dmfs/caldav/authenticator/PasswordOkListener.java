/*
 * Positive button of the certificate dialog: copies the offered server certificate into
 * acceptedCertificate and restarts verification, so checkPassword adds it to the client.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class PasswordOkListener implements DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	PasswordOkListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.acceptedCertificate = activity.serverCertificate;
		activity.startVerification();
	}

}
