package org.dmfs.android.anydav;

import android.content.DialogInterface;


final class DismissDialogListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	DismissDialogListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	/**
	 * Only dismisses; the server certificate stays unaccepted and the discovery is not retried.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
