/*
 * Negative button of the certificate dialog: only dismisses it, so the certificate is not accepted
 * and no new check starts.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class PasswordCancelListener implements DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	PasswordCancelListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
