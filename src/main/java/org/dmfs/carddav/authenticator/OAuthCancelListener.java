/*
 * When its dialog is cancelled, interrupts the activity's loginThread and finishes the activity.
 * If no loginThread is set, the activity stays open.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class OAuthCancelListener implements DialogInterface.OnCancelListener
{
	final OAuthAuthenticatorActivity activity;


	OAuthCancelListener(OAuthAuthenticatorActivity activity)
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
