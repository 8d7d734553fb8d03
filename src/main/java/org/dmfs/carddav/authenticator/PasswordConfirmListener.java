package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class PasswordConfirmListener implements DialogInterface.OnClickListener
{

	final PasswordQueryActivity activity;


	PasswordConfirmListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// The server certificate is copied before startVerification() is called, so the new attempt sees it.
		activity.userCertificate = activity.serverCertificate;
		activity.startVerification();
	}
}
