/*
 * Closes the dialog on any button click and does nothing else, leaving the PasswordQueryActivity
 * open.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{

	final PasswordQueryActivity activity;


	DismissDialogListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
