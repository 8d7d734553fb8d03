/*
 * Dialog button listener with an empty onClick; any dismissal comes from the dialog itself, not
 * from this class.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{

	final AuthenticatorActivity activity;


	NoOpClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
