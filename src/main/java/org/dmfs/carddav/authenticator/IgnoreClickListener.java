/*
 * Dialog button listener whose onClick is empty, so clicking only triggers whatever the dialog
 * itself does on a button press.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener
{

	final AuthenticatorActivity activity;


	IgnoreClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
