/*
 * Cancel handler for the OAuth login dialog: if a login thread exists, it interrupts it and closes
 * the activity.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * cancel interrupts the running thread and finishes the activity
 * 
 */
final class OAuthCancelListener implements DialogInterface.OnCancelListener
{
	final OAuthAuthenticatorActivity activity;


	OAuthCancelListener(OAuthAuthenticatorActivity oAuthAuthenticatorActivity)
	{
		activity = oAuthAuthenticatorActivity;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no login thread, cancelling has no effect here and the activity stays open.
		if (activity.loginThread != null)
		{
			activity.loginThread.interrupt();

			activity.finish();
		}
	}
}
