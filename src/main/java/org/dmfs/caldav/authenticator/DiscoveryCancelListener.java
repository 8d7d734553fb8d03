/*
 * When its dialog is cancelled, a running login thread is interrupted and the activity finished;
 * if there is no login thread, cancelling does nothing more.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class DiscoveryCancelListener implements DialogInterface.OnCancelListener
{
	final AuthenticatorActivity	activity;


	DiscoveryCancelListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (activity.loginThread != null)
		{
			activity.loginThread.interrupt();
			activity.finish();
		}
	}
}
