/*
 * Stops the activity's login thread and closes the activity when the dialog is cancelled.
 */
package org.dmfs.android.anydav;

import android.content.DialogInterface;


/**
 * Cancels the discovery when the progress dialog is cancelled.
 */
final class CancelDialogListener implements DialogInterface.OnCancelListener
{
	final AuthenticatorActivity activity;


	CancelDialogListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Without a login thread, cancelling leaves the activity open.
		if (activity.loginThread != null)
		{
			activity.loginThread.interrupt();
			activity.finish();
		}
	}
}
